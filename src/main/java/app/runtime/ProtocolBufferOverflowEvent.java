/*
 * Telemetry event reporting lines dropped from a process's stdout protocol buffer, turned into a
 * flat attribute map for reporting. The buffer limits of 256 lines and 8388608 bytes (8 MiB) are
 * written as constants into the attributes, the hash and the text, and are not stored as fields.
 */
package app.runtime;

import app.galretec.result.Pair2;
import app.collections.MapOpsKt;

import java.util.Map;

public final class ProtocolBufferOverflowEvent extends TelemetryEvent {
   public final long processGeneration;
   /**
    * droppedLines is the only mutable field and takes part in equals and hashCode, so raising it
    * after the event is stored in a hash-based collection changes its hash.
    */
   public int droppedLines;
   public final long timestampMs;

   public ProtocolBufferOverflowEvent(int droppedLines, long processGeneration, long timestampMs) {
      this.processGeneration = processGeneration;
      this.droppedLines = droppedLines;
      this.timestampMs = timestampMs;
   }

   @Override
   public final Map toAttributes() {
      // Seven attributes go in a fixed order, with both limits added as constants rather than read
      // from any field.
      Pair2[] pairs = new Pair2[7];
      pairs[0] = new Pair2("type", "protocol_buffer_overflow");
      pairs[1] = new Pair2("stream", "stdout");
      pairs[2] = new Pair2("processGeneration", this.processGeneration);
      pairs[3] = new Pair2("maxBufferLines", 256);
      pairs[4] = new Pair2("maxBufferBytes", 8388608);
      pairs[5] = new Pair2("droppedLines", this.droppedLines);
      pairs[6] = new Pair2("timestamp", this.timestampMs);
      return MapOpsKt.mapOf(pairs);
   }

   @Override
   public final boolean equals(Object other) {
      if (this != other) {
         if (!(other instanceof ProtocolBufferOverflowEvent)) {
            return false;
         }

         ProtocolBufferOverflowEvent event = (ProtocolBufferOverflowEvent)other;
         // The constant limits are the same for every instance, so only generation, dropped count
         // and timestamp are compared.
         if (this.processGeneration != event.processGeneration || this.droppedLines != event.droppedLines || this.timestampMs != event.timestampMs) {
            return false;
         }
      }

      return true;
   }

   @Override
   public final int hashCode() {
      // The constant limits still enter the 31-multiplier chain between generation and
      // droppedLines, in the same order toAttributes lists them.
      return (((Long.hashCode(this.processGeneration) * 31 + 256) * 31 + 8388608) * 31 + this.droppedLines) * 31 + Long.hashCode(this.timestampMs);
   }

   @Override
   public final String toString() {
      int droppedLines = this.droppedLines;
      return "ProtocolBufferOverflow(generation=" + this.processGeneration + ", maxBufferLines=256, maxBufferBytes=8388608, droppedLines=" + droppedLines + ", timestampMs=" + this.timestampMs + ")";
   }
}

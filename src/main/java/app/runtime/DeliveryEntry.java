/*
 * Pairs a terminal state with a mutable delivered flag and gives value equality over both fields.
 */
package app.runtime;

public final class DeliveryEntry {
   public final CodexTerminalState state;
   /**
    * This flag is mutable and part of equals and hashCode, so changing it while the entry sits in
    * a hash set or is used as a map key moves its hash bucket.
    */
   public boolean delivered;

   public DeliveryEntry(CodexTerminalState state) {
      this.state = state;
      this.delivered = false;
   }

   @Override
   public final boolean equals(Object other) {
      if (this != other) {
         if (!(other instanceof DeliveryEntry)) {
            return false;
         }

         DeliveryEntry entry = (DeliveryEntry)other;
         if (!this.state.equals(entry.state) || this.delivered != entry.delivered) {
            return false;
         }
      }

      return true;
   }

   @Override
   public final int hashCode() {
      int stateHash = this.state.hashCode();
      // The hash is 31 times the state's hash plus the flag's hash, which is 1231 for true and
      // 1237 for false.
      return Boolean.hashCode(this.delivered) + stateHash * 31;
   }

   @Override
   public final String toString() {
      boolean delivered = this.delivered;
      return "Entry(state=" + this.state + ", delivered=" + delivered + ")";
   }
}

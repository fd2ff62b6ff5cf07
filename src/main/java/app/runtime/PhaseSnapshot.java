/*
 * Immutable pair of an idle phase and a generation; IdleResetOperator inspects it and may replace
 * it with an IDLE snapshot of generation 0.
 */
package app.runtime;

public final class PhaseSnapshot {
   public final IdlePhase phase;
   public final long generation;

   public PhaseSnapshot(IdlePhase phase, long generation) {
      this.phase = phase;
      this.generation = generation;
   }

   @Override
   public final boolean equals(Object other) {
      if (this != other) {
         if (!(other instanceof PhaseSnapshot)) {
            return false;
         }

         PhaseSnapshot snapshot = (PhaseSnapshot)other;
         // Phase is compared by reference and generation by value, so IDLE with generation 0 and
         // IDLE with generation 1 are different snapshots.
         if (this.phase != snapshot.phase || this.generation != snapshot.generation) {
            return false;
         }
      }

      return true;
   }

   @Override
   public final int hashCode() {
      // The hash is 31 times the phase's hash plus the generation's Long hash, matching the two
      // fields equals compares.
      return Long.hashCode(this.generation) + this.phase.hashCode() * 31;
   }

   @Override
   public final String toString() {
      long generation = this.generation;
      return "Snapshot(phase=" + this.phase + ", generation=" + generation + ")";
   }
}

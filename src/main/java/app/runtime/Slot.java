/*
 * Immutable owner and generation pair stored in EngineMutex's atomic reference, where owner NONE
 * with generation 0 marks a free lease.
 */
package app.runtime;

public final class Slot {
   public final LeaseOwner owner;
   public final long generation;

   public Slot(LeaseOwner owner, long generation) {
      this.owner = owner;
      this.generation = generation;
   }

   @Override
   public final boolean equals(Object other) {
      if (this != other) {
         if (!(other instanceof Slot)) {
            return false;
         }

         Slot slot = (Slot)other;
         // Value equality exists here, but EngineMutex's compareAndSet compares references, so two
         // equal Slots are still different objects to the swap.
         if (this.owner != slot.owner || this.generation != slot.generation) {
            return false;
         }
      }

      return true;
   }

   @Override
   public final int hashCode() {
      return Long.hashCode(this.generation) + this.owner.hashCode() * 31;
   }

   @Override
   public final String toString() {
      long generation = this.generation;
      return "Slot(owner=" + this.owner + ", generation=" + generation + ")";
   }
}

/*
 * Immutable record of which owner held the engine lease and at which generation, returned by
 * acquire on a conflict and given value equality.
 */
package app.runtime;

public final class OwnerSnapshot {
   public final LeaseOwner owner;
   public final long generation;

   public OwnerSnapshot(LeaseOwner owner, long generation) {
      this.owner = owner;
      this.generation = generation;
   }

   @Override
   public final boolean equals(Object other) {
      if (this != other) {
         if (!(other instanceof OwnerSnapshot)) {
            return false;
         }

         OwnerSnapshot snapshot = (OwnerSnapshot)other;
         // owner is compared by reference and generation by value, and both must match.
         if (this.owner != snapshot.owner || this.generation != snapshot.generation) {
            return false;
         }
      }

      return true;
   }

   @Override
   public final int hashCode() {
      // The hash is 31 times the owner's hash plus the generation's Long hash, which XORs the high
      // and low 32 bits of the generation.
      return Long.hashCode(this.generation) + this.owner.hashCode() * 31;
   }

   @Override
   public final String toString() {
      long generation = this.generation;
      return "Snapshot(owner=" + this.owner + ", generation=" + generation + ")";
   }
}

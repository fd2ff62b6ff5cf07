/*
 * Immutable result of deploying one pack, holding its name, outcome, bundled SHA-256 and whether a
 * commit step is still needed, with value equality over all four.
 */
package app.runtime;

public final class DeployResult {
   public final String pack;
   public final DeployOutcome outcome;
   public final String bundledSha256;
   public final boolean needsCommit;

   public DeployResult(String pack, DeployOutcome outcome, String bundledSha256, boolean needsCommit) {
      this.pack = pack;
      this.outcome = outcome;
      this.bundledSha256 = bundledSha256;
      this.needsCommit = needsCommit;
   }

   @Override
   public final boolean equals(Object other) {
      if (this != other) {
         if (!(other instanceof DeployResult)) {
            return false;
         }

         DeployResult result = (DeployResult)other;
         // outcome is compared by reference, while the two strings are compared by content; pack
         // and bundledSha256 must be non-null because equals and hashCode call methods on them.
         if (!this.pack.equals(result.pack)
            || this.outcome != result.outcome
            || !this.bundledSha256.equals(result.bundledSha256)
            || this.needsCommit != result.needsCommit) {
            return false;
         }
      }

      return true;
   }

   @Override
   public final int hashCode() {
      int packHash = this.pack.hashCode();
      int outcomeHash = this.outcome.hashCode();
      // Folds the fields with multiplier 31 in the order pack, outcome, bundledSha256,
      // needsCommit, which are the same fields equals checks, so equal results hash alike.
      return Boolean.hashCode(this.needsCommit) + (this.bundledSha256.hashCode() + (packHash * 31 + outcomeHash) * 31) * 31;
   }

   @Override
   public final String toString() {
      return "DeployResult(pack="
         + this.pack
         + ", outcome="
         + this.outcome
         + ", bundledSha256="
         + this.bundledSha256
         + ", needsCommit="
         + this.needsCommit
         + ")";
   }
}

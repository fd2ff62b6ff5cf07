/*
 * Lookup table from an OwnershipState ordinal to a switch case number, in which OWNED maps to 1
 * and every other state maps to 0.
 */
package app.runtime;

public abstract class OwnershipSwitchMaps {
   public static final int[] $SwitchMap$app$runtime$OwnershipState;

   static {
      int[] switchMap = new int[OwnershipState.values().length];
      // If the OWNED constant is missing at run time, the error is swallowed and the table stays
      // all zeros instead of failing class initialization.
      try {
         switchMap[OwnershipState.OWNED.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }
      $SwitchMap$app$runtime$OwnershipState = switchMap;
   }
}

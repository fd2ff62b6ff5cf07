/*
 * Update function for a phase snapshot that resets it to IDLE with generation 0 only when it is
 * not already idle and still carries this operator's generation; in every other case it returns
 * the input unchanged, so a reset built for an older generation leaves newer state alone.
 */
package app.runtime;

import java.util.function.UnaryOperator;

public final class IdleResetOperator implements UnaryOperator {
   public final long generation;

   public IdleResetOperator(long generation) {
      this.generation = generation;
   }

   @Override
   public final Object apply(Object value) {
      PhaseSnapshot state = (PhaseSnapshot)value;
      IdlePhase phase = state.phase;
      if (phase != IdlePhase.IDLE && state.generation == this.generation) {
         state = new PhaseSnapshot(IdlePhase.IDLE, 0L);
      }

      return state;
   }
}

/*
 * Continuation that keeps the coroutine context it is given; handleResult passes each result
 * through ApsLocator.throwIfFailed and then returns it as is.
 */
package app.coroutine2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import app.galretec.util.ApsLocator;

import coroutine.ReleasableContinuation;

public final class ContextResultContinuation extends ReleasableContinuation {
   public ContextResultContinuation(Continuation continuation, CoroutineContext context) {
      super(continuation, context);
   }

   @Override
   public final Object handleResult(Object result) {
      ApsLocator.throwIfFailed(result);
      return result;
   }
}

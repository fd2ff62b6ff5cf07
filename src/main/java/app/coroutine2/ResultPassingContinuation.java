/*
 * BaseContinuation whose handleResult passes each result through ApsLocator.throwIfFailed and
 * returns it unchanged, while getContext always reports EmptyContext.INSTANCE whatever the wrapped
 * continuation's context is.
 */
package app.coroutine2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import app.coroutine.EmptyContext;
import app.galretec.util.ApsLocator;

import coroutine.BaseContinuation;

public final class ResultPassingContinuation extends BaseContinuation {
   public ResultPassingContinuation(Continuation continuation) {
      super(continuation);
   }

   @Override
   public final Object handleResult(Object result) {
      ApsLocator.throwIfFailed(result);
      return result;
   }

   @Override
   public final CoroutineContext getContext() {
      return EmptyContext.INSTANCE;
   }
}

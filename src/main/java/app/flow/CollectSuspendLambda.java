/*
 * Two-argument suspend lambda that carries no state: each invoke starts a fresh copy and runs its
 * body immediately with Unit.
 */
package app.flow;

import coroutine.ArityLambda;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.Continuation;
import app.galretec.util.ApsLocator;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CollectSuspendLambda extends ArityLambda implements Function2<Object, Object, Object> {
	@Override
	public final Object invoke(Object obj, Object obj2) {
		// The first argument is only cast, so a non-FlowCollector fails with ClassCastException; d
		// then discards it and builds a fresh instance bound to the continuation.
		return ((CollectSuspendLambda) d((Continuation) obj2, (kotlinx.coroutines.flow.FlowCollector) obj)).handleResult(Unit.INSTANCE);
	}

	public final Continuation d(Continuation continuation, Object obj) {
		return new CollectSuspendLambda(2, continuation);
	}

	/**
	 * Does nothing beyond rethrowing a failed resume value; otherwise always returns Unit.
	 */
	@Override
	public final Object handleResult(Object obj) {
		Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
		ApsLocator.throwIfFailed(obj);
		return Unit.INSTANCE;
	}

    public CollectSuspendLambda(int i, Continuation continuation) {
        super(i, continuation);
    }
}

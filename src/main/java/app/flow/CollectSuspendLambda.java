package app.flow;

import app.coroutine.Continuation;
import app.galretec.util.ApsLocator;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CollectSuspendLambda extends L6.h_2 implements Function2 {
	@Override
	public final Object invoke(Object obj, Object obj2) {
		return ((CollectSuspendLambda) d((Continuation) obj2, (b7.e_2) obj)).g(Unit.INSTANCE);
	}

	@Override
	public final Continuation d(Continuation continuation, Object obj) {
		// obj is ignored; each call builds a fresh instance, passing 2 to the superclass.
		return new CollectSuspendLambda(2, continuation);
	}

	/**
	 * Does nothing beyond rethrowing a failed resume value; otherwise always returns F6.i_2.a.
	 */
	@Override
	public final Object g(Object obj) {
		K6.a_2 suspended = K6.a_2.COROUTINE_SUSPENDED;
		ApsLocator.throwIfFailed(obj);
		return Unit.INSTANCE;
	}

    public CollectSuspendLambda(int i, Continuation continuation) {
        super(i, continuation);
    }
}

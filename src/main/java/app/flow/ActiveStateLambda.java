/*
 * Two-argument suspend lambda that tests whether a given failure is a SessionTask no newer than
 * its owner. Each invoke builds a fresh instance through d, which copies the owner and stores the
 * first argument as state, then runs handleResult at once with Unit.
 */
package app.flow;

import coroutine.ArityLambda;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.Continuation;
import app.galretec.util.ApsLocator;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ActiveStateLambda extends ArityLambda implements Function2<Object, Object, Object> {
	public Object state;
	public final BaseFailure owner;

	public ActiveStateLambda(BaseFailure baseFailure, Continuation continuation) {
		super(2, continuation);
		this.owner = baseFailure;
	}

	@Override
	public final Object invoke(Object obj, Object obj2) {
		return ((ActiveStateLambda) d((Continuation) obj2, (BaseFailure) obj)).handleResult(Unit.INSTANCE);
	}

	public final Continuation d(Continuation continuation, Object obj) {
		ActiveStateLambda activeStateLambda = new ActiveStateLambda(this.owner, continuation);
		activeStateLambda.state = obj;
		return activeStateLambda;
	}

	@Override
	public final Object handleResult(Object obj) {
		Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
		ApsLocator.throwIfFailed(obj);
		BaseFailure interactionFailure = (BaseFailure) this.state;
		// Boxed to Boolean; for example a SessionTask at version 3 against owner version 5 gives
		// true, version 6 gives false, and any other failure type gives false.
		return (interactionFailure instanceof SessionTask) && interactionFailure.version <= this.owner.version;
	}
}

/*
 * Two-argument suspend lambda reporting whether a failure is anything other than a
 * ClientConnection; invoke builds a fresh instance via d holding the first argument as state and
 * runs it with Unit.
 */
package app.flow;

import coroutine.ArityLambda;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.Continuation;
import app.galretec.util.ApsLocator;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class NotCancelledLambda extends ArityLambda implements Function2<Object, Object, Object> {
	public Object state;

    @Override
	public final Object invoke(Object obj, Object obj2) {
		return ((NotCancelledLambda) d((Continuation) obj2, (BaseFailure) obj)).handleResult(Unit.INSTANCE);
	}

    public final Continuation d(Continuation continuation, Object obj) {
        NotCancelledLambda notCancelledLambda = new NotCancelledLambda(2, continuation);
        notCancelledLambda.state = obj;
        return notCancelledLambda;
    }

    @Override
    public final Object handleResult(Object obj) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ApsLocator.throwIfFailed(obj);
        // A null state is not an instance of ClientConnection, so it yields true; the result is
        // boxed to Boolean.
        return !(((BaseFailure) this.state) instanceof ClientConnection);
    }

    public NotCancelledLambda(int i, Continuation continuation) {
        super(i, continuation);
    }
}

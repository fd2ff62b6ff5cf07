/*
 * Resume point for AcceptedConnection.cancel: on resume it keeps the value in result, sets the
 * sign bit of b, and calls cancel on the stored connection with itself as the continuation.
 */
package app.flow;

import coroutine.ReleasableContinuation;
import kotlin.coroutines.Continuation;
import app.connection.AcceptedConnection;

public final class CancelContinuation extends ReleasableContinuation {
	public Object result;
	public int b;
	public final AcceptedConnection owner;
	public AcceptedConnection savedConnection;

	public CancelContinuation(AcceptedConnection acceptedConnection, Continuation continuation) {
		super(continuation);
		this.owner = acceptedConnection;
	}

	@Override
	public final Object handleResult(Object obj) {
		this.result = obj;
		this.b |= Integer.MIN_VALUE;
		return this.owner.cancel(this);
	}
}

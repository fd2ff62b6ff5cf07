/*
 * Resume point for AcceptedConnection.suspendState: stores the resume value in result, sets
 * label's sign bit, and calls suspendState on the connection given to the constructor, passing
 * itself as the only argument.
 */
package app.flow;

import coroutine.ReleasableContinuation;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.sync.Mutex;
import app.connection.AcceptedConnection;

public final class SuspendStateContinuation extends ReleasableContinuation {
	public Object result;
	public int label;
	public final AcceptedConnection owner;
	public AcceptedConnection savedConnection;
	public Mutex savedHandle;

	public SuspendStateContinuation(AcceptedConnection acceptedConnection, Continuation continuation) {
		super(continuation);
		this.owner = acceptedConnection;
	}

	@Override
	public final Object handleResult(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		return this.owner.suspendState(this);
	}
}

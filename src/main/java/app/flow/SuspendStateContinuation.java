package app.flow;

import app.connection.AcceptedConnection;

public final class SuspendStateContinuation extends L6.c_2 {
	public Object result;
	public int label;
	public final AcceptedConnection owner;
	public AcceptedConnection savedConnection;
	public g7.a_2 savedHandle;

	public SuspendStateContinuation(AcceptedConnection acceptedConnection, L6.c_2 continuation) {
		super(continuation);
		this.owner = acceptedConnection;
	}

	@Override
	public final Object g(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		// Marks label's sign bit, leaving its lower bits intact, then re-enters suspendState with
		// this object.
		return this.owner.suspendState(this);
	}
}

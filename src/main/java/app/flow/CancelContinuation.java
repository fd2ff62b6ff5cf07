package app.flow;

import app.connection.AcceptedConnection;

public final class CancelContinuation extends L6.c_2 {
	public Object result;
	public int b;
	public final AcceptedConnection owner;
	public AcceptedConnection savedConnection;

	public CancelContinuation(AcceptedConnection acceptedConnection, L6.c_2 continuation) {
		super(continuation);
		this.owner = acceptedConnection;
	}

	@Override
	public final Object g(Object obj) {
		this.result = obj;
		// Here the state field is b, not label; OR-ing Integer.MIN_VALUE sets only its sign bit.
		this.b |= Integer.MIN_VALUE;
		return this.owner.cancel(this);
	}
}

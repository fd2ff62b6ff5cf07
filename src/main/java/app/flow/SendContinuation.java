package app.flow;

public final class SendContinuation extends L6.c_2 {
	public Object result;
	public int label;
	public final ConnectionPhase owner;
	public ConnectionPhase savedPhase;
	public MediaIpcServer savedServer;
	public Object savedFirst;
	public Object savedSecond;

	public SendContinuation(ConnectionPhase connectionPhase, L6.c_2 continuation) {
		super(continuation);
		this.owner = connectionPhase;
	}

	@Override
	public final Object g(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		// Re-enters send with a null first argument after marking label's sign bit; the owner is
		// always the constructor's phase.
		return this.owner.send(null, this);
	}
}

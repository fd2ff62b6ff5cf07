package app.flow;

public final class WriteChannelContinuation extends L6.c_2 {
	public Object result;
	public boolean flag;
	public int label;
	public final ConnectionPhase owner;

	public ConnectionPhase savedPhase;
	public IncidentEvent savedEvent;

	public WriteChannelContinuation(ConnectionPhase connectionPhase, L6.c_2 continuation) {
		super(continuation);
		this.owner = connectionPhase;
	}

	@Override
	public final Object g(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		// Passes null as the first argument; this object holds no copy of it, only the sign-marked
		// label.
		return this.owner.writeChannel(null, this);
	}
}

package app.flow;

public final class SinkContinuation extends L6.c_2 {
	public Object result;
	public int label;
	public final Checker owner;
	public g7.c_2 sink;
	public Object savedValue;

	public SinkContinuation(Checker checker, L6.c_2 continuation) {
		super(continuation);
		this.owner = checker;
	}

	@Override
	public final Object g(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		// Re-enters sink with a null first argument; owner stays the Checker from the constructor.
		return this.owner.sink(null, this);
	}
}

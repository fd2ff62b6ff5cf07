package app.flow;

public final class FlagContinuation extends L6.c_2 {
	public Object result;
	public int label;
	public final Checker owner;
	public g7.c_2 sink;
	public boolean flag;

	public FlagContinuation(Checker checker, L6.c_2 continuation) {
		super(continuation);
		this.owner = checker;
	}

	@Override
	public final Object g(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		// Re-enters checkFlag with a null first argument; only the label's sign bit changes.
		return this.owner.checkFlag(null, this);
	}
}

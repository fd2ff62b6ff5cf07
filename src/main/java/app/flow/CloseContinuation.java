package app.flow;

public final class CloseContinuation extends L6.c_2 {
	public Object result;
	public int label;
	public final GlRenderer owner;
	public g7.c_2 sink;
	public GlRenderer first;

	public CloseContinuation(GlRenderer renderer, L6.c_2 continuation) {
		super(continuation);
		this.owner = renderer;
	}

	@Override
	public final Object g(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		// Sets label's sign bit, keeping its lower bits, then re-enters the static
		// GlRenderer.close.
		return GlRenderer.close(this.owner, this);
	}
}

package app.flow;

public final class ReadContinuation extends L6.c_2 {
	public Object result;
	public int label;
	public final GlRenderer owner;
	public GlRenderer savedRenderer;
	public g7.c_2 savedSink;

	public ReadContinuation(GlRenderer renderer, L6.c_2 continuation) {
		super(continuation);
		this.owner = renderer;
	}

	@Override
	public final Object g(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		// Marks label's sign bit, then re-enters the static GlRenderer.read with owner and this
		// object.
		return GlRenderer.read(this.owner, this);
	}
}

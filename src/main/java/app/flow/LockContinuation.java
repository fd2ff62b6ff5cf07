package app.flow;

import Y6.l_2;

public final class LockContinuation extends L6.c_2 {
	public Object value;
	public int label;
	public final GlRenderer owner;
	public Object savedValue;
	public GlRenderer first;
	public l_2 mutex;

	public LockContinuation(GlRenderer renderer, L6.c_2 continuation) {
		super(continuation);
		this.owner = renderer;
	}

	@Override
	public final Object g(Object obj) {
		this.value = obj;
		// The resumed value goes to value, not result; label gets its sign bit before re-entering
		// withLock.
		this.label |= Integer.MIN_VALUE;
		return GlRenderer.withLock(this.owner, null, this);
	}
}

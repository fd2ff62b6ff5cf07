package app.flow;

import app.coroutine.Continuation;

public final class AwaitContinuation extends L6.c_2 {
	public Object result;
	public int label;
	public final JsonElement owner;

	public AwaitContinuation(JsonElement jsonElement, Continuation continuation) {
		super(continuation);
		this.owner = jsonElement;
	}

	@Override
	public final Object g(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		// Re-enters await with a null first argument and this object, after marking the sign bit
		// of label.
		return this.owner.await(null, this);
	}
}

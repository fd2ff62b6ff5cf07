/*
 * Resume point for GlRenderer.collectOuter: saves the resume value, sets label's sign bit, and
 * calls the instance method on the owning renderer with itself as the only argument.
 */
package app.flow;

import coroutine.ReleasableContinuation;
import kotlin.coroutines.Continuation;

public final class OuterCollectContinuation extends ReleasableContinuation {
	public Object result;
	public int label;
	public final GlRenderer owner;
	public GlRenderer savedRenderer;
	public int savedInt;

	public OuterCollectContinuation(GlRenderer renderer, Continuation completion) {
		super(completion);
		this.owner = renderer;
	}

	@Override
	public final Object handleResult(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		return this.owner.collectOuter(this);
	}
}

/*
 * Resume point for GlRenderer.emit: stores the resume value, sets label's sign bit and calls the
 * static emit with the owner, false, and itself.
 */
package app.flow;

import coroutine.ReleasableContinuation;
import kotlin.coroutines.Continuation;

public final class EmitContinuation extends ReleasableContinuation {
	public Object result;
	public int label;
	public final GlRenderer owner;
	public GlRenderer savedRenderer;
	public BaseFailure savedState;
	public boolean savedFlag;

	public EmitContinuation(GlRenderer renderer, Continuation continuation) {
		super(continuation);
		this.owner = renderer;
	}

	@Override
	public final Object handleResult(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		return GlRenderer.emit(this.owner, false, this);
	}
}

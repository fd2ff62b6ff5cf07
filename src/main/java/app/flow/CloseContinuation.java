/*
 * Resume point for GlRenderer.close: keeps the resume value in result, sets label's sign bit, then
 * calls the static close with the owning renderer and itself.
 */
package app.flow;

import coroutine.ReleasableContinuation;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.sync.Mutex;

public final class CloseContinuation extends ReleasableContinuation {
	public Object result;
	public int label;
	public final GlRenderer owner;
	public Mutex sink;
	public GlRenderer first;

	public CloseContinuation(GlRenderer renderer, Continuation continuation) {
		super(continuation);
		this.owner = renderer;
	}

	@Override
	public final Object handleResult(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		return GlRenderer.close(this.owner, this);
	}
}

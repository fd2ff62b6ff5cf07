/*
 * Resume point for GlRenderer.withLock: the resume value goes into value rather than result, label
 * gets its sign bit set, and withLock is re-entered with the owner, null and itself.
 */
package app.flow;

import coroutine.ReleasableContinuation;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.sync.Mutex;

public final class LockContinuation extends ReleasableContinuation {
	public Object value;
	public int label;
	public final GlRenderer owner;
	public Object savedValue;
	public GlRenderer first;
	public Mutex mutex;

	public LockContinuation(GlRenderer renderer, Continuation continuation) {
		super(continuation);
		this.owner = renderer;
	}

	@Override
	public final Object handleResult(Object obj) {
		this.value = obj;
		this.label |= Integer.MIN_VALUE;
		return GlRenderer.withLock(this.owner, null, this);
	}
}

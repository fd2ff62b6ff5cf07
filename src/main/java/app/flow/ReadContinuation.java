/*
 * Resume point for GlRenderer.read: records the resume value in result, sets label's sign bit,
 * then passes the owner and itself to the static read method.
 */
package app.flow;

import coroutine.ReleasableContinuation;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.sync.Mutex;

public final class ReadContinuation extends ReleasableContinuation {
	public Object result;
	public int label;
	public final GlRenderer owner;
	public GlRenderer savedRenderer;
	public Mutex savedSink;

	public ReadContinuation(GlRenderer renderer, Continuation continuation) {
		super(continuation);
		this.owner = renderer;
	}

	@Override
	public final Object handleResult(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		return GlRenderer.read(this.owner, this);
	}
}

/*
 * Resume point for the coordinator's lock call: the resume value lands in result and label has its
 * sign bit set before re-entry, while the lower bits of label keep their values.
 */
package app.flow;

import androidx.datastore.core.InterProcessCoordinator;
import coroutine.ReleasableContinuation;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.sync.Mutex;

public final class SinkContinuation extends ReleasableContinuation {
	public Object result;
	public int label;
	public final InterProcessCoordinator owner;
	public Mutex sink;
	public Object savedValue;

	public SinkContinuation(InterProcessCoordinator checker, Continuation continuation) {
		super(continuation);
		this.owner = checker;
	}

	@Override
	public final Object handleResult(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		// Re-enters lock with a null first argument; owner stays the coordinator from the constructor.
		return this.owner.lock(null, this);
	}
}

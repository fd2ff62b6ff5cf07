/*
 * Resume point for the coordinator's tryLock: keeps the resume value in result and re-enters
 * tryLock with itself, so the call continues on the same object and its fields.
 */
package app.flow;

import androidx.datastore.core.InterProcessCoordinator;
import coroutine.ReleasableContinuation;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.sync.Mutex;

public final class FlagContinuation extends ReleasableContinuation {
	public Object result;
	public int label;
	public final InterProcessCoordinator owner;
	public Mutex sink;
	public boolean flag;

	public FlagContinuation(InterProcessCoordinator checker, Continuation continuation) {
		super(continuation);
		this.owner = checker;
	}

	@Override
	public final Object handleResult(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		// Re-enters tryLock with a null first argument; only the label's sign bit changes.
		return this.owner.tryLock(null, this);
	}
}

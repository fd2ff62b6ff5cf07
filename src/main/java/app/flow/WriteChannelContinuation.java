/*
 * Resume point that re-enters the connection's readScope: it stores the resume value, sets label's
 * sign bit, and calls readScope with a null first argument and itself.
 */
package app.flow;

import androidx.datastore.core.ReadScope;
import androidx.datastore.core.StorageConnection;
import coroutine.ReleasableContinuation;
import kotlin.coroutines.Continuation;

public final class WriteChannelContinuation extends ReleasableContinuation {
	public Object result;
	public boolean flag;
	public int label;
	public final StorageConnection owner;

	public StorageConnection savedPhase;
	public ReadScope savedEvent;

	public WriteChannelContinuation(StorageConnection connectionPhase, Continuation continuation) {
		super(continuation);
		this.owner = connectionPhase;
	}

	@Override
	public final Object handleResult(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		return this.owner.readScope(null, this);
	}
}

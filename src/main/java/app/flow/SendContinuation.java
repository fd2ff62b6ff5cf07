package app.flow;

import androidx.datastore.core.StorageConnection;
import androidx.datastore.core.WriteScope;
import coroutine.ReleasableContinuation;
import kotlin.coroutines.Continuation;

public final class SendContinuation extends ReleasableContinuation {
	public Object result;
	public int label;
	public final StorageConnection owner;
	public StorageConnection savedPhase;
	public WriteScope savedServer;
	public Object savedFirst;
	public Object savedSecond;

	public SendContinuation(StorageConnection connectionPhase, Continuation continuation) {
		super(continuation);
		this.owner = connectionPhase;
	}

	@Override
	public final Object handleResult(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		// Re-enters writeScope with a null first argument after marking label's sign bit; the owner is
		// always the constructor's connection.
		return this.owner.writeScope(null, this);
	}
}

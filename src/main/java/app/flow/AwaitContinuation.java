package app.flow;

import androidx.datastore.core.DataStore;
import coroutine.ReleasableContinuation;
import kotlin.coroutines.Continuation;

public final class AwaitContinuation extends ReleasableContinuation {
	public Object result;
	public int label;
	public final DataStore owner;

	public AwaitContinuation(DataStore jsonElement, Continuation continuation) {
		super(continuation);
		this.owner = jsonElement;
	}

	@Override
	public final Object handleResult(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		// Re-enters updateData with a null first argument and this object, after marking the sign bit
		// of label.
		return this.owner.updateData(null, this);
	}
}

package app.flow;

import androidx.datastore.core.ReadScope;
import coroutine.ReleasableContinuation;
import kotlin.coroutines.Continuation;
import java.io.FileInputStream;

public final class ReadFileContinuation extends ReleasableContinuation {
	public Object result;
	public int label;
	public final ReadScope owner;
	public Object first;
	public FileInputStream stream;

	public ReadFileContinuation(ReadScope event, Continuation continuation) {
		super(continuation);
		this.owner = event;
	}

	@Override
	public final Object handleResult(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		// Sets the sign bit of label before re-entering readData, which receives this object as
		// its continuation.
		return this.owner.readData(this);
	}
}

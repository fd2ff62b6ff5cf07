package app.flow;

import androidx.datastore.core.WriteScope;
import coroutine.ReleasableContinuation;
import kotlin.coroutines.Continuation;
import java.io.FileOutputStream;

public final class WriteFileContinuation extends ReleasableContinuation {
	public Object result;
	public int label;
	public final WriteScope owner;
	public FileOutputStream stream;
	public FileOutputStream secondStream;

	public WriteFileContinuation(WriteScope mediaIpcServer, Continuation continuation) {
		super(continuation);
		this.owner = mediaIpcServer;
	}

	@Override
	public final Object handleResult(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		// Re-enters writeData with null for the first argument; both stream fields stay on this
		// object between calls.
		return this.owner.writeData(null, this);
	}
}

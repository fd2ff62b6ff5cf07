package app.flow;

import java.io.FileOutputStream;

public final class WriteFileContinuation extends L6.c_2 {
	public Object result;
	public int label;
	public final MediaIpcServer owner;
	public FileOutputStream stream;
	public FileOutputStream secondStream;

	public WriteFileContinuation(MediaIpcServer mediaIpcServer, L6.c_2 continuation) {
		super(continuation);
		this.owner = mediaIpcServer;
	}

	@Override
	public final Object g(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		// Re-enters writeFile with null for the first argument; both stream fields stay on this
		// object between calls.
		return this.owner.writeFile(null, this);
	}
}

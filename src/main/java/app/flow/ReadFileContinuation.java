package app.flow;

import java.io.FileInputStream;

public final class ReadFileContinuation extends L6.c_2 {
	public Object result;
	public int label;
	public final IncidentEvent owner;
	public Object first;
	public FileInputStream stream;

	public ReadFileContinuation(IncidentEvent event, L6.c_2 continuation) {
		super(continuation);
		this.owner = event;
	}

	@Override
	public final Object g(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		// Sets the sign bit of label before re-entering readFile, which receives this object as
		// its continuation.
		return IncidentEvent.readFile(this.owner, this);
	}
}

/*
 * Resume point for AppUtils.collectAsyncList: it has no owner, so after storing the resume value
 * and setting label's sign bit it calls the static method with two null arguments and itself.
 */
package app.flow;

import coroutine.ReleasableContinuation;
import kotlin.coroutines.Continuation;
import app.device.AppUtils;

import java.io.Serializable;
import java.util.Iterator;

public final class IteratorContinuation extends ReleasableContinuation {
	public Object result;
	public int label;
	public Iterator iterator;
	public Serializable savedValue;

	public IteratorContinuation(Continuation continuation) {
		super(continuation);
	}

	@Override
	public final Object handleResult(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		return AppUtils.collectAsyncList(null, null, this);
	}
}

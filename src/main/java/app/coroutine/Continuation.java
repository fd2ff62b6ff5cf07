/*
 * Callback receiving a coroutine's resume value and exposing its context.
 */
package app.coroutine;

public interface Continuation {
	CoroutineContext getContext();

	void resumeWith(Object result);
}

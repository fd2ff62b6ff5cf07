/*
 * Declares keyed lookup, merging with another context, removal by key, and a fold over elements
 * with an accumulator.
 */
package app.coroutine;

import kotlin.coroutines.CoroutineContext.Element;
import kotlin.coroutines.CoroutineContext.Key;
import kotlin.jvm.functions.Function2;

public interface CoroutineContext {
	Element get(Key key);

	CoroutineContext plus(CoroutineContext context);

	CoroutineContext minusKey(Key key);

	Object fold(Object initial, Function2 operation);
}

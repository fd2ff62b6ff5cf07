package app.coroutine;

import kotlin.jvm.functions.Function2;

/**
 * Lookup by ContextKey, combination with plus, removal by minusKey and folding over the elements.
 */
public interface CoroutineContext {
	ContextElement get(ContextKey key);

	CoroutineContext plus(CoroutineContext context);

	CoroutineContext minusKey(ContextKey key);

	Object fold(Object initial, Function2 operation);
}

/*
 * Stateless singleton key; with no equals declared, lookups match by identity.
 */
package app.flow;

import kotlin.coroutines.CoroutineContext;

public final class EmptyCollector implements CoroutineContext.Key {
	public static final EmptyCollector INSTANCE = new EmptyCollector();
}

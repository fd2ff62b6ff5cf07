package app.flow;

import app.coroutine.ContextKey;

public final class EmptyCollector implements ContextKey {
	/**
	 * The only instance created here; use it as the key rather than creating another.
	 */
	public static final EmptyCollector INSTANCE = new EmptyCollector();
}

/*
 * Unchecked engine error type that declares no fields or constructors of its own.
 */
package app.runtime;

public final class EngineException extends RuntimeException {
}

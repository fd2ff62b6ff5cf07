/*
 * Unchecked exception type with no message, cause or fields of its own.
 */
package app.runtime;

public final class AgentRuntimeException extends RuntimeException {
}

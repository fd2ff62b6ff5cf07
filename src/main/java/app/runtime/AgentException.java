/*
 * Checked exception that carries an error message together with the Throwable that caused it.
 */
package app.runtime;

public final class AgentException extends Exception {
   public AgentException(String error, Throwable tr) {
      super(error, tr);
   }
}

/*
 * Keeps one DialExecutor, built with 2, in a static field for shared use.
 */
package app.location.task;

import app.galretec.egress.DialExecutor;

public abstract class Tasks {

  public static final DialExecutor SHARED_DISPATCHER = new DialExecutor(2);
}

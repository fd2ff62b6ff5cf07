package app.task;

import connections.AcceptedConnection;

public abstract class TaskSettings {
    /**
     * One shared instance is created when the class loads.
     */
    public static final AcceptedConnection defaults = new AcceptedConnection(19);

    /** The stop actions' nonce registry, which the stop receiver reads back. */
    public static final StopActionNonces nonces = StopActionNonces.Companion.getRegistry();
}

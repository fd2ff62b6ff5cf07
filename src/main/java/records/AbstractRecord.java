/*
 * Base record type that calls FlagHolder with kind 0, so flags start at 1, and gives each record
 * its own AcceptedConnection built with 2.
 */
package records;

import connections.AcceptedConnection;
import session.SessionTask;

public abstract class AbstractRecord extends FlagHolder {
    public final AcceptedConnection registry;

    public abstract SessionTask resolveHandler();

    public AbstractRecord() {
        super((byte) 0, 0);
        this.registry = new AcceptedConnection(2);
    }
}

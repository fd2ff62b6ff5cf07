// Stand-in for a piece of the closed AMap location SDK (a session's result callback), which no registry
// here serves.
package session;

/** Kind 0 marks its session's request as done (errorCode 0), kind 1 as failed (-1). */
public final class SessionCallback implements Runnable {
    public final SessionTask session;
    public final int kind;

    public SessionCallback(SessionTask session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public void run() {
        session.errorCode = kind == 0 ? 0 : -1;
    }
}

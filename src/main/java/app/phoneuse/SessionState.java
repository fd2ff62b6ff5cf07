/*
 * Holds a private lock and two timestamps, with -1 as the unset value. Kind 1 leaves startedAtMs
 * at 0 and only sets lastSeenMs to -1; every other kind sets both to -1.
 */
package app.phoneuse;

public final class SessionState {
    public final Object lock;
    public long startedAtMs;
    public long lastSeenMs;

    public SessionState(int i) {
        switch (i) {
            case 1:
                this.lock = new Object();
                this.lastSeenMs = -1L;
                return;
            default:
                this.lock = new Object();
                this.startedAtMs = -1L;
                this.lastSeenMs = -1L;
                return;
        }
    }
}

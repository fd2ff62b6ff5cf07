// Stand-in for a piece of the closed AMap location SDK (the lock of its cached records), which no
// registry here serves.
package app.json.merge;

public final class JumpAlert {
    /** Held while the engine's cached records are written out. */
    public static final Object lock = new Object();

    public JumpAlert() {
    }
}

// Stand-in for a piece of the closed AMap location SDK (its command-state listener), which no
// registry here serves.
package monitor;

/** A listener of the command state; onTick receives each tick type that CommandConfig sends. */
public interface TimedTask {
    long getPriority();

    void onTick(int type);
}

// Stand-in for a piece of the closed AMap location SDK (the collection proxy's state), which no
// registry here serves.
package app.gnss;

/** Whether raw collection is on (kind), whether it is paused, and its controller. */
public final class CursorReason {
    public volatile boolean kind;
    public volatile boolean paused;
    public Object controller;
}

// Stand-in for a piece of the closed AMap location SDK (the algorithm fences' state), which no
// registry here serves.
package config;

/** The fence index and updater of the algorithm fences, the fence the fix is in, and whether it is. */
public final class FenceTarget {
    public Object index;
    public Object matcher;
    public Object fence;
    public volatile boolean inFence;
}

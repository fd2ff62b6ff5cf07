// Stand-in for a piece of the closed AMap location SDK (an algorithm start request), which no
// registry here serves.
package algoparam;

/** What an algorithm is started with: the fence's id, version and name, and its result callback. */
public final class ApsHolder {
    public Object callback;
    public String id;
    public String version;
    public String name;
}

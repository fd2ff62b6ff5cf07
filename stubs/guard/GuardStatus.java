// Stand-in for a piece of the closed AMap location SDK (its location guarder), which no registry here serves.
package guard;

/** One guard status: guard type, GNSS error cause, satellite state and the permission and device bit sets. */
public class GuardStatus {
    public int type;
    public int gnssError;
    public int satellite;
    public int auth;
    public int dev;
}

// Stand-in for a piece of the closed AMap location SDK (its estimator store), which no registry here serves.
package estimator;

/** One stored estimate: its value pair and when it was made (wall-clock ms). */
public class Estimator {
    public String first;
    public String second;
    public long time;
}

// Stand-in for a piece of the closed AMap location SDK (its cloud tuning of the drift check), which no registry here serves.
package app.tuning;

/** The tuning in force ([current], null until loaded): the sample limit and the confidence threshold. */
public final class Tuning {
    public static volatile Tuning current;

    public final int limit;
    public final float threshold;

    public Tuning(int limit, float threshold) {
        this.limit = limit;
        this.threshold = threshold;
    }
}

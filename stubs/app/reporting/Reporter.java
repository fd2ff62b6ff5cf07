// Stand-in for a piece of the closed AMap location SDK (its event reporter), which no registry here serves.
package app.reporting;

public interface Reporter {
    void report(Object event, int code);
}

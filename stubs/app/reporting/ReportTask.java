// Stand-in for a piece of the closed AMap location SDK (a pending report), which no registry here serves.
package app.reporting;

/** A report waiting to go out: its state is guarded by the state object. */
public final class ReportTask {
    public final State state = new State();

    public static final class State {
        public boolean running;
        public Object source;
        public Object reporter;
    }
}

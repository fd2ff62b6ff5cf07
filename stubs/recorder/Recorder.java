// Stand-in for a piece of the closed AMap location SDK (its event recorder), which no registry here serves.
package recorder;

import java.util.ArrayList;
import java.util.List;

/** Records the engine's events (kind, code, detail) once started. */
public class Recorder {
    public volatile boolean started;
    public final List<Object[]> events = new ArrayList<>();

    public synchronized void dispatch(int kind, int code, Object detail) {
        events.add(new Object[] {kind, code, detail});
    }
}

// Stand-in for a piece of the closed AMap location SDK (its collection switch and listeners), which no registry here serves.
package gather;

import java.util.ArrayList;

/** Whether collection runs, and who is told of collection commands (guarded by the list). */
public final class GatherState {
    public static volatile boolean enabled;
    public static final ArrayList<Object> listeners = new ArrayList<>();

    private GatherState() {
    }
}

// Stand-in for a piece of the closed AMap location SDK (its motion monitor), which no registry here serves.
package motion;

import recorder.Recorder;

/** A motion check in progress and the recorder told when it ends. */
public class MotionMonitor {
    public Recorder recorder;
    public volatile boolean active;
}

// Stand-in for a piece of the closed AMap location SDK (its driving and stillness detector), which no
// registry here serves.
package driving;

/**
 * The activity detector: whether the device is driving or still, and the last detection. The
 * activity recognition itself is not part of the stand-in, so both stay off until a detection is
 * taken in through update.
 */
public final class DrivingDetector {
    /** Whether the device drives. */
    public static final class Status {
        volatile boolean driving;

        public boolean isDriving() {
            return driving;
        }
    }

    /** Whether the device is still. */
    public static final class Stillness {
        volatile boolean still;

        public boolean isStill() {
            return still;
        }
    }

    private static final DrivingDetector INSTANCE = new DrivingDetector();

    public final Status status = new Status();
    public final Stillness stillness = new Stillness();
    public volatile DrivingInfo lastInfo;

    public static DrivingDetector getInstance() {
        return INSTANCE;
    }

    /** Takes one detection: state 1 is driving, 2 still, anything else neither. */
    public void update(DrivingInfo info) {
        lastInfo = info;
        status.driving = info != null && info.state == 1;
        stillness.still = info != null && info.state == 2;
    }

    /** Forgets the detections. */
    public void release() {
        update(null);
    }
}

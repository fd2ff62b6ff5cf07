// Stand-in for a piece of AndroidX core's auto-scroll helper (its clamped scroller's state), whose
// package-private internals the served androidx.core artifact does not expose.
package autoscroll;

/**
 * The scroll speed over time: it ramps up from startTime over rampUpDuration, holds, and after
 * stopTime ramps down over rampDownDuration from stopValue.
 */
public class ScrollAnimator {
    public long startTime;
    public long stopTime = -1L;
    public long lastDeltaTime;
    public float stopValue;
    public int rampUpDuration = 500;
    public int rampDownDuration = 500;
    public float deltaY;

    private static float constrain(float value) {
        return value < 0f ? 0f : Math.min(value, 1f);
    }

    /** The speed factor (0..1) at time now. */
    public float getValueAt(long now) {
        if (now < startTime) {
            return 0f;
        }
        if (stopTime < 0 || now < stopTime) {
            return constrain((now - startTime) / (float) rampUpDuration) * 0.5f;
        }
        return (1f - stopValue) + stopValue * constrain((now - stopTime) / (float) rampDownDuration);
    }
}

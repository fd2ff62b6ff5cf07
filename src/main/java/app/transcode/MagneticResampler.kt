/*
 * Turns irregular six-value magnetic readings into evenly spaced ones. Each sample fills the
 * previous or latest slot. Once both slots hold a time, every 40 ms grid point up to the latest
 * gets a linearly interpolated value, sent to the magnetic callback of the relay's controller, and
 * the latest slot becomes the new previous one. A time of zero marks a slot as empty.
 */
package app.transcode

import app.sample.TimedSample
import app.sample.time
import app.sensor2.MagneticRelay
import app.sensor2.SensorController
import com.loc.r_2
import kotlin.math.ceil

/** The controller the relay forwards to. */
private val MagneticRelay.owner: SensorController get() = controller

/** Where the controller's magnetic samples go: its fusion sink. */
private val SensorController.magneticCallback: r_2? get() = sensorListener

/**
 * Linearly interpolates six-value magnetic samples (nanosecond timestamps) onto a 40 ms grid and
 * forwards each grid point to the relay's magnetic callback.
 */
internal class MagneticResampler(private val relay: MagneticRelay) {
    /**
     * Grid time in nanoseconds of the next point to emit; it is -1 until the first sample aligns
     * it.
     */
    private var nextTime = -1L
    private val interpolated = FloatArray(6)
    /**
     * Segment endpoints: previous stays before nextTime and latest at or after it, which keeps
     * span in the interpolation positive.
     */
    private val previous = TimedSample()
    private val latest = TimedSample()

    /** Moves the next grid point to the step after [time]. */
    fun alignNext(time: Long) {
        nextTime = if (time % 40_000_000L == 0L) time + 40_000_000L else ceil(time / 4e7).toLong() * 40_000_000L
    }

    fun onSample(time: Long, values: FloatArray) {
        if (nextTime < 0L) {
            alignNext(time)
        }
        // Samples earlier than the grid point only replace the segment start; the first sample at
        // or past it closes the segment.
        if (time < nextTime) {
            previous.time = time
            val target = previous.values
            if (values.size <= target.size) {
                System.arraycopy(values, 0, target, 0, values.size)
            }
        } else {
            latest.time = time
            val target = latest.values
            if (values.size <= target.size) {
                System.arraycopy(values, 0, target, 0, values.size)
            }
        }
        val latestTime = latest.time
        if (latestTime > 0L) {
            val previousTime = previous.time
            // A gap of more than 200 ms starts over from the latest sample.
            if (previousTime > 0L && latestTime - previousTime > 200_000_000L) {
                val source = latest.values
                previous.time = latestTime
                val target = previous.values
                if (source.size <= target.size) {
                    System.arraycopy(source, 0, target, 0, source.size)
                }
                // Emptying latest stops interpolation across the gap, and the grid restarts after
                // that sample.
                latest.time = 0L
                alignNext(time)
            }
        }
        val end = latest.time
        if (end > 0L) {
            val begin = previous.time
            if (begin > 0L) {
                val span = end - begin
                var point = nextTime
                var reached: Long
                while (true) {
                    reached = latest.time
                    if (point > reached) {
                        break
                    }
                    for (i in 0 until 6) {
                        val base = previous.values[i]
                        // Example: previous at 30 ms, latest at 125 ms and nextTime at 40 ms give
                        // points at 40, 80 and 120 ms, the first weighted 10/95 toward the latest
                        // value.
                        interpolated[i] = (latest.values[i] - base) * ((point - previous.time).toDouble() / span).toFloat() + base
                    }
                    if (interpolated.size == 6) {
                        val callback = relay.owner.magneticCallback
                        // Passes the grid time converted from nanoseconds to milliseconds.
                        callback?.onSetMagnetic(point / 1000000L, 40, interpolated[0], interpolated[1], interpolated[2],
                            interpolated[3], interpolated[4], interpolated[5])
                    }
                    nextTime = point
                    point += 40_000_000L
                }
                val source = latest.values
                previous.time = reached
                val target = previous.values
                if (source.size <= target.size) {
                    System.arraycopy(source, 0, target, 0, source.size)
                }
                latest.time = 0L
                // In that example nextTime becomes 160 ms, and the 125 ms sample becomes the new
                // segment start.
                nextTime += 40_000_000L
            }
        }
    }
}

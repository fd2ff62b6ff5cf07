/*
 * Turns irregular six-value sensor readings into one averaged reading per 40 ms step. onSample
 * appends each reading to an arrival-ordered window. It then closes every step whose end the
 * newest reading has passed, integrating the piecewise-linear signal over the step and dividing by
 * the covered time.
 */
package app.transcode

import app.sensor2.SensorData
import app.sensor2.SensorListener
import java.util.LinkedList
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Resamples six-value sensor samples (nanosecond timestamps) onto a 40 ms grid. For every grid step
 * the listener gets the time-weighted average of the linearly interpolated signal over that step.
 */
internal class SensorResampler(private val listener: SensorListener?) {
    private val samples = LinkedList<SensorData>()

    /** Recycled sample objects, at most 10. */
    private val pool = LinkedList<SensorData>()

    /**
     * End time in nanoseconds of the next step to emit; -1 means the grid is realigned on the next
     * sample.
     */
    private var nextTime = -1L
    /**
     * Reused for every step, so the listener gets the same array each time, and it is overwritten
     * on the next step.
     */
    private val average = FloatArray(6)

    init {
        val zeros = FloatArray(6)
        for (i in 0 until 10) {
            val sample = SensorData()
            sample.timestamp = 0L
            val values = sample.values
            if (6 <= values.size) {
                System.arraycopy(zeros, 0, values, 0, 6)
            }
            if (pool.size < 10) {
                pool.offer(sample)
            }
        }
    }

    /** Moves the next grid point to the step after [time]. */
    fun alignNext(time: Long) {
        nextTime = if (time % 40_000_000L == 0L) time + 40_000_000L else ceil(time / 4e7).toLong() * 40_000_000L
    }

    fun onSample(time: Long, values: FloatArray) {
        // A gap of more than 200 ms starts over.
        if (samples.size > 0 && time - samples.last.timestamp > 200_000_000L) {
            samples.clear()
            nextTime = -1L
        }
        // Bounds the window near 500 readings; if the oldest kept reading lies past the grid
        // point, the grid jumps ahead to it.
        if (samples.size > 500) {
            samples.removeFirst()
            if (samples.first.timestamp > nextTime) {
                alignNext(samples.first.timestamp)
            }
        }
        var sample = pool.poll()
        if (sample == null) {
            sample = SensorData()
        }
        sample.timestamp = time
        val target = sample.values
        if (values.size <= target.size) {
            System.arraycopy(values, 0, target, 0, values.size)
        }
        samples.add(sample)
        if (nextTime < 0L) {
            alignNext(time)
        }
        // A step is closed only once the newest reading lies past its end, so the signal is known
        // up to that end.
        while (samples.size >= 2) {
            val end = nextTime
            if (samples.last.timestamp <= end) {
                break
            }
            val start = end - 40_000_000L
            val avg = average
            for (i in 0 until 6) {
                avg[i] = 0.0f
            }
            var lastUsed = -1
            var covered = 0L
            for (i in 1 until samples.size) {
                val prev = samples[i - 1]
                val cur = samples[i]
                val curTime = cur.timestamp
                val prevTime = prev.timestamp
                val span = curTime - prevTime
                if (span > 0L && curTime > start && prevTime < end) {
                    val from = max(prevTime, start)
                    val length = min(cur.timestamp, end) - from
                    // covered sums the overlapping lengths. Example in ms: a step from 40 to 80
                    // with readings of 0 at 30 and 60 at 90 gives length 40 and an integral of 30
                    // times 40, so the average is 30, the value at 60 ms.
                    covered += length
                    for (k in 0 until 6) {
                        val next = cur.values[k]
                        val base = prev.values[k]
                        val len = length.toDouble()
                        // Integral of the linear segment over [from, from + length].
                        avg[k] = (((0.5 * len + from - prev.timestamp) * ((next - base) / span) + base) * len + avg[k]).toFloat()
                    }
                    lastUsed = i
                }
            }
            // With no overlap nothing is emitted, yet nextTime still advances.
            if (listener != null && covered != 0L) {
                for (k in 0 until 6) {
                    avg[k] /= covered.toFloat()
                }
                listener.onSensorChanged(end, avg)
            }
            // Drops lastUsed minus one readings, keeping the start of the last used segment for
            // the next step; for example, lastUsed 3 removes two.
            for (k in 0 until lastUsed - 1) {
                if (samples.size > 0) {
                    val old = samples.removeFirst()
                    if (old != null && pool.size < 10) {
                        pool.offer(old)
                    }
                }
            }
            nextTime += 40_000_000L
        }
    }
}

// Stand-in for a piece of the closed AMap location SDK (its GNSS drift check), which no registry here serves.
package drift

import android.location.GnssMeasurement
import com.amap.location.support.bean.location.AmapLocation
import kotlin.math.sqrt

/**
 * Checks the chip's GNSS fix against the raw measurements it came from. A measurement is usable
 * when its code is locked, its signal reaches [MIN_CN0] dB-Hz and it carries a pseudorange-rate
 * uncertainty; the speed accuracy the epoch supports is the root of the summed squared
 * uncertainties over their count.
 */
object GnssMatcher {

    /** Weakest signal, in dB-Hz, that still counts. */
    private const val MIN_CN0 = 20.0

    /** Satellites needed for a fix. */
    private const val MIN_SATELLITES = 4

    /**
     * Matches one epoch [sample] against [gpsLocation]. Pass 1 keeps the chip's speed accuracy,
     * pass 2 puts the one the measurements support in its place. [mode], [hint] and [extra]
     * select engine variants this matcher does not have; they are not read. Null when the sample
     * has no usable measurement.
     */
    @JvmStatic
    fun solve(
        mode: Int,
        timeMs: Long,
        sample: SampleRecord,
        gpsLocation: AmapLocation,
        hint: Any?,
        pass: Int,
        extra: Any?,
    ): GnssMatch? {
        val usable = usable(sample)
        if (usable.isEmpty()) return null
        val accuracy = speedAccuracy(usable)
        val location = AmapLocation(gpsLocation)
        if (pass == 2) location.m = accuracy
        return GnssMatch(location, accuracy, status(sample, usable.size), fixType(usable), usable.size)
    }

    /**
     * Matches every epoch of [samples] against [gpsLocation]: the speed accuracy is the mean over
     * the epochs that have usable measurements, or, when [smooth] is set, their exponential
     * average with weight 0.5 on the newer epoch. Satellites, status and fix type are those of the
     * newest epoch. [extra] is not read. Null when no epoch has a usable measurement.
     */
    @JvmStatic
    fun solveFiltered(
        timeMs: Long,
        samples: List<*>,
        gpsLocation: AmapLocation,
        extra: Any?,
        smooth: Boolean,
    ): GnssMatch? {
        var filtered = Double.NaN
        var sum = 0.0
        var epochs = 0
        for (item in samples) {
            val usable = usable(item as? SampleRecord ?: continue)
            if (usable.isEmpty()) continue
            val accuracy = speedAccuracy(usable)
            filtered = if (filtered.isNaN()) accuracy else (filtered + accuracy) / 2
            sum += accuracy
            epochs++
        }
        if (epochs == 0) return null
        val accuracy = if (smooth) filtered else sum / epochs
        val newest = samples.lastOrNull() as? SampleRecord
        val usable = if (newest == null) emptyList() else usable(newest)
        val location = AmapLocation(gpsLocation)
        location.m = accuracy
        val status = if (newest == null) intArrayOf(-1, -1) else status(newest, usable.size)
        return GnssMatch(location, accuracy, status, fixType(usable), usable.size)
    }

    /** True when a status entry says its data is missing. */
    @JvmStatic
    fun hasError(status: IntArray): Boolean = status.any { it < 0 }

    private fun usable(sample: SampleRecord): List<GnssMeasurement> =
        sample.measurements.orEmpty().filter {
            (it.state and GnssMeasurement.STATE_CODE_LOCK) != 0 &&
                it.cn0DbHz >= MIN_CN0 &&
                it.pseudorangeRateUncertaintyMetersPerSecond > 0.0
        }

    private fun speedAccuracy(usable: List<GnssMeasurement>): Double =
        sqrt(usable.sumOf { it.pseudorangeRateUncertaintyMetersPerSecond * it.pseudorangeRateUncertaintyMetersPerSecond }) / usable.size

    private fun status(sample: SampleRecord, satellites: Int): IntArray {
        val clock = sample.clock
        return intArrayOf(
            if (sample.measurements == null) -1 else if (satellites >= MIN_SATELLITES) 1 else 0,
            if (clock == null) -1 else if (clock.hasFullBiasNanos()) 1 else 0,
        )
    }

    private fun fixType(usable: List<GnssMeasurement>): Int =
        if (usable.isNotEmpty() && usable.all { (it.state and GnssMeasurement.STATE_TOW_DECODED) != 0 }) 1 else 0
}

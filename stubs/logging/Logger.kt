// Stand-in for a piece of the closed AMap location SDK (its GNSS drift check), which no registry here serves.
package logging

import android.util.Log
import com.amap.location.support.bean.location.AmapLocation
import drift.GnssMatch
import drift.SampleRecord

/** The location engine's log: each call writes one logcat line under the caller's tag. */
object Logger {

    @JvmStatic
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    fun error(tag: String, error: Throwable) {
        Log.e(tag, error.toString(), error)
    }

    /**
     * Logs one GNSS drift match under the tag "gnssdrift": its time, status, fix type, satellites
     * and speed confidence, the chip's fix, the request's extra info and status and, when
     * [samples] is given, the satellites and signal of each epoch.
     */
    @JvmStatic
    fun recordDrift(
        timeMs: Long,
        match: GnssMatch,
        samples: List<*>?,
        gpsLocation: AmapLocation,
        extraInfo: String?,
        extraStatus: Int,
        speedConfidence: Double,
    ) {
        val line = StringBuilder()
            .append("drift t=").append(timeMs)
            .append(" status=").append(match.status.joinToString(","))
            .append(" fix=").append(match.fixType)
            .append(" sats=").append(match.satelliteCount)
            .append(" conf=").append(speedConfidence)
            .append(" gps=").append(gpsLocation)
            .append(" info=").append(extraInfo)
            .append(" st=").append(extraStatus)
        samples?.forEach { item ->
            val sample = item as? SampleRecord ?: return@forEach
            val measurements = sample.measurements.orEmpty()
            line.append(" [").append(measurements.size)
            for (m in measurements) line.append(' ').append(m.svid).append(':').append(m.cn0DbHz.toInt())
            line.append(']')
        }
        Log.i("gnssdrift", line.toString())
    }
}

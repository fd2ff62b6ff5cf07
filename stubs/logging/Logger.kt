// Stand-in for a piece of the closed AMap location SDK (its log), which no registry here serves.
package logging

import android.util.Log
import com.amap.location.support.bean.location.AmapLocation
import drift.GnssMatch
import drift.SampleRecord

/**
 * The location engine's log: each call writes one logcat line under the caller's tag. The engine
 * code calls it under several method names; those that take the same arguments do the same.
 * [logConfig] is the sink the engine's configured log goes to, [offlineUrl] where offline data is
 * fetched from.
 */
object Logger {

    @JvmField
    @Volatile
    var logConfig: app.logging.Logger? = null

    @JvmField
    @Volatile
    var offlineUrl: String = ""

    @JvmStatic
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun logDebug(tag: String, message: String) = debug(tag, message)

    @JvmStatic
    fun verbose(tag: String, message: String) {
        Log.v(tag, message)
    }

    @JvmStatic
    fun log(tag: String, message: String) = info(tag, message)

    @JvmStatic
    fun severe(tag: String, message: String) {
        Log.e(tag, message)
    }

    @JvmStatic
    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }

    @JvmStatic
    fun error(tag: String, error: Throwable) {
        Log.e(tag, error.toString(), error)
    }

    /** Logs [message] with the [error] behind it. */
    @JvmStatic
    fun error(error: Throwable, tag: String, message: String) {
        Log.e(tag, message, error)
    }

    @JvmStatic
    fun logThrowable(tag: String, error: Throwable) = error(tag, error)

    /** The [error] as log text: its class, message and stack trace. */
    @JvmStatic
    fun describe(error: Throwable): String = Log.getStackTraceString(error)

    @JvmStatic
    fun printException(tag: String, error: Throwable) = error(tag, error)

    @JvmStatic
    fun logException(tag: String, error: Throwable) = error(tag, error)

    @JvmStatic
    fun logException(error: Throwable, tag: String, message: String) = error(error, tag, message)

    @JvmStatic
    fun logError(tag: String, error: Throwable) = error(tag, error)

    @JvmStatic
    fun logError(error: Throwable, tag: String, message: String) = error(error, tag, message)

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

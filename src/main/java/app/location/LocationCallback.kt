package app.location

import android.content.Context
import android.os.Handler
import app.runtime.ResultCallback
import com.amap.api.location.AMapLocationClient

/**
 * The AMap-backed fix source. Each request gets a new request id and its own [LocationDelivery];
 * a fix is taken only for the current request: one with an error code ends the request as
 * source_error, any other goes to the request as a [LocationFix] carrying AMap's error code and
 * location type.
 */
class LocationCallback(context: Context) : FixProvider {
    @JvmField val holder = LocationClientHolder(context.applicationContext)
    @JvmField val handler: Handler? = MainHandler().handler
    @Volatile @JvmField var currentRequestId: Long = 0
    var listener: ResultCallback? = null
    var callback: ActionDispatcher? = null

    override fun requestFix(listener: ResultCallback, dispatcher: ActionDispatcher, timeoutMs: Long, maxAge: Long) {
        currentRequestId += 1
        this.listener = listener
        callback = dispatcher
        val client = holder.client ?: AMapLocationClient(holder.context).also { holder.client = it }
        client.setLocationListener(LocationDelivery(this, currentRequestId))
        client.startLocation()
    }

    fun deliver(requestId: Long, fix: AmapRawFix) {
        if (requestId != currentRequestId) return
        if (fix.errorCode != 0) {
            callback?.invoke("source_error", fix.errorCode)
            return
        }
        listener?.invoke(
            LocationFix(fix.latitude, fix.longitude, fix.accuracyMeters, fix.timeMs, null, fix.errorCode, fix.locationType)
        )
    }

    override fun stop() {
        // A new id turns away fixes still on their way for the stopped request.
        currentRequestId += 1
        listener = null
        callback = null
        holder.client?.stopLocation()
    }
}

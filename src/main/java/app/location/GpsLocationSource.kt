/*
 * Registers for updates from the platform "gps" provider and passes results back through the
 * callbacks it is given. requestFix checks that the service and provider are available, records a
 * start reading from the clock, stores the listener and dispatcher, and then registers the shared
 * LocationListenerAdapter on the main looper. That adapter reads listener, callback and clockNanos
 * from this object. Any failure before registration is reported through the dispatcher with a
 * status string instead of a fix. stop is meant to follow requestFix: it clears the stored
 * callbacks and unregisters the adapter.
 */
package app.location

import android.content.Context
import android.location.LocationManager
import android.os.Looper
import app.common.Clock
import app.runtime.ResultCallback
import com.bririlor.bririlor.MainActivity

class GpsLocationSource(context: MainActivity) : FixProvider {
    val context: Context = context
    /**
     * Each reading is taken as a Number and stored in clockNanos when a request starts.
     */
    val clock: () -> Any? = Clock(8)
    val locationListener: LocationListenerAdapter = LocationListenerAdapter(this, 0)
    var clockNanos: Long = 0
    var listener: ResultCallback? = null
    var callback: ActionDispatcher? = null
    var manager: LocationManager? = null

    override fun requestFix(
        listener: ResultCallback,
        dispatcher: ActionDispatcher,
        timeoutMs: Long,
        maxAge: Long
    ) {
        // "location" is the platform location service name; a missing manager is reported as
        // service_disabled.
        val manager = context.getSystemService("location") as? LocationManager
        if (manager == null) {
            dispatcher.invoke("service_disabled", null)
            return
        }
        // If the enabled check throws, the provider is treated as disabled.
        val enabled = try {
            manager.isProviderEnabled("gps")
        } catch (ignored: Throwable) {
            false
        }
        if (!enabled) {
            dispatcher.invoke("service_disabled", null)
            return
        }
        // The start reading is taken before registering, so the adapter can drop fixes stamped
        // earlier than this request.
        clockNanos = (clock.invoke() as Number).toLong()
        this.listener = listener
        callback = dispatcher
        try {
            // Asks for updates at most every 1000 ms, with no minimum distance.
            manager.requestLocationUpdates(
                "gps", 1_000L, 0.0f, locationListener, Looper.getMainLooper()
            )
        } catch (error: SecurityException) {
            // The stored callbacks are cleared, so nothing is routed to this failed request later.
            this.listener = null
            callback = null
            dispatcher.invoke("permission", null)
            return
        } catch (error: IllegalArgumentException) {
            this.listener = null
            callback = null
            dispatcher.invoke("service_disabled", null)
            return
        }
        // The manager is kept only after registration succeeds, so stop unregisters only when
        // there is something registered.
        this.manager = manager
    }

    override fun stop() {
        val manager = manager
        // References are cleared first, so a second stop call finds manager null and skips
        // removeUpdates.
        this.manager = null
        listener = null
        callback = null
        if (manager != null) {
            try {
                manager.removeUpdates(locationListener)
            } catch (error: Throwable) {
            }
        }
    }

}

/*
 * A single LocationListener whose behaviour depends on kind. With kind 0 the target is a
 * GpsLocationSource: fresh fixes go to its listener as LocationFix values, and a disabled provider
 * goes to its callback. With any other kind the target is a GnssProvider, and every event is
 * forwarded to its passiveCallback; location events are first converted with
 * GnssProvider.buildAmapLocation. On the kind-0 path, errors thrown while forwarding are checked
 * with RuntimeSupport.isFatalError. Fatal ones are recorded as crashes and rethrown, and the
 * others are recorded and swallowed.
 */
package app.location

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import app.diagnostics.DiagnosticsRecorder
import app.hardware.GnssProvider
import app.runtime.RuntimeSupport
import com.amap.location.support.bean.location.AmapLocation

class LocationListenerAdapter(val target: Any?, val kind: Int) : LocationListener {
        override fun onLocationChanged(location: Location) {
            when (kind) {
                0 -> {
                    val source = target as GpsLocationSource
                    try {
                        val nanos = location.elapsedRealtimeNanos
                        // A fix is kept if it has no realtime stamp, or if its stamp is at or
                        // after the start reading. For example, with clockNanos 5000, a fix
                        // stamped 4000 is dropped and one stamped 6000 is kept.
                        if (nanos <= 0L || nanos >= source.clockNanos) {
                            // Accuracy becomes -1.0 when the fix has none, and the realtime stamp
                            // is passed only when it is positive.
                            val result = LocationFix(
                                location.latitude,
                                location.longitude,
                                if (location.hasAccuracy()) location.accuracy.toDouble() else -1.0,
                                location.time,
                                if (nanos > 0L) nanos else null,
                                null,
                                null
                            )
                            // After stop has cleared the listener, fixes are dropped here.
                            source.listener?.invoke(result)
                        }
                    } catch (error: Throwable) {
                        // Fatal errors are recorded as a crash and rethrown; all other errors are
                        // only recorded.
                        if (RuntimeSupport.isFatalError(error)) {
                            DiagnosticsRecorder.recordCrash(error, "location#gps", null)
                            throw error
                        } else {
                            DiagnosticsRecorder.recordCaught("location#gps", error)
                        }
                    }
                }

                else -> {
                    val gnss = target as GnssProvider
                    // Only fixes from the "gps" provider are forwarded, and only while a passive
                    // callback is set.
                    if (location == null || "gps" != location.provider || gnss.passiveCallback == null) {
                        return
                    }
                    val amapLocation: AmapLocation = GnssProvider.buildAmapLocation(gnss, location)
                    gnss.passiveCallback?.onLocationChanged(amapLocation)
                }
            }
        }

        override fun onProviderDisabled(provider: String) {
            when (kind) {
                0 -> {
                    val source = target as GpsLocationSource
                    try {
                        // A disabled provider is reported as service_disabled through the
                        // dispatcher that requestFix stored.
                        source.callback?.invoke("service_disabled", null)
                    } catch (error: Throwable) {
                        if (RuntimeSupport.isFatalError(error)) {
                            DiagnosticsRecorder.recordCrash(error, "location#gps", null)
                            throw error
                        } else {
                            DiagnosticsRecorder.recordCaught("location#gps", error)
                        }
                    }
                }

                else -> {
                    val gnss = target as GnssProvider
                    gnss.passiveCallback?.onProviderDisabled(provider)
                }
            }
        }

        override fun onProviderEnabled(provider: String) {
            when (kind) {
                // Kind 0 does nothing when a provider is enabled.
                0 -> {}
                else -> {
                    val gnss = target as GnssProvider
                    gnss.passiveCallback?.onProviderEnabled(provider)
                }
            }
        }

        @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            // Kind 0 ignores status changes; other kinds forward the provider and status without
            // the extras.
            when (kind) {
                0 -> {}
                else -> {
                    val gnss = target as GnssProvider
                    gnss.passiveCallback?.onStatusChanged(provider, status)
                }
            }
        }
    }

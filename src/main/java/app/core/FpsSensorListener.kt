package app.core

import android.os.SystemClock
import app.device.AppUtils
import app.storage.FpsSensorFeatureManager

/**
 * The FPS sensing's reading listener (kind 1), registered for the light and pressure sensors: each
 * reading stamps its manager, which then counts its sensing as recent.
 */
class FpsSensorListener(private val manager: FpsSensorFeatureManager, private val kind: Int) : AppUtils() {
    override fun onReadingUpdate(type: Int, timestampNs: Long, values: FloatArray) {
        manager.lastTimestamp = SystemClock.elapsedRealtime()
        manager.lastEventTime = timestampNs / 1_000_000L
    }
}

package app.location

import app.runtime.SwitchCallback
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener

/**
 * The AMap client's listener for one request of [source]: each fix goes through SwitchCallback
 * kind 17, which hands it to the source while [requestId] is still its current request.
 */
class LocationDelivery(@JvmField val source: LocationCallback, @JvmField val requestId: Long) : AMapLocationListener {
    override fun onLocationChanged(location: AMapLocation) {
        SwitchCallback(17, this, location).invoke()
    }
}

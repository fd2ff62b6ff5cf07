/*
 * Holds a nullable AMapLocationClient, null at first, with its Context.
 */
package app.location

import android.content.Context
import com.amap.api.location.AMapLocationClient

class LocationClientHolder(val context: Context) : RequestOp {
    var client: AMapLocationClient? = null
}

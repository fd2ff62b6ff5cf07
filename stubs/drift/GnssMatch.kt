// Stand-in for a piece of the closed AMap location SDK (its GNSS drift check), which no registry here serves.
package drift

import com.amap.location.support.bean.location.AmapLocation

/**
 * What [GnssMatcher] made of raw GNSS data next to the chip's fix.
 *
 * @property location the fix as the match sees it: the chip's fix with its speed accuracy (m)
 *   taken from the measurements; null when nothing could be solved
 * @property speedConfidence speed accuracy, in m/s, that the measurements support
 * @property status two entries, for the satellites and for the receiver clock: 1 usable, 0 not
 *   enough, -1 missing
 * @property fixType 1 when every satellite used has its time of week decoded, else 0
 * @property satelliteCount satellites usable in the newest epoch
 */
class GnssMatch(
    @JvmField val location: AmapLocation?,
    @JvmField val speedConfidence: Double,
    @JvmField val status: IntArray,
    @JvmField val fixType: Int,
    @JvmField val satelliteCount: Int,
)

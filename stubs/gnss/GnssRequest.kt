// Stand-in for a piece of the closed AMap location SDK (its GNSS drift check), which no registry here serves.
package gnss

import com.amap.location.support.bean.location.AmapLocation

/**
 * One GNSS drift check: the raw epochs collected ([samples], each a drift.SampleRecord, oldest
 * first), the chip's last fix, where a corrected fix goes, and what the log record carries
 * besides the match.
 */
class GnssRequest(
    @JvmField val samples: List<*>?,
    @JvmField val lastGpsLocation: AmapLocation?,
    @JvmField val reporter: Reporter?,
    @JvmField val extraInfo: String?,
    @JvmField val extraStatus: Int,
) {
    /** Takes a fix that the check produced; [code] -1 marks one from the drift check. */
    fun interface Reporter {
        fun report(code: Int, location: AmapLocation)
    }
}

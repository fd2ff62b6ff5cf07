// Stand-in for a piece of the closed AMap location SDK (its GNSS drift check), which no registry here serves.
package drift

import android.location.GnssClock
import android.location.GnssMeasurement

/** One epoch of raw GNSS data: the [measurements] of each tracked satellite and the receiver [clock]. */
class SampleRecord(
    @JvmField val measurements: List<GnssMeasurement>?,
    @JvmField val clock: GnssClock?,
)

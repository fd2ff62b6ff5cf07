package drift

import android.location.GnssClock
import android.location.GnssMeasurement

/** One epoch of raw GNSS data: the [measurements] of each tracked satellite and the receiver [clock]. */
class SampleRecord(
    @JvmField val measurements: List<GnssMeasurement>?,
    @JvmField val clock: GnssClock?,
)

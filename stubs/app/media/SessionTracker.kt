// Stand-in for Media3's network type watcher as the bandwidth meter registers with it (internal to
// media3): the meter it updates, held weakly, and where the current network type comes from.
package app.media

import app.tracking.TrackerRef
import java.lang.ref.WeakReference

/** Tells the meter in [targetRef], while it lives, the network type that [source] reports. */
class SessionTracker(val targetRef: WeakReference<TrackerRef>, val source: Source) {
    /** The current network type, as Media3's C.NETWORK_TYPE_* values. */
    fun interface Source {
        fun currentState(): Int
    }
}

// Stand-in for Media3 ExoPlayer's default bandwidth meter (its per-network state is private to
// media3-exoplayer): the state that a network type change resets and reports.
package app.tracking

import android.content.Context

/** A bandwidth meter, as far as a network type change reaches it: its [state]. */
class TrackerRef(val state: State) {
    /**
     * The meter's state. [initialEstimates] gives the bitrate estimate a network type starts
     * with; [listeners] hear each report as (elapsed ms, bytes, bitrate estimate).
     */
    class State(
        val context: Context?,
        val forced: Boolean,
        private val initialEstimates: Map<Int, Long>,
        private val defaultEstimate: Long,
    ) {
        /** The network type last seen; 0 before any. */
        var lastState = 0
        /** The upper-case country the estimates are for, resolved once. */
        var country: String? = null
        /** The bitrate estimate in use. */
        var mode = defaultEstimate
        var sampleCount = 0
        var lastElapsed = 0L
        var accumulated = 0L
        var pendingSamples = 0L
        var pendingBytes = 0L
        val buffer = Samples()
        val listeners = java.util.concurrent.CopyOnWriteArrayList<(Int, Long, Long) -> Unit>()

        /** The bitrate estimate a connection of [type] starts with. */
        fun modeFor(type: Int): Long = initialEstimates[type] ?: defaultEstimate

        /** Tells the listeners of a sample: [elapsedMs] since the last report, [bytes] moved, [bitrate] estimated. */
        fun report(elapsedMs: Int, bytes: Long, bitrate: Long) {
            for (listener in listeners) listener(elapsedMs, bytes, bitrate)
        }
    }

    /** The weighted samples the estimate is a percentile of. */
    class Samples {
        val entries = ArrayList<Any>()
        var index = -1
        var count = 0
        var total = 0
    }
}

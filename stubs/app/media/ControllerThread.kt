// Stand-in for Media3 ExoPlayer's audio sink listener on the playback thread (internal to
// media3-exoplayer): it takes the audio events of the sink, such as an AudioTrack release.
package app.media

import app.events.EventFactory2
import java.util.concurrent.CopyOnWriteArrayList

/** Hands each audio event to [listeners] on the thread that enqueues it. */
class ControllerThread {
    /** Hears every event with its index (-1 when it concerns no particular track). */
    val listeners = CopyOnWriteArrayList<(Int, EventFactory2) -> Unit>()

    fun enqueue(index: Int, event: EventFactory2) {
        for (listener in listeners) listener(index, event)
    }
}

// Stand-in for Media3 ExoPlayer's forwarding media source listener (a private class of its media
// source list): the list it belongs to, whose listener takes the forwarded load events.
package app.media

import androidx.media3.exoplayer.source.MediaSourceEventListener

/** Forwards the load events of one media source to [host]'s listener. */
class MediaIpcServer(val host: Host) {
    /** The media source list: [handler] hears the load events of all its sources. */
    class Host(val handler: MediaSourceEventListener)
}

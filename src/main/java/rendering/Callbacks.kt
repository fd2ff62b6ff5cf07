package rendering

/** Hears what a [DefaultRenderer] is told about its track. */
interface Callbacks {

    /** The renderer of [trackInfo] got the message [what] with [payload]. */
    fun onMessage(trackInfo: TrackInfo, what: Int, payload: Any?)

    /** The renderer of [trackInfo] was released. */
    fun onReleased(trackInfo: TrackInfo)
}

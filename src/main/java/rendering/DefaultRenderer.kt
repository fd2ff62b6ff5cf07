package rendering

import renderer.Renderer

/**
 * A renderer for [trackInfo] that passes each message, and its release, on to [callbacks]. Once
 * released it drops further messages.
 */
class DefaultRenderer(
    @JvmField val trackInfo: TrackInfo,
    @JvmField val callbacks: Callbacks?,
) : Renderer {

    @Volatile
    private var released = false

    override fun handleMessage(what: Int, payload: Any?) {
        if (!released) callbacks?.onMessage(trackInfo, what, payload)
    }

    override fun release() {
        if (released) return
        released = true
        callbacks?.onReleased(trackInfo)
    }
}

package rendering

import renderer.Renderer

/** Makes the renderer of a track. */
interface RendererFactory {

    /** A new renderer for [trackInfo] that reports to [callbacks]. */
    fun createRenderer(trackInfo: TrackInfo, callbacks: Callbacks): Renderer

    /** A new renderer for no particular track. */
    fun createDefaultSource(): Renderer
}

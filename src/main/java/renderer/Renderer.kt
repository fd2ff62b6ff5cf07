package renderer

/** Renders one track; messages for it arrive through [handleMessage]. */
interface Renderer {

    /** Handles the message [what], with its [payload], sent to this renderer. */
    fun handleMessage(what: Int, payload: Any?)

    /** Frees what the renderer holds; it gets no more messages after this. */
    fun release()
}

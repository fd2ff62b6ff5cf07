package network

/**
 * Sends the location engine's HTTP requests: the one-argument forms wait for the [Response], the
 * forms with a [Callback] return at once and answer through it.
 */
interface RequestHandler {

    fun get(request: Request): Response?

    fun post(request: Request): Response?

    fun get(request: Request, callback: Callback)

    fun post(request: Request, callback: Callback)

    /** Stops [request] if it is still running. */
    fun cancelRequest(request: Request)
}

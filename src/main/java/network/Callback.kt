package network

/** Receives the outcome of a request sent through [RequestHandler.get] or [RequestHandler.post]. */
interface Callback

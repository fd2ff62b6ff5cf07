package app.galretec.request

/** A client's request head as the egress proxy parsed it. */
abstract class ParsedRequest {
    /** The Proxy-Authorization header value, or null when the client sent none. */
    abstract val authorization: String?
}

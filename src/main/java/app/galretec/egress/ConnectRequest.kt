package app.galretec.egress

import app.galretec.request.ParsedRequest

/** A CONNECT request for a tunnel to [host]:[port]. */
class ConnectRequest(
    val host: String,
    val port: Int,
    override val authorization: String?,
) : ParsedRequest()

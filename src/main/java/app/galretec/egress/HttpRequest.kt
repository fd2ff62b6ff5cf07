package app.galretec.egress

import app.galretec.request.ParsedRequest

/**
 * An absolute-form request to [host]:[port]. [path] is the origin-form target sent on a direct
 * dial, [absoluteTarget] the target as received, sent when chaining through an upstream proxy.
 * [headerLines] are the header lines to forward, hop-by-hop ones already removed.
 */
class HttpRequest(
    val method: String,
    val host: String,
    val port: Int,
    val path: String,
    val absoluteTarget: String,
    val headerLines: List<String>,
    override val authorization: String?,
) : ParsedRequest()

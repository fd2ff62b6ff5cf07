package app.galretec.egress

import app.galretec.request.ParsedRequest

/** A request head that could not be parsed; it carries no credentials. */
class InvalidRequest : ParsedRequest() {
    override val authorization: String? = null
}

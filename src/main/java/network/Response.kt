package network

/** The answer a [RequestHandler] gives to a [Request]. */
class Response

package network

/** One HTTP request of the location engine, handed to a [RequestHandler]. */
class Request

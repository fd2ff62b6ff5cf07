package com.bririlor.bririlor.phoneuse.shell.server

/**
 * One arrival handed to the server; [request] is null for the [STOP] sentinel.
 */
internal class PhoneServerArrival(val request: PhoneServerPendingRequest?) {
    /**
     * STOP is one shared instance whose request is always null.
     */
    companion object {
        /**
         * The sentinel arrival that carries no request.
         */
        val STOP = PhoneServerArrival(null)
    }
}

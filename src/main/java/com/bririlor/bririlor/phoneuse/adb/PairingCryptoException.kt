package com.bririlor.bririlor.phoneuse.adb

/** Thrown when the pairing crypto cannot be set up or agree on a secret. */
class PairingCryptoException : Exception {
    /**
     * This carries only a message, and no cause is attached for wrapped errors.
     */
    constructor(message: String) : super(message)
}

package com.bririlor.bririlor.phoneuse.adb

/**
 * [PairingSpake] backed by the native SPAKE2 in `libkeva_adb.so`, on the client side of the
 * exchange.
 */
internal class NativePairingSpake : PairingSpake {

    /**
     * This is built on construction, so creating one loads the library and may throw
     * PairingCryptoException. Both names end in a NUL byte.
     */
    private val crypto = PairingCrypto.create(
        role = PairingCrypto.Role.CLIENT,
        myName = "adb pair client\u0000".toByteArray(Charsets.UTF_8),
        theirName = "adb pair server\u0000".toByteArray(Charsets.UTF_8),
    )

    override fun generate(password: ByteArray): ByteArray = crypto.generateMessage(password)

    override fun process(message: ByteArray): ByteArray = crypto.processMessage(message)

    override fun close() = crypto.close()
}

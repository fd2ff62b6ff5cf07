/*
 * Routes each NativeSpake2 call to a JNI function of the same shape. create returns a Long handle
 * to the native context, and generateMessage, processMessage and close each take that handle back.
 */
package com.bririlor.bririlor.phoneuse.adb

/** The `libkeva_adb.so` SPAKE2 implementation. */
object JniSpake2 : NativeSpake2 {
    /**
     * The role crosses JNI as its enum ordinal, so CLIENT is 0 and SERVER is 1; reordering Role
     * changes what the native side receives.
     */
    override fun create(role: PairingCrypto.Role, myName: ByteArray, theirName: ByteArray): Long =
        nativeCreate(role.ordinal, myName, theirName)

    override fun generateMessage(handle: Long, password: ByteArray): ByteArray? =
        nativeGenerateMessage(handle, password)

    override fun processMessage(handle: Long, peerMessage: ByteArray): ByteArray? =
        nativeProcessMessage(handle, peerMessage)

    override fun close(handle: Long) = nativeClose(handle)

    private external fun nativeCreate(role: Int, myName: ByteArray, theirName: ByteArray): Long

    private external fun nativeGenerateMessage(handle: Long, password: ByteArray): ByteArray?

    private external fun nativeProcessMessage(handle: Long, peerMessage: ByteArray): ByteArray?

    private external fun nativeClose(handle: Long)
}

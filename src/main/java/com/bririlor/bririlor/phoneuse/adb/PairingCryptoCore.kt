/*
 * Tracks the lifecycle of one native SPAKE2 context. Construction creates the native handle at
 * once; the require checks gate each step, and the on callbacks advance the state after
 * PairingCrypto's native call returns. The only accepted order is generate once, then process
 * once. A failure parks the context in FAILED, which neither step accepts, while close is accepted
 * from any state but CLOSED.
 */
package com.bririlor.bririlor.phoneuse.adb

/** The state checks of a [PairingCrypto] around one native SPAKE2 context. */
class PairingCryptoCore(
    val role: PairingCrypto.Role,
    val myName: ByteArray,
    val theirName: ByteArray,
    val bridge: NativeSpake2,
) {
    /**
     * Every state but CLOSED still owns a native context, which is why beginClose frees it from
     * FAILED and PROCESSED as well.
     */
    enum class State { CREATED, MESSAGE_GENERATED, PROCESSED, FAILED, CLOSED }

    /**
     * The handle is created in the constructor, so if bridge.create throws, no core exists and
     * there is nothing to close.
     */
    val nativeHandle: Long = bridge.create(role, myName, theirName)

    var state: State = State.CREATED
        private set

    private fun checkOpen() = check(state != State.CLOSED) { "PairingCrypto has already been closed" }

    fun onFailed() {
        state = State.FAILED
    }

    fun onMessageGenerated() {
        state = State.MESSAGE_GENERATED
    }

    fun onProcessed() {
        state = State.PROCESSED
    }

    fun requireGenerateMessage(password: ByteArray) {
        checkOpen()
        // This check runs after checkOpen, so a closed context reports being closed rather than a
        // wrong state. A repeated call, or one after FAILED, stops here.
        check(state == State.CREATED) {
            "generateMessage must be called once, before processMessage (state: $state)"
        }
        require(password.isNotEmpty()) { "password must not be empty" }
    }

    fun requireProcessMessage(peerMessage: ByteArray) {
        checkOpen()
        check(state == State.MESSAGE_GENERATED) {
            "processMessage requires generateMessage to have run (state: $state)"
        }
        require(peerMessage.isNotEmpty()) { "peer message must not be empty" }
        // A 33-byte message fails here before reaching native code; sizes from 1 to 32 bytes pass.
        require(peerMessage.size <= PairingCrypto.MESSAGE_SIZE) {
            "peer message must be at most ${PairingCrypto.MESSAGE_SIZE} bytes, was ${peerMessage.size}"
        }
    }

    /**
     * Marks the context CLOSED, and returns whether it was still open, so that the native
     * context is freed at most once and [PairingCrypto.close] is safe to call more than once.
     */
    fun beginClose(): Boolean = when (state) {
        State.CLOSED -> false
        else -> {
            state = State.CLOSED
            true
        }
    }

    companion object {
        fun checkArguments(role: PairingCrypto.Role, myName: ByteArray, theirName: ByteArray) {
            // With Role's two values this check passes for every role; it rejects only an enum
            // value added later.
            require(role == PairingCrypto.Role.CLIENT || role == PairingCrypto.Role.SERVER) {
                "unknown role: $role"
            }
            require(myName.isNotEmpty()) { "myName must not be empty" }
            require(theirName.isNotEmpty()) { "theirName must not be empty" }
        }
    }
}

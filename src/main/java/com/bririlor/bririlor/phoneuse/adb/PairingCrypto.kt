package com.bririlor.bririlor.phoneuse.adb

/**
 * A SPAKE2 exchange in `libkeva_adb.so`: [generateMessage] produces this side's message for a
 * password, and [processMessage] combines it with the peer's into the shared secret.
 *
 * A context runs a single exchange; a fresh [PairingCrypto] is created for every pairing
 * attempt.
 */
class PairingCrypto private constructor(private val core: PairingCryptoCore) : AutoCloseable {

    enum class Role { CLIENT, SERVER }

    companion object {
        /** Maximum size in bytes of a peer's SPAKE2 message. */
        const val MESSAGE_SIZE = 32

        /** Key size in bytes. */
        const val KEY_SIZE = 64

        /**
         * Creates a pairing context for one attempt, loading the library first.
         *
         * @throws PairingCryptoException if the library cannot be loaded.
         */
        fun create(role: Role, myName: ByteArray, theirName: ByteArray): PairingCrypto =
            createWithLoader(role, myName, theirName) { System.loadLibrary(it) }

        /** Tests inject the bridge so that [PairingCrypto]'s lifecycle runs without the `.so`. */
        internal fun createWithBridge(
            role: Role,
            myName: ByteArray,
            theirName: ByteArray,
            bridge: NativeSpake2,
        ): PairingCrypto {
            // The arguments are checked before the bridge creates the native context, so bad input
            // never reaches native code.
            PairingCryptoCore.checkArguments(role, myName, theirName)
            return PairingCrypto(PairingCryptoCore(role, myName, theirName, bridge))
        }

        /**
         * [create] with the library loader injected, so that a load failure can be
         * exercised. The bridge is fixed to [JniSpake2].
         */
        internal fun createWithLoader(
            role: Role,
            myName: ByteArray,
            theirName: ByteArray,
            loader: (String) -> Unit,
        ): PairingCrypto {
            // The checks run before the library is loaded, and the load runs before JniSpake2 is
            // touched, since its external functions need the library bound.
            PairingCryptoCore.checkArguments(role, myName, theirName)
            loadLibrary(loader)
            return PairingCrypto(PairingCryptoCore(role, myName, theirName, JniSpake2))
        }

        /**
         * Only link and initialisation errors are mapped here; other loader exceptions pass
         * through unchanged.
         */
        private fun loadLibrary(loader: (String) -> Unit) {
            try {
                NativeLibraryLoader.load(loader)
            } catch (e: UnsatisfiedLinkError) {
                throw PairingCryptoException("libkeva_adb.so is unavailable: ${e.message}")
            } catch (e: NoClassDefFoundError) {
                throw PairingCryptoException("libkeva_adb.so is unavailable: ${e.message}")
            } catch (e: ExceptionInInitializerError) {
                throw PairingCryptoException("libkeva_adb.so failed to initialise: ${e.message}")
            }
        }
    }

    /**
     * The SPAKE2 message for this attempt's `password`.
     *
     * @throws PairingCryptoException if the native call cannot generate the message.
     */
    fun generateMessage(password: ByteArray): ByteArray = guard {
        // This throws IllegalStateException on a second call or after close, and
        // IllegalArgumentException on an empty password. Neither is wrapped.
        core.requireGenerateMessage(password)
        val generated = try {
            core.bridge.generateMessage(core.nativeHandle, password)
        } catch (e: Throwable) {
            core.onFailed()
            throw e
        }
        if (generated == null) {
            core.onFailed()
            throw PairingCryptoException("SPAKE2_generate_msg failed")
        }
        // The state only advances after a non-null message.
        core.onMessageGenerated()
        generated
    }

    /**
     * Combines [generateMessage]'s message with the peer's and returns the shared secret.
     *
     * @param peerMessage a SPAKE2 message of at most [MESSAGE_SIZE] bytes received from the peer.
     * @throws PairingCryptoException if the native call cannot derive the secret.
     */
    fun processMessage(peerMessage: ByteArray): ByteArray = guard {
        // This requires a prior successful generateMessage and a peer message of 1 to 32 bytes.
        core.requireProcessMessage(peerMessage)
        val secret = try {
            core.bridge.processMessage(core.nativeHandle, peerMessage)
        } catch (e: Throwable) {
            core.onFailed()
            throw e
        }
        if (secret == null) {
            core.onFailed()
            throw PairingCryptoException("SPAKE2_process_msg failed")
        }
        core.onProcessed()
        secret
    }

    /** Releases the native SPAKE2 context. Safe to call more than once. */
    override fun close() {
        // beginClose flips to CLOSED first, so even a FAILED context is freed, and only once.
        if (core.beginClose()) {
            try {
                core.bridge.close(core.nativeHandle)
            } catch (e: UnsatisfiedLinkError) {
                // Without the library there is no native context to free.
            }
        }
    }

    /** A native call whose dependency may be missing. */
    private inline fun <T> guard(block: () -> T): T = try {
        block()
    } catch (e: UnsatisfiedLinkError) {
        // A missing dependency of the .so surfaces as an UnsatisfiedLinkError on the
        // first call into it, which is why the call is guarded here.
        throw PairingCryptoException("libkeva_adb.so is unavailable: ${e.message}")
    } catch (e: NoClassDefFoundError) {
        throw PairingCryptoException("libkeva_adb.so is unavailable: ${e.message}")
    } catch (e: ExceptionInInitializerError) {
        throw PairingCryptoException("libkeva_adb.so failed to initialise: ${e.message}")
    }
}

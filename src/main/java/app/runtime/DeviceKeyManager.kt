/*
 * Loads or creates an ECDSA P-256 key in the Android Keystore and checks it in two ways: its
 * encoded public key must pass validateEcPublicKey, and a local sign/verify round trip must
 * succeed. Once both checks pass, the manager remembers the key's alias. signDeviceData depends on
 * loadOrCreateDeviceKey having succeeded first, and fails otherwise. Signatures come from the
 * keystore in DER form and are rewritten as 64 raw bytes, r then s, using RuntimeSupport's TLV
 * helpers. The companion object also derives a device identifier as an HMAC-SHA256 over
 * ANDROID_ID.
 */
package app.runtime

import android.content.ContentResolver
import app.runtime.RuntimeSupport.checkEcPoint
import app.runtime.RuntimeSupport.describeThrowable
import app.runtime.RuntimeSupport.readTlv
import app.runtime.RuntimeSupport.validateEcPublicKey
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.ProviderException
import java.security.PublicKey
import java.security.Signature
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class DeviceKeyManager(
    val keyStoreProvider: () -> RequestOp = { AndroidKeyStore.load() },
    private val keyGenerator: (String) -> Unit = DeviceKeyGenerator,
    private val bootIdReader: () -> String = BootIdReader
) : DeviceDataSigner {
    // The alias of the device key that ensureDeviceKey loaded or created last; signDeviceData signs with it.
    @Volatile
    private var deviceKeyAlias: String? = null

    // Returns the alias and the Base64 encoding of the key's X.509 SubjectPublicKeyInfo. An alias
    // that does not match ALIAS_PATTERN throws IllegalArgumentException before the keystore is
    // touched.
    fun loadOrCreateDeviceKey(alias: String): Map<String, String> {
        require(ALIAS_PATTERN.matches(alias))
        // Failures here, in opening the keystore, become DeployStateException, which keeps them
        // apart from the StateFailure thrown for a bad key.
        val keyStore = try {
            keyStoreProvider().keyStore
        } catch (error: Exception) {
            throw DeployStateException(
                "Android Keystore initialization failed: ${describeThrowable(error)}",
                error
            )
        }
        var lastProblem: AgentException? = null
        // A noncompliant key is deleted and regenerated once before giving up.
        repeat(2) { attempt ->
            val replacingKey = attempt > 0
            try {
                // A key that already exists is reused as it stands; generation happens only when
                // the alias is absent.
                if (!keyStore.containsAlias(alias)) {
                    keyGenerator(alias)
                }
                val certificate = keyStore.getCertificate(alias)
                    ?: throw AgentException("device key certificate is missing", null)
                val publicKey = certificate.publicKey
                val encoded = publicKey.encoded
                    ?: throw AgentException("device key public key encoding is missing", null)
                try {
                    validateEcPublicKey(encoded)
                } catch (error: IllegalArgumentException) {
                    throw AgentException("device key SPKI is not ECDSA P-256", null)
                }
                val privateKey = (keyStore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry)?.privateKey
                    ?: throw AgentException("device key private key is missing", null)
                // A failed sign/verify raises AgentException, which the catch below treats like a
                // bad certificate or SPKI and answers by regenerating the key.
                verifySignatureSelfCheck(privateKey, publicKey)
                // The alias is stored only after every check passes. @Volatile lets signDeviceData
                // running on another thread see the update.
                deviceKeyAlias = alias
                return mapOf(
                    "alias" to alias,
                    "public_key" to Base64.getEncoder().encodeToString(encoded)
                )
            } catch (noncompliant: AgentException) {
                lastProblem = noncompliant
                // If deleting the bad key fails, that failure is thrown at once, and the key
                // problem is attached to it as a suppressed exception.
                try {
                    if (keyStore.containsAlias(alias)) {
                        keyStore.deleteEntry(alias)
                    }
                } catch (deleteError: Exception) {
                    val deleteFailure = StateFailure(
                        "Android Keystore could not replace noncompliant device key: " +
                            "deleteEntry failed: ${describeThrowable(deleteError)}",
                        deleteError
                    )
                    deleteFailure.addSuppressed(noncompliant)
                    throw deleteFailure
                }
                if (!replacingKey) return@repeat
                throw StateFailure(
                    "Android Keystore ECDSA P-256 self-check failed after regeneration: " +
                        "${describeThrowable(noncompliant)}",
                    noncompliant
                )
            }
        }
        throw StateFailure(
            "Android Keystore ECDSA P-256 self-check failed: ${lastProblem?.let(::describeThrowable) ?: "no failure details"}",
            lastProblem
        )
    }

    /**
     * Signs the request's body hash and date, as UTF-8 text "bodyHash\ndate", with the device key
     * that ensureDeviceKey made ready (SHA256withECDSA, raw r || s in Base64).
     */
    override fun signDeviceData(bodyHash: String, date: String): String {
        val alias = deviceKeyAlias ?: error("device key is not loaded; ensureDeviceKey first")
        val message = "$bodyHash\n$date".toByteArray(Charsets.UTF_8)
        // The message is Base64-encoded here only to fit signWithDeviceKey's String parameter,
        // which decodes it again.
        return signWithDeviceKey(alias, Base64.getEncoder().encodeToString(message))
    }

    // Reads the keystore on every call. A missing key or an invalid alias throws rather than
    // returning a value.
    fun signWithDeviceKey(alias: String, encodedMessage: String): String {
        require(ALIAS_PATTERN.matches(alias))
        val keyStore = keyStoreProvider().keyStore
        val privateKey = (keyStore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry)?.privateKey
            ?: error("device key is missing")
        // The MIME decoder skips line breaks and characters outside the Base64 alphabet rather
        // than rejecting them.
        val message = Base64.getMimeDecoder().decode(encodedMessage)
        val derSignature = Signature.getInstance("SHA256withECDSA").run {
            initSign(privateKey)
            update(message)
            sign()
        }
        val encoder = Base64.getEncoder()
        // Convert the DER SEQUENCE of two INTEGERs into the fixed 64-byte r || s form.
        val sequence = readDerElement(0, derSignature)
        // Tag 48 (0x30) is a DER SEQUENCE, and it must span the whole signature, with no trailing
        // bytes.
        require(sequence.tag == 48 && sequence.nextOffset == derSignature.size)
        val first = readDerElement(sequence.valueOffset, derSignature)
        require(first.tag == 2)
        val second = readDerElement(first.nextOffset, derSignature)
        // Tag 2 is a DER INTEGER. The second INTEGER must end exactly where the SEQUENCE ends, so
        // any extra element is rejected.
        require(second.tag == 2 && second.nextOffset == sequence.valueEnd)
        // A DER INTEGER for P-256 can be 33 bytes, with a leading zero, or shorter than 32. Each
        // one is written into its own 32-byte slot, r at offset 0 and s at offset 32.
        val raw = ByteArray(64)
        copyDerInteger(derSignature, first.valueOffset, first.valueEnd, raw, 0)
        copyDerInteger(derSignature, second.valueOffset, second.valueEnd, raw, 32)
        return encoder.encodeToString(raw)
    }

    companion object {
        /**
         * Allows 1 to 128 characters drawn from letters, digits, '.', '_' and '-'. For example,
         * "device.key_1" matches, while "" and "a/b" do not.
         */
        val ALIAS_PATTERN: Regex = Regex("[A-Za-z0-9._-]{1,128}")

        /**
         * The HMAC output is 32 bytes, which encodes to 44 Base64 characters ending in one '='.
         */
        fun deriveDeviceIdentifier(resolver: ContentResolver): String {
            val androidId = android.provider.Settings.Secure.getString(
                resolver,
                android.provider.Settings.Secure.ANDROID_ID
            )
            // A null or empty ANDROID_ID throws IllegalStateException instead of producing an
            // identifier.
            if (androidId.isNullOrEmpty()) {
                error("device identifier is unavailable")
            }
            require(androidId.isNotEmpty())
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(
                SecretKeySpec(
                    "DEVICE_CODE_HMAC_KEY_PLACEHOLDER".toByteArray(Charsets.UTF_8),
                    "HmacSHA256"
                )
            )
            return Base64.getEncoder().encodeToString(mac.doFinal(
                androidId.toByteArray(Charsets.UTF_8)
            ))
        }

        /**
         * A missing algorithm or provider is treated as an environment problem and throws
         * DeployStateException. A failed verification or any other exception throws
         * AgentException, which loadOrCreateDeviceKey answers by regenerating the key.
         */
        fun verifySignatureSelfCheck(privateKey: PrivateKey, publicKey: PublicKey) {
            try {
                val challenge = "example-device-key-self-check-v1".toByteArray(Charsets.UTF_8)
                val signature = Signature.getInstance("SHA256withECDSA").run {
                    initSign(privateKey)
                    update(challenge)
                    sign()
                }
                val verified = Signature.getInstance("SHA256withECDSA").run {
                    initVerify(publicKey)
                    update(challenge)
                    verify(signature)
                }
                if (!verified) throw AgentException("device key local sign/verify self-check failed", null)
            } catch (error: AgentException) {
                throw error
            } catch (error: NoSuchAlgorithmException) {
                throw DeployStateException(
                    "Android Keystore signature algorithm is unavailable: " +
                        describeThrowable(error),
                    error
                )
            } catch (error: ProviderException) {
                throw DeployStateException(
                    "Android Keystore signature provider is unavailable: " +
                        describeThrowable(error),
                    error
                )
            } catch (error: Exception) {
                throw AgentException(
                    "device key local sign/verify self-check failed: ${describeThrowable(error)}",
                    error
                )
            }
        }
    }
}

// The signature's DER reading in the names signWithDeviceKey uses: RuntimeSupport's TLV reader and
// its copy of a DER INTEGER into a 32-byte slot.
private fun readDerElement(offset: Int, der: ByteArray): TlvField = der.readTlv(offset)

/**
 * Returns whatever checkEcPoint returns for this slot.
 */
private fun copyDerInteger(der: ByteArray, start: Int, end: Int, out: ByteArray, outOffset: Int) =
    checkEcPoint(der, start, end, out, outOffset)

private val TlvField.nextOffset: Int get() = next
private val TlvField.valueOffset: Int get() = valueStart

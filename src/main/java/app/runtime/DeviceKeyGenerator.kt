/*
 * Creates an EC secp256r1 key pair inside the Android Keystore under the given alias, usable only
 * for signing, with SHA-256 digests allowed.
 */
package app.runtime

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator

object DeviceKeyGenerator : (String) -> Unit {
    override fun invoke(alias: String) {
        val generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore"
        )
        generator.initialize(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN
            ).setAlgorithmParameterSpec(
                java.security.spec.ECGenParameterSpec("secp256r1")
            ).setDigests(KeyProperties.DIGEST_SHA256).build()
        )
        // The returned pair is dropped; callers read the key back from the keystore by its alias.
        generator.generateKeyPair()
    }
}

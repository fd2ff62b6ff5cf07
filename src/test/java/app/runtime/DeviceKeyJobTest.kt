package app.runtime

import com.bririlor.bririlor.AppHarness
import java.security.KeyFactory
import java.security.Security
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceKeyJobTest {
    @Test
    fun makesSignsWithAndDeletesTheDeviceKey() {
        val phone = AppHarness()
        val ensure = mapOf("alias" to "keva-device")

        // The key is made once and kept: a second ensure gives the same P-256 public key.
        val made = phone.call(CHANNEL, "ensureDeviceKey", ensure).value as Map<*, *>
        assertEquals(made, phone.call(CHANNEL, "ensureDeviceKey", ensure).value)
        val publicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(made["public_key"] as String)))

        // The signature over "bodyHash\ndate" is raw r || s and verifies against that key.
        val signature = Base64.getDecoder().decode(phone.call(CHANNEL, "signDeviceData", mapOf("bodyHash" to "b1", "date" to "d1")).value as String)
        assertEquals(64, signature.size)
        assertTrue(Signature.getInstance("SHA256withECDSAinP1363Format").run {
            initVerify(publicKey)
            update("b1\nd1".toByteArray())
            verify(signature)
        })

        // An alias with a space is refused; a deleted key signs nothing more.
        assertEquals("DEVICE_KEY_UNEXPECTED", phone.call(CHANNEL, "deleteDeviceKey", mapOf("alias" to "keva device")).code)
        assertEquals(true, phone.call(CHANNEL, "deleteDeviceKey", ensure).value)
        assertEquals("error", phone.call(CHANNEL, "signDeviceData", mapOf("bodyHash" to "b1", "date" to "d1")).kind)

        // A phone without a key store gets the code's own answer.
        Security.removeProvider("AndroidKeyStore")
        assertEquals("KEYSTORE_UNAVAILABLE", phone.call(CHANNEL, "ensureDeviceKey", ensure).code)
    }

    private companion object {
        const val CHANNEL = "bririlor/entitlement"
    }
}

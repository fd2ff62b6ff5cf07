package app.phoneuse

import android.provider.Settings
import com.bririlor.bririlor.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The phone-use control channel and its state stream, as the Dart UI drives them. */
@RunWith(RobolectricTestRunner::class)
class ControlChannelJobTest {
    private val channel = "bririlor/phone_use"

    @Test
    fun enableNeedsThePrivacyNoticeAndPrerequisitesFollowTheDeviceSettings() {
        val phone = AppHarness()
        val events = mutableListOf<Map<*, *>>()
        phone.listen("$channel/state") { events += it as Map<*, *> }

        val first = phone.call(channel, "getState").value as Map<*, *>
        assertEquals(false, first["enabled"])
        assertNull((first["prerequisites"] as Map<*, *>)["developerOptionsEnabled"])

        // Enabling before the privacy notice is accepted is refused and changes nothing.
        val refused = phone.call(channel, "setEnabled", mapOf("enabled" to true))
        assertEquals("privacy_required", refused.code)
        assertEquals(false, (phone.call(channel, "getState").value as Map<*, *>)["enabled"])

        assertEquals(true, phone.call(channel, "setPrivacyNoticeAccepted", mapOf("accepted" to true)).value)
        assertEquals(true, phone.call(channel, "setEnabled", mapOf("enabled" to true)).value)
        phone.run(200)
        val enabled = events.last()
        assertEquals(true, enabled["enabled"])
        assertEquals(1L, (enabled["generation"] as Number).toLong())
        // Not paired yet: onboarding's setup steps are published.
        assertTrue(enabled["setup"] is Map<*, *>)

        // The person turns on Developer options; a refresh reads it.
        Settings.Global.putString(phone.app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, "1")
        assertEquals(true, phone.call(channel, "refreshPrerequisites").value)
        phone.run(200)
        assertEquals(true, (events.last()["prerequisites"] as Map<*, *>)["developerOptionsEnabled"])

        // No helper is ready in this generation: the self-test is refused.
        assertEquals(false, phone.call(channel, "runSelfTest", mapOf("generation" to 1, "privacyAccepted" to true)).value)
        assertEquals("not implemented", phone.call(channel, "noSuchMethod").kind)
    }
}

package com.bririlor.bririlor.phoneuse.adb

import adbd.Adbd
import android.provider.Settings
import com.bririlor.bririlor.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pairing with the code the phone's adbd shows, typed into the pairing notification. */
@RunWith(RobolectricTestRunner::class)
class PairingJobTest {
    @Test
    fun pairsWithTheCodeTheDeviceShowsAndRefusesAWrongOne() {
        val phone = AppHarness()
        Adbd.start(phone.app, "123456").use { adbd ->
            val states = enablePhoneUse(phone)
            // A wrong code: adbd's PeerInfo does not decrypt, the app reports it as a wrong code and asks again.
            enterCode(phone, states, "654321")
            phone.await(states) { it["setup"].let { setup -> setup is Map<*, *> && setup["reason"] == "wrong_code" } }
            assertEquals("not_paired", states.last()["identityStatus"])
            assertTrue(adbd.pairedKeys().isEmpty())
            // The code shown: paired, and connecting to the connect port follows.
            enterCode(phone, states, adbd.pairingCode)
            phone.await(states) { it["identityStatus"] == "paired" }
            assertEquals(1, adbd.pairedKeys().size)
        }
    }

    @Test
    fun aPairingServiceSeenOnAnotherPortKeepsTheAttemptTheCodeIsAskedFor() {
        var attempts = 0L
        val session = app.phoneuse.PairingSession({ 0L }) { ++attempts }
        session.reset(1L, 0L, 0L)
        session.updateRevision(1L, ++attempts)
        val attempt = session.revision
        val host = java.net.InetAddress.getLoopbackAddress()
        session.recordEndpoint(AdbEndpoint(host, 37001))
        // The person opens the pairing dialog again: the service comes back on a new port.
        session.recordEndpoint(AdbEndpoint(host, 37002))
        assertTrue(session.canStartPairing(attempt, 1L))
    }

    companion object {
        const val CHANNEL = "bririlor/phone_use"
        const val SETUP_NOTIFICATION = 1263882241

        /**
         * The person's phone ready for phone use (notifications allowed, battery unrestricted, Wi-Fi,
         * Developer options and Wireless debugging on), phone use enabled; returns the state stream.
         */
        fun enablePhoneUse(phone: AppHarness): MutableList<Map<*, *>> {
            val resolver = phone.app.contentResolver
            Settings.Global.putString(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, "1")
            Settings.Global.putString(resolver, "adb_wifi_enabled", "1")
            phone.wifiOn()
            shadowOf(phone.app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
            phone.batteryUnrestricted()
            val states = java.util.concurrent.CopyOnWriteArrayList<Map<*, *>>()
            phone.listen("$CHANNEL/state") { states += it as Map<*, *> }
            assertEquals(true, phone.call(CHANNEL, "setPrivacyNoticeAccepted", mapOf("accepted" to true)).value)
            assertEquals(true, phone.call(CHANNEL, "setEnabled", mapOf("enabled" to true)).value)
            return states
        }

        /** Types [code] into the pairing notification's input once setup asks for it. */
        fun enterCode(phone: AppHarness, states: List<Map<*, *>>, code: String) {
            phone.await(states) { (it["setup"] as? Map<*, *>)?.get("phase") == "enter_pairing_code" }
            assertTrue(phone.runUntil { enterAction(phone) })
            phone.tapNotification(SETUP_NOTIFICATION, "Enter code", code)
        }

        private fun enterAction(phone: AppHarness) = phone.notifications().any { (id, n) ->
            id == SETUP_NOTIFICATION && n.actions.orEmpty().any { it.title.toString() == "Enter code" && it.remoteInputs != null }
        }

        /** Runs the phone until the last state published satisfies [done]; fails with that state after [ms]. */
        fun AppHarness.await(states: List<Map<*, *>>, ms: Long = 60_000L, done: (Map<*, *>) -> Boolean) {
            if (!runUntil(ms) { states.lastOrNull()?.let(done) == true }) org.junit.Assert.fail("state: ${states.lastOrNull()}")
        }

        /** Runs the phone until [done] holds, for at most [ms]. */
        fun AppHarness.runUntil(ms: Long = 60_000L, done: () -> Boolean): Boolean {
            val deadline = System.currentTimeMillis() + ms
            while (!done()) {
                if (System.currentTimeMillis() > deadline) return false
                run(50)
            }
            return true
        }
    }
}

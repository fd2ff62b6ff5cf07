package com.bririlor.bririlor.phoneuse.shell.server

import com.bririlor.bririlor.AppHarness
import com.bririlor.bririlor.phoneuse.adb.PairingJobTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shell-side server started over the app's ADB connection, and the link to it. */
@RunWith(RobolectricTestRunner::class)
class ServerLinkJobTest {
    @Test
    fun helperStartsOverAdbAndAnswersThroughTheLink() {
        val phone = AppHarness()
        val adbd = readyPhone(phone)
        try {
            val status = JSONObject(phone.phoneIpc("""{"v":1,"op":"status"}""").single())
            assertEquals(true, status.getBoolean("ready"))
            // A request through the link: the server lists the device's packages.
            phone.phoneIpc("""{"v":1,"op":"task-begin"}""")
            val apps = phone.phoneIpc("""{"v":1,"op":"apps"}""").single()
            assertTrue(apps, apps.contains("com.android.chrome"))
            // Past several heartbeats the link stays up.
            phone.run(12_000)
            val state = phone.call(CHANNEL, "getState").value as Map<*, *>
            assertEquals("ready", state["helperStatus"])
            // Job 1's self-test: the helper taps the safe test page; its tap counts only while the page shows.
            fun page(visible: Boolean, revision: Int) = phone.call(CHANNEL, "setSafeTestPageVisible", mapOf("visible" to visible, "generation" to state["generation"], "visibilityRevision" to revision))
            val test = mapOf("generation" to state["generation"], "privacyAccepted" to true)
            page(true, 1)
            assertEquals(true, phone.call(CHANNEL, "runSelfTest", test).value)
            assertTrue(java.io.File(adbd.root, "data/display/input.log").readText().contains("tap "))
            page(false, 2)
            assertEquals(false, phone.call(CHANNEL, "runSelfTest", test).value)
        } finally {
            adbd.close()
        }
    }

    companion object {
        const val CHANNEL = "bririlor/phone_use"

        /**
         * The person readies the phone for phone use: notifications allowed, Developer options and Wireless
         * debugging on, Wi-Fi, no battery restriction, the privacy notice accepted, phone use on, and the
         * pairing code typed into the setup notification; returns once the helper is ready.
         */
        fun readyPhone(phone: AppHarness): adbd.Adbd {
            phone.call("bririlor/process", "writeStdin", mapOf("text" to "hi"))
            val adbd = adbd.Adbd.start(phone.app, "123456")
            PairingJobTest.enterCode(phone, PairingJobTest.enablePhoneUse(phone), adbd.pairingCode)
            val deadline = System.currentTimeMillis() + 60_000
            var state: Map<*, *>
            do {
                phone.run(500)
                state = phone.call(CHANNEL, "getState").value as Map<*, *>
            } while (state["helperStatus"] != "ready" && state["failureCode"] == "none" && System.currentTimeMillis() < deadline)
            assertEquals("ready", state["helperStatus"])
            // The person trusts this Wi-Fi network for phone use.
            phone.call(CHANNEL, "approveCurrentNetwork")
            return adbd
        }
    }
}

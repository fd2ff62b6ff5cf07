package com.bririlor.bririlor.phoneuse.shell.server

import android.Manifest
import android.provider.Settings
import com.bririlor.bririlor.AppHarness
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 4 of issue 19: the shell-side server started over the app's ADB connection, and the link to it. */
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
            assertEquals("ready", (phone.call(CHANNEL, "getState").value as Map<*, *>)["helperStatus"])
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
            app.phoneuse2.PhoneIpcHost.runtime = null // this test's app process has no IPC server yet
            shadowOf(phone.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            Settings.Global.putString(phone.app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, "1")
            Settings.Global.putString(phone.app.contentResolver, "adb_wifi_enabled", "1")
            phone.wifiOn()
            phone.batteryUnrestricted()
            phone.call("bririlor/process", "writeStdin", mapOf("text" to "hi"))
            val adbd = adbd.Adbd.start(phone.app, "123456")
            phone.call(CHANNEL, "setPrivacyNoticeAccepted", mapOf("accepted" to true))
            phone.call(CHANNEL, "setEnabled", mapOf("enabled" to true))
            phone.run(3_000)
            phone.tapNotification(1263882241, "Enter code", "123456")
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

package com.bririlor.bririlor.phoneuse.adb

import adbd.Adbd
import com.bririlor.bririlor.AppHarness
import com.bririlor.bririlor.phoneuse.adb.PairingJobTest.Companion.await
import com.bririlor.bririlor.phoneuse.adb.PairingJobTest.Companion.enablePhoneUse
import com.bririlor.bririlor.phoneuse.adb.PairingJobTest.Companion.enterCode
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 3 of issue 19: the phone's connect endpoint found over mDNS, the TLS connection with the paired key, shell: on it. */
@RunWith(RobolectricTestRunner::class)
class ConnectJobTest {
    @Test
    fun connectsWithThePairedIdentityAndStartsTheHelperOverShell() {
        val phone = AppHarness()
        Adbd.start(phone.app, null).use { adbd ->
            val states = enablePhoneUse(phone)
            enterCode(phone, states, adbd.pairingCode)
            phone.await(states) { it["connectionStatus"] == "connected" }
            // The helper's launch command ran through shell: and the helper linked back.
            phone.await(states, 90_000L) { it["helperStatus"] == "ready" }
        }
    }

    @Test
    fun onlyAPairedKeyConnectsAndShellOutputIsRead() {
        val app = RuntimeEnvironment.getApplication()
        Adbd.start(app, "246810").use { adbd ->
            val identity = AdbIdentityStore(app).loadOrCreate()
            val loopback = InetAddress.getLoopbackAddress()
            val connect = AdbEndpoint(loopback, adbd.connectPort)
            // The phone refuses a key it never paired.
            val refused = assertThrows(AdbException::class.java) { AdbConnection.connect(connect, identity, AdbOperation(10_000L)) }
            assertEquals(AdbError.AUTHENTICATION, refused.code)
            AdbPairingClient().pair(AdbEndpoint(loopback, adbd.pairingPort), "246810".toCharArray(), identity, AdbOperation(10_000L))
            AdbConnection.connect(connect, identity, AdbOperation(10_000L)).use { connection ->
                assertEquals("/storage/emulated/0\n", String(connection.shell("readlink -f /sdcard")))
            }
        }
    }
}

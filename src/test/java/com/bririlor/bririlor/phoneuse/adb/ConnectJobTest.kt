package com.bririlor.bririlor.phoneuse.adb

import adbd.Adbd
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The phone's connect endpoint found over mDNS, the TLS connection with the paired key, shell: on it.
 * The job runs from the start in ServerLinkJobTest.readyPhone (the helper starts over that connection); here, the rule
 * that only a paired key connects.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectJobTest {
    @Test
    fun aKeyThePhoneNeverPairedIsRefused() {
        val app = RuntimeEnvironment.getApplication()
        Adbd.start(app, "246810").use { adbd ->
            val identity = AdbIdentityStore(app).loadOrCreate()
            val connect = AdbEndpoint(InetAddress.getLoopbackAddress(), adbd.connectPort)
            val refused = assertThrows(AdbException::class.java) { AdbConnection.connect(connect, identity, AdbOperation(10_000L)) }
            assertEquals(AdbError.AUTHENTICATION, refused.code)
        }
    }
}

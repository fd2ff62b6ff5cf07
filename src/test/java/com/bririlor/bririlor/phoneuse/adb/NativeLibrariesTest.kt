package com.bririlor.bririlor.phoneuse.adb

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Both native libraries load from java.library.path, and SPAKE2 agrees only on the same code. */
class NativeLibrariesTest {
    private val clientName = "adb pair client\u0000".toByteArray()
    private val serverName = "adb pair server\u0000".toByteArray()

    private fun keys(clientCode: String, serverCode: String): Pair<ByteArray, ByteArray> =
        PairingCrypto.create(PairingCrypto.Role.CLIENT, clientName, serverName).use { client ->
            PairingCrypto.create(PairingCrypto.Role.SERVER, serverName, clientName).use { server ->
                val fromClient = client.generateMessage(clientCode.toByteArray())
                val fromServer = server.generateMessage(serverCode.toByteArray())
                client.processMessage(fromServer) to server.processMessage(fromClient)
            }
        }

    @Test
    fun librariesLoadAndSpake2AgreesOnlyOnTheSameCode() {
        System.loadLibrary("keva_phone_files")
        val (client, server) = keys("123456", "123456")
        assertEquals(64, client.size)
        assertArrayEquals(client, server)
        val (wrongClient, wrongServer) = keys("123456", "654321")
        assertFalse(wrongClient.contentEquals(wrongServer))
    }
}

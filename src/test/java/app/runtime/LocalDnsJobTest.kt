package app.runtime

import com.bririlor.bririlor.AppHarness
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalDnsJobTest {
    @Test
    fun forwarderStartedWithCodexAnswersThroughTheNetworksResolver() {
        val phone = AppHarness()
        val resolver = freeLoopbackAddress()
        val zone = File(phone.app.cacheDir, "zone").apply { writeText("origin.keva.test A 192.0.2.7\n") }
        StandInProgram("python3", "stubs/dns/dns-responder", "--listen", "$resolver:53", "--zone", zone.path).use { responder ->
            phone.networkDns(listOf(resolver))
            val (generation, _) = startCodex(phone)

            // The system leg asks the network's DNS server, which answers from the zone.
            assertEquals(0 to listOf("192.0.2.7"), query(request("origin.keva.test")))
            assertEquals(3 to emptyList<String>(), query(request("missing.keva.test")))
            // A truncated query gets no reply at all.
            assertNull(query(request("origin.keva.test").copyOf(15)))
            assertTrue(responder.lines.containsAll(listOf("origin.keva.test type 1: 192.0.2.7", "missing.keva.test type 1: NXDOMAIN")))

            phone.call("bririlor/codex/process", "stop", mapOf("expectedGeneration" to generation))
        }
    }

    /** An A question for [name] with recursion desired. */
    private fun request(name: String): ByteArray = ByteArrayOutputStream().apply {
        write(byteArrayOf(0x4b, 0x56, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        name.split('.').forEach { write(it.length); write(it.toByteArray()) }
        write(byteArrayOf(0, 0, 1, 0, 1))
    }.toByteArray()

    /** Asks the forwarder on 127.0.0.1:5354: the reply's rcode and A addresses, or null with no reply. */
    private fun query(request: ByteArray): Pair<Int, List<String>>? = DatagramSocket().use { socket ->
        socket.soTimeout = 3_000
        socket.send(DatagramPacket(request, request.size, InetAddress.getByName("127.0.0.1"), 5354))
        val reply = DatagramPacket(ByteArray(512), 512)
        try {
            socket.receive(reply)
        } catch (_: SocketTimeoutException) {
            return null
        }
        val bytes = reply.data.copyOf(reply.length)
        val answers = bytes[7].toInt()
        // Each answer is a 16-byte A record after the echoed question; its address is the last four bytes.
        (bytes[3].toInt() and 0xf) to (0 until answers).map { i ->
            InetAddress.getByAddress(bytes.copyOfRange(bytes.size - 16 * (answers - i) + 12, bytes.size - 16 * (answers - i) + 16)).hostAddress
        }
    }
}

package app.runtime

import com.bririlor.bririlor.AppHarness
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProxyJobTest {
    @Test
    fun findsTheLocalProxyAndRelaysTheAgentsTrafficThroughIt() {
        val phone = AppHarness()
        // A new process starts with nothing probed; the test JVM may have probed for an earlier app.
        ProxyEnvironment.helper.load(phone.app).reset()
        val origin = freeLoopbackAddress()
        val servers = listOf(80, 443).map { port ->
            HttpServer.create(InetSocketAddress(origin, port), 0).apply {
                createContext("/") { exchange ->
                    val body = "origin ${exchange.requestMethod} ${exchange.requestURI}".toByteArray()
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.use { it.write(body) }
                }
                start()
            }
        }
        val zone = File(phone.app.cacheDir, "zone").apply { writeText("example.com A $origin\norigin.keva.test A $origin\n") }
        StandInProgram("python3", "stubs/dns/dns-responder", "--listen", "$origin:53", "--zone", zone.path).use {
            StandInProgram("python3", "stubs/proxy/http-proxy", "--port", "7890", "--dns", origin).use { proxy ->
                // Only the system's proxy counts when asked for it; the probe finds the local one.
                assertEquals(false, (phone.call(CHANNEL, "getProxyConfig", mapOf("systemOnly" to true)).value as Map<*, *>)["configured"])
                assertEquals(
                    mapOf("configured" to true, "host" to "127.0.0.1", "port" to 7890, "exclusions" to "", "source" to "probe"),
                    phone.call(CHANNEL, "getProxyConfig").value,
                )

                // The Codex app-server gets the egress proxy, with its credentials, in its environment.
                val (generation, proxyUrl) = startCodex(phone)
                val egress = URI(proxyUrl)
                val credentials = "Proxy-Authorization: Basic ${Base64.getEncoder().encodeToString(egress.userInfo.toByteArray())}\r\n"

                // Plain HTTP and a CONNECT tunnel reach the origin through the egress proxy and the local proxy.
                assertEquals("origin GET /hello", exchange(egress, "GET http://origin.keva.test/hello HTTP/1.1\r\nHost: origin.keva.test\r\n$credentials\r\n").substringAfter("\r\n\r\n"))
                val tunnel = exchange(egress, "CONNECT example.com:443 HTTP/1.1\r\n$credentials\r\n", "GET /tunnel HTTP/1.1\r\nHost: example.com\r\nConnection: close\r\n\r\n")
                assertEquals("HTTP/1.1 200 Connection Established", tunnel.lines().first())
                assertEquals("origin GET /tunnel", tunnel.substringAfterLast("\r\n\r\n"))
                assertEquals(listOf("CONNECT example.com:443", "GET http://origin.keva.test/hello", "CONNECT example.com:443"), proxy.lines.drop(1).map { it.substringBefore(": ") })
                // Without the credentials the egress proxy asks for them.
                assertEquals("HTTP/1.1 407 Proxy Authentication Required", exchange(egress, "GET http://origin.keva.test/ HTTP/1.1\r\n\r\n").lines().first())

                phone.call("bririlor/codex/process", "stop", mapOf("expectedGeneration" to generation))
            }
        }
        servers.forEach { it.stop(0) }
    }

    /** Sends [request] to the proxy at [proxy], then [then] once the reply's head is in, and reads the whole reply. */
    private fun exchange(proxy: URI, request: String, then: String? = null): String = Socket(proxy.host, proxy.port).use { socket ->
        socket.soTimeout = 10_000
        socket.getOutputStream().write(request.toByteArray())
        val head = StringBuilder()
        if (then != null) {
            while (!head.endsWith("\r\n\r\n")) head.append(socket.getInputStream().read().also { check(it >= 0) { "closed: $head" } }.toChar())
            socket.getOutputStream().write(then.toByteArray())
        }
        head.toString() + socket.getInputStream().readBytes().toString(Charsets.ISO_8859_1)
    }

    private companion object {
        const val CHANNEL = "bririlor/connectivity"
    }
}

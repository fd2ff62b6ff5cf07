package app.adb.transport

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

/** The helper link over a loopback TCP socket that the helper connected back on. */
class SocketTransport(private val socket: Socket) : StreamChannel {
    private val input = socket.getInputStream()
    private val output = socket.getOutputStream()

    @Volatile
    private var fault: String? = null

    override fun getFaultClassName(): String? = fault

    override fun close() {
        runCatching { socket.close() }.onFailure { fault = it.javaClass.simpleName }
    }

    override fun getInput(): InputStream = input

    override fun getOutput(): OutputStream = output
}

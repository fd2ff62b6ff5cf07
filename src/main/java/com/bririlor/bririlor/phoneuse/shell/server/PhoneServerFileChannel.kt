package com.bririlor.bririlor.phoneuse.shell.server

import android.system.ErrnoException
import android.system.Os
import app.adb.transport.ErrorCode
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The helper's file channels: on the app's `file_channel` request the helper connects back to the
 * app's loopback port, proves it holds the session key with HMAC-SHA256(key, nonce), and then
 * serves one service on that socket: `shell` (one command's output, then the end of the stream)
 * or `sync` (adb's file-sync protocol over [PhoneSyncFileSystem]). At most two channels are open
 * at once; one that makes no progress for a minute is closed.
 */
class PhoneServerFileChannel(
    private val sessionKey: ByteArray,
    private val group: PhoneServerProcessGroup,
    private val children: PhoneServerShellChildren,
    private val tag: String,
    private val fileSystem: PhoneSyncFileSystem = OsSyncFileSystem,
) {
    private val slots = PhoneServerFileChannelSlots()
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private val executor = Executors.newCachedThreadPool { Thread(it, "keva-phone-file-channel").apply { isDaemon = true } }
    private val watchdog = Executors.newSingleThreadScheduledExecutor { Thread(it, "keva-phone-file-idle").apply { isDaemon = true } }

    /** Checks the request and starts the channel; the app then accepts it on [port]. */
    fun open(port: Int, nonce: String, service: String, command: String?) {
        val nonceBytes = runCatching { Base64.getUrlDecoder().decode(nonce) }.getOrNull()
        if (port !in 1..65535 || nonceBytes == null || nonceBytes.size != 32 ||
            service !in setOf("shell", "sync") || (service == "shell") != (command != null)
        ) {
            throw PhoneServerSession.PhoneServerFailure(ErrorCode.BAD_REQUEST, "bad file channel request")
        }
        if (!slots.reserve()) throw PhoneServerSession.PhoneServerFailure(ErrorCode.BUSY, "too many file channels")
        executor.execute {
            try {
                serve(port, nonceBytes, service, command)
            } catch (e: Exception) {
                android.util.Log.i(tag, "PU2_SERVER_FILE_CHANNEL_FAILED ${e.javaClass.simpleName}")
            } finally {
                slots.release()
            }
        }
    }

    private fun serve(port: Int, nonce: ByteArray, service: String, command: String?) {
        val socket = Socket()
        sockets += socket
        try {
            socket.tcpNoDelay = true
            socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), CONNECT_TIMEOUT_MS)
            val progress = ChannelProgress()
            val idle = watchdog.scheduleWithFixedDelay({
                if (System.nanoTime() - progress.lastNanos() > TimeUnit.MILLISECONDS.toNanos(IDLE_MS)) {
                    runCatching { socket.close() }
                }
            }, CHECK_MS, CHECK_MS, TimeUnit.MILLISECONDS)
            try {
                val output = ProgressOutputStream(BufferedOutputStream(socket.getOutputStream()), progress)
                val input = object : FilterInputStream(BufferedInputStream(socket.getInputStream())) {
                    override fun read(): Int = super.read().also { progress.touch() }
                    override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { progress.touch() }
                }
                val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(sessionKey, "HmacSHA256")) }
                output.write(mac.doFinal(nonce))
                output.flush()
                if (service == "shell") shell(command!!, output) else SyncService(DataInputStream(input), output, fileSystem).serve()
            } finally {
                idle.cancel(false)
            }
        } finally {
            sockets -= socket
            runCatching { socket.close() }
        }
    }

    /** Runs [command] and sends its merged output; the end of the stream marks its end. */
    private fun shell(command: String, output: OutputStream) {
        val process = startGroupShell(group, command)
        if (!children.register(process)) {
            group.terminate(process)
            return
        }
        try {
            process.inputStream.use { it.copyTo(output) }
            output.flush()
            process.waitFor(SHELL_WAIT_MS, TimeUnit.MILLISECONDS)
        } finally {
            children.unregister(process)
            group.terminate(process)
        }
    }

    fun close() {
        sockets.forEach { runCatching { it.close() } }
        executor.shutdownNow()
        watchdog.shutdownNow()
    }

    /**
     * The device side of adb's sync protocol: requests are a four-byte id and a little-endian
     * length-prefixed path; STAT/LST2/STA2 stat a path, LIST/LIS2 list a directory, RECV sends a
     * file in DATA chunks, SEND receives one, QUIT ends.
     */
    private class SyncService(
        private val input: DataInputStream,
        private val output: OutputStream,
        private val fs: PhoneSyncFileSystem,
    ) {
        fun serve() {
            while (true) {
                val id = String(readBytes(4), Charsets.US_ASCII)
                val length = readInt()
                if (id == "QUIT") return
                if (length !in 0..MAX_PATH) throw java.io.IOException("sync path too long")
                val path = String(readBytes(length), Charsets.UTF_8)
                when (id) {
                    "STAT" -> {
                        val stat = fs.lstat(path)
                        val found = stat.error == 0
                        write("STAT")
                        writeInt(if (found) stat.mode.toInt() else 0)
                        writeInt(if (found) stat.size.toInt() else 0)
                        writeInt(if (found) stat.mtime.toInt() else 0)
                    }
                    "LST2", "STA2" -> {
                        write(id)
                        writeStat(fs.lstat(path))
                    }
                    "LIST", "LIS2" -> list(path, id == "LIS2")
                    "RECV" -> receive(path)
                    "SEND" -> send(path)
                    else -> throw java.io.IOException("unknown sync request")
                }
                output.flush()
            }
        }

        private fun list(directory: String, v2: Boolean) {
            fs.listNames(directory) { name: Any? ->
                val stat = fs.lstat("$directory/$name")
                if (v2) {
                    write("DNT2")
                    writeStat(stat)
                } else {
                    write("DENT")
                    writeInt(stat.mode.toInt())
                    writeInt(stat.size.toInt())
                    writeInt(stat.mtime.toInt())
                }
                val bytes = (name as String).toByteArray(Charsets.UTF_8)
                writeInt(bytes.size)
                output.write(bytes)
                true
            }
            write("DONE")
            output.write(ByteArray(if (v2) 72 else 16))
        }

        private fun receive(path: String) {
            val stream = try {
                FileInputStream(path)
            } catch (e: Exception) {
                return fail("No such file or directory")
            }
            stream.use { file ->
                val chunk = ByteArray(CHUNK)
                while (true) {
                    val read = file.read(chunk)
                    if (read < 0) break
                    if (read == 0) continue
                    write("DATA")
                    writeInt(read)
                    output.write(chunk, 0, read)
                }
            }
            write("DONE")
            writeInt(0)
        }

        private fun send(spec: String) {
            val path = spec.substringBeforeLast(',')
            val mode = spec.substringAfterLast(',', "").toIntOrNull() ?: 420
            var failure: String? = null
            val file = File(path)
            val sink = try {
                FileOutputStream(file)
            } catch (e: Exception) {
                failure = e.message ?: "cannot create file"
                null
            }
            try {
                while (true) {
                    val id = String(readBytes(4), Charsets.US_ASCII)
                    val length = readInt()
                    when (id) {
                        "DATA" -> {
                            if (length !in 0..CHUNK) throw java.io.IOException("sync chunk too large")
                            val data = readBytes(length)
                            if (failure == null) runCatching { sink?.write(data) }.onFailure { failure = it.message ?: "write failed" }
                        }
                        "DONE" -> {
                            sink?.close()
                            if (failure == null) {
                                runCatching { Os.chmod(path, mode and 0x1ff) }
                                file.setLastModified(length.toLong() * 1000L)
                                write("OKAY")
                                writeInt(0)
                            } else {
                                fail(failure!!)
                            }
                            return
                        }
                        else -> throw java.io.IOException("unexpected sync frame during SEND")
                    }
                }
            } finally {
                runCatching { sink?.close() }
            }
        }

        private fun fail(message: String) {
            val bytes = message.toByteArray(Charsets.UTF_8)
            write("FAIL")
            writeInt(bytes.size)
            output.write(bytes)
        }

        private fun writeStat(stat: PhoneSyncStat) {
            val buffer = ByteBuffer.allocate(68).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(stat.error).putLong(stat.dev).putLong(stat.ino).putInt(stat.mode.toInt())
                .putInt(stat.nlink).putInt(stat.uid).putInt(stat.gid).putLong(stat.size)
                .putLong(stat.atime).putLong(stat.mtime).putLong(stat.ctime)
            output.write(buffer.array())
        }

        private fun readBytes(length: Int): ByteArray = ByteArray(length).also { input.readFully(it) }

        private fun readInt(): Int = ByteBuffer.wrap(readBytes(4)).order(ByteOrder.LITTLE_ENDIAN).int

        private fun write(id: String) = output.write(id.toByteArray(Charsets.US_ASCII))

        private fun writeInt(value: Int) =
            output.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array())
    }

    /** [PhoneSyncFileSystem] over the device's own file calls. */
    object OsSyncFileSystem : PhoneSyncFileSystem {
        override fun lstat(path: String): PhoneSyncStat = try {
            val st = Os.lstat(path)
            PhoneSyncStat(0, st.st_dev, st.st_ino, st.st_mode.toLong(), st.st_nlink.toInt(), st.st_uid, st.st_gid,
                st.st_size, st.st_atime, st.st_mtime, st.st_ctime)
        } catch (e: ErrnoException) {
            PhoneSyncStat.missing(e.errno)
        }

        override fun listNames(dir: String, accept: Function1<*, *>): Boolean {
            @Suppress("UNCHECKED_CAST")
            val each = accept as (Any?) -> Any?
            val names = File(dir).list() ?: return false
            for (name in names.sorted()) each(name)
            return true
        }
    }

    companion object {
        const val CONNECT_TIMEOUT_MS = 5_000
        const val IDLE_MS = 60_000L
        const val CHECK_MS = 5_000L
        const val SHELL_WAIT_MS = 5_000L
        const val MAX_PATH = 1024
        const val CHUNK = 64 * 1024

        /** Starts a `shell` channel's command in its own process group. */
        @JvmStatic
        fun startGroupShell(group: PhoneServerProcessGroup, command: String): Process = group.startShell(command)
    }
}

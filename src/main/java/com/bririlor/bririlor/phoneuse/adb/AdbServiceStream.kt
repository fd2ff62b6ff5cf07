/*
 * Carries one stream over a shared connection: a pump thread receives this stream's packets,
 * queues WRTE payloads for read and counts OKAY replies as write credits, while callers read and
 * write on their own threads. One lock guards the shared state, and its notifyAll wakes readers,
 * writers and a backpressured pump. Waits poll every 250 ms so the owning operation's check can
 * abort them; a received CLSE, a pump failure or close ends the stream.
 */
package com.bririlor.bririlor.phoneuse.adb

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

class AdbServiceStream(
    private val connection: AdbConnection,
    private val operation: AdbOperation,
    val localId: Int,
    private val remoteId: Int,
    private val maxChunk: Int,
    private val backpressureReads: Boolean = false,
) : Closeable {
    /**
     * Set once by close; blocked reads and writes then fail with CANCELLED.
     */
    private var closed = false
    /**
     * Set by CLSE or a pump failure; reads return -1 once the inbox is also empty.
     */
    private var eof = false
    private var fault: AdbException? = null

    @Volatile
    private var faultClass: String? = null
    /**
     * Unread bytes across queued chunks; inboxOffset is the read position in the head chunk.
     */
    private var inboxBytes = 0
    private var inboxOffset = 0
    private val lock = Object()
    private val inbox = ArrayDeque<ByteArray>()

    // Write credits: each WRTE sent uses one, each OKAY received returns one.
    private var credits = 1

    /**
     * Daemon, so an open stream does not stop the JVM from exiting.
     */
    internal fun startPump() {
        val thread = Thread({ pumpLoop() }, "keva-adb-stream")
        thread.isDaemon = true
        thread.start()
    }

    fun faultClassName(): String? = faultClass

    /**
     * Packets must carry this stream's local id in arg1 and the expected remote id in arg0.
     */
    fun pumpLoop() {
        try {
            while (true) {
                val packet = connection.streamReceive()
                if (packet.arg1 != localId) {
                    // Packets for other streams are skipped if the connection accepts them as stray.
                    if (!connection.streamIsStray(packet, localId)) throw AdbException(AdbError.PROTOCOL)
                    continue
                }
                if (packet.arg0 != remoteId) throw AdbException(AdbError.PROTOCOL)
                when (packet.command) {
                    AdbWire.CLSE -> {
                        if (packet.payload.isNotEmpty()) throw AdbException(AdbError.PROTOCOL)
                        // Best effort, so a send failure cannot turn an orderly close into a
                        // fault.
                        runCatching { connection.streamSend(AdbPacket(AdbWire.CLSE, localId, remoteId)) }
                        synchronized(lock) {
                            eof = true
                            lock.notifyAll()
                        }
                        return
                    }

                    AdbWire.OKAY -> synchronized(lock) {
                        credits++
                        lock.notifyAll()
                    }

                    AdbWire.WRTE -> {
                        synchronized(lock) {
                            if (backpressureReads) {
                                // Wait for the reader to drain the inbox instead of failing.
                                while (inboxBytes + packet.payload.size > MAX_PENDING_BYTES) {
                                    // Closing during the wait ends the pump without queuing or
                                    // acknowledging the payload.
                                    if (closed) return
                                    operation.check()
                                    lock.wait(250L)
                                }
                                if (closed) return
                                operation.check()
                            } else if (inboxBytes + packet.payload.size > MAX_PENDING_BYTES) {
                                throw AdbException(AdbError.LIMIT)
                            }
                            inbox.addLast(packet.payload)
                            inboxBytes += packet.payload.size
                            lock.notifyAll()
                        }
                        // Sent outside the lock, after the payload is queued.
                        connection.streamSend(AdbPacket(AdbWire.OKAY, localId, remoteId))
                    }

                    else -> throw AdbException(AdbError.PROTOCOL)
                }
            }
        } catch (e: Exception) {
            // Non-ADB failures are recorded as NETWORK; setting eof wakes every waiter.
            faultClass = e.javaClass.simpleName
            synchronized(lock) {
                fault = e as? AdbException ?: AdbException(AdbError.NETWORK)
                eof = true
                lock.notifyAll()
            }
        }
    }

    /**
     * Returns at most the rest of the head chunk: with a 100-byte head at offset 60 and length 80
     * it returns 40 and drops the chunk. A recorded fault is thrown ahead of any queued bytes.
     */
    fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        require(length > 0)
        while (true) {
            synchronized(lock) {
                val fault = this.fault
                if (fault != null) throw fault
                if (closed) throw AdbException(AdbError.CANCELLED)
                if (inboxBytes > 0) {
                    val chunk = inbox.first()
                    val count = minOf(length, chunk.size - inboxOffset)
                    System.arraycopy(chunk, inboxOffset, buffer, offset, count)
                    inboxOffset += count
                    inboxBytes -= count
                    if (backpressureReads) lock.notifyAll()
                    if (inboxOffset == chunk.size) {
                        inbox.removeFirst()
                        inboxOffset = 0
                    }
                    return count
                }
                if (eof) return -1
                lock.wait(250L)
            }
            // Checked after each 250 ms wait so a cancel or deadline ends a blocked read.
            operation.check()
        }
    }

    /**
     * Each packet of at most maxChunk bytes needs a credit, and credits start at 1: 600 KiB with a
     * 256 KiB maxChunk goes as 256, 256 and 88 KiB, the second and third each waiting for an OKAY.
     */
    fun write(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size) {
        require(offset >= 0 && length >= 0 && offset + length <= bytes.size)
        var sent = 0
        while (sent < length) {
            val count = minOf(maxChunk, length - sent)
            synchronized(lock) {
                while (credits <= 0) {
                    val fault = this.fault
                    if (fault != null) throw fault
                    if (closed) throw AdbException(AdbError.CANCELLED)
                    if (eof) throw AdbException(AdbError.NETWORK)
                    lock.wait(250L)
                    operation.check()
                }
                credits--
            }
            val start = offset + sent
            connection.streamSend(
                AdbPacket(AdbWire.WRTE, localId, remoteId, bytes.copyOfRange(start, start + count)),
            )
            sent += count
        }
    }

    fun inputStream(): InputStream = object : InputStream() {
        override fun read(): Int {
            val one = ByteArray(1)
            return if (this@AdbServiceStream.read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int =
            this@AdbServiceStream.read(b, off, len)
    }

    fun outputStream(): OutputStream = object : OutputStream() {
        override fun write(value: Int) {
            write(byteArrayOf(value.toByte()), 0, 1)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            this@AdbServiceStream.write(b, off, len)
        }
    }

    /**
     * Idempotent; sends CLSE only if the peer has not closed the stream and the connection is
     * open.
     */
    override fun close() {
        val sendClose = synchronized(lock) {
            if (closed) return
            closed = true
            lock.notifyAll()
            !eof && !connection.isClosed
        }
        if (sendClose) {
            runCatching { connection.streamSend(AdbPacket(AdbWire.CLSE, localId, remoteId)) }
        }
    }

    private companion object {
        /**
         * 20 MiB cap on queued unread bytes per stream.
         */
        const val MAX_PENDING_BYTES = 20 * 1024 * 1024
    }
}

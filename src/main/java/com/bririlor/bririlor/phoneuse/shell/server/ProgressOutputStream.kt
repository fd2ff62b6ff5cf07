package com.bririlor.bririlor.phoneuse.shell.server

import java.io.OutputStream

/**
 * An [OutputStream] that forwards every byte to [delegate] and stamps [progress] as the bytes leave
 * and on every flush.
 */
internal class ProgressOutputStream(
    private val delegate: OutputStream,
    private val progress: ChannelProgress,
) : OutputStream() {

    override fun write(b: Int) {
        delegate.write(b)
        // Progress is stamped only after the delegate accepts the bytes, so a write that throws
        // never counts as progress.
        progress.touch()
    }

    override fun write(bytes: ByteArray, offset: Int, length: Int) {
        delegate.write(bytes, offset, length)
        progress.touch()
    }

    override fun flush() {
        // Flush also stamps, so a stream that only flushes still shows activity.
        delegate.flush()
        progress.touch()
    }
}

package app.files

import java.io.ByteArrayOutputStream

/**
 * A [ByteArrayOutputStream] that exposes its internal buffer without copying it.
 */
class ExposedByteStream : ByteArrayOutputStream {
    constructor(): super()
    constructor(size: Int): super(size)

    /**
     * Only the first size() bytes hold written data. A write that grows the stream replaces this
     * array.
     */
    val buffer: ByteArray?
        /** The internal buffer, as is */
        get() = buf


    val bufferChecked: ByteArray
        /** The internal buffer, checked to be non-null */
        get() = buf

}

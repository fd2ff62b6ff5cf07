package app.codec

/**
 * Lookup tables of the standard Base64 alphabet (A-Z, a-z, 0-9, '+', '/'), shared by
 * AppUtils.encodeBase64 and AppUtils.decodeBase64.
 */
object Base64Tables {
    /** Digit value 0..63 to its character. */
    @JvmField
    val encodeTable: ByteArray =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toByteArray(Charsets.US_ASCII)

    /**
     * Byte (0..255) to its digit value 0..63; -2 marks the padding character '=', and -1 every
     * other byte, which the decoder skips.
     */
    @JvmField
    val decodeTable: IntArray = IntArray(256) { -1 }.also { table ->
        for (i in encodeTable.indices) {
            table[encodeTable[i].toInt() and 255] = i
        }
        table['='.code] = -2
    }
}

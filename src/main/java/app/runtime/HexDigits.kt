/*
 * Holds the sixteen lowercase hex digits, indexed by nibble value 0 to 15.
 */
package app.runtime

object HexDigits {
    val HEX_DIGITS: CharArray = "0123456789abcdef".toCharArray()
}

// Stand-in for a piece of the closed AMap location SDK (its string helpers), which no registry here serves.
package app.executor

object StringUtils {

    /** True for null or a string of length 0. */
    @JvmStatic
    fun isEmpty(text: CharSequence?): Boolean = text == null || text.length == 0
}

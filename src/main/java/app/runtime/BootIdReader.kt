/*
 * Returns the whole kernel boot_id file text on every call, untrimmed.
 */
package app.runtime

import java.io.File

object BootIdReader : () -> String {
    override fun invoke(): String {
        return File("/proc/sys/kernel/random/boot_id").readText(Charsets.UTF_8)
    }
}

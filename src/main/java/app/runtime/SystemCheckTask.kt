/*
 * Reports whether example.com resolves to any address, and any failure yields false.
 */
package app.runtime

import java.net.InetAddress
import java.util.concurrent.Callable

class SystemCheckTask : Callable<Boolean> {
    override fun call(): Boolean = 
        runCatching { InetAddress.getAllByName("example.com").isNotEmpty() }.getOrDefault(false)
}

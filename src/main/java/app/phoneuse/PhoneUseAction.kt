/*
 * Runs one repository operation, chosen by kind, when invoked as a no-argument function. Kind 0
 * switches the stop toggle off only when its getter reports true. Kind 1 yields the pending
 * endpoint's timestamp or 0, and kind 2 builds AdbMdns over the NSD service. Kinds 3, 4 and 6 read
 * debugging, connectivity and preference state, kind 5 submits a kind 7 action that calls stopAll,
 * and other kinds return state.
 */
package app.phoneuse

import android.content.Context
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import app.engine.TaggedHolder
import com.bririlor.bririlor.phoneuse.adb.AdbMdns

internal class PhoneUseAction(
    private val controller: PhoneUseRepository,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val toggle: TaggedHolder = controller.stopToggle
            val active = (toggle.first as () -> Any?).invoke() as Boolean
            if (active) (toggle.second as PhoneUseCallbacks2).invoke(false)
            Unit
        }
        1 -> {
            val record = controller.pairingSession.pendingEndpoint
            record?.timestamp ?: 0L
        }
        2 -> {
            val systemService = controller.context.getSystemService(Context.NSD_SERVICE) as NsdManager
            AdbMdns.forManager(systemService)
        }
        3 -> controller.setupObserver.isAdbWifiEnabled()
        4 -> controller.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        5 -> { controller.submit(PhoneUseAction(controller, 7)); Unit }
        6 -> controller.preferences.enabled
        7 -> { controller.stopAll(); Unit }
        else -> controller.state
    }
}

package app.net

import android.content.Context
import android.net.ConnectivityManager
import app.diagnostics.NetworkTuple
import connectivity.PairingKeyFactory

/** Reads the shape of the active network. */
object NetworkInspector {
    /** The active network as a [NetworkTuple]; with no active network the transport is "none". */
    fun currentNetwork(context: Context): NetworkTuple {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = runCatching { cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } }.getOrNull()
        return PairingKeyFactory.networkTuple(cm, capabilities)
    }
}

package app.runtime

import android.content.Context
import app.galretec.egress.EgressProxy

/**
 * The Codex manager's egress hooks, chosen by kind: 0 gives the proxy environment of the phone's
 * own proxy (used when the egress proxy is not running), any other value starts the egress proxy
 * and gives its URL.
 */
class ContextHooks(val context: Context, val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> ProxyEnvironment.buildProxyEnv(ProxyEnvironment.helper.load(context))
        else -> EgressProxy.start(context, HttpProxyProbe(ProxyEnvironment.helper.load(context), 0) as () -> DiscoveredProxy?)
    }
}

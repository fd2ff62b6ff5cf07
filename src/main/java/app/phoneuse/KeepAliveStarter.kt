package app.phoneuse

import android.content.Context

/**
 * Holds the context whose keep-alive service is started; TaskInvoker kind 4 does the start.
 */
class KeepAliveStarter(val context: Context)

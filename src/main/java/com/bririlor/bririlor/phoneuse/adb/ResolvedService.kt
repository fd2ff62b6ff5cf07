package com.bririlor.bririlor.phoneuse.adb

import java.net.InetAddress

/** Resolved host and port of an announced service. */
internal data class ResolvedService(val host: InetAddress?, val port: Int)

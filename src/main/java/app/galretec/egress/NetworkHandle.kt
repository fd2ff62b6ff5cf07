package app.galretec.egress

import android.net.Network

/** The Android network a connection resolves names on and dials out through. */
class NetworkHandle(val network: Network)

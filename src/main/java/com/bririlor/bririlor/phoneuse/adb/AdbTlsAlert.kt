package com.bririlor.bririlor.phoneuse.adb

internal object AdbTlsAlert {
    // Bounded so a cyclic or pathological cause chain cannot loop forever.
    private const val MAX_CAUSE_HOPS = 8

    // BoringSSL alert names that signal a rejected client certificate.
    private val BORINGSSL_ALERTS = listOf("SSLV3_ALERT_CERTIFICATE_UNKNOWN", "TLSV1_ALERT_CERTIFICATE_REQUIRED")

    // The standard JSSE alert descriptions raised when the server rejects the
    // client certificate.
    private val JSSE_CERTIFICATE_ALERTS = setOf(
        "certificate_unknown",
        "bad_certificate",
        "unknown_ca",
        "certificate_required",
    )

    /**
     * Captures the JSSE alert name, e.g. "bad_certificate" from "Received fatal alert:
     * bad_certificate".
     */
    private val JSSE_ALERT = Regex("""Received fatal alert:\s*([a-z_]+)""")

    // True when the error or one of its causes reports that the peer rejected
    // the certificate.
    fun isCertificateRejection(error: Throwable): Boolean {
        var current: Throwable? = error
        // Inspects at most 8 throwables in the cause chain.
        repeat(MAX_CAUSE_HOPS) {
            // A null message counts as empty and matches nothing.
            val message = current?.message.orEmpty()
            if (BORINGSSL_ALERTS.any { message.contains(it) }) return true
            val alert = JSSE_ALERT.find(message)?.groupValues?.get(1)
            if (alert != null && alert in JSSE_CERTIFICATE_ALERTS) return true
            // Stops when a throwable names itself as its cause.
            current = current?.cause.takeIf { it !== current }
        }
        return false
    }
}

/*
 * Immutable value pairing an announced service name with an optional type.
 */
package com.bririlor.bririlor.phoneuse.adb

internal data class AdbServiceAnnouncement(
    val name: String,
    val type: String?,
)

/*
 * Immutable pairing of a numeric id with an endpoint, compared by value.
 */
package com.bririlor.bririlor.phoneuse.adb

data class AdbTrackedRecord(val id: Long, val endpoint: AdbEndpoint)

/*
 * Holds one recorded endpoint with its id, generation, timestamp and revision.
 */
package app.phoneuse

import com.bririlor.bririlor.phoneuse.adb.AdbEndpoint

class EndpointRecord(
    val endpoint: AdbEndpoint,
    val id: Long,
    val generation: Long,
    val timestamp: Long,
    val revision: Long,
)

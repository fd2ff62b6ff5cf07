/*
 * Holds a network approval: trusted and observed BSSIDs, generation, epoch and an opaque network
 * key.
 */
package app.phoneuse

data class PhoneUseNetworkApproval(
    val trustedBssid: String?,
    val generation: Long?,
    val networkKey: Any?,
    val epoch: Long?,
    val bssid: String?,
)

/*
 * Snapshot updater that sets selfTestPassed for variant 0 and disableWirelessDebugOnStop for any
 * other variant.
 */
package app.phoneuse

class PhoneUseStateUpdate(
    val variant: Int,
    val value: Boolean,
) : (PhoneUseSnapshot) -> PhoneUseSnapshot {
    override fun invoke(state: PhoneUseSnapshot): PhoneUseSnapshot = when (variant) {
        0 -> state.copyWith(selfTestPassed = value)
        else -> state.copyWith(disableWirelessDebugOnStop = value)
    }
}

/*
 * Describes what setup presents: the current and resume step, the step index, completed steps and
 * the count remaining, the primary action with its token, an optional reason, and busy and help
 * flags. Equality stays the generated field-wise one, while hashCode and toString are written by
 * hand to add a constant step count of 8 that is not a property.
 */
package app.phoneuse

data class PhoneUseSetupProjection(
    @JvmField val phase: ControllerStep,
    val resumePhase: ControllerStep?,
    val stepIndex: Int,
    val completedSteps: List<Int>,
    val remainingSteps: Int,
    val primaryAction: UserAction,
    val actionToken: String,
    val reason: FailureReason?,
    val busy: Boolean,
    val helpAvailable: Boolean,
) {
    // The fixed step count of 8 takes part in the hash.
    override fun hashCode(): Int {
        // The fields are folded with multiplier 31 in declaration order, and a null optional adds
        // 0. Equal instances still hash alike, because the inserted 8 is the same for every
        // instance.
        var result = phase.hashCode()
        result = 31 * result + (resumePhase?.hashCode() ?: 0)
        result = 31 * result + stepIndex
        result = 31 * result + 8
        result = 31 * result + completedSteps.hashCode()
        result = 31 * result + remainingSteps
        result = 31 * result + primaryAction.hashCode()
        result = 31 * result + actionToken.hashCode()
        result = 31 * result + (reason?.hashCode() ?: 0)
        result = 31 * result + busy.hashCode()
        result = 31 * result + helpAvailable.hashCode()
        return result
    }

    override fun toString(): String = buildString {
        append("PhoneUseSetupProjection(phase=").append(phase)
        append(", resumePhase=").append(resumePhase)
        append(", stepIndex=").append(stepIndex)
        // Printed as a literal so that the text lists a stepCount field, although none is stored.
        append(", stepCount=").append(8)
        append(", completedSteps=").append(completedSteps)
        append(", remainingSteps=").append(remainingSteps)
        append(", primaryAction=").append(primaryAction)
        append(", actionToken=").append(actionToken)
        append(", reason=").append(reason)
        append(", busy=").append(busy)
        append(", helpAvailable=").append(helpAvailable)
        append(")")
    }
}

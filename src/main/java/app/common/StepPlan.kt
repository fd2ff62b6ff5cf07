package app.common

/** A setup step to show, the step it resumes when it is a pause, and the failure behind it. */
data class StepPlan<P, R, F>(
    val phase: P,
    val resumePhase: R? = null,
    val failure: F? = null,
)

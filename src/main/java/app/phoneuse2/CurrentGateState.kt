package app.phoneuse2

/** The gate the agent's phone commands are checked against: the phone-use state as it stands. */
fun currentGateState(): PhoneUseAgentGateState =
    PhoneIpcHost.transport?.gateState() ?: PhoneUseAgentGateState.EMPTY

/** The task session the agent's phone commands run under: the current task, or the default session while none runs. */
fun currentSecondaryState(): Session =
    PhoneIpcHost.runtime?.let { it.currentTask() ?: it.sessionState.cancelledFlag as Session } ?: Session(null, null)

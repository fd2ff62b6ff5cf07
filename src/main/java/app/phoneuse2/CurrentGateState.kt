package app.phoneuse2

/** The gate the agent's phone commands are checked against: the phone-use state as it stands. */
fun currentGateState(): PhoneUseAgentGateState =
    PhoneIpcHost.transport?.gateState() ?: PhoneUseAgentGateState.EMPTY

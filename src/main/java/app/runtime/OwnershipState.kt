package app.runtime

/** Whether a resource is held by this app; only OWNED is switched on (OwnershipSwitchMaps). */
enum class OwnershipState {
    OWNED,
}

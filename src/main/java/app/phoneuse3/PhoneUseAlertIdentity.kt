package app.phoneuse3

import app.task.TaskTurnKey

/**
 * Identity of a phone-use alert; every part of its turn key must be non-blank.
 */
class PhoneUseAlertIdentity internal constructor(val alert: TaskTurnKey) {
    /**
     * A blank part throws IllegalArgumentException here, so no instance exists without a complete
     * key.
     */
    init {
        require(!alert.appConversationId.isBlank()) { "the alert identity requires a conversation" }
        require(!alert.clientTurnUuid.isBlank()) { "the alert identity requires a turn token" }
        require(!alert.nativeInstanceToken.isBlank()) { "the alert identity requires an instance" }
    }

    /**
     * Equality and hash use only the turn key, so identities with equal keys match as map keys.
     */
    override fun equals(other: Any?): Boolean = other is PhoneUseAlertIdentity && other.alert == alert

    override fun hashCode(): Int = alert.hashCode()
    override fun toString(): String = "PhoneUseAlertIdentity($alert)"
}

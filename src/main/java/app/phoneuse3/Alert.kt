package app.phoneuse3

import app.galretec.util.ApsLocator

/**
 * Equality and hashCode come only from identity, its sole constructor property.
 */
internal data class Alert(val identity: PhoneUseAlertIdentity) : ApsLocator()

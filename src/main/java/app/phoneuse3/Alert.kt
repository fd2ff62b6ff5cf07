/*
 * Wraps one PhoneUseAlertIdentity in a value with data-class equality.
 */
package app.phoneuse3


internal data class Alert(val identity: PhoneUseAlertIdentity)


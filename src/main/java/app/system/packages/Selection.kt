/*
 * App records, plus a flag that tells whether the list was truncated.
 */
package app.system.packages

internal data class Selection(val entries: List<PhoneAppRecord>, val truncated: Boolean)

/*
 * Holds a takeover flag plus an optional reason and intent.
 */
package app.notice

data class HandOff(val userTakeover: Boolean, val reason: String?, val intent: String?)

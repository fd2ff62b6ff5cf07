/*
 * Holds a tap's conversation id, extras, request code and optional data URI.
 */
package app.runtime

data class ResidentTapTarget(val conversationId: String?, val extras: Map<String, Any?>, val requestCode: Int, val dataUri: String?)

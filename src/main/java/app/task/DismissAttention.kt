/*
 * Carries the id of an attention request that should be dismissed.
 */
package app.task

internal data class DismissAttention(val attentionRequestId: String)

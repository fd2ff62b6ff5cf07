/*
 * Carries an operation kind and the attention request it updates in place.
 */
package app.task

internal data class UpdateInPlace(val kind: RequestOp, val attentionRequestId: String)

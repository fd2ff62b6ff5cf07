/*
 * Identifies an overlay owner by conversation and optional turn; matches needs equal conversation
 * ids, and a null token on either side accepts any turn.
 */
package app.notice

data class PhoneOverlayOwner(
    val conversationId: String,
    val turnToken: String?,
) {
    fun matches(other: PhoneOverlayOwner): Boolean {
        if (conversationId != other.conversationId) return false
        val mine = turnToken
        val theirs = other.turnToken
        return mine == null || theirs == null || mine == theirs
    }
}

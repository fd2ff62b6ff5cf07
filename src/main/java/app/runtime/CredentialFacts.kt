/*
 * Holds whether Claude OAuth credentials exist, whether their token is usable, and their scopes.
 */
package app.runtime

internal data class ClaudeCredentialFacts(
    val hasOauth: Boolean,
    val hasUsableToken: Boolean,
    val scopes: List<String>?,
)

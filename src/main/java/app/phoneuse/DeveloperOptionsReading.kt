/*
 * Pairs a nullable developer-options enabled flag with a redacted flag; toString labels it
 * PhoneUseDeveloperOptionsReading.
 */
package app.phoneuse

data class DeveloperOptionsReading(
    val enabled: Boolean?,
    val redacted: Boolean
) {
    override fun toString(): String = "PhoneUseDeveloperOptionsReading(enabled=$enabled, redacted=$redacted)"
}

/*
 * Pairs whether a channel is blocked with its nullable group id.
 */
package app.phoneuse3

internal data class PhoneUseChannelFacts(val blocked: Boolean, val groupId: String?)

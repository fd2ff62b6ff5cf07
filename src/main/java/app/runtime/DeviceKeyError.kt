/*
 * Error record with a code, a message and optional details text.
 */
package app.runtime

data class DeviceKeyError(val code: String, val message: String, val details: String?)

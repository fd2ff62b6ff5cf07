/*
 * Connection target that reaches the phone directly through a host.
 */
package adb.filesync

import app.adb.transport.PhoneHost

data class DirectTarget(val host: PhoneHost) : ConnectionTarget

/*
 * Connection target pairing an ADB endpoint with the identity used there.
 */
package adb.filesync

import com.bririlor.bririlor.phoneuse.adb.AdbEndpoint
import com.bririlor.bririlor.phoneuse.adb.AdbIdentity

data class AdbTarget(val endpoint: AdbEndpoint, val identity: AdbIdentity) : ConnectionTarget

/*
 * Gathers many unrelated one-argument operations into one function object chosen by an integer
 * kind: file accessors, byte-to-hex formatters, a line filter, a log sink and PhoneUseSnapshot
 * transitions. Each branch casts its argument to the type that kind expects, so a wrong argument
 * type throws ClassCastException. The snapshot kinds build a new snapshot through copyWith and
 * leave every field they do not name as it was.
 */
package app.diagnostics

import android.util.Log
import app.phoneuse.FailureReason2
import app.phoneuse.PairingState2
import app.phoneuse.PhoneUseSnapshot
import app.phoneuse.SelfTestState
import app.phoneuse.ServiceState
import java.io.File

/**
 * The kind is fixed at construction; any value outside 0 to 28 falls to the last branch, which
 * behaves exactly like kind 26.
 */
internal class DiagnosticsMapper(private val kind: Int) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        return when (kind) {
            // Kinds 0 to 3 read a candidate's file name, a directory's critical-incident flag, a
            // modification time or a file name; kind 1 yields false when incident.json is missing
            // or unreadable.
            0 -> { (p1 as Candidate).file.name }
            1 -> { DiagnosticsRotation.isCriticalIncident(p1 as File) }
            2 -> { (p1 as File).lastModified() }
            3 -> { (p1 as File).name }
            // Gives one byte as two lowercase hex digits; Formatter turns a negative Byte into its
            // unsigned value. Kinds 12 and 28 give the same result, and kind 28 masks to 0..255
            // first.
            4 -> { java.lang.String.format("%02x", (p1 as Byte)) }
            // Kinds 5, 9 and 10 ignore the argument and return Unit.
            5 -> { Unit }
            // Adding 256 forces three hex digits, so dropping the first leaves a zero-padded pair:
            // byte -1 gives 255, then 511, "1ff", "ff"; byte 10 gives 266, "10a", "0a". Kind 7 is
            // identical.
            6 -> { (((p1 as Byte).toInt() and 255) + 256).toString(16).substring(startIndex = 1) }
            7 -> { (((p1 as Byte).toInt() and 255) + 256).toString(16).substring(startIndex = 1) }
            // True when the line, after leading whitespace, begins with a double quote, "at " or
            // "native: ".
            8 -> { val str = (p1 as String).trimStart(); str.startsWith('"') || str.startsWith("at ") || str.startsWith("native: ") }
            9 -> { Unit }
            10 -> { Unit }
            // True for zero and positive values.
            11 -> { (p1 as Long) >= 0L }
            12 -> { java.lang.String.format("%02x", (p1 as Byte)) }
            // Logs the string at info level under the EgressProxy tag and returns Unit.
            13 -> { Log.i("EgressProxy", (p1 as String)); Unit }
            // Also sets wifiConnected to false, inside a copied prerequisites object rather than
            // in the snapshot itself.
            14 -> { (p1 as PhoneUseSnapshot).let { it.copyWith(connectionStatus = ServiceState.WAITING_FOR_WIFI, failureCode = FailureReason2.NONE, prerequisites = it.prerequisites.copy(wifiConnected = false)) } }
            15 -> { (p1 as PhoneUseSnapshot).copyWith(identityStatus = PairingState2.NOT_PAIRED, connectionStatus = ServiceState.WAITING_FOR_PAIRING_WINDOW, helperStatus = SelfTestState.STOPPED, failureCode = FailureReason2.NONE) }
            // The only kind that records ENDPOINT_LOST; it keeps the identity and helper states
            // unchanged.
            16 -> { (p1 as PhoneUseSnapshot).copyWith(connectionStatus = ServiceState.WAITING_FOR_PAIRING_WINDOW, failureCode = FailureReason2.ENDPOINT_LOST) }
            17 -> { (p1 as PhoneUseSnapshot).copyWith(identityStatus = PairingState2.PAIRED, failureCode = FailureReason2.NONE) }
            18 -> { (p1 as PhoneUseSnapshot).copyWith(helperStatus = SelfTestState.SELF_TESTING, failureCode = FailureReason2.NONE) }
            // Kinds 19 and 23 change only helperStatus and keep whatever failure code is already
            // set.
            19 -> { (p1 as PhoneUseSnapshot).copyWith(helperStatus = SelfTestState.CHECKING) }
            20 -> { (p1 as PhoneUseSnapshot).copyWith(connectionStatus = ServiceState.CONNECTED, helperStatus = SelfTestState.CHECKING, failureCode = FailureReason2.NONE) }
            // Sets every status to its ready value and marks the self-test passed; kind 22 clears
            // that flag again but leaves the connection state alone.
            21 -> { (p1 as PhoneUseSnapshot).copyWith(identityStatus = PairingState2.PAIRED, connectionStatus = ServiceState.CONNECTED, helperStatus = SelfTestState.READY, failureCode = FailureReason2.NONE, selfTestPassed = true) }
            22 -> { (p1 as PhoneUseSnapshot).copyWith(identityStatus = PairingState2.REVOKED, selfTestPassed = false) }
            23 -> { (p1 as PhoneUseSnapshot).copyWith(helperStatus = SelfTestState.RESTRICTED) }
            24 -> { (p1 as PhoneUseSnapshot).copyWith(connectionStatus = ServiceState.PAIRING, helperStatus = SelfTestState.STOPPED, failureCode = FailureReason2.NONE) }
            25 -> { (p1 as PhoneUseSnapshot).copyWith(connectionStatus = ServiceState.WAITING_FOR_PAIRING_WINDOW, helperStatus = SelfTestState.STOPPED, failureCode = FailureReason2.NONE) }
            26 -> { (p1 as PhoneUseSnapshot).copyWith(connectionStatus = ServiceState.NEEDS_NETWORK_APPROVAL, failureCode = FailureReason2.NETWORK_UNTRUSTED) }
            // Returns the snapshot unchanged.
            27 -> { p1 as PhoneUseSnapshot }
            28 -> { java.lang.String.format("%02x", (p1 as Byte).toInt() and 255) }
            else -> { (p1 as PhoneUseSnapshot).copyWith(connectionStatus = ServiceState.NEEDS_NETWORK_APPROVAL, failureCode = FailureReason2.NETWORK_UNTRUSTED) }
        }
    }
}

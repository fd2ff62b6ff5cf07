package app.diagnostics

import android.util.Log
import app.phoneuse.FailureReason
import app.phoneuse.PairingState
import app.phoneuse.PhoneUseSnapshot
import app.phoneuse.SelfTestState
import app.phoneuse.ServiceState
import java.io.File

/**
 * kind picks one fixed conversion per instance. A wrong argument type throws ClassCastException,
 * and an unlisted kind falls to the last branch.
 */
internal class DiagnosticsMapper(private val kind: Int) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        return when (kind) {
            0 -> { (p1 as Candidate).file.name }
            1 -> { DiagnosticsRotation.isCriticalIncident(p1 as File) }
            2 -> { (p1 as File).lastModified() }
            3 -> { (p1 as File).name }
            4 -> { java.lang.String.format("%02x", (p1 as Byte)) }
            5 -> { Unit }
            // Masking gives 0..255, and adding 256 always yields three hex digits, so dropping the
            // first keeps two. For example, 0x0A gives 266, which is "10a" and becomes "0a".
            6 -> { (((p1 as Byte).toInt() and 255) + 256).toString(16).substring(startIndex = 1) }
            7 -> { (((p1 as Byte).toInt() and 255) + 256).toString(16).substring(startIndex = 1) }
            // True for thread headers that start with a quote and for stack frame lines ("at ",
            // "native: "), even when indented.
            8 -> { val str = (p1 as String).trimStart(); str.startsWith('"') || str.startsWith("at ") || str.startsWith("native: ") }
            9 -> { Unit }
            10 -> { Unit }
            // Accepts zero, so only negative values are rejected.
            11 -> { (p1 as Long) >= 0L }
            12 -> { java.lang.String.format("%02x", (p1 as Byte)) }
            // Masking first keeps negative bytes to two digits: -1 formats as "ff".
            13 -> { Log.i("EgressProxy", (p1 as String)); Unit }
            // Leaving Wi-Fi clears the failure reason, so a stale failure is not shown while
            // waiting.
            14 -> { (p1 as PhoneUseSnapshot).copy(serviceState = ServiceState.WAITING_FOR_WIFI, lastFailureReason = FailureReason.NONE, onWifi = false) }
            15 -> { (p1 as PhoneUseSnapshot).copy(pairingState = PairingState.NOT_PAIRED, serviceState = ServiceState.WAITING_FOR_PAIRING_WINDOW, selfTestState = SelfTestState.STOPPED, lastFailureReason = FailureReason.NONE) }
            16 -> { (p1 as PhoneUseSnapshot).copy(serviceState = ServiceState.WAITING_FOR_PAIRING_WINDOW, lastFailureReason = FailureReason.ENDPOINT_LOST) }
            17 -> { (p1 as PhoneUseSnapshot).copy(pairingState = PairingState.PAIRED, lastFailureReason = FailureReason.NONE) }
            18 -> { (p1 as PhoneUseSnapshot).copy(selfTestState = SelfTestState.SELF_TESTING, lastFailureReason = FailureReason.NONE) }
            19 -> { (p1 as PhoneUseSnapshot).copy(selfTestState = SelfTestState.CHECKING) }
            20 -> { (p1 as PhoneUseSnapshot).copy(serviceState = ServiceState.CONNECTED, selfTestState = SelfTestState.CHECKING, lastFailureReason = FailureReason.NONE) }
            21 -> { (p1 as PhoneUseSnapshot).copy(pairingState = PairingState.PAIRED, serviceState = ServiceState.CONNECTED, selfTestState = SelfTestState.READY, lastFailureReason = FailureReason.NONE, sessionEstablished = true) }
            // Revoking keeps the service and self-test states and only ends the session.
            22 -> { (p1 as PhoneUseSnapshot).copy(pairingState = PairingState.REVOKED, sessionEstablished = false) }
            23 -> { (p1 as PhoneUseSnapshot).copy(selfTestState = SelfTestState.RESTRICTED) }
            24 -> { (p1 as PhoneUseSnapshot).copy(serviceState = ServiceState.PAIRING, selfTestState = SelfTestState.STOPPED, lastFailureReason = FailureReason.NONE) }
            25 -> { (p1 as PhoneUseSnapshot).copy(serviceState = ServiceState.WAITING_FOR_PAIRING_WINDOW, selfTestState = SelfTestState.STOPPED, lastFailureReason = FailureReason.NONE) }
            26 -> { (p1 as PhoneUseSnapshot).copy(serviceState = ServiceState.NEEDS_NETWORK_APPROVAL, lastFailureReason = FailureReason.NETWORK_UNTRUSTED) }
            // Returns the snapshot unchanged.
            27 -> { p1 as PhoneUseSnapshot }
            28 -> { java.lang.String.format("%02x", (p1 as Byte).toInt() and 255) }
            else -> { (p1 as PhoneUseSnapshot).copy(serviceState = ServiceState.NEEDS_NETWORK_APPROVAL, lastFailureReason = FailureReason.NETWORK_UNTRUSTED) }
        }
    }
}

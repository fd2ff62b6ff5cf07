/*
 * Answers a Flutter MethodChannel.Result from a payload map, with kind choosing how the map is
 * translated; each path that returns normally calls exactly one of success or error. Kind 0 and
 * any unlisted kind pass the payload through, kind 1 reduces it to a boolean or a coded error, and
 * kind 5 passes a successful map through or reports a failure as an error.
 */
package app.bridge

import app.runtime.EngineErrorCodes
import app.runtime.Failure
import app.runtime.OtherResult
import app.runtime.SuccessResult
import io.flutter.plugin.common.MethodChannel

class ResultCallbackTask : () -> Any? {
    @JvmField val kind: Int
    @JvmField val payload: Any?
    @JvmField val callback: MethodChannel.Result

    /**
     * Both constructors take the same three values in a different order and build identical
     * objects.
     */
    constructor(payload: Map<*, *>, callback: MethodChannel.Result, kind: Int) {
        this.kind = kind
        this.payload = payload
        this.callback = callback
    }

    constructor(callback: MethodChannel.Result, payload: Map<*, *>, kind: Int) {
        this.kind = kind
        this.callback = callback
        this.payload = payload
    }

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                callback.success(payload)
            }
            1 -> {
                val b = payload as Map<*, *>
                // Only Boolean true counts as ok. A non-ok map becomes an error only for
                // ENGINE_MUTEX_BUSY or a code listed in EngineErrorCodes.errorCodes; any other
                // map, including one with no errorCode, answers success(false).
                when (val e = if (b["ok"] == true) SuccessResult else {
                    val s1 = b["errorCode"] as? String
                    if (s1 == "ENGINE_MUTEX_BUSY") {
                        Failure(
                            s1,
                            (b["message"] as? String) ?: "Codex engine is already running",
                            mapOf(
                                "errorCode" to b["errorCode"],
                                "owner" to b["owner"],
                                "ownerGeneration" to b["ownerGeneration"],
                                "ownerBusy" to b["ownerBusy"]
                            )
                        )
                    } else if (s1 != null && EngineErrorCodes.errorCodes.contains(s1)) {
                        // stage, transient and attemptId are copied as given; retryAfterMs is
                        // added only when it is a Number, converted to Long, so 1500.0 becomes
                        // 1500.
                        val details = mutableMapOf<String, Any?>(
                            "errorCode" to s1,
                            "stage" to b["stage"],
                            "transient" to b["transient"],
                            "attemptId" to b["attemptId"]
                        )
                        (b["retryAfterMs"] as? Number)?.let { details["retryAfterMs"] = it.toLong() }
                        Failure(s1, (b["message"] as? String) ?: s1, details)
                    } else {
                        OtherResult
                    }
                }) {
                    is SuccessResult -> callback.success(true)
                    is Failure -> callback.error(e.code, e.message, e.details)
                    is OtherResult -> callback.success(false)
                    
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            5 -> {
                val b = payload as Map<*, *>
                if (b["ok"] == true) {
                    callback.success(b)
                } else if (b["errorCode"] == "ENGINE_MUTEX_BUSY") {
                    callback.error(
                        "ENGINE_MUTEX_BUSY",
                        (b["message"] as? String) ?: "Claude engine is already running",
                        mapOf(
                            "errorCode" to b["errorCode"],
                            "owner" to b["owner"],
                            "ownerGeneration" to b["ownerGeneration"],
                            "ownerBusy" to b["ownerBusy"]
                        )
                    )
                } else {
                    // Any other failure, including START_FAILED and ENGINE_ORPHAN_NOT_REAPED from
                    // the Codex start task, is reported as CODEX_START_FAILED with the whole map
                    // as details, so the original code survives in details["errorCode"].
                    callback.error(
                        "CODEX_START_FAILED",
                        (b["message"] as? String) ?: "Codex start failed",
                        b
                    )
                }
            }
            else -> {
                callback.success(payload)
            }
        }
        return Unit
    }
}

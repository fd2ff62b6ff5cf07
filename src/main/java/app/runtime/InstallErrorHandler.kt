/*
 * Completes a platform MethodChannel call chosen by index. Indexes 0 and 1 turn a Throwable into a
 * Node.js or rootfs install failure message for InstallManager.postInstallReply. Index 2 posts an
 * app-update reply task with the error message to the main thread. Any other index returns the
 * given map as a success.
 */
package app.runtime

import io.flutter.plugin.common.MethodChannel.Result as MethodResult

class InstallErrorHandler(val result: MethodResult, val index: Int) : (Any?) -> Unit {

    constructor(installer: InstallManager, result: MethodResult, index: Int) : this(result, index)

    /**
     * The cast to Throwable or Map happens before any reply is made, so an input of the wrong type
     * for the index throws ClassCastException and no result is sent.
     */
    override fun invoke(input: Any?) {
        when (index) {
            0 -> {
                val error = input as Throwable
                InstallManager.postInstallReply("Failed to install Node.js: " + error.message, result)
            }
            1 -> {
                val error = input as Throwable
                InstallManager.postInstallReply("Failed to install rootfs: " + error.message, result)
            }
            2 -> {
                val error = input as Throwable
                // The reply is posted to the main thread instead of calling result directly.
                RuntimeSupport.postToMain("app_update_install_reply", ResultCallbackTask(result, error.message, 0))
            }
            3 -> {
                @Suppress("UNCHECKED_CAST")
                val payload = input as Map<String, Any?>
                result.success(payload)
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val payload = input as Map<String, Any?>
                result.success(payload)
            }
        }
    }
}

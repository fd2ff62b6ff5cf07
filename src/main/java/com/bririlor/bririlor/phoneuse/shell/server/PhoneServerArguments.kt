/*
 * Turns the server's command-line arguments into one validated set, or null when any required
 * value is missing, malformed or out of range. parse collects values by flag prefix in one pass,
 * then checks them all at once against the companion's patterns and port range before building the
 * instance.
 */
package com.bririlor.bririlor.phoneuse.shell.server

/**
 * The server process arguments, validated as one complete set.
 *
 * [callbackPort] is optional; when its flag is given it must appear once and hold a valid port.
 */
class PhoneServerArguments(
    val socketName: String,
    val generation: Long,
    val appPackage: String,
    val apkPath: String,
    val callbackPort: Int? = null,
) {
    companion object {
        private val SOCKET_NAME = Regex("[a-zA-Z0-9._-]{1,96}")
        private const val MAX_CALLBACK_PORT = 65535
        private const val MIN_CALLBACK_PORT = 1
        private const val CALLBACK_PORT_PREFIX = "--callback-port="
        private val PACKAGE_NAME = Regex("[a-zA-Z0-9._]{1,200}")
        private val APK_PATH = Regex("[-a-zA-Z0-9._+~/=]{1,481}")

        fun parse(args: Array<String>): PhoneServerArguments? {
            var socketName: String? = null
            var generation: Long? = null
            var appPackage: String? = null
            var apkPath: String? = null
            var callbackPort: Int? = null
            var callbackPortCount = 0
            for (arg in args) {
                when {
                    // Repeats of socket, app-package and apk keep the first value; generation
                    // counts as set only once it parses, so after an unparseable value a later one
                    // is still read. Unknown arguments are ignored.
                    arg.startsWith("--socket=") && socketName == null -> socketName = arg.substring("--socket=".length)
                    arg.startsWith("--generation=") && generation == null -> generation = arg.substring("--generation=".length).toLongOrNull()
                    arg.startsWith("--app-package=") && appPackage == null -> appPackage = arg.substring("--app-package=".length)
                    arg.startsWith("--apk=") && apkPath == null -> apkPath = arg.substring("--apk=".length)
                    arg.startsWith(CALLBACK_PORT_PREFIX) -> {
                        // A second callback-port flag rejects the whole set, and the count records
                        // the flag even when its value doesn't parse.
                        if (callbackPortCount++ != 0) return null
                        callbackPort = arg.substring(CALLBACK_PORT_PREFIX.length).toIntOrNull()
                    }
                }
            }
            // For example, --generation=0, a relative --apk=app.apk or --callback-port=70000 each
            // give null; with no callback flag, callbackPort stays null.
            if (
                socketName == null || !SOCKET_NAME.matches(socketName) ||
                generation == null || generation <= 0 ||
                appPackage == null || !PACKAGE_NAME.matches(appPackage) ||
                apkPath == null || !apkPath.startsWith("/") || !APK_PATH.matches(apkPath) ||
                callbackPortCount != 0 && (callbackPort == null || callbackPort !in MIN_CALLBACK_PORT..MAX_CALLBACK_PORT)
            ) {
                return null
            }
            return PhoneServerArguments(socketName, generation, appPackage, apkPath, callbackPort)
        }
    }
}

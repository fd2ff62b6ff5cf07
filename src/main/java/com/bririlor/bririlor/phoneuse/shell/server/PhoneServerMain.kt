/*
 * Process entry point that prepares the main looper and refuses to start below Android 12 (API
 * 31). It exits with code 2 on that check or when the arguments fail to parse; otherwise the exit
 * code is the result of PhoneServerSession.run.
 */
package com.bririlor.bririlor.phoneuse.shell.server

import android.os.Build
import android.os.Looper
import android.util.Log

object PhoneServerMain {
    @JvmStatic
    fun main(args: Array<String>) {
        Looper.prepareMainLooper()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Log.i(TAG, "PU2_SERVER_FAIL_UNSUPPORTED_API")
            System.exit(2)
        }

        val arguments = PhoneServerArguments.parse(args) ?: run {
            Log.i(TAG, "PU2_SERVER_FAIL_ARGS")
            System.exit(2)
            // The return gives the elvis branch type Nothing, which lets arguments be non-null.
            return
        }

        System.exit(PhoneServerSession(arguments, TAG).run())
    }

    private const val TAG = "keva-phone-server"
}

package com.bririlor.bririlor.phoneuse.shell.server

import app.support.HashUtils

/**
 * UI automation of the shell-side phone server.
 */
class PhoneServerUi {
    companion object {
        /** The daemon thread of the executor that retries reclaiming the input method. */
        @JvmStatic
        fun newReclaimThread(runnable: Runnable): Thread =
            HashUtils.newNamedThread(runnable, "keva-phone-ime-reclaim", true)
    }
}

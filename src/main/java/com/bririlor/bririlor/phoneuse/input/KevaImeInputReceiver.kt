package com.bririlor.bririlor.phoneuse.input

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Takes text for the app's own keyboard: the shell-uid helper broadcasts it (extra [EXTRA_TEXT])
 * while [KevaImeService] is the current input method, and the text is committed into the focused
 * field. The result code is [resultOk] when it was committed, 0 when no field took it.
 */
class KevaImeInputReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val text = intent.getStringExtra(EXTRA_TEXT)
        val connection = KevaImeService.activeService.get()?.currentInputConnection
        resultCode = if (text != null && connection != null && connection.commitText(text, 1)) resultOk else 0
    }

    companion object {
        const val EXTRA_TEXT = "text"

        /** The result code of a commit that went through. */
        @JvmField
        val resultOk: Int = Activity.RESULT_OK
    }
}

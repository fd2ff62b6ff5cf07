package app.diagnostics

import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * The screen where the user allows [packageName] to show pop-up windows from the background:
 * kind 1 is MIUI's permission editor, kind 0 the app's details in Settings.
 */
class PopupIntentFactory(private val packageName: String, private val kind: Int) {
    fun create(): Intent = when (kind) {
        1 -> Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", packageName)
        else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:$packageName"))
    }
}

package app.notice

import android.content.Context
import android.content.pm.PackageManager
import app.runtime.LocaleContextWrapper

/**
 * The texts of the cursor's gesture labels, in the app language the user chose, and where a label
 * without an anchor goes. [third] remembers the app launched last, so later gestures can name it.
 */
class LabelFactory(private val context: Context) {
    @Volatile
    var third: Any? = null

    private fun localized(): Context = LocaleContextWrapper.wrapContext(context)

    fun getString(id: Int): String = localized().getString(id)

    fun formatString(id: Int, vararg args: Any?): String = localized().getString(id, *args)

    /** The app's label; the last segment of the package name when it cannot be read. */
    fun getAppLabel(packageName: String): String = try {
        val packageManager = context.packageManager
        packageManager.getApplicationInfo(packageName, 0).loadLabel(packageManager).toString()
    } catch (e: PackageManager.NameNotFoundException) {
        packageName.substringAfterLast('.', packageName).ifEmpty { packageName }
    }

    /** A label centred across the screen, at [heightFraction] of its height. */
    fun createScaledItem(text: String, heightFraction: Float): Label {
        val metrics = context.resources.displayMetrics
        return Label(text, metrics.widthPixels / 2f, metrics.heightPixels * heightFraction)
    }
}

package app.runtime

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleContextWrapper {

    /**
     * If the user has set an app-level locale override, wrap `base` so that
     * Android resolves resources against the requested locale rather than the
     * system default. Returns `base` unchanged when no override is set or when
     * the stored tag is "system".
     */
    @JvmStatic
    fun wrapContext(base: Context): Context {
        val prefs = base.applicationContext.getSharedPreferences("keva_locale", Context.MODE_PRIVATE)
        val tag = prefs.getString("app_language_tag", null)
        if (tag.isNullOrBlank() || tag.trim() == "system") return base

        // If the configuration has no readable first locale, the JVM default locale is used.
        val systemTag = runCatching {
            base.resources.configuration.locales[0].toLanguageTag()
        }.getOrNull() ?: java.util.Locale.getDefault().toLanguageTag()

        val resolvedLocale = Locale.forLanguageTag(tag.trim().takeIf { it.isNotEmpty() && it != "system" } ?: systemTag)
        // Copies the current configuration so only the locale changes, and sets the locale list to
        // match setLocale.
        val configuration = Configuration(base.resources.configuration).apply {
            setLocale(resolvedLocale)
            setLocales(android.os.LocaleList(resolvedLocale))
        }
        // Returns a new context, and base keeps its own configuration.
        return base.createConfigurationContext(configuration)
    }
}

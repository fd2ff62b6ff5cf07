package prefs

import android.content.SharedPreferences

/** Holds the SharedPreferences file a part of the location engine keeps its values in. */
class PreferencesHolder {
    @JvmField
    var preferences: SharedPreferences? = null
}

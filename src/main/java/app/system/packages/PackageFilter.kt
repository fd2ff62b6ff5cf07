package app.system.packages

/** Tells the system installer's screens from other foreground screens. */
object PackageFilter {
    /** The platform's package installer: the AOSP package and its Google build. */
    private val INSTALLER_PACKAGES = setOf(
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
    )

    /**
     * True when [packageName] is the platform's package installer. The [label] is the app's
     * human-readable, localized name, which no platform value can be matched against.
     */
    fun isInstallerScreen(packageName: String, label: String?): Boolean =
        packageName in INSTALLER_PACKAGES
}

package app.system.packages

/** Tells the system installer and app-management screens from other foreground screens. */
object PackageFilter {
    private val INSTALLER_PACKAGES = setOf(
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
        "com.miui.packageinstaller",
        "com.samsung.android.packageinstaller",
    )

    /** True when [packageName] (with its screen [label]) is an installer or app-management screen. */
    fun isInstallerScreen(packageName: String, label: String?): Boolean =
        packageName in INSTALLER_PACKAGES ||
            label?.let { it.contains("InstalledAppDetails") || it.contains("UninstallerActivity") } == true
}

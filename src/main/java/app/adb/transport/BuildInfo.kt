package app.adb.transport

/** Identity of one app build: the installed version code and the APK's SHA-256. */
data class BuildInfo(val versionCode: Long, val apkSha256: String)

package app.platform

/** The Android API level this code runs on, or null when it cannot be read (not on Android). */
object ApiLevel {
    @JvmField
    val sdkVersion: Int? = try {
        Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
    } catch (t: Throwable) {
        null
    }
}

package common

/**
 * A mutable pair whose role is told by [kind] and [flag]. Kind 25 holds an opened APK
 * (java.util.zip.ZipFile) in [first] and the native library entry found in it in [second]; the
 * receiver closes the APK when done.
 */
class Holder(@JvmField val kind: Int, @JvmField val flag: Boolean) {
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null
}

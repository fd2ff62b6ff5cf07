// Stand-in for a piece of the closed AMap location SDK (its string and platform helpers), which no registry here serves.
package app.executor

import android.os.Build
import java.io.File

object StringUtils {

    /** True for null or a string of length 0. */
    @JvmStatic
    fun isEmpty(text: CharSequence?): Boolean = text == null || text.length == 0

    /** True for null or a string of whitespace only. */
    @JvmStatic
    fun isBlank(text: CharSequence?): Boolean = text == null || text.isBlank()

    /** Android 12 (S) or later. */
    @JvmStatic
    fun isPlatformS(): Boolean = Build.VERSION.SDK_INT >= 31

    /** Android 11 (R). */
    @JvmStatic
    fun isPlatformR(): Boolean = Build.VERSION.SDK_INT == 30

    /** Android 10 (Q). */
    @JvmStatic
    fun isPlatformQ(): Boolean = Build.VERSION.SDK_INT == 29

    /** Android 9 (P). */
    @JvmStatic
    fun isPlatformP(): Boolean = Build.VERSION.SDK_INT == 28

    /** The lines of a text file. */
    @JvmStatic
    fun readLines(file: File): ArrayList<String> = ArrayList(file.readLines())

    /** The engine's files folder (LocationThread sets it). */
    @JvmField
    @Volatile
    var dataDir: String = ""

    /** The engine's fence server base URL; empty until configured. */
    @JvmField
    @Volatile
    var serverUrl: String = ""

    /** Whether this device's GPS fixes need the accuracy or the satellite plausibility filter. */
    @JvmField
    @Volatile
    var accuracyFilter: Boolean = true

    @JvmField
    @Volatile
    var satelliteFilter: Boolean = true

    /** Whether the scene model decides for fixes of code 770 (set from the cloud configuration). */
    @JvmField
    @Volatile
    var iodModel: Boolean = false

    @JvmStatic
    fun needsAccuracyFilter(): Boolean = accuracyFilter

    @JvmStatic
    fun needsSatelliteFilter(): Boolean = satelliteFilter

    @JvmStatic
    fun useIodModel(): Boolean = iodModel

    @JvmStatic
    fun isHuaweiDevice(): Boolean = Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)

    @JvmStatic
    fun isHonorDevice(): Boolean = Build.MANUFACTURER.equals("HONOR", ignoreCase = true)

    /** Distance in metres between two positions given as latitude, longitude. */
    @JvmStatic
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val result = FloatArray(1)
        android.location.Location.distanceBetween(lat1, lon1, lat2, lon2, result)
        return result[0].toDouble()
    }

    /** One line describing a fix for the logs, "null" for none. */
    @JvmStatic
    fun describe(location: com.amap.location.support.bean.location.AmapLocation?): String =
        location?.u() ?: "null"

    /** [describe] under the names the GNSS provider calls; [extra], when given, follows after a '#'. */
    @JvmStatic
    fun locationToString(location: com.amap.location.support.bean.location.AmapLocation?): String = describe(location)

    @JvmStatic
    fun formatLocation(location: com.amap.location.support.bean.location.AmapLocation?, extra: String?): String =
        if (extra == null) describe(location) else describe(location) + "#" + extra

    /** Calls the static no-argument method of a class found by name; throws when there is none. */
    @JvmStatic
    fun invokeStatic(className: String, method: String): Any? =
        Class.forName(className).getMethod(method).invoke(null)

    /** Unpacks the zip file into the folder dir; entries leaving dir are skipped. */
    @JvmStatic
    fun unzip(zipPath: String, dir: String) {
        val root = File(dir).canonicalFile
        java.util.zip.ZipFile(zipPath).use { zip ->
            for (entry in zip.entries()) {
                val target = File(root, entry.name).canonicalFile
                if (!target.path.startsWith(root.path)) continue
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                }
            }
        }
    }

    /** The bytes gzip-compressed. */
    @JvmStatic
    fun compress(bytes: ByteArray): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        java.util.zip.GZIPOutputStream(out).use { it.write(bytes) }
        return out.toByteArray()
    }
}

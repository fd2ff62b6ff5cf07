package app.location

import com.bririlor.bririlor.AppHarness
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationFixJobTest {
    /** Asks for the one-shot fix from Dart's end without waiting; the reply lands in the list. */
    private fun request(phone: AppHarness, timeoutMs: Int): List<Any?> {
        val replies = mutableListOf<Any?>()
        val args = mapOf("provider" to "gps", "timeoutMs" to timeoutMs, "ttlSec" to 600)
        MethodChannel(phone.dart, "bririlor/location").invokeMethod("getCurrentLocation", args, object : MethodChannel.Result {
            override fun success(result: Any?) { replies += result }
            override fun error(code: String, message: String?, details: Any?) { replies += "error $code" }
            override fun notImplemented() { replies += "not implemented" }
        })
        return replies
    }

    @Test
    fun gpsFixAnswersEveryWaiterAndWritesTheSnapshot() {
        val phone = AppHarness()
        phone.gpsFix(doubleArrayOf(48.8584, 2.2945, 12.0))
        val first = request(phone, 5_000)
        val second = request(phone, 5_000)
        phone.run(1_500)
        // The time bucket follows how soon the fix came; the outcome and accuracy are the job's.
        val ok = listOf(mapOf("outcome" to "ok", "accuracyBucket" to "lte50m"))
        assertEquals(ok, first.map { it as Map<*, *> - "msBucket" })
        assertEquals(ok, second.map { it as Map<*, *> - "msBucket" })
        val snapshot = JSONObject(File(phone.app.filesDir, "location_snapshot.json").readText())
        assertEquals(48.8584, snapshot.getDouble("latitudeWgs84"), 1e-9)
        assertEquals(2.2945, snapshot.getDouble("longitudeWgs84"), 1e-9)
        assertEquals(600, snapshot.getInt("ttlSec"))
        assertEquals("precise", snapshot.getString("permissionPrecision"))
    }

    @Test
    fun noPermissionThenAnUnusableFixTimesOut() {
        val phone = AppHarness()
        val refused = request(phone, 2_000)
        phone.run(100)
        assertEquals(listOf(mapOf("outcome" to "permission", "msBucket" to "lt1s")), refused)

        // A fix with no accuracy (0 m) is dropped, so the request runs to its deadline.
        phone.gpsFix(doubleArrayOf(48.8584, 2.2945, 0.0), afterMs = 500)
        val late = request(phone, 2_000)
        phone.run(2_500)
        assertEquals(listOf(mapOf("outcome" to "timeout", "msBucket" to "lt3s")), late)
        assertFalse(File(phone.app.filesDir, "location_snapshot.json").exists())
    }
}

package app.diagnostics2

import org.robolectric.RuntimeEnvironment
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneUseLogTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun deviceLineReachesCtlLog() {
        val context = RuntimeEnvironment.getApplication()
        DeviceDiagnostics.init(context)
        DeviceDiagnostics.log("CTL_SAFE_PAGE", 7L, "visible" to "a\"b\n")
        val file = File(context.noBackupFilesDir, "diagnostics/phoneuse/ctl.ndjson")
        var lines = emptyList<String>()
        for (i in 0 until 100) {
            if (file.exists()) lines = file.readLines()
            if (lines.size >= 2) break
            Thread.sleep(20)
        }
        assertTrue(JSONObject(lines[0]).getString("line").startsWith("CTL_DEVICE gen=0 sdk=35 "))
        assertEquals("CTL_SAFE_PAGE gen=7 visible=a\"b\n", JSONObject(lines[1]).getString("line"))
    }

    @Test
    fun rollsOverOnceLiveFileWouldPassLimit() {
        val log = PhoneUseLog(tmp.root)
        val line = "x".repeat(1000)
        repeat(500) { log.append(it.toLong(), line) }
        assertFalse(File(tmp.root, "ctl.1.ndjson").exists())
        repeat(100) { log.append(1000L + it, line) }
        val live = File(tmp.root, "ctl.ndjson")
        val rotated = File(tmp.root, "ctl.1.ndjson")
        assertTrue(rotated.length() <= 512 * 1024 && live.length() < 512 * 1024)
        assertEquals(600, rotated.readLines().size + live.readLines().size)
        assertEquals(1000L + 99, JSONObject(live.readLines().last()).getLong("ts"))
    }
}

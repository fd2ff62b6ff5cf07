package app.diagnostics

import app.engine.TaggedHolder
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
class NativeDiagWriterTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun eventsReachTheDailyFileWithAllowedFieldsOnly() {
        val writer = NativeDiagWriter(tmp.root, "run1", "install1", TaggedHolder(15), false)
        assertTrue(writer.record("info", "native_process", "process_ready", fields = mapOf("generation" to 3, "secretPath" to "x")))
        assertFalse(writer.record("info", "native_process", "process_ready", fields = mapOf("generation" to "Bearer abcdefghijklmnopqrstuvwxyz0123")))
        assertTrue(writer.flush())
        val files = File(tmp.root, "events").listFiles()!!
        assertEquals(1, files.size)
        assertTrue(files[0].name.matches(Regex("native-\\d{4}-\\d{2}-\\d{2}\\.ndjson")))
        val lines = files[0].readLines()
        assertEquals(1, lines.size)
        assertEquals("process_ready", JSONObject(lines[0]).getString("event"))
        assertFalse(lines[0].contains("secretPath"))
        assertTrue(lines[0].contains("\"generation\":3"))
    }
}

package app.diagnostics

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticsRecorderTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var dir: File

    @Before fun setUp() {
        dir = tmp.root
        DiagnosticsRecorder.logDir = dir
    }

    @After fun tearDown() {
        DiagnosticsRecorder.logDir = null
    }

    @Test
    fun caughtFailuresKeepTheNewestFiftyAndHideSecrets() {
        repeat(55) { DiagnosticsRecorder.recordCaught("tag$it", RuntimeException("token=abcdef1234567890abcdef")) }
        val records = DiagnosticsRecorder.readRecords(100, dir, "caught.ndjson")
        assertEquals(50, records.size)
        assertEquals("tag54", records.last()["tag"])
        assertFalse(File(dir, "caught.ndjson").readText().contains("abcdef1234567890abcdef"))
    }

    @Test
    fun breadcrumbsFilterTheirFields() {
        DiagnosticsRecorder.leaveBreadcrumb("Bad Phase", emptyMap())
        DiagnosticsRecorder.leaveBreadcrumb("turn_start", mapOf("ok" to true, "path" to "/sdcard/x y", "9bad" to 1))
        val crumbs = DiagnosticsRecorder.readRecords(10, dir, "breadcrumbs.ndjson")
        assertEquals("phase_rejected", crumbs[0]["phase"])
        assertEquals(mapOf("ok" to true, "path" to "<dropped>"), crumbs[1]["fields"])
    }

    @Test
    fun nothingIsWrittenWithoutALogDirectory() {
        DiagnosticsRecorder.logDir = null
        DiagnosticsRecorder.recordCaught("tag", RuntimeException())
        assertEquals(0, dir.list()!!.size)
    }
}

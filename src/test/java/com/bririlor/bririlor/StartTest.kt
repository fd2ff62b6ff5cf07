package com.bririlor.bririlor

import app.diagnostics.DiagnosticsRecorder
import app.runtime.DelegatingUncaughtHandler
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsAndAnswersTheCrashChannel() {
        val phone = AppHarness()
        val app = phone.app as KevaApplication
        assertEquals(File(app.filesDir, "crash"), DiagnosticsRecorder.logDir)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is DelegatingUncaughtHandler)

        val report = phone.call("bririlor/crash", "getCrashReport").value as Map<*, *>
        assertNotNull(report["device"])
    }
}

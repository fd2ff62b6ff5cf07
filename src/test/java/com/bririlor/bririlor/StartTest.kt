package com.bririlor.bririlor

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import app.diagnostics.DiagnosticsRecorder
import app.runtime.DelegatingUncaughtHandler
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsAndAnswersTheCrashChannel() {
        val phone = AppHarness()
        val app = phone.app as KevaApplication
        val crashDir = File(app.filesDir, "crash")
        assertEquals(crashDir, DiagnosticsRecorder.logDir)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is DelegatingUncaughtHandler)

        // A start after the process was killed records why, from the platform's exit history.
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setPid(4242).setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setTimestamp(1_700_000_000_000L).build(),
        )
        app.onCreate()
        val exits = File(crashDir, "exit_reasons.json")
        val deadline = System.currentTimeMillis() + 5_000
        while (!exits.exists() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(exits.readText().contains("LOW_MEMORY"))

        val report = phone.call("bririlor/crash", "getCrashReport").value as Map<*, *>
        assertNotNull(report["device"])
        assertTrue(report["exitReasons"].toString().contains("LOW_MEMORY"))
    }
}

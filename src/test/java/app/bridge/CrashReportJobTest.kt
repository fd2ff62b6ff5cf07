package app.bridge

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import app.runtime.AgentJobs
import com.bririlor.bririlor.AppHarness
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager

@RunWith(RobolectricTestRunner::class)
class CrashReportJobTest {
    @Test
    fun reportsCrashFailuresBreadcrumbsAndExitsUntilAcknowledged() {
        val phone = AppHarness()
        val crashDir = File(phone.app.filesDir, "crash")
        // The process was killed before this start, and the platform kept why.
        shadowOf(phone.app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setPid(4242).setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(1_700_000_000_000L).build(),
        )
        phone.app.onCreate()
        AgentJobs.await(phone, "the exit reasons") { File(crashDir, "exit_reasons.json").exists() }

        // A worker thread dies; a token refresh fails with the runtime not installed; a usage read leaves breadcrumbs.
        Thread({ throw IllegalStateException("worker gave up", RuntimeException("root")) }, "keva-worker").apply { start(); join() }
        File(phone.app.filesDir, "bririlor-runtime/rootfs/root/.claude").apply { mkdirs() }
            .resolve(".credentials.json").writeText("""{"claudeAiOauth":{"accessToken":"a","refreshToken":"r","expiresAt":1}}""")
        assertEquals("error", phone.call("bririlor/claude_auth", "refreshClaudeAuth").kind)
        phone.call("bririlor/claude_auth", "getUsageViaNode")

        val report = phone.call(CHANNEL, "getCrashReport").value as Map<*, *>
        val crash = report["jvmCrash"] as Map<*, *>
        assertEquals(listOf("uncaught", "keva-worker", "worker gave up"), listOf(crash["tag"], crash["threadName"], crash["message"]))
        assertEquals("java.lang.RuntimeException", ((crash["causes"] as List<*>).single() as Map<*, *>)["exceptionClass"])
        assertEquals(listOf("bririlor/claude_auth#refreshClaudeAuth"), (report["caught"] as List<*>).map { (it as Map<*, *>)["tag"] })
        assertTrue((report["breadcrumbs"] as List<*>).any { (it as Map<*, *>)["phase"] == "claude_usage_result" })
        assertTrue(report["exitReasons"].toString().contains("ANR"))

        // Once acknowledged, the crash and the exit reasons move to the acknowledged side.
        assertEquals(true, phone.call(CHANNEL, "acknowledgeCrashReport").value)
        val after = phone.call(CHANNEL, "getCrashReport").value as Map<*, *>
        assertNull(after["jvmCrash"])
        assertEquals("worker gave up", (after["lastAckedJvmCrash"] as Map<*, *>)["message"])
        assertEquals(emptyList<Any>(), after["exitReasons"])
        assertTrue(after["ackedExitReasons"].toString().contains("ANR"))
    }

    private companion object {
        const val CHANNEL = "bririlor/crash"
    }
}

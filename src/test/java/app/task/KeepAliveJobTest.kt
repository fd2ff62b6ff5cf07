package app.task

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import app.runtime.AgentJobs
import com.bririlor.bririlor.AppHarness
import com.bririlor.bririlor.BririlorKeepAliveService
import com.bririlor.bririlor.tasknotification.TaskPromotionDismissReceiver
import io.flutter.plugin.common.MethodCall
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The keep-alive notification over a Codex turn (the stand-in engine stubs/agents/codex on the
 * installed runtime): its text follows the status Dart sends, its Stop action interrupts a stalled
 * turn, and a turn that ends off screen gets its task alert.
 */
@RunWith(RobolectricTestRunner::class)
class KeepAliveJobTest {
    @Test
    fun keepAliveShowsTheTaskStatusAndItsStopActionStopsAStalledTurn() {
        val phone = AppHarness().also { AgentJobs.install(it, claude = false) }
        val toDart = mutableListOf<MethodCall>()
        phone.receive(TASKS) { toDart += it }
        val stdout = AgentJobs.events(phone, "bririlor/codex/process/telemetry")
        phone.run(50)
        val id = BririlorKeepAliveService.notificationId
        fun keepAlive(): Notification = phone.notifications().first { it.first == id }.second
        fun text() = keepAlive().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertEquals("Keeping your agent session alive", text())

        val work = File(phone.app.filesDir, "work").apply { mkdirs() }
        val started = phone.call(CODEX, "start", mapOf("binaryPath" to File("stubs/agents/codex").absolutePath,
            "codexHome" to File(phone.app.filesDir, "codex-home/.codex").path, "workingDir" to work.path)).value as Map<*, *>
        val generation = (started["processGeneration"] as Number).toLong()
        fun write(id: Int, method: String, params: JSONObject, conversation: String? = null) = phone.call(CODEX, "writeStdin", mapOf(
            "line" to JSONObject().put("id", id).put("method", method).put("params", params).toString(),
            "expectedGeneration" to generation, "appConversationId" to conversation, "clientTurnUuid" to conversation?.let { "$it-turn" },
        ))
        fun turn(command: String) = JSONObject().put("threadId", "thr-1").put("input", JSONArray().put(JSONObject().put("type", "text").put("text", command)))
        write(1, "thread/start", JSONObject())
        // A turn that stalls: its command waits a minute for input that never comes.
        write(2, "turn/start", turn("$ read -t 60 line"), "keepalive-1")
        AgentJobs.await(phone, "the turn's start") { AgentJobs.lines(stdout).any { "turn/started" in it } }

        val key = TaskTurnKey("keepalive-1", TokenCodec.currentToken(generation, "codex"), "keepalive-1-turn")
        val status = mapOf("revision" to 1, "epoch" to "keepalive-test", "phase" to "active", "status" to "thinking", "key" to key.toMap())
        assertEquals(true, phone.call(TASKS, "applyTaskStatus", status).value)
        assertEquals(false, phone.call(TASKS, "applyTaskStatus", status + ("status" to "replying")).value)
        assertEquals(true, phone.call(TASKS, "applyTaskStatus", status + mapOf("revision" to 2, "status" to "subagents", "subagents" to 3)).value)
        assertEquals("Running 3 subtasks", text())
        assertEquals(listOf("Stop"), keepAlive().actions.map { it.title.toString() })
        val outcome = mapOf("key" to mapOf("appConversationId" to key.appConversationId, "clientTurnUuid" to key.clientTurnUuid), "outcome" to "succeeded")
        assertEquals(false, phone.call(TASKS, "recordTerminal", outcome).value)

        // Dismissing the promoted notification of the current turn posts it again; another turn's does not.
        val manager = phone.app.getSystemService(NotificationManager::class.java)
        for ((turn, shownAgain) in listOf("other-turn" to false, key.clientTurnUuid to true)) {
            manager.cancel(id)
            phone.app.sendBroadcast(Intent(phone.app, TaskPromotionDismissReceiver::class.java)
                .setAction("com.bririlor.bririlor.action.PROMOTION_DISMISSED")
                .setData(Uri.parse("bririlor://promotion-dismiss?appConversationId=${key.appConversationId}&nativeInstanceToken=" +
                    Uri.encode(key.nativeInstanceToken) + "&clientTurnUuid=$turn")))
            phone.run(20)
            assertEquals(shownAgain, phone.notifications().any { it.first == id })
        }

        // Stop: the engine interrupts the turn, Dart hears turnStopped, then the committed stop with its
        // operation id, and the turn ends as stopped by the user.
        phone.tapNotification(id, "Stop")
        AgentJobs.await(phone, "the interrupted turn") { AgentJobs.lines(stdout).any { "\"interrupted\"" in it } }
        AgentJobs.await(phone, "the turn's outcome") { AgentJobs.outcome(phone, key.appConversationId) != null }
        assertEquals(listOf("turnStopped" to key.toMap(), "turnStopped" to key.toMap()),
            toDart.map { it.method to (it.arguments as Map<*, *>).filterKeys { name -> name != "operationId" } })
        assertTrue((toDart[1].argument<String>("operationId") ?: "").startsWith("notification-stop:"))
        assertEquals("USER_STOPPED", AgentJobs.outcome(phone, key.appConversationId))
        assertEquals("Keeping your agent session alive", text())
        assertTrue(keepAlive().actions.isNullOrEmpty())
        assertTrue(phone.notifications().none { it.second.channelId == "task_result" })

        // A turn that finishes while its conversation is not on screen gets the task alert.
        write(3, "turn/start", turn("$ true"), "keepalive-2")
        AgentJobs.await(phone, "the second turn's outcome") { AgentJobs.outcome(phone, "keepalive-2") != null }
        assertEquals("SUCCEEDED", AgentJobs.outcome(phone, "keepalive-2"))
        val alerts = phone.notifications().filter { it.second.channelId == "task_result" }
        assertEquals(listOf("Task finished"), alerts.map { it.second.extras.getCharSequence(Notification.EXTRA_TITLE).toString() })

        // The stopped turn's key, started again and finished, ends as succeeded: its stop mark went with the stop.
        fun entries() = (phone.call(TASKS, "snapshotSince", mapOf("sinceSequence" to 0)).value as Map<*, *>)["entries"] as List<*>
        val seen = entries().size
        write(4, "turn/start", turn("$ true"), "keepalive-1")
        AgentJobs.await(phone, "the restarted turn's outcome") { entries().size > seen }
        assertEquals("SUCCEEDED", AgentJobs.outcome(phone, key.appConversationId))
        phone.call(CODEX, "stop", mapOf("expectedGeneration" to generation))
    }

    private companion object {
        const val TASKS = "bririlor/task_status"
        const val CODEX = "bririlor/codex/process"
    }
}

package app.phoneuse

import app.runtime.AgentJobs
import com.bririlor.bririlor.AppHarness
import com.bririlor.bririlor.phoneuse.shell.server.ServerLinkJobTest
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The agent's notices bring the person back to the app, whose MainActivity reads the intent. */
@RunWith(RobolectricTestRunner::class)
class ReturnJobTest {
    private val channel = "bririlor/phone_use"

    @Test
    fun handoffNoticeTapReturnsToTheConversation() {
        val phone = AppHarness()
        phone.call(channel, "setPrivacyNoticeAccepted", mapOf("accepted" to true))
        phone.call(channel, "setEnabled", mapOf("enabled" to true))
        phone.call("bririlor/process", "writeStdin", mapOf("text" to "hi"))
        assertEquals(true, phone.call(channel, "setAgentConversation", mapOf("conversationId" to "conv-1", "turnToken" to "turn-1")).value)
        // The person is in another app while the agent works the phone.
        phone.controller.pause().stop()

        phone.phoneIpc("""{"v":1,"op":"task-begin"}""")
        assertTrue(phone.phoneIpc("""{"v":1,"op":"handoff","reason":"login","intent":"sign in to the bank"}""").single().contains("handedOff"))
        val notice = phone.notifications().single { it.second.extras.getCharSequence("android.text") == "sign in to the bank" }

        // The agent waits for the user: the attention notice for the conversation is posted too.
        phone.call(channel, "requestUserAttention", mapOf("conversationId" to "conv-1", "requestId" to "q1", "turnToken" to "turn-1"))
        assertTrue(phone.notifications().any { it.first == notice.first && it.second.extras.getCharSequence("android.text") == "A task needs your attention" })

        // Tapping the handoff notice brings MainActivity back with the conversation, once.
        phone.tapNotification(notice.first, null)
        assertEquals(
            mapOf("target" to "conversation", "reason" to "attention", "conversationId" to "conv-1"),
            phone.call(channel, "consumeNavigationRequest").value,
        )
        assertNull(phone.call(channel, "consumeNavigationRequest").value)
    }

    @Test
    fun theOverlayFollowsTheAgentAndItsNoticesReturnToTheApp() {
        val phone = AppHarness()
        val adbd = ServerLinkJobTest.readyPhone(phone)
        try {
            phone.call(channel, "setAgentConversation", mapOf("conversationId" to "conv-1", "turnToken" to "turn-1"))
            phone.controller.pause().stop()
            val task = JSONObject(phone.phoneIpc("""{"v":1,"op":"task-begin"}""").single()).getString("taskId")
            // With overlays allowed, a tap shows the overlay: its capsule and cursor windows are added.
            org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
            assertEquals(true, JSONObject(phone.phoneIpc("""{"v":1,"op":"tap","x":500,"y":480,"taskId":"$task"}""").single()).getBoolean("ok"))
            phone.run(100)
            val windows = phone.overlayWindows()
            assertTrue(windows.any { it is app.notice.CursorView } && windows.any { it is app.notice.NoticeView })
            // Inputs without a gesture get a label on the cursor: a launch names the app it opens.
            phone.phoneIpc("""{"v":1,"op":"launch","package":"com.android.chrome","taskId":"$task"}""")
            val cursor = windows.filterIsInstance<app.notice.CursorView>().single()
            assertTrue(cursor.model.trail.any { it is app.notice.LabelEvent && it.text.startsWith("Opening") })
            // After a handoff, the capsule's resume lets the agent on and asks Dart to continue the conversation.
            val continues = mutableListOf<Any?>()
            phone.receive(channel) { if (it.method == "phoneUseContinueRequested") continues += it.arguments }
            phone.phoneIpc("""{"v":1,"op":"handoff","reason":"login","taskId":"$task"}""")
            phone.run(100)
            phone.tapOverlay("▶")
            assertEquals(listOf(mapOf("conversationId" to "conv-1", "continueId" to "continue-1")), continues)
            // Dart acknowledges it; the conversation's next handoff asks to continue again.
            phone.call(channel, "acknowledgeContinue", mapOf("continueId" to "continue-1"))
            phone.phoneIpc("""{"v":1,"op":"handoff","reason":"login","taskId":"$task"}""")
            phone.run(100)
            phone.tapOverlay("▶")
            assertEquals(mapOf("conversationId" to "conv-1", "continueId" to "continue-2"), continues.last())
            assertTrue(phone.phoneIpc("""{"v":1,"op":"tap","x":500,"y":480,"taskId":"$task"}""").single().contains("\"ok\":true"))
            // The conversation's Codex turn ends while the phone is locked: the return notice is posted instead of the app.
            AgentJobs.install(phone, claude = false)
            val codex = "bririlor/codex/process"
            val started = phone.call(codex, "start", mapOf("binaryPath" to File("stubs/agents/codex").absolutePath, "workingDir" to phone.app.filesDir.path)).value as Map<*, *>
            fun rpc(id: Int, method: String, params: JSONObject) = phone.call(codex, "writeStdin", mapOf("expectedGeneration" to started["processGeneration"],
                "line" to JSONObject().put("id", id).put("method", method).put("params", params).toString(), "appConversationId" to "conv-1", "clientTurnUuid" to "turn-1"))
            rpc(1, "thread/start", JSONObject())
            rpc(2, "turn/start", JSONObject().put("threadId", "thr-1").put("input", JSONArray().put(JSONObject().put("type", "text").put("text", "$ read -t 60 line"))))
            phone.screenLock(true)
            assertEquals("notified", phone.call(channel, "returnToKeva", mapOf("conversationId" to "conv-1", "reason" to "turnCompleted")).value)
            assertTrue(phone.notifications().any { it.second.extras.getCharSequence("android.text") == "A task needs your attention" })
            phone.screenLock(false)
            // Unlocked, after more phone work, the helper host starts the app over the home screen for the conversation.
            phone.phoneIpc("""{"v":1,"op":"key","key":"HOME","taskId":"$task"}""")
            phone.call(channel, "returnToKeva", mapOf("conversationId" to "conv-1", "reason" to "turnCompleted"))
            val device = File(adbd.root, "data/display/input.log").readText()
            assertTrue(device, device.contains("start -n com.bririlor.bririlor/com.bririlor.bririlor.MainActivity --es phone_use_conversation conv-1"))
            assertTrue(phone.phoneIpc("""{"v":1,"op":"done","taskId":"$task"}""").single().contains("finished"))
            val finished = phone.notifications().single { it.first == 1263882243 }
            phone.tapNotification(finished.first, null)
            assertEquals(
                mapOf("target" to "conversation", "reason" to "task_finished", "conversationId" to "conv-1"),
                phone.call(channel, "consumeNavigationRequest").value,
            )
        } finally {
            adbd.close()
        }
    }
}

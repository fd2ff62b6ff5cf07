package app.phoneuse2

import com.bririlor.bririlor.AppHarness
import com.bririlor.bririlor.phoneuse.shell.server.ServerLinkJobTest
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner

/** The agent's commands on phone-v1.sock, gated by the router. */
// The gating test expects phone use off, as a fresh app process has it: it runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class PhoneIpcJobTest {
    private fun AppHarness.ask(request: String): JSONObject = JSONObject(phoneIpc(request).single())

    @Test
    fun commandsAreGatedBeforeTheTaskAndTheSwitch() {
        val phone = AppHarness()
        // The server starts with the agent's first stdin write, as the code starts it.
        phone.call("bririlor/process", "writeStdin", mapOf("text" to "hi"))

        val status = phone.ask("""{"v":1,"op":"status"}""")
        assertEquals(false, status.getBoolean("ready"))
        assertEquals("E-PHONE-SWITCH_OFF", status.getString("code"))

        // A command naming a task before any task-begin is refused, not sent.
        val early = phone.ask("""{"v":1,"op":"tap","x":10,"y":20,"taskId":"t1-1"}""")
        assertEquals("E-PHONE-08", early.getString("code"))
        assertEquals("not_sent", early.getJSONObject("detail").getString("execution"))

        val taskId = phone.ask("""{"v":1,"op":"task-begin"}""").getString("taskId")
        assertTrue(taskId.endsWith("-1"))
        // The task is current now, but the switch is off.
        val off = phone.ask("""{"v":1,"op":"tap","x":10,"y":20,"taskId":"$taskId"}""")
        assertEquals("E-PHONE-SWITCH_OFF", off.getString("code"))
        // A finish of a task that is not current changes nothing.
        assertEquals("none", phone.ask("""{"v":1,"op":"done","taskId":"t1-9"}""").getString("action"))
        // A malformed field is refused before the gate.
        val invalid = phone.ask("""{"v":1,"op":"swipe","fromX":1,"fromY":2,"toX":3,"toY":4,"durationMs":0}""")
        assertEquals("E-PHONE-INVALID_REQUEST", invalid.getString("code"))
    }

    @Test
    fun theAgentWorksTheDeviceThroughTheHelper() {
        val phone = AppHarness()
        val adbd = ServerLinkJobTest.readyPhone(phone)
        try {
            val task = phone.ask("""{"v":1,"op":"task-begin"}""").getString("taskId")
            fun command(json: String) = phone.ask(json.removeSuffix("}") + ""","taskId":"$task"}""")
            val home = command("""{"v":1,"op":"screen"}""")
            assertEquals("com.android.launcher3", home.getString("pkg"))
            assertEquals(true, command("""{"v":1,"op":"launch","package":"com.android.chrome"}""").getBoolean("ok"))
            assertEquals(true, command("""{"v":1,"op":"tap","x":500,"y":480}""").getBoolean("ok"))
            assertEquals(true, command("""{"v":1,"op":"type","text":"hello world"}""").getBoolean("ok"))
            assertEquals(true, command("""{"v":1,"op":"key","key":"ENTER"}""").getBoolean("ok"))
            assertEquals(true, command("""{"v":1,"op":"swipe","fromX":500,"fromY":1500,"toX":500,"toY":500,"durationMs":200}""").getBoolean("ok"))
            val page = command("""{"v":1,"op":"screen"}""")
            assertEquals("com.android.chrome", page.getString("pkg"))
            assertTrue(page.toString().contains("hello world"))
            assertTrue(command("""{"v":1,"op":"wait-idle","timeoutMillis":3000}""").has("idle"))
            assertEquals(true, command("""{"v":1,"op":"back"}""").getBoolean("ok"))
            assertEquals("com.android.launcher3", command("""{"v":1,"op":"screen"}""").getString("pkg"))
            // What the server did, the device's input saw.
            val input = File(adbd.root, "data/display/input.log").readText()
            assertTrue(input, input.contains("tap 500 480 android.widget.EditText") && input.contains("text hello world") && input.contains("key BACK"))
            // The handoff stops commands until the person resumes; done ends the task.
            assertEquals("handedOff", command("""{"v":1,"op":"handoff","reason":"login"}""").getString("action"))
            assertEquals("E-PHONE-HANDED_OFF", command("""{"v":1,"op":"tap","x":1,"y":1}""").getString("code"))
            assertEquals("finished", command("""{"v":1,"op":"done"}""").getString("action"))
        } finally {
            adbd.close()
        }
    }
}

package app.runtime

import com.bririlor.bririlor.AppHarness
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Claude account through bririlor/claude_auth: the stand-in CLI's /login signs in at the stand-in
 * sign-in service (stubs/agents/signin-service, started here), which the app's usage and token client
 * reaches through -Dbririlor.claude.serviceUrl.
 */
@RunWith(RobolectricTestRunner::class)
class ClaudeAuthJobTest {
    private lateinit var service: Process
    private val phone by lazy { AppHarness().also { AgentJobs.install(it, claude = true) } }
    private val credentials by lazy { File(phone.app.filesDir, "bririlor-runtime/rootfs/root/.claude/.credentials.json") }

    @Before
    fun startService() {
        service = ProcessBuilder(File("stubs/agents/signin-service").absolutePath).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        System.setProperty("bririlor.claude.serviceUrl", service.inputStream.bufferedReader().readLine())
    }

    @After
    fun stopService() {
        service.destroy()
        System.clearProperty("bririlor.claude.serviceUrl")
    }

    private fun call(method: String) = phone.call("bririlor/claude_auth", method).value as Map<*, *>

    private fun token(name: String) = JSONObject(credentials.readText()).getJSONObject("claudeAiOauth").getString(name)

    @Test
    fun signsInReadsUsageRefreshesAndSignsOut() {
        assertEquals(false, call("status")["loggedIn"])
        assertEquals(true, phone.call("bririlor/claude_auth", "startLogin").value)
        AgentJobs.await(phone, "the sign-in") { call("status")["loggedIn"] == true }
        assertEquals(true, call("status")["hasUsableToken"])

        val live = call("getUsageViaNode")
        assertEquals(listOf("ok", "live"), listOf(live["state"], live["source"]))
        assertTrue(JSONObject(live["usage"] as String).getJSONObject("five_hour").has("utilization"))
        val snapshot = call("readUsageSnapshot")
        assertEquals(listOf("hit", live["usage"]), listOf(snapshot["state"], snapshot["usage"]))

        val access = token("accessToken")
        val refreshed = call("refreshClaudeAuth")
        assertEquals(listOf(true, 200), listOf(refreshed["ok"], refreshed["httpStatus"]))
        assertNotEquals(access, token("accessToken"))
        // The service takes a refresh token once; the app kept the new one, so the next refresh works too.
        assertEquals(true, call("refreshClaudeAuth")["ok"])

        assertEquals(true, call("logout")["ok"])
        assertEquals(false, call("status")["loggedIn"])
        // Signing out drops the account's usage too: nothing is left to fall back on.
        val signedOut = call("getUsageViaNode")
        assertEquals(listOf("logged_out", "none", null), listOf(signedOut["state"], signedOut["source"], signedOut["usage"]))
        assertEquals("missing", call("readUsageSnapshot")["state"])
    }

    @Test
    fun aRefusedTokenAndMissingCredentialsAreReported() {
        assertEquals(listOf(false, "no_refresh_token"), call("refreshClaudeAuth").let { listOf(it["ok"], it["reason"]) })
        assertEquals("missing", call("readUsageSnapshot")["state"])

        // Tokens the service never issued are refused with 401.
        credentials.parentFile!!.mkdirs()
        credentials.writeText("""{"claudeAiOauth":{"accessToken":"at-forged","refreshToken":"rt-forged"}}""")
        val usage = call("getUsageViaNode")
        assertEquals(listOf("unauthorized", 401), listOf(usage["state"], usage["httpStatus"]))
        val refresh = call("refreshClaudeAuth")
        assertEquals(listOf(false, "http_error", 400), listOf(refresh["ok"], refresh["reason"], refresh["httpStatus"]))
    }
}

package app.bridge

import app.engine.TaggedHolder
import app.runtime.AgentSession
import app.runtime.ClaudeCredentialFacts
import app.runtime.ClaudeRuntime
import app.runtime.ClaudeSettings
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import java.io.File

/**
 * One Claude account operation, run on the caller's worker thread (ClaudeAuthTask2): kind 0
 * refreshes the OAuth token, 1 reports the credentials' status, 2 reads the usage snapshot, 3
 * fetches the usage live through the runtime's node, any other kind logs out. Replies are maps
 * posted to the main thread through the runtime's dispatchers; a failure is thrown to the caller,
 * which answers it with the operation's error code.
 */
class ClaudeAuthTask(
    private val kind: Int,
    private val holder: TaggedHolder,
    private val result: MethodChannel.Result,
) : () -> Unit {
    private val runtime: ClaudeRuntime get() = (holder.first as AgentSession).claudeRuntime

    override fun invoke() {
        when (kind) {
            0 -> refresh()
            1 -> status()
            2 -> readSnapshot()
            3 -> fetchUsage()
            else -> logout()
        }
    }

    /** The credentials file that the CLI's `/login` writes under the rootfs home. */
    private fun credentialsFile(): File = File(runtime.homeDirTask.invoke() as File, ".claude/.credentials.json")

    /** The last usage fetched live, as the service sent it; its age is the file's. */
    private fun snapshotFile(): File = File(runtime.cacheDirTask.invoke() as File, "claude_usage.json")

    private fun reply(payload: Map<String, Any?>) {
        runtime.callbackDispatcher.invoke(MapCallback(result, payload, kind))
    }

    private fun log(event: String, ok: Boolean, fields: Map<String, Any?>) {
        runtime.eventLogger.invoke(if (ok) "info" else "warn", event, fields)
    }

    private fun status() {
        val file = credentialsFile()
        val facts = readFacts(file)
        val refreshable = ClaudeRuntime.hasValidRefreshToken(file)
        reply(
            mapOf(
                "loggedIn" to (facts.hasUsableToken || refreshable),
                "hasOauth" to facts.hasOauth,
                "hasUsableToken" to facts.hasUsableToken,
                "hasValidRefreshToken" to refreshable,
                "expiresAt" to ClaudeRuntime.readExpiresAt(file),
                "scopes" to facts.scopes,
            ),
        )
    }

    /** An access token is usable while it is set and its expiresAt, when given, lies ahead. */
    private fun readFacts(file: File): ClaudeCredentialFacts {
        val oauth = runCatching { JSONObject(file.readText()).optJSONObject("claudeAiOauth") }.getOrNull()
            ?: return ClaudeCredentialFacts(hasOauth = false, hasUsableToken = false, scopes = null)
        val expiresAt = ClaudeRuntime.readExpiresAt(file)
        val usable = !(oauth.opt("accessToken") as? String).isNullOrBlank() &&
            (expiresAt == null || expiresAt > System.currentTimeMillis())
        val scopes = oauth.optJSONArray("scopes")?.let { array -> List(array.length()) { array.optString(it) } }
        return ClaudeCredentialFacts(hasOauth = true, hasUsableToken = usable, scopes = scopes)
    }

    /** Stops the CLI that holds the account, then removes its credentials and the usage kept. */
    private fun logout() {
        val runtime = runtime
        runtime.lock.lock()
        try {
            runtime.stopTask.invoke()
            val file = credentialsFile()
            val removed = file.delete()
            snapshotFile().delete()
            runtime.lastUsage = null
            reply(mapOf("ok" to !file.exists(), "removed" to removed))
        } finally {
            runtime.lock.unlock()
        }
    }

    /** Trades the refresh token for new tokens; the script writes them into the credentials file. */
    private fun refresh() {
        val runtime = runtime
        runtime.lock.lock()
        try {
            val file = credentialsFile()
            if (!ClaudeRuntime.hasValidRefreshToken(file)) {
                reply(mapOf("ok" to false, "reason" to "no_refresh_token", "expiresAt" to ClaudeRuntime.readExpiresAt(file)))
                return
            }
            val run = runScript("refresh", ClaudeSettings.tokenUrl())
            val exitCode = (run["exitCode"] as? Number)?.toInt() ?: -1
            // The runner could not run the script or ran out of time: the caller answers the error.
            if (exitCode < 0) throw IllegalStateException(run["stderr"] as? String ?: "token refresh did not run")
            val answer = lastJsonLine(run["stdout"] as? String)
            reply(
                mapOf(
                    "ok" to (exitCode == 0),
                    "reason" to if (exitCode == 0) null else fetchOutcome(exitCode),
                    "httpStatus" to answer?.opt("status"),
                    "expiresAt" to ClaudeRuntime.readExpiresAt(file),
                ),
            )
        } finally {
            runtime.lock.unlock()
        }
    }

    private fun readSnapshot() {
        val (outcome, usage, ageMs) = loadSnapshot()
        reply(mapOf("state" to outcome, "usage" to usage, "ageMs" to ageMs))
    }

    /** The snapshot's read outcome (hit, missing or invalid), its text and its age. */
    private fun loadSnapshot(): Triple<String, String?, Long?> {
        val file = snapshotFile()
        val snapshot = if (!file.isFile) {
            Triple("missing", null, null)
        } else {
            val ageMs = (System.currentTimeMillis() - file.lastModified()).coerceAtLeast(0L)
            val text = runCatching { file.readText().also { JSONObject(it) } }.getOrNull()
            Triple(if (text != null) "hit" else "invalid", text, ageMs)
        }
        log("claude_usage_snapshot_read", snapshot.first == "hit", mapOf("outcome" to snapshot.first, "ageMs" to snapshot.third))
        return snapshot
    }

    /**
     * Asks the service for the account's usage. A good answer becomes the snapshot; otherwise the
     * reply carries the snapshot (or the last usage of this process) as its fallback.
     */
    private fun fetchUsage() {
        val runtime = runtime
        val startedAt = System.currentTimeMillis()
        runtime.lock.lock()
        try {
            val lockWaitMs = System.currentTimeMillis() - startedAt
            val fetchStartedAt = System.currentTimeMillis()
            val run = runScript("usage", ClaudeSettings.usageUrl())
            val durationMs = System.currentTimeMillis() - fetchStartedAt
            val exitCode = (run["exitCode"] as? Number)?.toInt() ?: -1
            val stdout = (run["stdout"] as? String).orEmpty().trim()
            val answer = if (exitCode == 0) null else lastJsonLine(stdout)
            val httpStatus = answer?.opt("status") as? Int
            val outcome = fetchOutcome(exitCode)
            ClaudeRuntime.logUsageFetch(runtime, outcome, exitCode, durationMs, answer?.opt("error") as? String, httpStatus, lockWaitMs, 0)
            var usage: String? = null
            if (exitCode == 0) {
                val parsed = runCatching { JSONObject(stdout) }.isSuccess
                log("claude_usage_parse", parsed, mapOf("outcome" to if (parsed) "ok" else "invalid"))
                if (parsed) usage = stdout
            }
            val liveOutcome = if (usage != null) "success" else if (exitCode == 0) "parse_error" else outcome
            log("claude_usage_live", usage != null, mapOf("outcome" to liveOutcome, "durationMs" to System.currentTimeMillis() - startedAt))
            if (usage != null) {
                runtime.lastUsage = usage
                // A snapshot that cannot be written leaves the older one; the live answer still goes back.
                runCatching {
                    val snapshot = snapshotFile()
                    snapshot.parentFile?.mkdirs()
                    val tmp = File(snapshot.path + ".tmp")
                    tmp.writeText(usage)
                    tmp.renameTo(snapshot)
                }
                log("claude_usage_result", true, mapOf("state" to "ok", "source" to "live"))
                reply(mapOf("state" to "ok", "source" to "live", "usage" to usage, "ageMs" to 0L))
                return
            }
            val state = when {
                exitCode == NO_CREDENTIALS -> "logged_out"
                httpStatus == 401 || httpStatus == 403 -> "unauthorized"
                else -> "error"
            }
            val (read, snapshotUsage, ageMs) = loadSnapshot()
            val memory = runtime.lastUsage
            val source = if (read == "hit") "snapshot" else if (memory != null) "memory" else "none"
            log("claude_usage_result", false, mapOf("state" to state, "source" to source))
            val fallback = mapOf(
                "state" to state,
                "source" to source,
                "usage" to (snapshotUsage ?: memory),
                "ageMs" to if (read == "hit") ageMs else null,
                "error" to liveOutcome,
                "httpStatus" to httpStatus,
            )
            runtime.fallbackDispatcher.invoke(MapCallback(result, fallback, kind))
        } finally {
            runtime.lock.unlock()
        }
    }

    /** Runs [SCRIPT] in [mode] with the runtime's node through the usage runner. */
    private fun runScript(mode: String, url: String): Map<String, Any?> {
        val node = File(runtime.runtimeDirTask.invoke() as File, "node/bin/node")
        @Suppress("UNCHECKED_CAST")
        val environment = runtime.environmentTask.invoke() as Map<String, String>
        return runtime.usageClient.runProcess(
            node,
            listOf("-e", SCRIPT, mode, credentialsFile().absolutePath, url),
            environment,
            0L,
            SCRIPT_TIMEOUT_MS,
        )
    }

    private fun lastJsonLine(text: String?): JSONObject? =
        text?.trim()?.lineSequence()?.lastOrNull()?.let { runCatching { JSONObject(it) }.getOrNull() }

    private fun fetchOutcome(exitCode: Int): String = when (exitCode) {
        0 -> "success"
        HTTP_ERROR -> "http_error"
        NETWORK_ERROR -> "network_error"
        NO_CREDENTIALS -> "no_credentials"
        -2, -3 -> "timeout"
        else -> "process_error"
    }

    private companion object {
        const val SCRIPT_TIMEOUT_MS = 30_000L
        const val HTTP_ERROR = 10
        const val NETWORK_ERROR = 11
        const val NO_CREDENTIALS = 12

        /**
         * Arguments: mode (usage or refresh), the credentials file, the endpoint. usage prints the
         * service's answer as it came; refresh writes the new tokens into the credentials file and
         * prints the new expiry. Failures print one JSON line and exit with 10 (the service's HTTP
         * status), 11 (no answer) or 12 (no token in the file).
         */
        val SCRIPT = """
            const fs = require('fs');
            const [mode, file, url] = process.argv.slice(1);
            const end = (code, out) => { process.stdout.write(typeof out === 'string' ? out : JSON.stringify(out) + '\n'); process.exit(code); };
            let doc;
            try { doc = JSON.parse(fs.readFileSync(file, 'utf8')); } catch (e) { end(12, { error: 'no_credentials' }); }
            const oauth = doc.claudeAiOauth || {};
            const refresh = mode === 'refresh';
            const token = refresh ? oauth.refreshToken : oauth.accessToken;
            if (!token) end(12, { error: 'no_credentials' });
            fetch(url, refresh ? {
              method: 'POST',
              headers: { 'content-type': 'application/json', accept: 'application/json' },
              body: JSON.stringify({ grant_type: 'refresh_token', refresh_token: token, client_id: '9d1c250a-e61b-44d9-88ed-5944d1962f5e' }),
              signal: AbortSignal.timeout(20000),
            } : {
              headers: { authorization: 'Bearer ' + token, 'anthropic-beta': 'oauth-2025-04-20', accept: 'application/json' },
              signal: AbortSignal.timeout(20000),
            }).then(async (res) => {
              const text = await res.text();
              if (!res.ok) end(10, { status: res.status });
              if (!refresh) end(0, text);
              const t = JSON.parse(text);
              if (!t.access_token || !t.expires_in) end(10, { status: res.status, error: 'bad_token_answer' });
              oauth.accessToken = t.access_token;
              if (t.refresh_token) oauth.refreshToken = t.refresh_token;
              oauth.expiresAt = Date.now() + t.expires_in * 1000;
              if (t.scope) oauth.scopes = t.scope.split(' ');
              doc.claudeAiOauth = oauth;
              fs.writeFileSync(file + '.tmp', JSON.stringify(doc), { mode: 0o600 });
              fs.renameSync(file + '.tmp', file);
              end(0, { status: res.status, expiresAt: oauth.expiresAt });
            }, (e) => end(11, { error: (e.cause && e.cause.code) || e.name }));
        """.trimIndent()
    }
}

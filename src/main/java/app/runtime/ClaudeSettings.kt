/*
 * Builds the environment variables that configure Claude Code and merges them into a JSON settings
 * file. The map from buildEnvMap is passed to writeSettingsFile. That method sets or removes each
 * managed Anthropic key in the file's "env" object, overwrites "model" and "permissionMode", and
 * replaces any Bash PreToolUse entry that runs danger-gate.sh with one for the given hook command.
 * It writes to a temporary file in the same directory and renames it over the target, keeping the
 * target's POSIX permissions. The usage and token endpoint URLs come from a system property, or
 * from a public host when the property is unset.
 */
package app.runtime

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Builds the Anthropic env configuration and writes the settings file atomically.
 */
internal object ClaudeSettings {
    /**
     * These are the env keys that writeSettingsFile manages: each one is set from the map or
     * removed when the map lacks it, and other env entries already in the file are left untouched.
     */
    private val ANTHROPIC_ENV_KEYS = listOf(
        "ANTHROPIC_BASE_URL",
        "ANTHROPIC_API_KEY",
        "ANTHROPIC_MODEL",
        "ANTHROPIC_DEFAULT_SONNET_MODEL",
        "ANTHROPIC_DEFAULT_OPUS_MODEL",
        "ANTHROPIC_DEFAULT_HAIKU_MODEL",
        "ANTHROPIC_AUTH_TOKEN"
    )

    /**
     * The system property giving the address of the account's usage and token service; unset,
     * each endpoint goes to its public host.
     */
    const val SERVICE_URL_PROPERTY = "bririlor.claude.serviceUrl"

    /** The OAuth usage endpoint that the usage fetch asks. */
    fun usageUrl(): String = (System.getProperty(SERVICE_URL_PROPERTY) ?: "https://api.anthropic.com").trimEnd('/') + "/api/oauth/usage"

    /** The OAuth token endpoint that the token refresh asks. */
    fun tokenUrl(): String = (System.getProperty(SERVICE_URL_PROPERTY) ?: "https://console.anthropic.com").trimEnd('/') + "/v1/oauth/token"

    /**
     * Build env vars for Claude Code.
     * - With an API key: ANTHROPIC_BASE_URL/ANTHROPIC_API_KEY and the per-tier model overrides.
     * - ANTHROPIC_MODEL whenever a model is given.
     */
    fun buildEnvMap(
        anthropicApiKey: String,
        anthropicBaseUrl: String,
        claudeModel: String,
        claudeSonnetModel: String,
        claudeOpusModel: String,
        claudeHaikuModel: String
    ): LinkedHashMap<String, String> {
        val envMap = LinkedHashMap<String, String>()
        // A blank key (empty or only whitespace) leaves out the base URL, the key and the tier
        // overrides, so only ANTHROPIC_MODEL can appear; for example key "" and model "m" give
        // {ANTHROPIC_MODEL=m}.
        val hasDirect = anthropicApiKey.isBlank().not()
        if (hasDirect) {
            // The base URL is copied whenever a key is present, even if the URL itself is blank.
            envMap["ANTHROPIC_BASE_URL"] = anthropicBaseUrl
            envMap["ANTHROPIC_API_KEY"] = anthropicApiKey
        }
        if (!claudeModel.isBlank()) {
            envMap["ANTHROPIC_MODEL"] = claudeModel
        }
        // The per-tier overrides apply only with a direct key, and each blank tier value is
        // skipped.
        if (hasDirect) {
            if (!claudeSonnetModel.isBlank()) {
                envMap["ANTHROPIC_DEFAULT_SONNET_MODEL"] = claudeSonnetModel
            }
            if (!claudeOpusModel.isBlank()) {
                envMap["ANTHROPIC_DEFAULT_OPUS_MODEL"] = claudeOpusModel
            }
            if (!claudeHaikuModel.isBlank()) {
                envMap["ANTHROPIC_DEFAULT_HAIKU_MODEL"] = claudeHaikuModel
            }
        }
        return envMap
    }

    /**
     * Merges envMap, model and the hook command into the JSON at file, creating the parent
     * directory if needed, and throws IOException when the file has no parent.
     */
    fun writeSettingsFile(file: File, envMap: LinkedHashMap<String, String>, model: String, hook: String) {
        val dir = file.parentFile
            ?: throw IOException("settings file has no parent directory: $file")
        dir.mkdirs()
        // An existing file is parsed only if it is a regular file of at most 1,048,576 bytes; a
        // larger, unreadable, blank or non-object file falls back to an empty object, so the
        // settings are rebuilt instead of the call failing.
        val root = (if (file.isFile && file.length() <= 1_048_576L) {
            try {
                val raw = file.readText(Charsets.UTF_8)
                if (raw.isBlank()) null else JSONObject(raw)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }) ?: JSONObject()
        val envJson = root.optJSONObject("env") ?: JSONObject()
        for (key in ANTHROPIC_ENV_KEYS) {
            val value = envMap[key]
            if (value != null) envJson.put(key, value) else envJson.remove(key)
        }
        root.put("env", envJson)
        // "model" and "permissionMode" are overwritten on every write, whatever the file held
        // before.
        root.put("model", model)
        root.put("permissionMode", "default")
        val hooks = root.optJSONObject("hooks") ?: JSONObject()
        // PreToolUse is rebuilt in order, except that Bash entries holding a command hook whose
        // file name is danger-gate.sh are dropped; the name is taken after the last '/' or '\', so
        // both "/opt/x/danger-gate.sh" and "C:\x\danger-gate.sh" match.
        val originalPreToolUse = hooks.optJSONArray("PreToolUse") ?: JSONArray()
        val preToolUse = JSONArray()
        for (i in 0 until originalPreToolUse.length()) {
            val entry = originalPreToolUse.opt(i)
            if (entry is JSONObject && entry.optString("matcher") == "Bash") {
                val hooksArray = entry.optJSONArray("hooks")
                val hasDangerGateHook = if (hooksArray != null) {
                    (0 until hooksArray.length()).any { j ->
                        val hookEntry = hooksArray.optJSONObject(j)
                        hookEntry != null &&
                            hookEntry.optString("type") == "command" &&
                            hookEntry.optString("command").substringAfterLast('/').substringAfterLast('\\') == "danger-gate.sh"
                    }
                } else {
                    false
                }
                if (hasDangerGateHook) {
                    continue
                }
            }
            preToolUse.put(entry)
        }
        val hookEntry = JSONObject().put("type", "command").put("command", hook)
        val hooksArray = JSONArray().put(hookEntry)
        // The new Bash entry is always appended, so when the hook's file name is danger-gate.sh a
        // repeated write replaces the earlier entry instead of adding another.
        preToolUse.put(JSONObject().put("matcher", "Bash").put("hooks", hooksArray))
        hooks.put("PreToolUse", preToolUse)
        root.put("hooks", hooks)
        val content = root.toString(2)

        // Atomic write: temp file in the same directory, carrying over the
        // existing file's POSIX permissions before the swap.
        val dest = file
        // The temp file sits in the same directory so the rename stays on one file system; its
        // fixed name means a leftover from an earlier run is overwritten.
        val tmp = File(dir, "${dest.name}.tmp")
        // Permissions are read before the swap; the value is null when the file does not exist or
        // the permissions cannot be read.
        val existingPerms: Set<java.nio.file.attribute.PosixFilePermission>? = if (dest.isFile) {
            try {
                java.nio.file.Files.getPosixFilePermissions(dest.toPath())
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        try {
            tmp.writeText(content)
            if (existingPerms != null) {
                try {
                    java.nio.file.Files.setPosixFilePermissions(tmp.toPath(), existingPerms)
                } catch (e: Exception) {
                    // File systems without POSIX permissions keep their defaults.
                }
            }
            // If both renameTo and Files.move fail, the exception reaches the caller, the finally
            // block removes the temp file, and the destination keeps its old content.
            if (!tmp.renameTo(dest)) {
                // Fall back to Files.move when renameTo fails.
                java.nio.file.Files.move(
                    tmp.toPath(),
                    dest.toPath(),
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } finally {
            // After a successful rename the temp file is gone, so this only cleans up after a
            // failure.
            if (tmp.exists()) {
                tmp.delete()
            }
        }
    }
}

/*
 * Holds nine injected collaborators (directory and environment tasks, a process launcher, two
 * callback dispatchers, an event logger and a stop task) plus a lock created per instance. The
 * static helpers work beside it. logUsageFetch builds a field map for one usage-fetch outcome and
 * sends it through the runtime's event logger. hasValidRefreshToken and readExpiresAt parse the
 * claudeAiOauth object of a JSON credentials file. Both readers swallow every exception, so a
 * missing or malformed file yields false or null rather than an error.
 */
package app.runtime;

import app.collections.MapOpsKt;
import app.galretec.result.Pair2;
import java.io.File;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class ClaudeRuntime {

    public String lastUsage;
    public final RuntimeTask runtimeDirTask;
    public final RuntimeTask homeDirTask;
    public final RuntimeTask cacheDirTask;
    public final ProcessLauncher usageClient;
    public final RuntimeTask environmentTask;
    public final CallbackDispatcher2 callbackDispatcher;
    public final ProcessEventLogger eventLogger;
    public final CallbackDispatcher2 fallbackDispatcher;
    public final RuntimeTask stopTask;
    public final ReentrantLock lock;

    public ClaudeRuntime(
            RuntimeTask runtimeDirTask,
            RuntimeTask homeDirTask,
            RuntimeTask cacheDirTask,
            ProcessLauncher usageClient,
            RuntimeTask environmentTask,
            CallbackDispatcher2 callbackDispatcher,
            ProcessEventLogger eventLogger,
            CallbackDispatcher2 fallbackDispatcher,
            RuntimeTask stopTask) {
        this.runtimeDirTask = runtimeDirTask;
        this.homeDirTask = homeDirTask;
        this.cacheDirTask = cacheDirTask;
        this.usageClient = usageClient;
        this.environmentTask = environmentTask;
        this.callbackDispatcher = callbackDispatcher;
        this.eventLogger = eventLogger;
        this.fallbackDispatcher = fallbackDispatcher;
        this.stopTask = stopTask;
        this.lock = new ReentrantLock();
    }

    /**
     * Bits 8, 16 and 32 of mask null out errorClass, httpStatus and lockWaitMs, so those fields
     * are dropped whatever values were passed; other bits are ignored.
     */
    public static void logUsageFetch(
            ClaudeRuntime runtime,
            String outcome,
            int exitCode,
            long durationMs,
            String errorClass,
            Integer httpStatus,
            Long lockWaitMs,
            int mask) {
        if ((mask & 8) != 0) {
            errorClass = null;
        }
        if ((mask & 16) != 0) {
            httpStatus = null;
        }
        if ((mask & 32) != 0) {
            lockWaitMs = null;
        }
        // Dereferences runtime before the try, so a null runtime throws here instead of being
        // swallowed below.
        runtime.getClass();
        try {
            Pair2 pair = new Pair2("outcome", outcome);
            Pair2 pair2 = new Pair2("exitCode", exitCode);
            // A negative duration is clamped, so -5 is logged as 0.
            if (durationMs < 0) {
                durationMs = 0;
            }
            // The map always holds outcome, exitCode and durationMs; each optional field is added
            // only when it is non-null after masking.
            Map fields = MapOpsKt.mutableMapOf(pair, pair2, new Pair2("durationMs", durationMs));
            if (errorClass != null) {
                fields.put("errorClass", errorClass);
            }
            if (httpStatus != null) {
                fields.put("httpStatus", httpStatus);
            }
            if (lockWaitMs != null) {
                long lockWait = lockWaitMs;
                // A negative lock wait is clamped to 0, the same way as the duration.
                if (lockWait < 0) {
                    lockWait = 0;
                }
                fields.put("lockWaitMs", lockWait);
            }
            // Only the exact string success logs at info; any other outcome, including a different
            // letter case, logs at warn. Any Throwable from building or logging, including a null
            // outcome, is dropped so this never fails its caller.
            runtime.eventLogger.invoke(outcome.equals("success") ? "info" : "warn", "claude_usage_fetch", fields);
        } catch (Throwable unused) {
        }
    }

    /**
     * True only when claudeAiOauth has a non-null refreshToken whose expiry is absent or later
     * than now in epoch milliseconds; any read or parse failure returns false.
     */
    public static boolean hasValidRefreshToken(File file) {
        try {
            JSONObject oauth = new JSONObject(FilesKt.readText(file, Charsets.UTF_8)).optJSONObject("claudeAiOauth");
            if (oauth == null || !oauth.has("refreshToken") || oauth.isNull("refreshToken")) {
                return false;
            }
            Object value = oauth.opt("refreshTokenExpiresAt");
            // The expiry may be a JSON number or a numeric string. A string such as abc parses to
            // null and so counts as never expiring.
            Long expiresAt = value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value instanceof String ? StringsKt.toLongOrNull((String) value) : null;
            // An expiry equal to the current millisecond already counts as expired.
            return expiresAt == null || expiresAt.longValue() > System.currentTimeMillis();
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Returns claudeAiOauth.expiresAt as a Long from a JSON number (longValue truncates any
     * fraction) or from a numeric string. A missing object or key, any other type, or a read or
     * parse failure yields null.
     */
    public static Long readExpiresAt(File file) {
        try {
            JSONObject oauth = new JSONObject(FilesKt.readText(file, Charsets.UTF_8)).optJSONObject("claudeAiOauth");
            if (oauth != null) {
                Object value = oauth.opt("expiresAt");
                if (value instanceof Number) {
                    return Long.valueOf(((Number) value).longValue());
                }
                if (value instanceof String) {
                    return StringsKt.toLongOrNull((String) value);
                }
            }
        } catch (Exception unused) {
        }
        return null;
    }
}

package app.diagnostics2

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Device-identity capture, once per process: CTL_DEVICE.
//
// Lines are logged with Log.i under keva-phone-ctl and, once initialised, appended to
// $noBackupFilesDir/diagnostics/phoneuse/ctl.ndjson on a single background thread so the
// caller never blocks on file I/O.
internal object DeviceDiagnostics {
    /**
     * A single thread runs appends one at a time, in the order they were submitted.
     */
    private val exec: ExecutorService =
        Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "phone-ctl-log") }

    @Volatile private var writer: PhoneUseLog? = null

    @Volatile private var started = false

    fun init(context: Context) {
        val root = File(context.noBackupFilesDir, "diagnostics")
        // The check and the set happen under the lock, so concurrent init calls create one writer
        // and log CTL_DEVICE once.
        synchronized(this) {
            if (started) return
            started = true
            writer = PhoneUseLog(File(root, "phoneuse"))
        }
        // SDK_INT_FULL exists only on API 36+; older releases record "na".
        val sdkVal = when {
            Build.VERSION.SDK_INT >= 36 -> Build.VERSION.SDK_INT_FULL.toString()
            else -> "na"
        }
        log(
            "CTL_DEVICE",
            0L,
            "sdk" to Build.VERSION.SDK_INT,
            "sdkFull" to sdkVal,
            "release" to Build.VERSION.RELEASE,
            "brand" to Build.BRAND,
            "model" to Build.MODEL,
            "build" to Build.ID,
        )
    }

    /**
     * Output looks like "CTL_DEVICE gen=0 sdk=34 brand=x". A null value prints as "null".
     */
    @JvmStatic
    fun log(code: String, gen: Long, vararg fields: Pair<String, Any?>) {
        val builder = StringBuilder(code.length + 24 + fields.size * 24)
        builder.append(code)
        builder.append(" gen=")
        builder.append(gen)
        for ((key, value) in fields) {
            builder.append(' ')
            builder.append(key)
            builder.append('=')
            builder.append(value)
        }
        // Logcat output is written at once, even before init. Only the file append depends on
        // writer.
        Log.i("keva-phone-ctl", builder.toString())
        // A failure to queue the write, such as a rejected task, is swallowed so that logging
        // never throws to the caller.
        try {
            // The timestamp is taken when the task runs on the executor thread, in milliseconds,
            // not when log was called.
            writer?.let { w -> exec.execute { w.append(System.currentTimeMillis(), builder.toString()) } }
        } catch (_: Throwable) {}
    }
}

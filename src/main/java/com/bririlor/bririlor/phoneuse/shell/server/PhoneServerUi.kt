package com.bririlor.bririlor.phoneuse.shell.server

import android.os.SystemClock
import android.util.Log
import android.util.Xml
import app.adb.transport.ErrorCode
import app.runtime.ThreadNameFactory
import app.support.HashUtils
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * UI automation of the shell-side phone server, through the platform's shell tools that the
 * shell uid may run: `input` for taps, swipes, keys and ASCII text, `uiautomator dump` for the
 * screen's node tree, `screencap` for a screenshot, `monkey` to launch an app and `ime` to switch
 * to the app's own keyboard ([armIme]) and back ([reclaimIme]).
 */
class PhoneServerUi(
    private val group: PhoneServerProcessGroup,
    private val children: PhoneServerShellChildren,
    private val appPackage: String,
    private val tag: String,
) : PhoneServerUiTreeProgress {
    internal val imeLock = Any()
    private val epoch = AtomicLong()
    private val surface = PhoneServerUiSurface()
    internal val reclaimQueue = ImeReclaimRetryQueue(this)

    // The keyboard that was current before [armIme] switched to the app's; guarded by imeLock.
    private var previousIme: String? = null

    /** One finished command: its exit status and its merged output. */
    class CommandResult(val exitCode: Int, val output: String)

    override fun progressEpoch(): Long = epoch.get()

    /** Runs [command] behind the process-group leader, bounded by [timeoutMs]. */
    fun runCommand(command: List<String>, timeoutMs: Long): CommandResult {
        val process = group.start(command)
        if (!children.register(process)) {
            group.terminate(process)
            throw PhoneServerSession.PhoneServerFailure(ErrorCode.CANCELLED, "the server is stopping")
        }
        try {
            val output = ByteArrayOutputStream()
            val reader = HashUtils.newNamedThread(PhoneServerTripleRunnable(process, this, output, 1), "keva-phone-ui-read", true)
            reader.start()
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                group.terminate(process)
                throw PhoneServerSession.PhoneServerFailure(ErrorCode.TIMEOUT, "${command.firstOrNull()} did not end")
            }
            reader.join(timeoutMs)
            epoch.incrementAndGet()
            return CommandResult(process.exitValue(), synchronized(output) { output.toString(Charsets.UTF_8.name()) })
        } finally {
            children.unregister(process)
        }
    }

    private fun run(vararg command: String): Int = runCommand(command.toList(), COMMAND_TIMEOUT_MS).exitCode

    fun tap(x: Int, y: Int): Int = run("/system/bin/input", "tap", x.toString(), y.toString())

    fun swipe(fromX: Int, fromY: Int, toX: Int, toY: Int, durationMs: Long): Int =
        run("/system/bin/input", "swipe", fromX.toString(), fromY.toString(), toX.toString(), toY.toString(),
            durationMs.coerceIn(1L, 10_000L).toString())

    /** Presses a key by its name (`HOME`, `KEYCODE_BACK`) or its number. */
    fun key(name: String): Int {
        if (!KEY_NAME.matches(name)) throw PhoneServerSession.PhoneServerFailure(ErrorCode.BAD_REQUEST, "unknown key name")
        return run("/system/bin/input", "keyevent", name)
    }

    /**
     * Types [text] into the focused field: printable ASCII with `input text` (which takes `%s`
     * for a space), other text through the app's own keyboard, which [armIme] makes current and
     * whose input receiver commits it (SENT_RESTORE_PENDING: the user's keyboard comes back on
     * `ime_release` or when the server ends).
     */
    fun type(text: String): ImeTypeOutcome {
        if (text.isEmpty()) return ImeTypeOutcome.NOT_SENT
        if (text.all { it in ' '..'~' }) {
            val escaped = text.replace("%", "\\%").replace(" ", "%s")
            return if (run("/system/bin/input", "text", escaped) == 0) ImeTypeOutcome.SENT else ImeTypeOutcome.UNKNOWN
        }
        if (!armIme()) return ImeTypeOutcome.NOT_SENT
        val result = runCommand(
            listOf("/system/bin/am", "broadcast", "-n", "$appPackage/$IME_RECEIVER", "--es", "text", text),
            COMMAND_TIMEOUT_MS,
        )
        return when {
            result.exitCode != 0 -> ImeTypeOutcome.UNKNOWN
            result.output.contains("result=-1") -> ImeTypeOutcome.SENT_RESTORE_PENDING
            result.output.contains("result=0") -> ImeTypeOutcome.NOT_SENT
            else -> ImeTypeOutcome.UNKNOWN
        }
    }

    /** Starts [packageName]'s launcher activity. */
    fun launch(packageName: String): Int {
        if (!isValidPackageName(packageName)) throw PhoneServerSession.PhoneServerFailure(ErrorCode.BAD_REQUEST, "bad package name")
        return run("/system/bin/monkey", "-p", packageName, "-c", "android.intent.category.LAUNCHER", "1")
    }

    /**
     * The screen's accessibility nodes as JSON (a flat list under "nodes"), with the front package, the node count and
     * the display size; nodes past [MAX_NODES] or past [budget] are left out and the tree is
     * marked truncated.
     */
    internal fun screen(budget: PhoneTreeBudget): JSONObject {
        val dump = File(DUMP_DIR, "keva-window-${android.os.Process.myPid()}.xml")
        try {
            val result = runCommand(listOf("/system/bin/uiautomator", "dump", dump.path), DUMP_TIMEOUT_MS)
            if (result.exitCode != 0 || !dump.isFile) {
                throw PhoneServerSession.PhoneServerFailure(ErrorCode.FAILED, "uiautomator dump failed: ${result.output.take(120)}")
            }
            surface.refresh(this)
            val nodes = JSONArray()
            var truncated = false
            val parser = Xml.newPullParser()
            dump.inputStream().use { input ->
                parser.setInput(input, "UTF-8")
                var event = parser.eventType
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG && parser.name == "node") {
                        if (nodes.length() >= MAX_NODES || budget.spent()) truncated = true else nodes.put(nodeOf(parser))
                    }
                    event = parser.next()
                }
            }
            return JSONObject()
                .put("pkg", nodes.optJSONObject(0)?.optString("pkg")?.ifEmpty { null } ?: JSONObject.NULL)
                .put("nodes", nodes.length())
                .put("tree", JSONObject().put("nodes", nodes))
                .put("truncated", truncated)
                .put("width", surface.width)
                .put("height", surface.height)
        } finally {
            dump.delete()
        }
    }

    private fun nodeOf(parser: XmlPullParser): JSONObject {
        fun attr(name: String): String = parser.getAttributeValue(null, name).orEmpty()
        val bounds = BOUNDS.find(attr("bounds"))?.groupValues?.drop(1)?.map { it.toInt() } ?: listOf(0, 0, 0, 0)
        val className = attr("class")
        return JSONObject()
            .put("class", className)
            .put("text", attr("text"))
            .put("desc", attr("content-desc"))
            .put("id", attr("resource-id"))
            .put("pkg", attr("package"))
            .put("b", JSONArray(bounds))
            .put("clickable", attr("clickable") == "true")
            .put("focused", attr("focused") == "true")
            .put("scrollable", attr("scrollable") == "true")
            .put("editable", className.endsWith("EditText"))
            .put("password", attr("password") == "true")
    }

    /** A PNG of the screen. */
    fun screenshot(): ByteArray {
        val process = group.start(listOf("/system/bin/screencap", "-p"))
        if (!children.register(process)) {
            group.terminate(process)
            throw PhoneServerSession.PhoneServerFailure(ErrorCode.CANCELLED, "the server is stopping")
        }
        try {
            val png = process.inputStream.readBytes()
            if (!process.waitFor(DUMP_TIMEOUT_MS, TimeUnit.MILLISECONDS) || process.exitValue() != 0 || png.isEmpty()) {
                group.terminate(process)
                throw PhoneServerSession.PhoneServerFailure(ErrorCode.FAILED, "screencap failed")
            }
            return png
        } finally {
            children.unregister(process)
        }
    }

    /**
     * Waits until two screen reads in a row, [IDLE_POLL_MS] apart, show the same tree, for at most
     * [timeoutMs] and never past [deadline] (uptime). True when the screen settled.
     */
    fun waitIdle(timeoutMs: Long, deadline: Long): Boolean {
        val until = minOf(SystemClock.uptimeMillis() + timeoutMs, deadline)
        var last: String? = null
        while (SystemClock.uptimeMillis() < until) {
            val tree = screen(PhoneTreeBudget.monotonic(until - SystemClock.uptimeMillis())).optJSONObject("tree")?.toString()
            if (tree != null && tree == last) return true
            last = tree
            Thread.sleep(IDLE_POLL_MS)
        }
        return false
    }

    /** Makes the app's own keyboard the current one, remembering the user's; true when it is current. */
    fun armIme(): Boolean = runUnderImeLock(this) {
        val keva = "$appPackage/$IME_SERVICE"
        val current = runCommand(listOf("/system/bin/settings", "get", "secure", "default_input_method"), COMMAND_TIMEOUT_MS)
            .output.trim()
        if (current == keva) return@runUnderImeLock true
        if (current.isNotEmpty() && current != "null") previousIme = current
        run("/system/bin/ime", "enable", keva) == 0 && run("/system/bin/ime", "set", keva) == 0
    } as Boolean

    /**
     * Gives the user's keyboard back after [armIme]: CLEAN when it is current again, NO_TARGET
     * when there is none to give back, PENDING when switching failed (then the reclaim queue
     * tries again).
     */
    fun reclaimIme(): ReclaimResult = runUnderImeLock(this) {
        val previous = previousIme ?: return@runUnderImeLock reportNoOtherKeyboard(this)
        if (run("/system/bin/ime", "set", previous) == 0) {
            previousIme = null
            ReclaimResult.CLEAN
        } else {
            ReclaimResult.PENDING
        }
    } as ReclaimResult

    fun close() {
        reclaimQueue.close()
        // The user's keyboard is given back when the server ends.
        runCatching { if (previousIme != null) reclaimIme() }
    }

    companion object {
        const val COMMAND_TIMEOUT_MS = 10_000L
        const val DUMP_TIMEOUT_MS = 15_000L
        const val IDLE_POLL_MS = 500L
        const val MAX_NODES = 2_000
        const val DUMP_DIR = "/data/local/tmp"
        const val IME_SERVICE = "com.bririlor.bririlor.phoneuse.input.KevaImeService"
        const val IME_RECEIVER = "com.bririlor.bririlor.phoneuse.input.KevaImeInputReceiver"
        private val KEY_NAME = Regex("[A-Z0-9_]{1,48}")
        private val BOUNDS = Regex("""\[(-?\d+),(-?\d+)]\[(-?\d+),(-?\d+)]""")
        private val PACKAGE_NAME = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
        private const val PACKAGE_PREFIX = "package:"
        private val reclaimExecutor = Executors.newSingleThreadScheduledExecutor(ThreadNameFactory(25))

        /** The daemon thread of the executor that retries reclaiming the input method. */
        @JvmStatic
        fun newReclaimThread(runnable: Runnable): Thread =
            HashUtils.newNamedThread(runnable, "keva-phone-ime-reclaim", true)

        @JvmStatic
        fun runUnderImeLock(ui: PhoneServerUi, block: () -> Any?): Any? = synchronized(ui.imeLock) { block() }

        /** Runs one reclaim retry; a failure other than a fatal one only ends that retry. */
        @JvmStatic
        fun runImeRetryTask(task: () -> Any?) {
            try {
                task()
            } catch (e: Throwable) {
                if (e is VirtualMachineError || e is ThreadDeath) throw e
                Log.i("keva-phone-server", "PU2_SERVER_IME_RETRY_FAILED ${e.javaClass.simpleName}")
            }
        }

        @JvmStatic
        fun runOnReclaimExecutor(runnable: Runnable) = reclaimExecutor.execute(runnable)

        @JvmStatic
        internal fun scheduleOnReclaimExecutor(runnable: Runnable, delayMs: Long): ScheduledFuture<*> =
            reclaimExecutor.schedule(runnable, delayMs, TimeUnit.MILLISECONDS)

        @JvmStatic
        fun elapsedRealtimeMillis(): Long = SystemClock.elapsedRealtime()

        @JvmStatic
        fun cancelFuture(future: ScheduledFuture<*>): Boolean = future.cancel(false)

        @JvmStatic
        fun reportNoOtherKeyboard(ui: PhoneServerUi): ReclaimResult {
            Log.i(ui.tag, "PU2_SERVER_IME_NO_OTHER_KEYBOARD")
            return ReclaimResult.NO_TARGET
        }

        @JvmStatic
        fun reclaimIme(ui: PhoneServerUi): ReclaimResult = ui.reclaimIme()

        /** Copies [process]'s output into [buffer] until it ends. */
        @JvmStatic
        fun readCommandOutput(process: Process, ui: PhoneServerUi, buffer: ByteArrayOutputStream) {
            val chunk = ByteArray(8 * 1024)
            process.inputStream.use { input ->
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    synchronized(buffer) { if (buffer.size() < MAX_OUTPUT) buffer.write(chunk, 0, read) }
                }
            }
        }

        private const val MAX_OUTPUT = 1024 * 1024

        @JvmStatic
        fun killProcess(pid: Int, signal: Int) = android.os.Process.sendSignal(pid, signal)

        /** A `pm list packages` line. */
        @JvmStatic
        fun isPackageListLine(line: String): Boolean = line.startsWith(PACKAGE_PREFIX)

        @JvmStatic
        fun stripPackagePrefix(line: String): String = line.removePrefix(PACKAGE_PREFIX)

        @JvmStatic
        fun isValidPackageName(name: String): Boolean = name.length <= 255 && PACKAGE_NAME.matches(name)
    }
}

/** The display the UI tree is read from: its size in pixels, from `wm size`. */
class PhoneServerUiSurface {
    @Volatile
    var width: Int = 0
        private set

    @Volatile
    var height: Int = 0
        private set

    /** Reads the current size (the override size when one is set). */
    fun refresh(ui: PhoneServerUi) {
        val output = ui.runCommand(listOf("/system/bin/wm", "size"), PhoneServerUi.COMMAND_TIMEOUT_MS).output
        val size = SIZE.findAll(output).lastOrNull() ?: return
        width = size.groupValues[1].toInt()
        height = size.groupValues[2].toInt()
    }

    private companion object {
        val SIZE = Regex("""(\d+)x(\d+)""")
    }
}

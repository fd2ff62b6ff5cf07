package app.helper

import org.json.JSONObject

/**
 * A phone command as the shell-uid helper runs it: [op] names the helper operation and [body]
 * carries its fields. The screen-changing commands carry the generation the agent read the screen
 * at, so the helper's log ties them to it.
 */
sealed class HelperCommand(val op: String) {
    open fun body(): JSONObject = JSONObject()

    class Screen(private val shot: Boolean) : HelperCommand("screen") {
        override fun body(): JSONObject = JSONObject().put("shot", shot)
    }

    class Tap(val generation: String, private val x: Int, private val y: Int) : HelperCommand("tap") {
        override fun body(): JSONObject = JSONObject().put("x", x).put("y", y).put("generation", generation)
    }

    class Swipe(
        private val fromX: Int,
        private val fromY: Int,
        private val toX: Int,
        private val toY: Int,
        private val durationMs: Long,
        val generation: String,
    ) : HelperCommand("swipe") {
        override fun body(): JSONObject = JSONObject()
            .put("fromX", fromX).put("fromY", fromY).put("toX", toX).put("toY", toY)
            .put("durationMs", durationMs).put("generation", generation)
    }

    class TypeText(private val text: String, val generation: String) : HelperCommand("type") {
        override fun body(): JSONObject = JSONObject().put("text", text).put("generation", generation)
    }

    class PressKey(private val key: String, val generation: String) : HelperCommand("key") {
        override fun body(): JSONObject = JSONObject().put("key", key).put("generation", generation)
    }

    class LaunchApp(private val packageName: String) : HelperCommand("launch") {
        override fun body(): JSONObject = JSONObject().put("package", packageName)
    }

    /** The system back key. */
    object Back : HelperCommand("key") {
        override fun body(): JSONObject = JSONObject().put("key", "KEYCODE_BACK")
    }

    /** Waits until the screen stops changing, for at most [timeoutMs]. */
    class WaitIdle(private val timeoutMs: Long) : HelperCommand("wait_idle") {
        override fun body(): JSONObject = JSONObject().put("timeoutMs", timeoutMs)
    }

    /** Lists the installed apps. */
    object Apps : HelperCommand("apps")

    /** A pause that needs no helper; [millis] is waited out by the app itself. */
    class Wait(val millis: Long) : HelperCommand("wait")
}

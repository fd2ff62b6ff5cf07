package com.bririlor.bririlor

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import standins.HostStandIns
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command: plays the Dart UI, which is not in this repository. It starts the app as Android
 * does (KevaApplication, then MainActivity through its lifecycle) and reads the lines of the file named
 * by -Ddriver.input:
 *   `<channel> <method> [JSON arguments]`  sends a method call from Dart's end and prints the reply;
 *   `listen <channel> [JSON arguments]`    subscribes to an event channel and prints each event;
 *   `wait <ms>`                            runs the main looper that long, printing what arrives.
 * Lines starting with # are skipped. Not a test: surefire runs it only when named with -Dtest=KevaDriver.
 */
@RunWith(RobolectricTestRunner::class)
class KevaDriver {
    private lateinit var dart: BinaryMessenger

    @Test
    fun run() {
        val input = System.getProperty("driver.input")
        val lines = if (input.isNullOrEmpty()) emptyList() else File(input).readLines()
        // The host's pieces that Robolectric lacks (stubs/robolectric), as the tests load them.
        HostStandIns.install(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = activity.flutterEngine.dartExecutor.dartSide
        println("started ${activity.application.javaClass.name}, ${activity.javaClass.name}")
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val parts = line.split(Regex("\\s+"), limit = 3)
            when {
                parts[0] == "wait" -> run(parts[1].toLong())
                parts[0] == "listen" -> listen(parts[1], parts.getOrNull(2)?.let(::parse))
                else -> call(parts[0], parts.getOrElse(1) { "" }, parts.getOrNull(2)?.let(::parse))
            }
        }
        run(0)
    }

    private fun call(channel: String, method: String, arguments: Any?) {
        var done = false
        println("> $channel $method ${show(arguments)}")
        MethodChannel(dart, channel).invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) = reply("ok ${show(result)}")

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                reply("error $errorCode: $errorMessage ${show(errorDetails)}")

            override fun notImplemented() = reply("not implemented")

            private fun reply(text: String) {
                println("< $channel $method $text")
                done = true
            }
        })
        val deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS
        while (!done && System.currentTimeMillis() < deadline) run(STEP_MS)
        if (!done) println("< $channel $method no reply within $REPLY_TIMEOUT_MS ms")
    }

    private fun listen(channel: String, arguments: Any?) {
        dart.setMessageHandler(channel) { message, _ ->
            when (message) {
                null -> println("~ $channel end of stream")
                is FlutterException -> println("~ $channel error ${message.code}: ${message.message} ${show(message.details)}")
                else -> println("~ $channel ${show((message as List<*>)[0])}")
            }
        }
        dart.send(channel, MethodCall("listen", arguments), null)
        run(0)
        println("listening on $channel")
    }

    /** Runs the main looper for [ms] of real time, the clock moving with it. */
    private fun run(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        var left = ms
        while (left > 0) {
            Thread.sleep(STEP_MS)
            looper.idleFor(Duration.ofMillis(STEP_MS))
            left -= STEP_MS
        }
    }

    private fun parse(json: String): Any? = plain(JSONTokener(json).nextValue())

    /** org.json values as the channel's codec gives them: maps, lists, strings, numbers, booleans, null. */
    private fun plain(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }.toMutableMap()
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }.toMutableList()
        else -> value
    }

    private fun show(value: Any?): String = when (value) {
        null -> "null"
        is ByteArray -> "<${value.size} bytes>"
        is String -> JSONObject.quote(value)
        else -> JSONObject.wrap(value)?.toString() ?: value.toString()
    }

    private companion object {
        const val STEP_MS = 10L
        const val REPLY_TIMEOUT_MS = 30_000L
    }
}

package com.bririlor.bririlor

import io.flutter.plugin.common.FlutterException
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command: plays the Dart UI, which is not in this repository. It starts the app as Android does
 * (through [AppHarness]) and reads the lines of the file named by -Ddriver.input:
 *   `<channel> <method> [JSON arguments]`  sends a method call from Dart's end and prints the reply;
 *   `listen <channel> [JSON arguments]`    subscribes to an event channel and prints each event;
 *   `wait <ms>`                            runs the phone that long, printing what arrives;
 *   `notifications`                        prints the notifications shown, with their actions;
 *   `tap-notification <id> [action]`       taps a notification or one of its actions;
 *   `reply-notification <id> <action> <text>`  types text into an action's input and sends it.
 * Lines starting with # are skipped. Not a test: surefire runs it only when named with -Dtest=KevaDriver.
 */
@RunWith(RobolectricTestRunner::class)
class KevaDriver {
    @Test
    fun run() {
        val input = System.getProperty("driver.input")
        val lines = if (input.isNullOrEmpty()) emptyList() else File(input).readLines()
        val phone = AppHarness { println("* $it") }
        println("started ${phone.app.javaClass.name}, ${phone.controller.get().javaClass.name}")
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val parts = line.split(Regex("\\s+"), limit = 3)
            when (parts[0]) {
                "wait" -> phone.run(parts[1].toLong())
                "listen" -> {
                    phone.listen(parts[1], parts.getOrNull(2)?.let(::parse)) { event ->
                        println(
                            when (event) {
                                null -> "~ ${parts[1]} end of stream"
                                is FlutterException -> "~ ${parts[1]} error ${event.code}: ${event.message} ${show(event.details)}"
                                else -> "~ ${parts[1]} ${show(event)}"
                            },
                        )
                    }
                    println("listening on ${parts[1]}")
                }
                "notifications" -> phone.notifications().forEach { (id, n) ->
                    val extras = n.extras
                    println("# $id ${extras.getCharSequence("android.title")}: ${extras.getCharSequence("android.text")} " +
                        "[${n.actions.orEmpty().joinToString { it.title }}]")
                }
                "tap-notification" -> phone.tapNotification(parts[1].toInt(), parts.getOrNull(2))
                "reply-notification" -> {
                    val (action, text) = parts[2].split(Regex("\\s+"), limit = 2)
                    phone.tapNotification(parts[1].toInt(), action, text)
                }
                else -> {
                    val arguments = parts.getOrNull(2)?.let(::parse)
                    println("> ${parts[0]} ${parts.getOrElse(1) { "" }} ${show(arguments)}")
                    val reply = phone.call(parts[0], parts.getOrElse(1) { "" }, arguments)
                    println("< ${parts[0]} ${parts.getOrElse(1) { "" }} " + when (reply.kind) {
                        "ok" -> "ok ${show(reply.value)}"
                        "error" -> "error ${reply.code}: ${reply.message} ${show(reply.value)}"
                        else -> reply.kind
                    })
                }
            }
        }
        phone.run(0)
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
}

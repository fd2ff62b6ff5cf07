package com.bririlor.bririlor

import adbd.Adbd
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
 *   `receive <channel>`                    prints each method call the app makes toward Dart on the channel;
 *   `wait <ms>`                            runs the phone that long, printing what arrives;
 *   `notifications`                        prints the notifications shown, with their actions;
 *   `tap-notification <id> [action]`       taps a notification or one of its actions;
 *   `reply-notification <id> <action> <text>`  types text (one word) into an action's input and sends it;
 *   `media-ipc <json> [file]`              plays the agent's keva-media client: sends the request on the media
 *                                          jobs socket, then [file]'s bytes, printing each reply line as it comes;
 *   `media-ipc put <path> <file>`          writes a file into the agent's folders, as the agent does.
 *   `gps-fix [<lat> <lon> [accuracy]]`     allows precise location; with a fix, the GPS receiver delivers it 1 s later.
 *   `network-dns <address>...`             the phone's network hands out these DNS servers, as a Wi-Fi network does;
 *   `phone-ipc <json>`                     plays the agent CLI on phone-v1.sock: sends one request line, prints the replies;
 *   `setting <global|secure> <name> <value>`  changes a device setting, as the person does in Settings;
 *   `wifi on` / `battery-unrestricted`     the phone joins Wi-Fi / the person lets the app run in the background;
 *   `grant <permission>`                   the person allows a runtime permission (e.g. android.permission.POST_NOTIFICATIONS).
 *   `adbd start [code]`                    starts the phone's adbd stand-in (stubs/adbd) showing the pairing code
 *                                          (6 random digits when none is given), its ports announced over mDNS;
 *   `adbd put <device path> <file>`        puts a file on the stand-in phone, as the person has it there.
 *   `home` / `screen-lock on|off`          the person leaves the app for the home screen / locks or unlocks the phone;
 *   `overlay [allow | <text>]`             prints the overlay's windows and the cursor's labels; `allow` lets the app
 *                                          draw over other apps, `<text>` taps the overlay's button showing it (▶ resumes).
 * In every line `$FILES` stands for the app's files folder, and `$<name>` for the value last named <name> in an
 * earlier reply or event (at any depth), e.g. `$taskId` after phone-ipc's task-begin, `$nativeInstanceToken`
 * after snapshotSince; a name not seen yet stays as written.
 * Lines starting with # are skipped. Not a test: surefire runs it only when named with -Dtest=KevaDriver.
 */
@RunWith(RobolectricTestRunner::class)
class KevaDriver {
    @Test
    fun run() {
        val input = System.getProperty("driver.input")
        val lines = if (input.isNullOrEmpty()) emptyList() else File(input).readLines()
        val phone = AppHarness { println("* $it") }
        var adbd: Adbd? = null
        values["FILES"] = phone.app.filesDir.path
        println("started ${phone.app.javaClass.name}, ${phone.controller.get().javaClass.name}")
        for (line in lines.asSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.map(::substitute)) {
            val parts = line.split(Regex("\\s+"), limit = 3)
            val words = line.split(Regex("\\s+")).drop(1)
            when (parts[0]) {
                "wait" -> phone.run(parts[1].toLong())
                "listen" -> {
                    phone.listen(parts[1], parts.getOrNull(2)?.let(::parse)) { event ->
                        remember(event)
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
                "receive" -> {
                    phone.receive(parts[1]) { call -> println("<< ${parts[1]} ${call.method} ${show(call.arguments)}") }
                    println("receiving on ${parts[1]}")
                }
                "notifications" -> phone.notifications().forEach { (id, n) ->
                    val extras = n.extras
                    println("# $id ${extras.getCharSequence("android.title")}: ${extras.getCharSequence("android.text")} " +
                        "[${n.actions.orEmpty().joinToString { it.title }}]")
                }
                "tap-notification" -> phone.tapNotification(parts[1].toInt(), parts.getOrNull(2))
                "reply-notification" -> {
                    val text = parts[2].substringAfterLast(' ')
                    phone.tapNotification(parts[1].toInt(), parts[2].substringBeforeLast(' ').trim(), text)
                }
                "phone-ipc" -> {
                    val request = line.removePrefix("phone-ipc").trim()
                    println("> phone-ipc $request")
                    phone.phoneIpc(request).forEach { println("< phone-ipc $it"); remember(runCatching { parse(it) }.getOrNull()) }
                }
                "adbd" -> if (parts[1] == "start") {
                    adbd = adbd ?: Adbd.start(phone.app, parts.getOrNull(2))
                    println("adbd pairing code ${adbd!!.pairingCode}, pairing port ${adbd!!.pairingPort}, connect port ${adbd!!.connectPort}")
                } else {
                    val (path, file) = parts[2].split(Regex("\\s+"), limit = 2)
                    File(file).copyTo(adbd!!.device(path).apply { parentFile.mkdirs() }, overwrite = true)
                    println("adbd put $path")
                }
                "setting" -> {
                    val (name, value) = parts[2].split(Regex("\\s+"), limit = 2)
                    val resolver = phone.app.contentResolver
                    if (parts[1] == "secure") android.provider.Settings.Secure.putString(resolver, name, value)
                    else android.provider.Settings.Global.putString(resolver, name, value)
                    println("setting ${parts[1]} $name=$value")
                }
                "wifi" -> { phone.wifiOn(); println("wifi on") }
                "home" -> { phone.controller.pause().stop(); println("home") }
                "screen-lock" -> { phone.screenLock(parts[1] == "on"); println("screen-lock ${parts[1]}") }
                "overlay" -> {
                    when (parts.getOrNull(1)) {
                        null -> {}
                        "allow" -> org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
                        else -> phone.tapOverlay(parts[1])
                    }
                    phone.overlayWindows().forEach { window ->
                        val labels = (window as? app.notice.CursorView)?.model?.trail?.filterIsInstance<app.notice.LabelEvent>()
                        println("overlay ${window.javaClass.simpleName}" + labels.orEmpty().joinToString("") { " label \"${it.text}\"" })
                    }
                }
                "grant" -> { org.robolectric.Shadows.shadowOf(phone.app).grantPermissions(parts[1]); println("granted ${parts[1]}") }
                "battery-unrestricted" -> { phone.batteryUnrestricted(); println("battery-unrestricted") }
                "network-dns" -> {
                    phone.networkDns(words)
                    println("network-dns $words")
                }
                "gps-fix" -> {
                    phone.gpsFix(words.map(String::toDouble).toDoubleArray().takeIf { it.isNotEmpty() })
                    println("gps-fix ${words.joinToString(" ")}".trim())
                }
                "media-ipc" -> {
                    val rest = line.removePrefix("media-ipc").trim()
                    if (rest.startsWith("put ")) {
                        val (path, file) = rest.removePrefix("put ").trim().split(Regex("\\s+"), limit = 2)
                        File(file).copyTo(File(path), overwrite = true)
                        println("put $path")
                    } else {
                        val file = if (rest.endsWith("}")) null else rest.substringAfterLast(' ')
                        val request = if (file == null) rest else rest.removeSuffix(file).trim()
                        println("> media-ipc $request${file?.let { " < $it" } ?: ""}")
                        phone.mediaIpc(request, file?.let(::File)) {
                            println("~ media-ipc ${it ?: "end of stream"}")
                            remember(it?.let { reply -> runCatching { parse(reply) }.getOrNull() })
                        }
                    }
                }
                else -> {
                    val arguments = parts.getOrNull(2)?.let(::parse)
                    println("> ${parts[0]} ${parts.getOrElse(1) { "" }} ${show(arguments)}")
                    val reply = phone.call(parts[0], parts.getOrElse(1) { "" }, arguments)
                    remember(reply.value)
                    println("< ${parts[0]} ${parts.getOrElse(1) { "" }} " + when (reply.kind) {
                        "ok" -> "ok ${show(reply.value)}"
                        "error" -> "error ${reply.code}: ${reply.message} ${show(reply.value)}"
                        else -> reply.kind
                    })
                }
            }
        }
        phone.run(0)
        adbd?.close()
    }

    /** The values named in replies and events so far, by name, for the `$name` of later lines. */
    private val values = HashMap<String, String>()

    private fun substitute(line: String): String = Regex("\\$(\\w+)").replace(line) { values[it.groupValues[1]] ?: it.value }

    private fun remember(value: Any?) {
        when (value) {
            is Map<*, *> -> value.forEach { (name, item) ->
                if (item is Map<*, *> || item is List<*>) remember(item) else if (item != null) values["$name"] = "$item"
            }
            is List<*> -> value.forEach(::remember)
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
}

package com.bririlor.bririlor

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standins.HostStandIns

/**
 * The app as a person's phone runs it, seen from the Dart UI's end: it starts the app as Android does
 * (KevaApplication, then MainActivity through its lifecycle, with the host's pieces that Robolectric
 * lacks), sends channel calls from Dart's end, and while it waits does what the phone does by itself:
 * runs the main looper with the clock moving, starts the services the app asked to start and hands
 * MainActivity the intents sent to it. The driver and the job tests run the app through it.
 */
class AppHarness(private val out: (String) -> Unit = {}) {
    val app = RuntimeEnvironment.getApplication()
    val controller: ActivityController<MainActivity>
    val dart: BinaryMessenger

    init {
        HostStandIns.install(app)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        dart = controller.get().flutterEngine.dartExecutor.dartSide
    }

    /** One reply: [kind] is ok, error, not implemented or none (no reply within the wait). */
    data class Reply(val kind: String, val value: Any?, val code: String? = null, val message: String? = null)

    fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 30_000L): Reply {
        var reply: Reply? = null
        MethodChannel(dart, channel).invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply("ok", result) }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply("error", errorDetails, errorCode, errorMessage)
            }

            override fun notImplemented() { reply = Reply("not implemented", null) }
        })
        val deadline = System.currentTimeMillis() + timeoutMs
        while (reply == null && System.currentTimeMillis() < deadline) run(STEP_MS)
        return reply ?: Reply("none", null)
    }

    /** Subscribes to an event channel; each event, error (a FlutterException) or end (null) goes to [onEvent]. */
    fun listen(channel: String, arguments: Any? = null, onEvent: (Any?) -> Unit) {
        dart.setMessageHandler(channel) { message, _ ->
            onEvent(if (message is List<*>) message[0] else message)
        }
        dart.send(channel, MethodCall("listen", arguments), null)
        run(0)
    }

    /** Runs the phone for [ms] of real time. */
    fun run(ms: Long) {
        var left = ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            deliverStarts()
            if (left <= 0) break
            Thread.sleep(STEP_MS)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            left -= STEP_MS
        } while (true)
    }

    /** The notifications the app shows now. */
    fun notifications(): List<Pair<Int, Notification>> =
        app.getSystemService(NotificationManager::class.java).activeNotifications.map { it.id to it.notification }

    /**
     * Taps notification [id]: its action titled [action], or the notification itself when null; [text]
     * is typed into the action's input first.
     */
    fun tapNotification(id: Int, action: String?, text: String? = null) {
        val notification = notifications().first { it.first == id }.second
        val chosen = action?.let { title -> notification.actions.first { it.title.toString() == title } }
        val fill = Intent()
        if (chosen != null && text != null) {
            val inputs = chosen.remoteInputs ?: emptyArray()
            RemoteInput.addResultsToIntent(inputs, fill, Bundle().apply { inputs.forEach { putCharSequence(it.resultKey, text) } })
        }
        (chosen?.actionIntent ?: notification.contentIntent).send(app, 0, fill)
        run(0)
    }

    private fun deliverStarts() {
        val shadow = shadowOf(app)
        while (true) {
            val service = shadow.nextStartedService ?: break
            val type = Class.forName(service.component!!.className).asSubclass(android.app.Service::class.java)
            Robolectric.buildService(type, service).create().startCommand(0, 1)
            out("service started ${type.simpleName} ${service.action ?: ""}".trim())
        }
        while (true) {
            val intent = shadow.nextStartedActivity ?: break
            if (intent.component?.className == MainActivity::class.java.name) {
                controller.newIntent(intent)
                out("activity intent ${intent.action ?: ""} ${intent.data ?: ""} ${intent.extras?.keySet()?.sorted() ?: ""}".trim())
            } else {
                out("activity started ${intent.action ?: intent.component}")
            }
        }
    }

    companion object {
        const val STEP_MS = 10L
    }
}

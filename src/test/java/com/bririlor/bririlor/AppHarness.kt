package com.bririlor.bririlor

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import app.phoneuse2.PhoneIpcHost
import app.runtime.ServiceHolder
import app.transcode.MediaRequest
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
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
        // A new app process: the process-wide holders (the agent managers, the phone IPC server, the media
        // jobs server) start empty, not with an earlier test's (Robolectric keeps statics between tests).
        for (name in listOf("cachedManager", "cachedStore")) {
            ServiceHolder::class.java.getDeclaredField(name).apply { isAccessible = true }.set(ServiceHolder, null)
        }
        PhoneIpcHost.runtime = null
        ReflectionHelpers.setStaticField(MediaRequest::class.java, "server", null)
        HostStandIns.install(app)
        // Frames come at the next vsync as the clock moves (a real display's pace), not at once inside idle():
        // an endless animation (the overlay's pulsing dot) would otherwise never let idle() return.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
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

    /** Plays Dart's handler for the method calls the app makes on [channel]: each goes to [onCall], answered with null. */
    fun receive(channel: String, onCall: (MethodCall) -> Unit) {
        dart.setMessageHandler(channel) { message, reply ->
            onCall(message as MethodCall)
            reply.reply(listOf(null))
        }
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

    /**
     * Plays the agent's media client (keva-media): connects to the media jobs socket, sends [request] as
     * one line, then [body]'s bytes and the end of its sending side, and hands each reply line to [onLine] on its own thread (null at the end).
     */
    fun mediaIpc(request: String, body: java.io.File? = null, socket: String = "media-v1.sock", onLine: (String?) -> Unit) {
        val path = java.io.File(app.filesDir, "bririlor-runtime/ipc/$socket").path
        Thread {
            runCatching {
                android.net.LocalSocket().use { socket ->
                    socket.connect(android.net.LocalSocketAddress(path, android.net.LocalSocketAddress.Namespace.FILESYSTEM))
                    socket.outputStream.write((request + "\n").toByteArray())
                    body?.inputStream()?.use { it.copyTo(socket.outputStream) }
                    if (body != null) socket.shutdownOutput()
                    socket.inputStream.bufferedReader().forEachLine(onLine)
                }
            }.onFailure { onLine("connection failed: $it") }
            onLine(null)
        }.apply { isDaemon = true }.start()
    }

    /**
     * Plays the agent CLI's side of phone-v1.sock: connects, sends [request] as one line and returns the
     * reply lines up to the end of the stream, running the phone meanwhile.
     */
    fun phoneIpc(request: String, timeoutMs: Long = 60_000L): List<String> {
        val lines = java.util.concurrent.CopyOnWriteArrayList<String>()
        val done = java.util.concurrent.CountDownLatch(1)
        mediaIpc(request, socket = "phone-v1.sock") { line -> if (line == null) done.countDown() else lines += line }
        val deadline = System.currentTimeMillis() + timeoutMs
        while (done.count > 0 && System.currentTimeMillis() < deadline) run(STEP_MS)
        return lines
    }

    /**
     * The person allows precise location; with [fix] (latitude, longitude, accuracy in metres) the GPS
     * receiver also delivers that fix [afterMs] of phone time later.
     */
    fun gpsFix(fix: DoubleArray?, afterMs: Long = 1_000L) {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        if (fix == null) return
        android.os.Handler(Looper.getMainLooper()).postDelayed({
            val location = android.location.Location("gps").apply {
                latitude = fix[0]
                longitude = fix[1]
                accuracy = fix.getOrElse(2) { 5.0 }.toFloat()
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            }
            shadowOf(app.getSystemService(android.location.LocationManager::class.java)).simulateLocation(location)
        }, afterMs)
    }

    /** The phone's network hands out [servers] as its DNS servers, as a Wi-Fi network does when the phone joins it. */
    fun networkDns(servers: List<String>) {
        val connectivity = app.getSystemService(android.net.ConnectivityManager::class.java)
        val link = android.net.LinkProperties().apply { setDnsServers(servers.map { java.net.InetAddress.getByName(it) }) }
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, link)
    }

    /** The phone is on a Wi-Fi network (validated, with its BSSID), and the app's network callbacks hear of it. */
    fun wifiOn() {
        val connectivity = app.getSystemService(android.net.ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        val capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        val info = org.robolectric.shadows.ShadowWifiInfo.newInstance().also {
            shadowOf(it).setSSID("keva-home")
            shadowOf(it).setBSSID("02:00:00:00:00:01")
        }
        shadowOf(app.getSystemService(android.net.wifi.WifiManager::class.java)).setConnectionInfo(info)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network); it.onCapabilitiesChanged(network, capabilities) }
        run(0)
    }

    /** The person lets the app run unrestricted in the background (battery optimisation ignored). */
    fun batteryUnrestricted() {
        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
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

    /** The person locks ([locked]) or unlocks the phone. */
    fun screenLock(locked: Boolean) {
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setIsDeviceLocked(locked)
    }

    /** The windows the app shows over other apps: the phone-use overlay's capsule and cursor. */
    fun overlayWindows(): List<android.view.View> =
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(app.getSystemService(android.view.WindowManager::class.java))
            .views.filter { it.javaClass.name.startsWith("app.notice.") }

    /** The person taps the overlay's button that shows [text]. */
    fun tapOverlay(text: String) {
        val found = ArrayList<android.view.View>()
        overlayWindows().forEach { it.findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT) }
        found.first().performClick()
        run(100)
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

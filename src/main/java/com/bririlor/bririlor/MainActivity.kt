package com.bririlor.bririlor

import android.content.Intent
import android.os.Bundle
import app.bridge.ClaudeAuthTask2
import app.bridge.CodexMethodHandler
import app.bridge.CommandDispatcher
import app.bridge.CrashReportSource
import app.bridge.CrashReportTask
import app.bridge.AppUpdateInstallTask
import app.bridge.DeviceKeyTask
import app.bridge.EventForwarder
import app.bridge.FieldClearer
import app.bridge.ProxyConfigTask
import app.bridge.SessionReleaser
import app.bridge.ShareMethodHandler
import app.bridge.TaskRunner
import app.common.Clock
import app.core.SessionState
import app.coroutine.ContextFold
import app.diagnostics.DiagnosticsManager
import app.dispatch.TaggedDispatcher
import app.engine.TaggedHolder
import app.galretec.util.ApsLocator
import app.location.GpsLocationSource
import app.location.LocationCallback
import app.location.LocationRequester
import app.location.MainHandler
import app.phoneuse.ControlMethodHandler
import diagnostics.ConversationIds
import app.phoneuse.ForegroundHelperProvider
import app.phoneuse.KeepAliveStarter
import app.phoneuse.PhoneUseRepository
import app.plugin.PluginHolder
import app.runtime.CallbackDispatcher
import app.runtime.DeviceKeyManager
import app.runtime.DispatchTask
import app.runtime.FileExporter
import app.runtime.InstallManager
import app.runtime.InstallTask
import app.runtime.DispatchLambda
import app.runtime.LambdaAdapter
import app.runtime.LocationSnapshotStore
import app.runtime.PackTask
import app.runtime.RuntimeSupport
import app.runtime.ServiceHolder
import app.runtime.SwitchCallback
import app.runtime.TaskInvoker
import app.storage.StorageCleaner
import app.task.ServiceLocator
import app.task.TaskHub
import app.task.TaskLedger
import app.task.TaskStatusTracker
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The launcher activity: the Flutter UI's host. It registers every channel that the native side serves,
 * each with the handler the code gives it, and reads the intents that notifications and return paths
 * send it (phone-use extras and bririlor:// links) for the phone-use navigation that Dart consumes.
 */
class MainActivity : FlutterActivity() {
    private lateinit var repository: PhoneUseRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        repository = ForegroundHelperProvider.getHelper(this)
        super.onCreate(savedInstanceState)
        readIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        repository.currentActivity = this
        repository.returnCoordinator.onMainResumed(true)
        // The keep-alive service runs while the app is used; a repeated start keeps it as it is.
        TaskInvoker(KeepAliveStarter(applicationContext), 4)()
        // "Continue" prompts that Dart has not acknowledged yet are handed on again.
        repository.returnCoordinator.deliverContinuePrompts()
    }

    override fun onPause() {
        repository.returnCoordinator.onMainResumed(false)
        super.onPause()
    }

    override fun onDestroy() {
        if (repository.currentActivity === this) repository.currentActivity = null
        super.onDestroy()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        val context = applicationContext
        val crashSource = CrashReportSource(context)
        val plugin = PluginHolder(FileExporter(this))
        val diagnostics = TaggedHolder(context, DiagnosticsManager(context))
        val installManager = InstallManager(this)

        // The Claude CLI: its calls and its stdout-replay, state and stop streams.
        val claude = SessionState(context, ServiceHolder.getManager(context), null, null, null)
        messenger.methods("bririlor/process", CommandDispatcher(claude, 0))
        messenger.events("bririlor/process/stdout", CommandDispatcher(claude, 1), FieldClearer(claude, 0))
        messenger.events("bririlor/process/state", CommandDispatcher(claude, 2), FieldClearer(claude, 1))
        messenger.events("bririlor/process/stop", CommandDispatcher(claude, 3), FieldClearer(claude, 2))

        // The Codex app-server: its calls and its telemetry, stdout-line and state streams.
        val codex = SessionState(context, ServiceHolder.getStore(context), null, null, null)
        messenger.methods("bririlor/codex/process", CodexMethodHandler(codex, 0))
        messenger.events("bririlor/codex/process/telemetry", CodexMethodHandler(codex, 1), SessionReleaser(codex, 0))
        messenger.events("bririlor/codex/process/stdout", CodexMethodHandler(codex, 2), SessionReleaser(codex, 1))
        messenger.events("bririlor/codex/process/state", CodexMethodHandler(codex, 3), SessionReleaser(codex, 2))

        val claudeAuth = TaggedHolder(ServiceHolder.getManager(context), null)
        messenger.methods("bririlor/claude_auth") { call, result ->
            val kind = AUTH_METHODS.indexOf(call.method)
            if (kind < 0) result.notImplemented() else Thread(ClaudeAuthTask2(kind, claudeAuth, result)).start()
        }

        val entitlement = TaggedHolder(DeviceKeyManager(), null)
        messenger.methods("bririlor/entitlement") { call, result ->
            when (call.method) {
                "ensureDeviceKey" -> Thread(DeviceKeyTask(0, entitlement, call.argument("alias"), result)).start()
                "deleteDeviceKey" -> Thread(DeviceKeyTask(1, entitlement, call.argument("alias"), result)).start()
                "signDeviceData" -> Thread {
                    PackTask(entitlement, call.argument<String>("bodyHash"), call.argument<String>("date"), result, 2)()
                }.start()
                else -> result.notImplemented()
            }
        }

        messenger.methods("bririlor/connectivity") { call, result ->
            if (call.method == "getProxyConfig") {
                Thread(ProxyConfigTask(0, result, LocationSnapshotStore(context), call.argument<Boolean>("systemOnly") == true)).start()
            } else {
                result.notImplemented()
            }
        }

        messenger.methods("bririlor/media") { call, result ->
            if (call.method == "videoThumbnail") {
                Thread(TaskRunner(result, plugin, call.argument<String>("label"), call.argument<Int>("width"), call.argument<String>("path"), 1)).start()
            } else {
                result.notImplemented()
            }
        }

        messenger.methods("bririlor/export", ShareMethodHandler(plugin, 0))
        messenger.events("bririlor/export/progress", ShareMethodHandler(plugin, 1)) { ShareMethodHandler(plugin, 1)(null, null) }

        messenger.methods("bririlor/crash") { call, result ->
            when (call.method) {
                "getCrashReport" -> Thread { CrashReportTask(crashSource, result)() }.start()
                "acknowledgeCrashReport" -> CrashReportTask(result, crashSource)()
                else -> result.notImplemented()
            }
        }

        messenger.methods("bririlor/diagnostics") { call, result ->
            when (call.method) {
                "captureIncident" -> Thread {
                    PackTask(diagnostics, call.argument<String>("trigger"), call.argument<String>("triggerReason"), result, 1)()
                }.start()
                "clearDiagnostics" -> Thread { SwitchCallback(14, diagnostics, result)() }.start()
                else -> result.notImplemented()
            }
        }

        val storage = TaggedDispatcher(StorageCleaner.forStorage(context, installManager::deployAssets))
        messenger.methods("bririlor/storage_clean") { call, result ->
            when (call.method) {
                "getSizes" -> Thread { SwitchCallback(16, storage, result)() }.start()
                "deleteCategories" -> Thread(DispatchTask(result, storage, call.argument<List<String>>("categories") ?: emptyList<String>(), 4)).start()
                else -> result.notImplemented()
            }
        }
        messenger.methods("bririlor/storage", ContextFold(2))

        messenger.methods("bririlor/runtime") { call, result ->
            val step = INSTALL_STEPS.indexOf(call.method)
            if (call.method == "startInstall") {
                installManager.startInstall(result, call.argument<List<String>>("assetNames") ?: emptyList())
            } else if (step >= 0) {
                Thread(InstallTask(installManager, result, step)).start()
            } else if (call.method == "deployAssets") {
                Thread {
                    DispatchLambda(0, installManager)()
                    RuntimeSupport.postToMain("bririlor/runtime#deployAssets") { result.success(null) }
                }.start()
            } else {
                result.notImplemented()
            }
        }

        val update = MethodChannel(messenger, "bririlor/app_update")
        ApsLocator.installReporter = EventForwarder(update)
        update.setMethodCallHandler { call, result ->
            if (call.method == "installUpdate") {
                Thread(AppUpdateInstallTask(
                    call.argument<Number>("versionCode")?.toLong() ?: 0L,
                    call.argument<Number>("sizeBytes")?.toLong() ?: 0L,
                    crashSource,
                    call.argument<String>("sha256").orEmpty(),
                    result,
                )).start()
            } else {
                result.notImplemented()
            }
        }

        // Task status for the keep-alive notification, native turn stop and the turn ledger; the
        // channel also carries turnStopped back to Dart.
        val tasks = MethodChannel(messenger, "bririlor/task_status")
        TaskStatusTracker.statusSender = tasks
        // The turn ledger wires the turns' terminal and start listeners (task alerts) as it is built.
        ServiceLocator.getTaskNotifier(context)
        tasks.setMethodCallHandler { call, result -> onTaskCall(call, result) }
        TaskHub.terminalChecker = { id ->
            val coordinator = repository.returnCoordinator
            coordinator.isReady() && coordinator.visibleConversation.id == ConversationIds.normalize(id)
        }

        // Phone use: the control calls and the state stream; "continue" prompts pushed to Dart.
        val phoneUse = MethodChannel(messenger, "bririlor/phone_use")
        phoneUse.setMethodCallHandler { call, result -> ControlMethodHandler(repository, 3)(call, result) }
        messenger.events("bririlor/phone_use/state", ControlMethodHandler(repository, 4)) { }
        repository.returnCoordinator.continueForwarder = EventForwarder(repository.returnCoordinator, phoneUse)

        // The settings screens and the system viewer, as bound references to this activity.
        val openSettings = CallbackDispatcher(
            3, this, MainActivity::class.java, "openSettings",
            "openSettings(Ljava/lang/String;Ljava/lang/String;Lio/flutter/plugin/common/MethodChannel\$Result;)V", 0, 0,
        )
        messenger.methods("bririlor/settings") { call, result ->
            if (call.method == "openSettings") {
                openSettings(call.argument<String>("action"), call.argument<String>("page"), result)
            } else {
                result.notImplemented()
            }
        }
        val openFile = LambdaAdapter(1, this, MainActivity::class.java, "openFile", "openFile(Ljava/lang/String;)Z", 0, 0)
        messenger.methods("bririlor/open_file") { call, result ->
            if (call.method == "openFile") result.success(openFile(call.argument<String>("path"))) else result.notImplemented()
        }

        // The one-shot current fix: the app's GPS source and the AMap source.
        val locations = LocationRequester(
            Clock(8),
            MainHandler(),
            TaggedHolder(context, { repository.returnCoordinator.isReady() }),
            TaggedDispatcher(LocationSnapshotStore(context), 0),
        )
        locations.sources["gps"] = GpsLocationSource(this)
        locations.sources["amap"] = LocationCallback(context)
        messenger.methods("bririlor/location") { call, result ->
            if (call.method == "getCurrentLocation") {
                locations.requestLocation(
                    call.argument<String>("provider") ?: "gps",
                    call.argument<Number>("timeoutMs")?.toLong() ?: 10_000L,
                    call.argument<Number>("ttlSec")?.toLong() ?: 0L,
                    call.argument<Number>("maxAgeMs")?.toLong() ?: 0L,
                ) { reply -> result.success(reply) }
            } else {
                result.notImplemented()
            }
        }
    }

    private fun onTaskCall(call: MethodCall, result: MethodChannel.Result) {
        val context = applicationContext
        @Suppress("UNCHECKED_CAST") val args = call.arguments as? Map<String, Any?> ?: emptyMap()
        when (call.method) {
            "applyTaskStatus" -> {
                val accepted = TaskStatusTracker.applyTaskStatus(args, null)
                if (accepted) RuntimeSupport.scheduleKeepAliveRefresh(context)
                result.success(accepted)
            }
            "requestTurnInterrupt" -> Thread {
                val reply = ServiceLocator.requestTurnInterrupt(
                    context,
                    args["appConversationId"] as? String ?: "",
                    args["clientTurnUuid"] as? String ?: "",
                    args["operationId"] as? String ?: "",
                )
                RuntimeSupport.postToMain("bririlor/task_status#requestTurnInterrupt") { result.success(reply) }
            }.start()
            "snapshotSince" -> result.success(
                ServiceLocator.getTaskNotifier(context).snapshotSince((args["sinceSequence"] as? Number)?.toLong() ?: 0L),
            )
            "recordTerminal" -> result.success(TaskLedger.recordTerminal(ServiceHolder.transport, args))
            "setNotificationPrefs" -> {
                val editor = app.task.NotificationPrefs.get(context).preferences.edit()
                for (key in listOf("progressEnabled", "alertsEnabled")) (args[key] as? Boolean)?.let { editor.putBoolean(key, it) }
                editor.apply()
                RuntimeSupport.scheduleKeepAliveRefresh(context)
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /** Phone-use returns and notification taps: the navigation that Dart reads with consumeNavigationRequest. */
    private fun readIntent(intent: Intent?) {
        if (intent == null) return
        val conversationId = ConversationIds.normalize(
            intent.getStringExtra("phone_use_conversation")
                ?: intent.data?.takeIf { it.host == "keepalive" }?.lastPathSegment,
        )
        val reason = when {
            intent.getStringExtra("phone_use_attention") == "1" -> "attention"
            intent.getStringExtra("phone_use_task_finished") == "1" ||
                intent.action == "com.bririlor.bririlor.PHONE_USE_TASK_FINISHED" -> "task_finished"
            conversationId != null -> "open"
            else -> null
        }
        synchronized(repository.lock) {
            if (reason != null) {
                repository.pendingNavigation = buildMap {
                    put("target", "conversation")
                    put("reason", reason)
                    if (conversationId != null) put("conversationId", conversationId)
                }
            } else if (intent.hasExtra("phone_use_generation")) {
                repository.pendingRevision = intent.getLongExtra("phone_use_generation", -1L)
            }
        }
    }

    private fun BinaryMessenger.methods(name: String, handler: (MethodCall, MethodChannel.Result) -> Any?) =
        MethodChannel(this, name).setMethodCallHandler { call, result -> handler(call, result) }

    private fun BinaryMessenger.events(name: String, listen: (Any?, EventChannel.EventSink?) -> Any?, cancel: (Any?) -> Any?) =
        EventChannel(this, name).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                listen(arguments, events)
            }

            override fun onCancel(arguments: Any?) {
                cancel(arguments)
            }
        })

    private companion object {
        /** The runtime's install steps in the order of InstallTask's kinds. */
        val INSTALL_STEPS = listOf("installCodexEngine", "installRootfs", "installNodejs", "installClaudeCode")

        /** The claude_auth methods in the order of ClaudeAuthTask2's kinds. */
        val AUTH_METHODS = listOf("startLogin", "status", "logout", "getUsageViaNode", "readUsageSnapshot", "refreshClaudeAuth")
    }
}

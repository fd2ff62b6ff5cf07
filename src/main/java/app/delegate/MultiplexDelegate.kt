/*
 * Bundles many unrelated callback implementations into one class. Each method casts the shared
 * target field to the type it needs and forwards the call to it, or to an object reached through
 * it. A few methods branch on kind to choose between two behaviours. The object only works for
 * methods whose expected target type matches what was stored; any other call fails at its cast.
 * The target is set by the two-argument constructor, seeded by the kind-only constructor, or
 * assigned later through the public var.
 */
package app.delegate

import app.executor.SessionTask
import app.amap.LocationFormat
import app.async.HandlerCallback
import app.codec.CodecFormat
import app.codec.CodecHolder
import java.util.LinkedHashMap
import androidx.media3.decoder.CryptoConfig
import androidx.media3.exoplayer.dash.manifest.RangedUri
import app.support.HashUtils as ErrorLog
import androidx.media3.exoplayer.drm.DrmSession.DrmSessionException
import androidx.media3.exoplayer.drm.DrmSessionEventListener.EventDispatcher
import app.events.RefreshListener
import app.gnss.GnssLocator
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.BinaryMessenger.BinaryMessageHandler
import io.flutter.plugin.common.BinaryMessenger.BinaryReply
import io.flutter.plugin.common.BinaryMessenger.TaskQueue
import io.flutter.plugin.common.BinaryMessenger.TaskQueueOptions
import app.image.DecodeRequest
import app.image.HeaderListener
import app.jobs.JobRecord
import app.list.BoundsCallback
import androidx.recyclerview.widget.RecyclerView.LayoutManager
import app.list.ListLayoutParams
import logging.Logger as LogWriter
import app.worker.LooperReadyCallback
import androidx.media3.common.C
import app.menu.CascadingPopup
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import app.menu.PopupLevel
import androidx.appcompat.view.menu.SubMenuBuilder
import state.SystemStateProvider as MotionService
import app.offline.OfflineDownloader
import app.positioning.PositionListener
import app.reporting.ReportTask
import app.reporting.Reporter
import app.runtime.AgentTask
import app.runtime.LocaleContextWrapper
import app.scheduler.SchedulerClient
import config.ConfigProvider as SettingsProvider
import refresh.Refresher as SyncTask
import app.task.TaskRunnable
import app.media.worker.LooperHolder as WorkerLooper
import app.tuning.Tuning
import androidx.media3.exoplayer.dash.DashSegmentIndex
import androidx.appcompat.widget.MenuItemHoverListener
import androidx.appcompat.view.menu.BaseMenuPresenter
import com.google.crypto.tink.shaded.protobuf.r0_2
import exitreason.ExitReasonHelper
import exitreason.LocationUpdateCallback
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.location.Location
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.util.SparseArray
import android.view.MenuItem
import android.view.View
import com.amap.location.support.bean.location.AmapLocation
import com.google.android.gms.location.LocationResult
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Shared implementation of several callbacks; [kind] selects the behaviour and
 * [target] holds the object that calls are forwarded to.
 */
class MultiplexDelegate(val kind: Int, flag: Boolean) :
    RefreshListener,
    LooperReadyCallback,
    SettingsProvider,
    JobRecord,
    CodecFormat,
    PositionListener,
    io.flutter.plugin.editing.a_2,
    DashSegmentIndex,
    BinaryMessenger,
    MenuPresenter.Callback,
    MenuItemHoverListener,
    BoundsCallback {

    /**
     * Read by almost every method, and its runtime type must match the cast the called method
     * performs. A null target is tolerated only by the settings accessors, sampleLimit and
     * confidenceThreshold, which then return defaults, and by methods that never read it.
     */
    var target: Any? = null

    /**
     * Stores the given target as is. Kind still selects branches in the methods that check it.
     */
    constructor(target: Any?, kind: Int) : this(kind, true) {
        this.target = target
    }

    constructor(kind: Int) : this(kind, true) {
        // Kind 13 starts with an empty SparseArray as target; every other kind gets a
        // LinkedHashMap(5, 1.0f, false).
        when (kind) {
            13 -> target = SparseArray<Any>()
            else -> target = LinkedHashMap<Any?, Any?>(5, 1.0f, false)
        }
    }

    /**
     * Kind 3 only gives the scheduler client a handler built on the looper. Every other kind
     * treats target as an OfflineDownloader and works in this order: build its store, wake a
     * waiter on pending, record the time, then schedule work under the read lock.
     */
    override fun onLooperReady(looper: WorkerLooper) {
        when (kind) {
            3 -> {
                (target as SchedulerClient).handler = r0_2.c.a(looper, null)
            }
            else -> {
                val off = target as OfflineDownloader
                off.store = r0_2.c.a(
                    looper,
                    HandlerCallback(18, target as OfflineDownloader, looper, false)
                )
                // notify must run while holding the pending monitor, which the synchronized block
                // supplies; otherwise IllegalMonitorStateException is thrown.
                synchronized(off.pending) {
                    (off.pending as java.lang.Object).notify()
                }
                (target as OfflineDownloader).lastDownloadDay = SystemClock.elapsedRealtime()
                // The null check and all scheduling run while the read lock is held, so they never
                // overlap a holder of the write lock. The finally block releases the lock even if
                // registration or posting throws.
                off.lock.readLock().lock()
                try {
                    if (off.store != null) {
                        val motionService = r0_2.d.c() as MotionService
                        motionService.registerStateCallback(
                            (target as OfflineDownloader).listener,
                            (target as OfflineDownloader).store.extra as WorkerLooper
                        )
                        // Each message code is cleared with removeMessages before it is posted
                        // again, for codes 0, 5, 1 and 3 in that order.
                        off.store.removeMessages(0)
                        // Codes 0 and 1 share one delay, peakWindowStart of the offset plus 10 000
                        // ms. Codes 5 and 3 use fixed delays of 60 000 ms and 15 000 ms.
                        off.store.sendDelayedMessage(0, SessionTask.peakWindowStart((target as OfflineDownloader).peakWindowOffset) + 10_000L)
                        off.store.removeMessages(5)
                        off.store.sendDelayedMessage(5, 60_000L)
                        off.store.removeMessages(1)
                        off.store.sendDelayedMessage(1, SessionTask.peakWindowStart((target as OfflineDownloader).peakWindowOffset) + 10_000L)
                        off.store.removeMessages(3)
                        off.store.sendDelayedMessage(3, 15_000L)
                    }
                } finally {
                    off.lock.readLock().unlock()
                }
            }
        }
    }

    /**
     * Kind 0 clears the "cache" entry from storage before reloading. Other kinds behave exactly
     * like onRefresh.
     */
    override fun onReset() {
        when (kind) {
            0 -> { val store = target as CacheStore; store.storage.clear("cache"); store.reload() }
            else -> (target as SyncTask).refresh()
        }
    }

    /**
     * Differs from onReset only for kind 0, where it reloads without clearing anything first.
     */
    override fun onRefresh() {
        when (kind) {
            0 -> (target as CacheStore).reload()
            else -> (target as SyncTask).refresh()
        }
    }

    override fun onIdle() {}

    // Settings fall back to fixed defaults when no source is set.
    override fun isReady(): Boolean { val settings = target as ExitReasonHelper?; return if (settings != null) settings.isReady() else true }
    /**
     * Each accessor casts to a nullable type, so a null target returns the default instead of
     * throwing. A non-null target of another type still fails the cast.
     */
    override fun getFactoryParamForPackageName(): Long { val settings = target as ExitReasonHelper?; return if (settings != null) settings.getFactoryParamForPackageName() else 0L }
    override fun isActive(): Boolean { val settings = target as ExitReasonHelper?; return if (settings != null) settings.isActive() else false }
    override fun getFactoryParamForTypesSize(): Int { val settings = target as ExitReasonHelper?; return if (settings != null) settings.getFactoryParamForTypesSize() else 6 }
    override fun getFactoryParamForVibrate(): Int { val settings = target as ExitReasonHelper?; return if (settings != null) settings.getFactoryParamForVibrate() else 10 }
    override fun getFactoryParamForIsOpen(): Float { val settings = target as ExitReasonHelper?; return if (settings != null) settings.getFactoryParamForIsOpen() else 1000.0f }
    override fun getFactoryParamForItemId(): Int { val settings = target as ExitReasonHelper?; return if (settings != null) settings.getFactoryParamForItemId() else 100 }
    override fun isVerbose(): Boolean { val settings = target as ExitReasonHelper?; return if (settings != null) settings.isVerbose() else false }
    override fun getFactoryParamForStatus(): Boolean { val settings = target as ExitReasonHelper?; return if (settings != null) settings.getFactoryParamForStatus() else false }
    override fun getFactoryParamForMaxCount(): Int { val settings = target as ExitReasonHelper?; return if (settings != null) settings.getFactoryParamForMaxCount() else 5 }

    /**
     * Returns Tuning.current.limit only when target is non-null and Tuning.current is set, and 100
     * otherwise. Beyond the null check, the target's value is never read.
     */
    fun sampleLimit(): Int {
        if ((target as ExitReasonHelper?) != null) {
            val values = Tuning.current
            if (values != null) return values.limit
        }
        return 100
    }

    /**
     * Uses the same gating as sampleLimit. For example, a null target yields 0.95f even when
     * Tuning.current is set.
     */
    fun confidenceThreshold(): Float {
        if ((target as ExitReasonHelper?) != null) {
            val values = Tuning.current
            if (values != null) return values.threshold
        }
        return 0.95f
    }

    /**
     * Invokes the AgentTask target on every call to obtain a Context, then formats the resource
     * with the varargs spread into getString.
     */
    fun formatString(id: Int, vararg args: Any?): String =
        ((target as AgentTask).invoke() as Context).resources.getString(id, *args)

    fun getString(id: Int): String = ((target as AgentTask).invoke() as Context).resources.getString(id)

    /**
     * Returns false for every input, including null.
     */
    fun requiresSecureDecoder(s: String?): Boolean = false

    // Falls back to the last segment of the package name when no label can be read.
    fun getAppLabel(s: String): String {
        return try {
            val packageManager = LocaleContextWrapper.wrapContext((target as AgentTask).context).packageManager
            packageManager.getApplicationInfo(s, 0).loadLabel(packageManager).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            // substringAfterLast uses s itself as the no-delimiter result. So "a.b.viewer" gives
            // "viewer", a name without dots returns unchanged, and a trailing dot yields an empty
            // string that ifEmpty replaces with the full name.
            val r = s.substringAfterLast('.', s)
            r.ifEmpty { s }
        } catch (t: Throwable) {
            // VirtualMachineError and ThreadDeath are rethrown. Every other Throwable is logged as
            // a warning and takes the same fallback as a missing package.
            if (t is VirtualMachineError || t is ThreadDeath) throw t
            ErrorLog.logWarning(t, "app label read failed: ", "keva-phone-overlay")
            val r = s.substringAfterLast('.', s)
            r.ifEmpty { s }
        }
    }

    /**
     * Every BinaryMessenger call reaches target unchanged, except that omitted arguments are
     * filled in with null: the task queue here and the reply in the two-argument send.
     */
    override fun setMessageHandler(channel: String, handler: BinaryMessageHandler?) { (target as BinaryMessenger).setMessageHandler(channel, handler, null) }
    override fun send(channel: String, buffer: Any?, reply: BinaryReply?) { (target as BinaryMessenger).send(channel, buffer, reply) }
    /**
     * Forwards with no reply.
     */
    override fun send(channel: String, buffer: Any?) { (target as BinaryMessenger).send(channel, buffer, null) }
    override fun makeBackgroundTaskQueue(options: TaskQueueOptions): TaskQueue = (target as BinaryMessenger).makeBackgroundTaskQueue(options)
    override fun setMessageHandler(channel: String, handler: BinaryMessageHandler?, taskQueue: TaskQueue?) { (target as BinaryMessenger).setMessageHandler(channel, handler, taskQueue) }

    fun release(dispatcher: EventDispatcher?) {}

    /**
     * Session accessors with fixed answers: state 1, no crypto config, the nil scheme UUID, and
     * no-op acquire and release. Only error() depends on target, returning it cast to
     * DrmSessionException.
     */
    fun state(): Int = 1
    fun error(): DrmSessionException = target as DrmSessionException
    fun cryptoConfig(): CryptoConfig? = null
    fun acquire(dispatcher: EventDispatcher?) {}
    fun schemeUuid(): UUID = C.UUID_NIL

    /**
     * Describes an index with exactly one segment: number 0, start time 0, lasting the whole
     * period, with the RangedUri in target as its URL. For example, any timeUs maps to segment 0.
     */
    override fun isExplicit(): Boolean = true
    override fun getTimeUs(segment: Long): Long = 0L
    override fun getFirstSegmentNum(): Long = 0L
    override fun getSegmentCount(periodDurationUs: Long): Long = 1L
    override fun getAvailableSegmentCount(periodDurationUs: Long, nowUs: Long): Long = 1L
    override fun getSegmentNum(timeUs: Long, periodDurationUs: Long): Long = 0L
    override fun getFirstAvailableSegmentNum(periodDurationUs: Long, nowUs: Long): Long = 0L
    /**
     * This constant equals Long.MIN_VALUE + 1, the value of C.TIME_UNSET in Media3.
     */
    override fun getNextSegmentAvailableTimeUs(periodDurationUs: Long, nowUs: Long): Long = -9_223_372_036_854_775_807L
    override fun getDurationUs(segment: Long, periodDurationUs: Long): Long = periodDurationUs
    override fun getSegmentUrl(segment: Long): RangedUri = target as RangedUri

    /**
     * For a submenu, closes the whole tree through the parent's root menu before notifying. The
     * presenter's callback is then told about the original menu; without a callback, no
     * notification is sent.
     */
    override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {
        if (menu is SubMenuBuilder) {
            (menu.parentMenu as MenuBuilder).rootMenu.close(false)
        }
        val callback = (target as BaseMenuPresenter).callback
        if (callback != null) {
            callback.onCloseMenu(menu, allMenusAreClosing)
        }
    }

    /**
     * Returns true only when the presenter has a callback and that callback itself returns true.
     */
    override fun onOpenSubMenu(subMenu: MenuBuilder): Boolean {
        val presenter = target as BaseMenuPresenter
        if (subMenu == null) {
            return false
        }
        val callback = presenter.callback
        if (callback != null) {
            return callback.onOpenSubMenu(subMenu)
        }
        return false
    }

    /**
     * Cancels only the posts tagged with this menu as token, which is the tag onItemHoverEnter
     * uses for its delayed task.
     */
    override fun onItemHoverExit(menu: MenuBuilder, item: MenuItem) { (target as CascadingPopup).handler.removeCallbacksAndMessages(menu) }

    // Opens the level after the hovered menu once the pointer has rested on the item.
    override fun onItemHoverEnter(menu: MenuBuilder, item: MenuItem) {
        val popup = target as CascadingPopup
        val handler = popup.handler
        // Clears every pending callback and message, not just those for this menu, so only the
        // latest hover's task can run.
        handler.removeCallbacksAndMessages(null)
        val levels = popup.levels
        val size = levels.size
        // Searches linearly for the level whose menu is identical (===) to the hovered one. If
        // none matches, index becomes -1 and nothing is posted.
        var index = 0
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            if (menu === (levels[index] as PopupLevel).menu) {
                break
            }
            index++
        }
        if (index == -1) {
            return
        }
        // The following level may not exist. For example, hovering in the last of three levels
        // (index 2) gives index 3, so next is null.
        index++
        val next = if (index < levels.size) levels[index] as PopupLevel else null
        // Posted with menu as the token and a 200 ms delay, so onItemHoverExit can cancel it if
        // the pointer leaves first.
        handler.postAtTime(TaskRunnable(this, next, item, menu, 2), menu, SystemClock.uptimeMillis() + 200L)
    }

    override fun childAt(index: Int): View? = (target as LayoutManager).getChildAt(index)
    /**
     * Bounds are measured on the vertical axis. The parent range runs from the top padding to the
     * height minus the bottom padding.
     */
    override fun parentStart(): Int = (target as LayoutManager).paddingTop
    override fun parentEnd(): Int = ((target as LayoutManager).height).minus((target as LayoutManager).paddingBottom)
    /**
     * Child edges include decoration insets and margins. For example, bottom 100 plus inset 4 plus
     * margin 8 gives 112, and childStart subtracts the top values in the same way.
     */
    override fun childEnd(view: View): Int { val lay = view.layoutParams as ListLayoutParams; return view.bottom + (view.layoutParams as ListLayoutParams).decorInsets.bottom + lay.bottomMargin }
    override fun childStart(view: View): Int { val lay = view.layoutParams as ListLayoutParams; return view.top - (view.layoutParams as ListLayoutParams).decorInsets.top - lay.topMargin }

    /**
     * Creates a source over the buffer and decodes it with a HeaderListener bound to this
     * delegate. An IOException is logged and turned into null; other exceptions propagate.
     */
    fun decodeImage(buffer: ByteBuffer, request: DecodeRequest?): Bitmap? {
        val source = ImageDecoder.createSource(buffer)
        return try {
            ImageDecoder.decodeBitmap(source, HeaderListener(this))
        } catch (e: IOException) {
            Log.e("FlutterImageDecoderImplDefault", "Failed to decode image", e)
            null
        }
    }

    /**
     * Null locations are ignored. Otherwise the listener, if set, is notified before lastLocation
     * is updated, and the location is logged last.
     */
    override fun onLocation(code: Int, location: AmapLocation?) {
        val locator = target as GnssLocator
        if (location == null) {
            return
        }
        val listener = locator.listener
        if (listener != null) {
            listener.onLocationChanged(location)
        }
        locator.lastLocation = location
        LogWriter.info("gnssloc", "agnss soft:" + LocationFormat.describe(location))
    }

    /**
     * Kind 14 treats result as the callback and target as the LocationResult. Every other kind
     * treats target as a ReportTask and ignores result.
     */
    override fun onResult(result: Any?) {
        when (kind) {
            14 -> {
                val callback = result as LocationUpdateCallback
                val locationResult = target as LocationResult
                // Holding the callback's monitor keeps this block from overlapping other code that
                // locks the same callback.
                synchronized(callback) {
                    // Without a position callback, location updates are removed and the error
                    // listener, if present, receives code 2.
                    if (callback.session.positionCallback == null) {
                        Log.e(
                            "FlutterGeolocator",
                            "LocationCallback was called with empty locationResult or no positionChangedCallback was registered."
                        )
                        val session = callback.session
                        session.client.removeUpdates(session.callback)
                        val errorListener = callback.session.errorListener
                        if (errorListener != null) {
                            errorListener.onError(2)
                        }
                    } else {
                        val locations = locationResult.locations
                        val size = locations.size
                        // Only the newest location, the last in the list, is delivered. An empty
                        // list produces neither a position nor an error.
                        val location: Location? = if (size == 0) null else locations[size - 1] as Location
                        if (location != null) {
                            if (location.extras == null) {
                                location.extras = Bundle.EMPTY
                            }
                            if (callback.options != null) {
                                location.extras!!.putBoolean("geolocator_use_mslAltitude", callback.options.useMslAltitude)
                            }
                            // The tracker receives the location before the position callback does.
                            callback.session.tracker.update(location)
                            callback.session.positionCallback.onPosition(location)
                        }
                    }
                }
            }
            else -> {
                // Clears running and reads the holder's event under the state lock, then reports
                // after the lock is released. A null event is not reported.
                val state = (target as ReportTask).state
                val event = synchronized(state) {
                    state.running = false
                    (state.source as CodecHolder).event
                }
                if (event != null) {
                    (state.reporter as Reporter).report(event, 2441)
                }
            }
        }
    }

    /**
     * Kind 11 wraps target in angle brackets, so "abc" becomes "<abc>". Other kinds use the
     * default Any.toString.
     */
    override fun toString(): String {
        return when (kind) {
            11 -> "<" + target as String + ">"
            else -> super.toString()
        }
    }
}

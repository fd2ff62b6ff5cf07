/*
 * Sends one network location request through a subclass and holds the shared static helpers that
 * the location, logging and UI code calls. A subclass supplies the URL, body bytes and result
 * handling. requestLocation builds the URL first, then the body, and hands both to
 * postOctetStream, which sets the octet-stream headers and posts the request with the caller's
 * TaggedHolder. The companion keeps process-wide mutable state: a cached AudioManager, lazily
 * loaded gateway settings, and the holders that gate the three log-sink writers. It also provides
 * pure utilities: JSON for app records with size-bounded batching, Android view and window
 * helpers, GNSS feature vectors, deep equality and hashing, frame builders, subtitle cue emission
 * and path splitting.
 */
package app.galretec.util

import app.json.merge.JumpAlert
import app.system.packages.PhoneAppRecord
import app.system.packages.Selection
import app.engine.TaggedHolder
import channel.ErrorReplyTask
import app.runtime.RuntimeSupport
import app.adb.transport.ErrorCode
import app.bridge.EventForwarder
import keva.protocol.Frame
import keva.protocol.FrameType
import keva.protocol.ProtocolException
import gather.GatherState
import app.gnssdata.GnssSatellite
import http.HttpRequest
import logging.Logger
import app.plugin.PluginHolder
import prefs.PreferenceStore
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import settings.GatewaySettings
import sink.LogSinks
import app.device.AppUtils

import com.amap.location.support.bean.gnss.AmapGnssClock
import com.amap.location.support.bean.location.AmapLocation
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.crypto.tink.shaded.protobuf.r0_2
import androidx.appcompat.widget.AppCompatTextView
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException
import androidx.core.text.PrecomputedTextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import androidx.media3.common.util.BackgroundExecutor
import androidx.media3.common.util.ConditionVariable
import androidx.media3.common.util.Consumer
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.Subtitle
import androidx.media3.extractor.text.SubtitleParser

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Point
import android.graphics.Rect
import android.icu.text.DecimalFormatSymbols
import android.location.Location
import android.media.AudioManager
import android.os.Build
import android.os.Looper
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.ActionMode
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import java.io.File
import java.lang.reflect.Method
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.TreeMap
import java.util.concurrent.locks.ReentrantReadWriteLock

import kotlin.reflect.KClass

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each subclass must implement buildUrl, buildBody, onResult and the UTF-8 pair. The only concrete
 * flow is requestLocation, which needs buildUrl and buildBody and passes their results to the
 * shared postOctetStream.
 */
abstract class ApsLocator() {

    /**
     * Both arguments are ignored; this only delegates to the no-argument constructor, so instances
     * built either way start in the same state.
     */
    constructor(first: Int, second: Int) : this()

    /**
     * requestLocation calls this once per attempt and passes isRetry straight through. The result
     * may be null, and it is stored as the request's url without any check here.
     */
    abstract fun buildUrl(request: HttpRequest, isRetry: Boolean): String?

    abstract fun onResult(code: Int, message: String?)

    /**
     * Returns true as soon as the request is handed to the poster, not when a reply arrives; the
     * reply reaches callback later. Any exception from buildUrl, buildBody or the posting itself
     * is logged, reported once to callback.onFailure with code -99 and the same request, and turns
     * into false. The caller does not need to clean up after a false result.
     */
    open fun requestLocation(request: HttpRequest, callback: TaggedHolder, isRetry: Boolean): Boolean {
        try {
            // Kotlin evaluates arguments left to right, so buildUrl runs before buildBody. If
            // buildUrl throws, buildBody is never called.
            postOctetStream(buildUrl(request, isRetry), buildBody(request), request, callback)
            return true
        } catch (e: Exception) {
            Logger.logError(e, "baseloc", "get location error")
            // The failure goes to the same holder that would have received the reply, so a caller
            // that waits on the holder is released on either path.
            callback.onFailure(e, -99, request)
            return false
        }
    }

    /**
     * Whatever is returned, null included, becomes the request body as is in postOctetStream; no
     * length or emptiness check is made here.
     */
    abstract fun buildBody(request: HttpRequest): ByteArray?

    @Throws(InvalidProtocolBufferException::class)
    abstract fun decodeUtf8(bytes: ByteArray, offset: Int, length: Int): String

    abstract fun encodeUtf8(text: String, out: ByteArray, offset: Int, length: Int): Int

    companion object {
        /**
         * Cache written by getAudioManager; read and replaced only inside that synchronized
         * method.
         */
        @JvmField
        var audioManager: AudioManager? = null

        @JvmField
        var started: Boolean = false

        @JvmField
        var cachedSessionId: String? = null

        @JvmField
        var deviceId: String? = null

        @JvmField
        var accessToken: String? = null

        /**
         * The value has no scheme, so getUrlHostPath on it as is would fail in the URL constructor
         * and return an empty string.
         */
        @JvmField
        var authUrl: String = "m5.amap.com/ws/transfer/auth/aps/locate"

        @JvmField
        var apsUrl: String = "aps.amap.com/APS/r?&q=0&ver="

        @JvmField
        var mixMode: String = "mix"

        @JvmField
        var rssiType: String = "rssi"

        /**
         * Filled on first use by getGatewaySettings; any code that sets it directly changes what
         * later calls return.
         */
        @JvmField
        var gatewaySettings: GatewaySettings? = null

        @JvmField
        var lastCellIndex: Int = -1

        @Volatile
        @JvmField
        var gatewayHolder: PluginHolder? = null

        @Volatile
        @JvmField
        internal var reporterHolder: EventForwarder? = null

        /** Takes each app-update install result for the Dart side (ReceiverTask kind 1 hands it on). */
        @Volatile
        @JvmField
        var installReporter: ((Map<String, Any?>) -> Any?)? = null

        /**
         * Extracts host + path from a URL string, excluding query params and scheme.
         */
        @JvmStatic
        fun getUrlHostPath(urlStr: String): String {
            // For a URL with host h, path /p/q, a port and a query, the result is "h/p/q"; the
            // scheme, port, query and fragment are dropped. A URL with no path gives just "h". Any
            // parse failure, including a missing scheme, yields an empty string instead of an
            // exception.
            return try {
                val url: URL = URL(urlStr)
                url.host + url.path
            } catch (e: Exception) {
                ""
            }
        }

        /**
         * Loads from the preference store only while the field is null. A non-null result is kept
         * for the life of the process; a null result causes the store to be asked again on the
         * next call.
         */
        @JvmStatic
        fun getGatewaySettings(): GatewaySettings? {
            if (gatewaySettings == null) {
                gatewaySettings = PreferenceStore.getPreferences("sp_gateway_setting")
            }

            return gatewaySettings
        }

        @JvmStatic
        @Synchronized
        fun getAudioManager(context: Context): AudioManager {
            // Whenever the given context has an application context, the cache is cleared first,
            // so the service is looked up again on this call rather than reused.
            val newContext: Context? = context.applicationContext
            if (newContext != null) audioManager = null

            val cached = audioManager
            if (cached != null) {
                return cached
            }

            // 判断是否在主线程
            val looper = Looper.myLooper()
            // A thread that has its own non-main Looper does the lookup on the background executor
            // and waits. The main thread and threads with no Looper at all do it inline on the
            // else path.
            if (looper != null && looper != Looper.getMainLooper()) {
                // Looks up the service on a background thread and blocks until it is set
                val condition = ConditionVariable()
                BackgroundExecutor.get().execute {
                    audioManager = newContext!!.getSystemService("audio") as AudioManager
                    condition.open()
                }
                // Ignores interrupts until the background task opens the condition. The method's
                // monitor stays held meanwhile, so other callers wait as well. If the task never
                // runs, this call never returns.
                condition.blockUninterruptible()
                return audioManager!!
            } else {
                // 同步路径
                val systemService = newContext!!.getSystemService("audio") as AudioManager
                // Stored before returning so the field and the returned value are the same object.
                audioManager = systemService
                return systemService
            }
        }

        /**
         * Drops the write silently when there is no gateway holder, or the payload is null, empty
         * or at least 400000 bytes. Otherwise it writes under the sink's read lock, and only while
         * the writer exists and is open.
         */
        @JvmStatic
        fun logBytesToSink(level: Int, payload: ByteArray?) {
            // 没有默认引用就直接结束
            val ref = gatewayHolder ?: return
            // Works as a type check only: a holder whose alert is not a JumpAlert makes this throw
            // ClassCastException, before any payload check.
            ref.alert as JumpAlert
            val lock: ReentrantReadWriteLock = LogSinks.lock
            if (payload == null) return
            if (payload.size == 0) return
            // The bound is exclusive of larger sizes: 399999 bytes is written, and 400000 bytes is
            // dropped.
            if (payload.size >= 400000) return

            try {
                // The writer and its closed flag are read and used while the read lock is held, so
                // both describe the same sink for the duration of the write. Several writers can
                // hold the read lock together.
                lock.readLock().lock()
                val sink = LogSinks.writer
                if (sink != null && !sink.closed) {
                    sink.write(payload, 10, 5, level)
                }
            } finally {
                lock.readLock().unlock()
            }
        }

        /**
         * Unlike logBytesToSink, this applies no size or null checks. It hands the payload to
         * LogSinks.write directly and also logs the text that PluginHolder.describe builds from
         * the same level and payload.
         */
        @JvmStatic
        fun forwardToUploadLog(level: Int, payload: ByteArray?) {
            if (gatewayHolder != null) {
                gatewayHolder!!.alert as JumpAlert
                LogSinks.write(level, payload)
                Logger.logDebug("upwrap", PluginHolder.describe(level, payload))
            }
        }

        @JvmStatic
        fun quoteJsonString(s: String): String {
            val sb = StringBuilder(s.length + 2)
            sb.append('"')
            for (i in 0..<s.length) {
                val c = s.get(i)
                when (c) {
                    '"' -> sb.append("\\\"")
                    '\\' -> sb.append("\\\\")
                    '\b' -> sb.append("\\b")
                    '\u000C' -> sb.append("\\f")
                    '\n' -> sb.append("\\n")
                    '\r' -> sb.append("\\r")
                    '\t' -> sb.append("\\t")
                    else -> if (c.code < 0x20) {
                        sb.append("\\u")
                        checkRadix(16)
                        val hex = Integer.toString(c.code, 16)
                        sb.append(hex.padStart(4, '0'))
                    } else {
                        sb.append(c)
                    }
                }
            }
            sb.append('"')
            return sb.toString()
        }

        /**
         * Builds the same seven keys, in the same order, as entriesToJson, but by hand.
         * batchRecords uses the length of this string to estimate the batch's serialized size.
         * versionCode, system and lastUpdateTime are written as bare JSON values, and a null
         * sizeBytes is written as the literal null.
         */
        @JvmStatic
        internal fun appRecordToJson(record: PhoneAppRecord): String {
            val builder: StringBuilder = StringBuilder(160)
            builder.append("{\"package\":")
                .append(quoteJsonString(record.packageName))
                .append(",\"label\":")
                .append(quoteJsonString(record.label))
                .append(",\"versionName\":")
                .append(quoteJsonString(record.versionName))
                .append(",\"versionCode\":")
                .append(record.versionCode)
                .append(",\"system\":")
                .append(record.isSystem)
                .append(",\"lastUpdateTime\":")
                .append(record.lastUpdateTime)
                .append(",\"sizeBytes\":")
            val sizeBytes = record.sizeBytes
            if (sizeBytes == null) {
                builder.append("null")
            } else {
                // toLong() keeps the number integral in the text, so the length counted by
                // batchRecords matches a whole-number field.
                builder.append(sizeBytes.toLong())
            }
            builder.append('}')
            return builder.toString()
        }

        /**
         * Writes a record with no payload, the fixed pair 10 and 1, and statsCode in the level
         * position. It has the same holder and open-writer checks as logBytesToSink but no payload
         * checks.
         */
        @JvmStatic
        fun sendStatsEvent(statsCode: Int) {
            if (gatewayHolder == null) {
                return
            }

            gatewayHolder!!.alert as JumpAlert

            val lock: ReentrantReadWriteLock = LogSinks.lock
            try {
                lock.readLock().lock()
                val sink = LogSinks.writer
                if (sink != null && !sink.closed) {
                    sink.write(null, 10, 1, statsCode)
                }
            } finally {
                lock.readLock().unlock()
            }
        }

        /** The location engine's names for the three sink writes: a stats count (sendStatsEvent), a
         *  data record of ids 100xxx (logBytesToSink) and an event of ids 110xxx (forwardToUploadLog). */
        @JvmStatic
        fun count(statsCode: Int) = sendStatsEvent(statsCode)

        @JvmStatic
        fun report(level: Int, payload: ByteArray?) = logBytesToSink(level, payload)

        @JvmStatic
        fun reportEvent(level: Int, payload: ByteArray?) = forwardToUploadLog(level, payload)

        /**
         * Batch records by entry count and estimated JSON payload size limit.
         * Ensures the batch contains at most 1000 entries and
         * serialized JSON length <= 57344.
         */
        @JvmStatic
        internal fun batchRecords(records: List<PhoneAppRecord>, includeSystem: Boolean): Selection {
            // The 1000 cap is applied before the system filter. With 1500 records where the first
            // 1000 include 300 system apps and includeSystem is false, at most 700 records are
            // kept, even though later records were never examined.
            val limitedInput: List<PhoneAppRecord> = records.take(1000)
            val filteredInput: MutableList<PhoneAppRecord> = ArrayList<PhoneAppRecord>()
            val inputIterator = limitedInput.iterator()
            while (inputIterator.hasNext()) {
                val filterItem: PhoneAppRecord = inputIterator.next()
                if (!includeSystem && filterItem.isSystem) continue

                filteredInput.add(filterItem)
            }

            val result: MutableList<PhoneAppRecord> = ArrayList<PhoneAppRecord>(
                Math.min(
                    filteredInput.size,
                    1000
                )
            )
            // Starts at 2 for the enclosing [ and ]. Each record adds its JSON length plus one
            // comma, except the first. Three records of 100 characters give 2 + 100 + 101 + 101 =
            // 304.
            var estimatedSize = 2
            val outerIterator = filteredInput.iterator()
            while (outerIterator.hasNext()) {
                val top: PhoneAppRecord = outerIterator.next()

                if (result.size >= 1000) break

                val itemLength = appRecordToJson(top).length
                val commaLength = if (result.isEmpty()) 0 else 1
                estimatedSize += itemLength + commaLength
                // Stops at the first record that would exceed 57344 and does not try smaller
                // records after it, so the batch is always a prefix of the filtered list.
                if (estimatedSize > 57344) break

                result.add(top)
            }

            // True when the size budget cut the filtered list short, or when more than 1000
            // records were given. System apps that were filtered out do not count as truncation.
            val truncated = result.size < filteredInput.size || limitedInput.size < records.size
            return Selection(result, truncated)
        }

        /**
         * isDarkFont true requests a light status-bar appearance, which gives dark icons. API 30
         * and above set this through the insets controller; both branches there make the same
         * call. Older versions set or clear SYSTEM_UI_FLAG_LIGHT_STATUS_BAR on the decor view and
         * keep the other visibility bits.
         */
        @JvmStatic
        fun setLightStatusBars(window: Window, isDarkFont: Boolean) {
            val sdkInt = Build.VERSION.SDK_INT
            if (sdkInt >= 35) {
                WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = isDarkFont
            } else if (sdkInt >= 30) {
                WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = isDarkFont
            } else {
                val decorView: View = window.getDecorView()
                var vis: Int = decorView.getSystemUiVisibility()
                vis = if (isDarkFont) vis or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else vis and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                decorView.setSystemUiVisibility(vis)
            }
        }

        /**
         * 设置文字顶部的空间大小
         */
        @JvmStatic
        fun setFontPaddingTop(view: TextView, top: Int) {
            // Negative values throw. On API 28 and above the platform call sets the first
            // baseline's distance from the top.
            if (top < 0) {
                throw IllegalArgumentException()
            }

            if (Build.VERSION.SDK_INT >= 28) {
                view.setFirstBaselineToTopHeight(top)
            } else {
                val fontMetrics = view.getPaint().getFontMetricsInt()
                // fontMetrics.top and ascent are negative (above the baseline), so baseline + top
                // is top minus the font's own height above the baseline. With ascent -20 and top
                // 30, the top padding becomes 10.
                val baseline = if (view.getIncludeFontPadding()) fontMetrics.top else fontMetrics.ascent

                // Padding changes only when top is greater than the font's own extent: top 20 with
                // ascent -20 leaves the padding as it was, and it is never reduced.
                if (top > Math.abs(baseline)) {
                    view.setPadding(view.getPaddingLeft(), baseline + top, view.getPaddingRight(), view.getPaddingBottom())
                }
            }
        }

        /**
         * 设置文字底部的空间大小
         */
        @JvmStatic
        fun setFontPaddingBottom(view: TextView, bottom: Int) {
            // Negative values throw. There is no API-level branch here, so the padding path is
            // used on all versions.
            if (bottom < 0) {
                throw IllegalArgumentException()
            }

            val fontMetrics = view.getPaint().getFontMetricsInt()
            // bottom and descent are positive (below the baseline). With descent 5 and bottom 12,
            // the bottom padding becomes 12 - 5 = 7; with bottom 5 or less, the padding is left
            // unchanged.
            val baseline = if (view.getIncludeFontPadding()) fontMetrics.bottom else fontMetrics.descent

            if (bottom > Math.abs(baseline)) {
                view.setPadding(
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getPaddingRight(),
                    bottom - baseline
                )
            }
        }

        /**
         * Counterpart of wrapException. If the value is Kotlin's internal Result.Failure box, its
         * stored exception is rethrown; any other value, null included, returns normally. The
         * suppressions are what allow naming that internal class.
         */
        @Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
        @JvmStatic
        fun throwIfFailed(result: Any?) {
            if (result is Result.Failure) {
                throw result.exception
            }
        }

        @JvmStatic
        fun locationToMap(location: Location?): HashMap<String, Any>? {
            // A null location gives null rather than an empty map, so callers can tell "no fix"
            // from "fix with no optional fields".
            if (location == null) {
                return null
            }
            val locationData: HashMap<String, Any> = HashMap<String, Any>()
            locationData.put("latitude", location.getLatitude())
            locationData.put("longitude", location.getLongitude())
            locationData.put("timestamp", location.getTime())
            // From API 31 isMock replaces isFromMockProvider; both fill the same is_mocked key.
            if (Build.VERSION.SDK_INT >= 31) {
                locationData.put("is_mocked", location.isMock())
            } else {
                locationData.put("is_mocked", location.isFromMockProvider())
            }
            if (location.hasAltitude()) {
                locationData.put("altitude", location.getAltitude())
            }
            if (location.hasVerticalAccuracy()) {
                locationData.put("altitude_accuracy", location.getVerticalAccuracyMeters())
            }
            if (location.hasAccuracy()) {
                // accuracy, heading, speed and speed_accuracy are widened to Double.
                // altitude_accuracy and heading_accuracy are stored as the Float the platform
                // returns.
                locationData.put("accuracy", location.getAccuracy().toDouble())
            }
            if (location.hasBearing()) {
                locationData.put("heading", location.getBearing().toDouble())
            }
            if (location.hasBearingAccuracy()) {
                locationData.put("heading_accuracy", location.getBearingAccuracyDegrees())
            }
            if (location.hasSpeed()) {
                locationData.put("speed", location.getSpeed().toDouble())
            }
            if (location.hasSpeedAccuracy()) {
                locationData.put("speed_accuracy", location.getSpeedAccuracyMetersPerSecond().toDouble())
            }
            // Keys below overwrite earlier ones, so the last write wins: altitude from hasAltitude
            // is replaced by the extras value, and both are replaced by the API 34 MSL altitude.
            // The MSL check runs only when extras are present.
            if (location.getExtras() != null) {
                if (location.getExtras()!!.containsKey("geolocator_mslAltitude")) {
                    locationData.put("altitude", location.getExtras()!!.getDouble("geolocator_mslAltitude"))
                }
                if (location.getExtras()!!.containsKey("geolocator_mslSatelliteCount")) {
                    // The satellite counts are read with getDouble, so they appear in the map as
                    // Double values.
                    locationData.put(
                        "gnss_satellite_count",
                        location.getExtras()!!.getDouble("geolocator_mslSatelliteCount")
                    )
                }
                if (location.getExtras()!!.containsKey("geolocator_mslSatellitesUsedInFix")) {
                    locationData.put(
                        "gnss_satellites_used_in_fix",
                        location.getExtras()!!.getDouble("geolocator_mslSatellitesUsedInFix")
                    )
                }
                if (Build.VERSION.SDK_INT >= 34 && location.hasMslAltitude()) {
                    // This replaces altitude_accuracy as well, but only when the MSL accuracy is
                    // present; otherwise the earlier vertical accuracy stays.
                    locationData.put("altitude", location.getMslAltitudeMeters())
                    if (location.hasMslAltitudeAccuracy()) {
                        locationData.put("altitude_accuracy", location.getMslAltitudeAccuracyMeters())
                    }
                }
            }
            return locationData
        }

        /**
         * Serializes {@code entries} into the transport JSONObject format.
         */
        @JvmStatic
        @Throws(JSONException::class)
        internal fun entriesToJson(entries: List<PhoneAppRecord>): JSONObject {
            // Produces {"entries":[...]} with one object per record, in list order. The field set
            // is the same as appRecordToJson, so batch sizes estimated there track this output.
            val payloadEntries: JSONArray = JSONArray()
            val entryIterator = entries.iterator()
            while (entryIterator.hasNext()) {
                val entry = entryIterator.next()
                val ecObj = JSONObject()
                    .put("package", entry.packageName)
                    .put("label", entry.label)
                    .put("versionName", entry.versionName)
                    .put("versionCode", entry.versionCode)
                    .put("system", entry.isSystem)
                    .put("lastUpdateTime", entry.lastUpdateTime)
                    .put("sizeBytes", if (entry.sizeBytes == null) JSONObject.NULL else entry.sizeBytes)
                payloadEntries.put(ecObj)
            }

            return JSONObject()
                .put("entries", payloadEntries)
        }

        /**
         * Completes a task with the result status.
         * Automatically converts failure status to appropriate exception.
         *
         * @param status the result status
         * @param value the success value
         * @param callback the async callback to complete
         */
        @JvmStatic
        fun completeWithStatus(status: Status, value: Any?, callback: TaskCompletionSource<Any?>) {
            // Any status code of zero or below completes the task with value. A failure that
            // carries a resolution becomes ResolvableApiException, so the receiver can start that
            // resolution; other failures become ApiException.
            if (status.getStatusCode() <= 0) {
                callback.setResult(value)
            } else if (status.getResolution() != null) {
                callback.setException(ResolvableApiException(status))
            } else {
                callback.setException(ApiException(status))
            }
        }

        /**
         * 递归查找 View 树中的目标控件
         *
         * @param view  当前要检查的 View
         * @param cond  查找条件
         * @return true 表示找到，false 表示未找到
         */
        @JvmStatic
        fun findViewRecursive(view: View?, cond: (View) -> Boolean): Boolean {
            // Depth-first and pre-order: a parent is tested before its children, and the search
            // stops at the first match. A null view is reported as not found.
            if (view == null) return false
            if (cond(view)) return true

            // 如果是 ViewGroup，就递归其子节点
            if (view is ViewGroup) {
                for (i in 0..<view.getChildCount()) {
                    // 只要有一个子 View 找到就立刻返回 true
                    if (findViewRecursive(view.getChildAt(i), cond)) {
                        return true
                    }
                }
            }

            return false
        }

        @JvmStatic
        fun singletonListOf(element: Any?): List<Any?> {
            // The list has exactly one element, which may be null, and it cannot be changed: add
            // or set throws UnsupportedOperationException.
            return Collections.singletonList<Any?>(element)
        }

        @JvmStatic
        @Throws(ProtocolException::class)
        fun newBinaryFrame(
            type: FrameType,
            spaceId: Long,
            instanceId: Long,
            payload: ByteArray
        ): Frame {
            // Binary frames need a type without the JSON-control flag. The payload must be 1 to
            // maxPayloadSize bytes inclusive; with a limit of 1024, both 0 and 1025 bytes throw
            // REQUEST_LIMIT_EXCEEDED, and 1024 is accepted.
            if (type.controlJson) {
                throw ProtocolException(ErrorCode.PROTOCOL_ERROR)
            }
            if (payload.size == 0 || payload.size > type.maxPayloadSize) {
                throw ProtocolException(ErrorCode.REQUEST_LIMIT_EXCEEDED)
            }
            return Frame(type, spaceId, instanceId, payload)
        }

        @JvmStatic
        @Throws(ProtocolException::class)
        fun newJsonFrame(
            type: FrameType,
            spaceId: Long,
            instanceId: Long,
            payload: JSONObject
        ): Frame {
            // The mirror of newBinaryFrame: only JSON-control types are accepted here.
            if (!type.controlJson) {
                throw ProtocolException(ErrorCode.PROTOCOL_ERROR)
            }
            // The limit is checked in UTF-8 bytes, not characters. {"a":"é"} is 9 characters but
            // 10 bytes. An empty JSONObject still serializes to "{}", which is 2 bytes.
            val bytes: ByteArray = payload.toString().toByteArray(StandardCharsets.UTF_8)
            if (bytes.size == 0 || bytes.size > type.maxPayloadSize) {
                throw ProtocolException(ErrorCode.REQUEST_LIMIT_EXCEEDED)
            }
            return Frame(type, spaceId, instanceId, bytes)
        }

        /**
         * Unlike ==, NaN equals NaN here. -0.0 and 0.0 are treated as equal, and deepHashCode
         * hashes them the same, so the two stay consistent.
         */
        @JvmStatic
        fun doubleEquals(d1: Double, d2: Double): Boolean {
            val i1 = if (d1 == 0.0) 0.0 else d1
            val i2 = if (d2 == 0.0) 0.0 else d2
            return i1 == i2 || (d1.isNaN() && d2.isNaN())
        }

        @JvmStatic
        fun floatEquals(f1: Float, f2: Float): Boolean {
            val i1 = if (f1 == 0.0f) 0.0f else f1
            val i2 = if (f2 == 0.0f) 0.0f else f2
            return i1 == i2 || (f1.isNaN() && f2.isNaN())
        }

        /**
         * Requires an exact class match. Int::class.java is the primitive int class, so a method
         * returning java.lang.Integer does not match Int, and a subclass return type does not
         * match its parent.
         */
        @JvmStatic
        fun returnsType(m: Method, type: KClass<*>): Boolean {
            val jClass: Class<*> = type.java
            return m.getReturnType().equals(jClass)
        }

        /**
         * Identical characters match at once. With ignoreCase, the characters are compared after
         * uppercasing, and then after lowercasing those uppercase forms, which catches characters
         * whose case mappings do not round-trip.
         */
        @JvmStatic
        fun charEquals(char1: Char, char2: Char, ignoreCase: Boolean): Boolean {
            if (char1 == char2) {
                return true
            }
            if (!ignoreCase) {
                return false
            }
            val upperChar1 = char1.uppercaseChar()
            val upperChar2 = char2.uppercaseChar()
            return upperChar1 == upperChar2 || upperChar1.lowercaseChar() == upperChar2.lowercaseChar()
        }

        /**
         * isSpaceChar adds the Unicode space separators that isWhitespace leaves out, such as the
         * no-break space U+00A0.
         */
        @JvmStatic
        fun isSpaceOrWhitespace(c: Char): Boolean {
            return Character.isWhitespace(c) || Character.isSpaceChar(c)
        }

        /**
         * Meant for buffers from newBuffer. A non-empty result is a read-only view, not a copy, so
         * later changes to buffer still show through it.
         */
        @JvmStatic
        fun markReady(buffer: MutableList<Any?>): List<Any?> {
            // The finished list is read-only; an empty one is replaced by the shared empty list.
            return if (buffer.size > 0) Collections.unmodifiableList(buffer) else emptyList()
        }

        @JvmStatic
        fun updateWindowDensity(context: Context, screenHandle: FlutterEngine) {
            // Context wrappers are unwrapped to their Activity; if there is none, the method does
            // nothing.
            val activity = findActivity(context)

            if (activity != null) {
                val sdkInt = Build.VERSION.SDK_INT
                val displayBounds: Rect
                // API 30 and above use the maximum window bounds. Older versions use the display's
                // real size placed at origin 0,0, so both paths measure the whole display in
                // pixels.
                if (sdkInt >= 30) {
                    displayBounds = activity.getSystemService(WindowManager::class.java)
                        .getMaximumWindowMetrics().getBounds()
                } else {
                    val windowManager = activity.getSystemService("window") as WindowManager
                    val display = windowManager.getDefaultDisplay()
                    val point = Point()
                    display.getRealSize(point)
                    displayBounds = Rect(0, 0, point.x, point.y)
                }

                // The insets are computed but not used further
                val windowInsets: WindowInsetsCompat
                if (sdkInt >= 30) {
                    if (sdkInt < 30) {
                        throw Exception("Incompatible SDK version")
                    }
                    windowInsets = WindowInsetsCompat.toWindowInsetsCompat(
                        activity.getSystemService(WindowManager::class.java).getCurrentWindowMetrics().getWindowInsets()
                    )
                } else {
                    windowInsets = WindowInsetsCompat.Builder().build()
                }

                val left = displayBounds.left
                val top = displayBounds.top
                val right = displayBounds.right
                val bottom = displayBounds.bottom

                // require throws IllegalArgumentException before the engine is touched when the
                // bounds are inverted.
                require(left <= right) { "Left must be less than or equal to right, left: " + left + ", right: " + right }
                require(top <= bottom) { "top must be less than or equal to bottom, top: " + top + ", bottom: " + bottom }

                val bounds: Rect = Rect(left, top, right, bottom)
                val width = bounds.width().toFloat()
                val height = bounds.height().toFloat()
                val density = context.getResources().getDisplayMetrics().density

                // Width and height are pixels from the bounds above, and density comes from the
                // context's resources, not the Activity's, when the two differ.
                screenHandle.getFlutterJNI().updateDisplayMetrics(0, width, height, density)
            }
        }

        @JvmStatic
        fun findActivity(context: Context?): Activity? {
            // Follows getBaseContext through nested ContextWrapper layers. A ContextThemeWrapper
            // around an Activity returns that Activity; a chain that ends in a non-wrapper,
            // non-Activity context gives null.
            var c = context
            while (c != null) {
                if (c is Activity) {
                    return c
                }
                c = if (c is ContextWrapper) c.getBaseContext() else null
            }

            return null
        }

        /**
         * Matches deepEquals: arrays, lists and maps hash by content, -0.0 hashes like 0.0, and
         * doubleToLongBits gives every NaN the same bits. Values equal under deepEquals therefore
         * get equal hashes. A List and an Array with the same elements use the same formula, but
         * deepEquals never treats them as equal.
         */
        @JvmStatic
        fun deepHashCode(obj: Any?): Int {
            if (obj == null) {
                return 0
            } else if (obj is ByteArray) {
                return Arrays.hashCode(obj)
            } else if (obj is IntArray) {
                return Arrays.hashCode(obj)
            } else if (obj is LongArray) {
                return Arrays.hashCode(obj)
            } else if (obj is DoubleArray) {
                var result = 1

                for (element in obj) {
                    // -0.0 hashes like 0.0
                    var value = element
                    if (value == 0.0) {
                        value = 0.0
                    }
                    val bits = java.lang.Double.doubleToLongBits(value)
                    // The same per-element folding as Arrays.hashCode(double[]), applied after the
                    // -0.0 normalization above.
                    result = 31 * result + (bits xor (bits ushr 32)).toInt()
                }
                return result
            } else if (obj is FloatArray) {
                var result = 1

                for (element in obj) {
                    var value = element
                    if (value == 0.0f) {
                        value = 0.0f
                    }
                    result = 31 * result + java.lang.Float.floatToIntBits(value)
                }
                return result
            } else if (obj is Array<*>) {
                var result = 1

                for (element in obj) {
                    result = 31 * result + deepHashCode(element)
                }
                return result
            } else if (obj is List<*>) {
                var result = 1

                for (element in obj) {
                    result = 31 * result + deepHashCode(element)
                }
                return result
            } else if (obj is Map<*, *>) {
                var result = 0

                for (entry in obj.entries) {
                    // Each term is (keyHash * 31) xor valueHash, because xor binds more loosely
                    // than *. Adding the terms makes the result independent of iteration order, as
                    // a map's hash must be.
                    result += deepHashCode(entry.key) * 31 xor deepHashCode(entry.value)
                }
                return result
            } else if (obj is Double) {
                val value: Double = obj
                // This maps -0.0 to 0.0, because -0.0 != 0.0 is false.
                val bits = java.lang.Double.doubleToLongBits(if (value != 0.0) value else 0.0)
                return (bits xor (bits ushr 32)).toInt()
            } else if (obj is Float) {
                val value: Float = obj
                return java.lang.Float.floatToIntBits(if (value != 0.0f) value else 0.0f)
            } else {
                return obj.hashCode()
            }
        }

        /**
         * Content comparison applies only when both sides have the same kind: an IntArray against
         * a List, for example, falls through to plain ==. Reference-equal values, including two
         * nulls, are equal; one null is not.
         */
        @JvmStatic
        fun deepEquals(obj1: Any?, obj2: Any?): Boolean {
            if (obj1 === obj2) {
                return true
            } else if (obj1 != null && obj2 != null) {
                if (obj1 is ByteArray && obj2 is ByteArray) {
                    return Arrays.equals(obj1, obj2)
                } else if (obj1 is IntArray && obj2 is IntArray) {
                    return Arrays.equals(obj1, obj2)
                } else if (obj1 is LongArray && obj2 is LongArray) {
                    return Arrays.equals(obj1, obj2)
                } else if (obj1 is DoubleArray && obj2 is DoubleArray) {
                    val array1 = obj1
                    val array2 = obj2
                    if (array1.size != array2.size) {
                        return false
                    } else {
                        val size = array1.size

                        for (i in 0..<size) {
                            if (!doubleEquals(array1[i], array2[i])) {
                                return false
                            }
                        }

                        return true
                    }
                } else if (obj1 is FloatArray && obj2 is FloatArray) {
                    val array1 = obj1
                    val array2 = obj2
                    if (array1.size != array2.size) {
                        return false
                    } else {
                        val size = array1.size

                        for (i in 0..<size) {
                            if (!floatEquals(array1[i], array2[i])) {
                                return false
                            }
                        }

                        return true
                    }
                } else if (obj1 is Array<*> && obj2 is Array<*>) {
                    val array1 = obj1
                    val array2 = obj2
                    if (array1.size != array2.size) {
                        return false
                    } else {
                        val size = array1.size

                        for (i in 0..<size) {
                            if (!deepEquals(array1[i], array2[i])) {
                                return false
                            }
                        }

                        return true
                    }
                } else if (obj1 is List<*> && obj2 is List<*>) {
                    val list1 = obj1
                    val list2 = obj2
                    if (list1.size != list2.size) {
                        return false
                    } else {
                        val list1Iter: Iterator<*> = list1.iterator()
                        val list2Iter: Iterator<*> = list2.iterator()

                        // The sizes were checked above, so both iterators run out together.
                        while (list1Iter.hasNext() && list2Iter.hasNext()) {
                            val item1 = list1Iter.next()
                            val item2 = list2Iter.next()
                            if (!deepEquals(item1, item2)) {
                                return false
                            }
                        }

                        return true
                    }
                } else if (obj1 is Map<*, *> && obj2 is Map<*, *>) {
                    val map1 = obj1
                    val map2 = obj2
                    if (map1.size != map2.size) {
                        return false
                    } else {
                        for (entry1 in map1.entries) {
                            val key1 = entry1.key
                            // The first entry with an equal key decides
                            var match: Map.Entry<*, *>? = null

                            for (entry2 in map2.entries) {
                                // Keys are matched with deepEquals, not hashing, so array keys
                                // with equal content match. Each of map1's entries scans map2, so
                                // the cost grows with the product of the sizes.
                                if (deepEquals(key1, entry2.key)) {
                                    match = entry2
                                    break
                                }
                            }

                            if (match == null) {
                                return false
                            }
                            if (!deepEquals(entry1.value, match.value)) {
                                return false
                            }
                        }

                        return true
                    }
                } else if (obj1 is Double && obj2 is Double) {
                    // Boxed Double and Float values use the same NaN and signed-zero rules as the
                    // primitive helpers.
                    return doubleEquals(obj1, obj2)
                } else {
                    return if (obj1 is Float && obj2 is Float) floatEquals(
                        obj1,
                        obj2
                    ) else obj1 == obj2
                }
            } else {
                return false
            }
        }

        /**
         * Adds the headers and calls finishHeaders before the body and url are assigned. The body
         * and url may be null as passed. Anything the post call throws right away propagates to
         * the caller; in requestLocation that becomes the -99 failure.
         */
        @JvmStatic
        fun postOctetStream(bff: String?, arr: ByteArray?, arg: HttpRequest, hldr: TaggedHolder) {
            arg.addHeader("Content-Type", "application/octet-stream")
            arg.addHeader("Accept-Encoding", "gzip")
            arg.addHeader("gzipped", "1")
            arg.finishHeaders()
            arg.body = arr
            arg.url = bff
            arg.gzip = false

            r0_2.k().post(arg, hldr)
        }

        @JvmStatic
        fun sendPoscolCommand(cmd: Int) {
            val obj: JSONObject = JSONObject()

            try {
                // The payload is a single-key object {"poscol_cmd":cmd}.
                obj.put("poscol_cmd", cmd)
            } catch (e: JSONException) {
                Logger.logException("GatherWrapper", e)
            }

            val output: String = obj.toString()
            // The serialized object is at least "{}", so output is not empty, and the listener
            // branch below is the one that runs.
            val isRemote = output.isEmpty()
            if (isRemote) {
                GatherState.enabled
            } else {
                val reporters = GatherState.listeners
                // The listeners collection is iterated under its own monitor, so other threads
                // that add or remove listeners while holding it wait for the loop.
                synchronized(reporters) {
                    for (element in reporters) {
                        // Only null entries are accepted here
                        if (element != null) {
                            throw ClassCastException()
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun wrapActionModeCallback(original: ActionMode.Callback?, actualCallback: TextView?): ActionMode.Callback? {
            // Only SDK 27 and below are wrapped; the wrap returns a callback it already wrapped as
            // is, and null passes through unchanged.
            val canWrapCallback = Build.VERSION.SDK_INT <= 27 && original != null && actualCallback != null
            if (canWrapCallback) {
                return TextViewCompat.wrapCustomSelectionActionModeCallback(actualCallback!!, original!!)
            }
            return original
        }

        @Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_FUNCTION_RETURN_TYPE")
        @JvmStatic
        fun wrapException(e: Throwable): Any {
            return Result.Failure(e)
        }

        /**
         * API 28 and above copy the view's own metrics params. Older versions rebuild them from a
         * copy of the view's paint, so later paint changes on the view do not alter the params,
         * plus its break strategy, hyphenation frequency and a resolved text direction.
         */
        @JvmStatic
        fun createStaticLayoutBuilder(textView: AppCompatTextView): PrecomputedTextCompat.Params {
            if (Build.VERSION.SDK_INT >= 28) {
                return PrecomputedTextCompat.Params(textView.textMetricsParams)
            } else {
                val textPaint: TextPaint = TextPaint(textView.getPaint())
                val textDir = TextDirectionHeuristics.FIRSTSTRONG_LTR
                val breakStrategy = textView.getBreakStrategy()
                val hyphenationFrequency = textView.getHyphenationFrequency()
                val textDirHeuristic: TextDirectionHeuristic
                // Password fields are always laid out left to right, whatever their text direction
                // setting.
                if (textView.getTransformationMethod() is PasswordTransformationMethod) {
                    textDirHeuristic = TextDirectionHeuristics.LTR
                } else if (Build.VERSION.SDK_INT >= 28 && (textView.getInputType() and 15) == 3) {
                    val directionality: Byte = Character.getDirectionality(
                        DecimalFormatSymbols.getInstance(textView.getTextLocale()).digitStrings[0].codePointAt(0)
                    )
                    textDirHeuristic = if (directionality == 1.toByte() || directionality == 2.toByte()) {
                        TextDirectionHeuristics.RTL
                    } else {
                        TextDirectionHeuristics.LTR
                    }
                } else {
                    val isRtlLocale = textView.getLayoutDirection() == 1
                    // The numbers are the View TEXT_DIRECTION constants: 2 ANY_RTL, 3 LTR, 4 RTL,
                    // 5 LOCALE, 6 FIRST_STRONG_LTR, 7 FIRST_STRONG_RTL. Anything else, including
                    // FIRST_STRONG and inherit, follows the layout direction, where 1 is
                    // LAYOUT_DIRECTION_RTL.
                    textDirHeuristic = when (textView.getTextDirection()) {
                        2 -> TextDirectionHeuristics.ANYRTL_LTR
                        3 -> TextDirectionHeuristics.LTR
                        4 -> TextDirectionHeuristics.RTL
                        5 -> TextDirectionHeuristics.LOCALE
                        6 -> textDir
                        7 -> TextDirectionHeuristics.FIRSTSTRONG_RTL
                        else -> {
                            if (isRtlLocale) TextDirectionHeuristics.FIRSTSTRONG_RTL else textDir
                        }
                    }
                }

                return PrecomputedTextCompat.Params.Builder(textPaint).setTextDirection(textDirHeuristic)
                    .setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).build()
            }
        }

        @JvmStatic
        fun buildGnssFeatures(
            gnssSatellites: List<GnssSatellite>?,
            gnssClock: AmapGnssClock?,
            dataType: Int,
            location: AmapLocation?,
            lastTimeAndLatLng: DoubleArray
        ): DoubleArray? {
            // Returns null below API 26 or when satellites or clock are missing. Otherwise it
            // returns 17 values. Index 0 is the clock time. Indices 1-6 are pseudorange
            // statistics, with the deviation at 3. Indices 7-12 are the frequency statistics in
            // the same layout, with the deviation at 9. Index 13 is the time gap, 14 the location
            // gap, and 15-16 the fractions of satellites used.
            if (Build.VERSION.SDK_INT >= 26 && gnssSatellites != null && gnssClock != null) {
                val res: DoubleArray = DoubleArray(17)
                val satTime: Int = gnssClock.j
                var frequencyCount = 0
                val timeGap: Double
                val locDeltaTime: Double
                // A dataType of 0 forces both gaps to 0. Any other value measures the absolute
                // difference from the values stored by the previous call. Without a location, the
                // location gap is 0.
                if (dataType != 0) {
                    timeGap = Math.abs(satTime - lastTimeAndLatLng[0])
                    locDeltaTime = if (location != null) {
                        Math.abs(location.h - lastTimeAndLatLng[1])
                    } else {
                        0.0
                    }
                } else {
                    timeGap = 0.0
                    locDeltaTime = 0.0
                }

                val satTimeValue = satTime.toDouble()
                // lastTimeAndLatLng is in-out state: index 0 gets gnssClock.j and index 1 gets
                // location.h on every call, including dataType 0 calls. Only indices 0 and 1 are
                // read or written.
                lastTimeAndLatLng[0] = satTimeValue
                if (location != null) {
                    lastTimeAndLatLng[1] = location.h
                }

                val pseudorangeCounts: TreeMap<Double, Long> = TreeMap<Double, Long>()
                val frequencyCounts: TreeMap<Double, Long> = TreeMap<Double, Long>()
                // No satellites: only indices 0, 13 and 14 are filled and every statistic stays 0.
                // This also avoids a 0/0 ratio at 15 and 16.
                if (gnssSatellites.size == 0) {
                    res[0] = satTimeValue
                    res[13] = timeGap
                    res[14] = locDeltaTime
                    return res
                }

                var numSv = 0
                var total = 0
                for (satellite in gnssSatellites) {
                    total++
                    val pseudorange: Double = satellite.pseudorange
                    // Pseudoranges at or above this bound are left out of the statistics but still
                    // counted in total, which lowers the fraction at index 15.
                    if (pseudorange < 2.99E08) {
                        numSv++
                        if (pseudorangeCounts.containsKey(pseudorange)) {
                            // Counts repeats per distinct value, so the TreeMap works as a sorted
                            // histogram for computePercentiles.
                            pseudorangeCounts.put(pseudorange, pseudorangeCounts.get(pseudorange)!! + 1L)
                        } else {
                            pseudorangeCounts.put(pseudorange, 1L)
                        }
                    }

                    val frequency: Double = satellite.carrierFrequency
                    if (frequency < 9.99999999E08) {
                        frequencyCount++
                        if (frequencyCounts.containsKey(frequency)) {
                            frequencyCounts.put(frequency, frequencyCounts.get(frequency)!! + 1L)
                        } else {
                            frequencyCounts.put(frequency, 1L)
                        }
                    }
                }

                val pseudorangeStat1: Double
                val pseudorangeMean: Double
                val pseudorangeStat4: Double
                val pseudorangeStat5: Double
                val pseudorangeStat6: Double
                val pseudorangeStd: Double
                if (numSv > 0) {
                    val stats = AppUtils.computePercentiles(pseudorangeCounts)
                    pseudorangeStat1 = stats.get(1) as Double
                    pseudorangeMean = stats.get(3) as Double
                    pseudorangeStat4 = stats.get(4) as Double
                    pseudorangeStat5 = stats.get(5) as Double
                    pseudorangeStat6 = stats.get(6) as Double

                    var sumSq = 0.0
                    for (entry in pseudorangeCounts.entries) {
                        val key: Double = entry.key
                        val value: Long = entry.value
                        // Weights each squared deviation from stats[3] by how often the value
                        // occurred. For {1.0:2, 3.0:1} with stats[3] = 5/3, the sum is 2·(4/9) +
                        // 16/9 = 8/3, and 8/3 over 3 satellites gives a deviation of √(8/9) ≈
                        // 0.943.
                        sumSq = Math.pow(key - pseudorangeMean, 2.0) * value + sumSq
                    }
                    pseudorangeStd = Math.sqrt(sumSq / numSv)
                } else {
                    pseudorangeStd = 0.0
                    pseudorangeStat1 = 0.0
                    pseudorangeMean = 0.0
                    pseudorangeStat4 = 0.0
                    pseudorangeStat5 = 0.0
                    pseudorangeStat6 = 0.0
                }

                val frequencyStat1: Double
                val frequencyMean: Double
                val frequencyStat4: Double
                val frequencyStat5: Double
                val frequencyStat6: Double
                val frequencyStd: Double
                if (frequencyCount > 0) {
                    val stats = AppUtils.computePercentiles(frequencyCounts)
                    frequencyStat1 = stats.get(1) as Double
                    frequencyMean = stats.get(3) as Double
                    frequencyStat4 = stats.get(4) as Double
                    frequencyStat5 = stats.get(5) as Double
                    frequencyStat6 = stats.get(6) as Double

                    var sumSq = 0.0
                    for (entry in frequencyCounts.entries) {
                        val key: Double = entry.key
                        val value: Long = entry.value
                        sumSq = Math.pow(key - frequencyMean, 2.0) * value + sumSq
                    }
                    // Divides by the number of in-range frequencies, not by total, in the same way
                    // as the pseudorange deviation.
                    frequencyStd = Math.sqrt(sumSq / frequencyCount)
                } else {
                    frequencyStd = 0.0
                    frequencyStat1 = 0.0
                    frequencyStat6 = 0.0
                    frequencyMean = 0.0
                    frequencyStat4 = 0.0
                    frequencyStat5 = 0.0
                }

                res[0] = satTimeValue
                res[1] = pseudorangeStat1
                res[2] = pseudorangeMean
                res[3] = pseudorangeStd
                res[4] = pseudorangeStat4
                res[5] = pseudorangeStat5
                res[6] = pseudorangeStat6
                res[7] = frequencyStat1
                res[8] = frequencyMean
                res[9] = frequencyStd
                res[10] = frequencyStat4
                res[11] = frequencyStat5
                res[12] = frequencyStat6
                res[13] = timeGap
                res[14] = locDeltaTime
                val totalValue = total.toDouble()
                // Fractions of all satellites: 10 satellites with 8 pseudoranges and 5 frequencies
                // in range give 0.8 and 0.5.
                res[15] = numSv * 1.0 / totalValue
                res[16] = frequencyCount * 1.0 / totalValue
                return res
            }
            return null
        }

        /**
         * Only ClassNotFoundException and NoSuchMethodException are caught and turned into false;
         * any other exception propagates. A plain false from runnable is logged only when a tag is
         * given.
         */
        @JvmStatic
        fun guardedInvokeBoolean(logTag: String?, runnable: () -> Boolean): Boolean {
            var ok: Boolean
            try {
                ok = runnable()
                if (!ok && logTag != null) {
                    Log.e("ReflectionGuard", logTag)
                }
            } catch (e: ClassNotFoundException) {
                Log.e("ReflectionGuard", "ClassNotFound: " + (logTag ?: ""))
                ok = false
            } catch (e: NoSuchMethodException) {
                Log.e("ReflectionGuard", "NoSuchMethod: " + (logTag ?: ""))
                ok = false
            }
            return ok
        }

        @JvmStatic
        fun reportFailure(callback: MethodChannel.Result, errorMsg: String?, error: Throwable) {
            // The reply is posted to the main thread rather than sent from the calling thread. A
            // null errorMsg becomes an empty tag, but the task still gets the original null.
            RuntimeSupport.postToMain(errorMsg ?: "", ErrorReplyTask(callback, errorMsg, error, 1))
        }

        @JvmStatic
        fun splitFilePath(urlParameter: File): Pair<File, List<File>> {
            // Splits a path into a root prefix and its remaining names, with '/' as the separator
            // in the examples. "/a/b" gives root "/" and [a, b]. "a/b" gives an empty root and [a,
            // b].
            val str: String = urlParameter.getPath()
            val separator: Char = File.separatorChar
            val separatorIndex: Int = str.indexOf(separator, 0)

            val prefixLength: Int
            if (separatorIndex == 0) {
                // A doubled leading separator reaches past two more names: in "//h/s/x" the prefix
                // is "//h/s/" and the single segment is x. "//h" with no further separator keeps
                // only "/" as the root.
                if (str.length > 1 && str.get(1) == separator) {
                    val nextSeparatorIndex: Int = str.indexOf(separator, 2)
                    if (nextSeparatorIndex < 0) {
                        prefixLength = 1
                    } else {
                        val separatorIndex2: Int = str.indexOf(separator, nextSeparatorIndex + 1)
                        prefixLength = if (separatorIndex2 < 0) str.length else separatorIndex2 + 1
                    }
                } else {
                    prefixLength = 1
                }
            } else if (separatorIndex > 0 && str.get(separatorIndex - 1) == ':') {
                // A separator right after ':' ends a drive prefix: "C:/x" gives root "C:/" and
                // [x].
                prefixLength = separatorIndex + 1
            } else {
                // A path with ':' but no separator, such as "C:", becomes entirely root with no
                // segments.
                val isDrive = separatorIndex == -1 && str.contains(':')
                prefixLength = if (isDrive) str.length else 0
            }

            val start: String = str.substring(0, prefixLength)
            val end: String = str.substring(prefixLength)
            // split keeps empty pieces, so "/a/" yields [a, ""], and "/a//b" yields an empty
            // segment between a and b.
            val pathSegmentsList: List<File> =
                if (end.length == 0) emptyList() else end.split(separator).map { File(it) }
            return Pair(File(start), pathSegmentsList)
        }

        @JvmStatic
        fun emitFromPosition(index: Subtitle, tie: SubtitleParser.OutputOptions, sc: Consumer<CuesWithTiming>) {
            // Emits cues in order from the start position: first the remainder of the segment
            // containing the start, then every whole segment after it. When outputAllCues is set,
            // it then emits the earlier segments, then the part of the split segment before the
            // start.
            val discardStartTimeMs = tie.startTimeUs
            var insertionPoint: Int
            // This value is media3's C.TIME_UNSET (Long.MIN_VALUE + 1); with no start time, every
            // segment is emitted from index 0.
            if (discardStartTimeMs == -9223372036854775807L) {
                insertionPoint = 0
            } else {
                insertionPoint = index.getNextEventTimeIndex(discardStartTimeMs)
                // A lookup result of -1 puts the insertion point at index.getEventTimeCount(), past
                // the last segment, so no whole segment follows the start.
                if (insertionPoint == -1) {
                    insertionPoint = index.getEventTimeCount()
                }
                // A start exactly on an event time belongs to the segment beginning there. With
                // event times [0, 10, 20] and start 10, the lookup gives 2 and this steps back to
                // 1.
                if (insertionPoint > 0 && index.getEventTime(insertionPoint - 1) == discardStartTimeMs) {
                    insertionPoint--
                }
            }

            // 先发起点所在的部分段
            var hasPartial = false
            // With times [0, 10, 20] and start 15, the lookup gives 2, the cues active at 15 are
            // emitted for 15 to 20 (duration 5), and whole segments resume at index 2. A start of
            // exactly 10 emits nothing here, because 10 < 10 is false.
            if (discardStartTimeMs != -9223372036854775807L && insertionPoint < index.getEventTimeCount()) {
                val cues = index.getCues(discardStartTimeMs)
                val nextEventTime = index.getEventTime(insertionPoint)
                if (!cues.isEmpty()) {
                    val startTime = tie.startTimeUs
                    if (startTime < nextEventTime) {
                        sc.accept(CuesWithTiming(cues, startTime, nextEventTime - startTime))
                        hasPartial = true
                    }
                }
            }

            // 再发完整的
            var segment = insertionPoint
            while (segment < index.getEventTimeCount()) {
                emitSegment(index, segment, sc)
                segment++
            }

            // 再发起点之前的段
            if (tie.outputAllCues) {
                if (hasPartial) {
                    // The split segment's whole form must not be re-emitted in the loop below: for
                    // start 15, the index drops to 1, so only segment 0 is emitted whole.
                    insertionPoint--
                }

                segment = 0
                while (segment < insertionPoint) {
                    emitSegment(index, segment, sc)
                    segment++
                }

                if (hasPartial) {
                    // Emits the part of the split segment before the start: for start 15, that is
                    // time 10 with duration 15 - 10 = 5, using the same cues as the first partial.
                    val idx: Int = insertionPoint
                    val bytes = index.getCues(discardStartTimeMs)
                    val dataOffset = index.getEventTime(idx)
                    val dataLength = discardStartTimeMs - index.getEventTime(idx)
                    sc.accept(CuesWithTiming(bytes, dataOffset, dataLength))
                }
            }
        }

        /**
         * Emits one segment from its event time up to the next event time. Segments with no cues,
         * and segments whose duration is zero or less, are skipped.
         */
        @JvmStatic
        fun emitSegment(timeline: Subtitle, dataIndex: Int, sc: Consumer<CuesWithTiming>) {
            val timeMs = timeline.getEventTime(dataIndex)
            val data = timeline.getCues(timeMs)
            if (data.isEmpty()) {
                return
            }

            // The last event time has no later time to end at, so it may only carry an empty cue
            // list. Because the emptiness check runs first, an empty last segment returns quietly,
            // and a non-empty one throws.
            if (dataIndex == timeline.getEventTimeCount() - 1) {
                throw IllegalStateException()
            }

            val dataLength: Long = timeline.getEventTime(dataIndex + 1) - timeline.getEventTime(dataIndex)
            if (dataLength <= 0) {
                return
            }

            sc.accept(CuesWithTiming(data, timeMs, dataLength))
        }

        @JvmStatic
        fun checkRadix(radix: Int) {
            // Accepts 2 through 36 inclusive, the same range as Character.MIN_RADIX to MAX_RADIX;
            // 37 or 1 throws.
            if (2 > radix || radix >= 37) {
                throw IllegalArgumentException("radix " + radix + " was not in valid range " + IntRange(2, 36))
            }
        }

        /**
         * A mutable buffer to fill and then pass to markReady. The capacity of 10 is only an
         * initial size hint.
         */
        @JvmStatic
        fun newBuffer(): MutableList<Any?> {
            return ArrayList<Any?>(10)
        }
    }
}

/*
 * Collects, stores and trims Android process exit records, and also serves as a shared
 * implementation for many unrelated callback and factory interfaces. collectExitInfos reads
 * historical exits from ActivityManager, using readTrace to reduce each trace to a hash, size and
 * cleaned text head. serializeExitReasons and writeAtomically turn such lists into a size-capped
 * JSON file. readPendingExitReasons reads exit_reasons.json, ackExitReasons moves it under
 * ExitReasonStore.LOCK to exit_reasons.json.acked, and readAckedExitReasons reads the acked copy
 * back. Other members handle the last-location binder calls, GNSS drift checks and native library
 * lookup inside the app's APKs. Most instance settings read SettingsHolder.current and fall back
 * to fixed defaults.
 */
package exitreason

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.text.TextUtils

import androidx.preference.EditTextPreference
import androidx.preference.Preference

import androidx.media3.common.Format
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.upstream.ParsingLoadable
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.text.SubtitleParser

import com.getkeepsafe.relinker.ReLinkerInstance
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.common.internal.BaseGmsClient
import com.google.android.gms.location.LastLocationRequest
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.collect.ImmutableList
import com.google.crypto.tink.subtle.EngineWrapper

import app.context.AppContextHolder
import common.Holder
import config.ConfigProvider
import app.diagnostics.DiagnosticsMapper
import app.diagnostics.ExitReasonStore
import app.diagnostics.JsonParser
import app.diagnostics.PathPatterns
import app.diagnostics.RawExitInfo
import app.diagnostics.TraceData
import app.engine.TaggedHolder
import app.json.Logger as JsonLogger
import drift.GnssMatch
import drift.GnssMatcher
import drift.SampleRecord
import gnss.GnssConfig
import gnss.GnssRequest
import limits.RecordLimiter
import loader.BundleConverter
import locationclient.CallbackStub
import locationclient.LocationService
import locationclient.ParcelUtils
import locationclient.RequestParcel
import logging.Logger
import network.Callback
import network.Request
import network.RequestHandler
import network.Response
import parser.ParserBuilder
import prefs.PreferencesHolder
import renderer.Renderer
import rendering.Callbacks
import rendering.DefaultRenderer
import rendering.RendererFactory
import rendering.TrackInfo
import scrolling.ScrollListener
import settings.SettingsHolder
import stats.EventCounter
import tracking.EventTracker

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.util.concurrent.CopyOnWriteArrayList
import java.util.regex.Pattern
import java.util.zip.ZipFile

import javax.crypto.KeyAgreement

/**
 * The single type field is the only per-instance state; getInstance branches on it, and every
 * other instance method behaves the same whatever its value.
 */
class ExitReasonHelper(@JvmField val type: Int) : RemoteCall<Any, Any>, ConfigProvider, EngineWrapper<Any>, RequestHandler,
    ParsingLoadable.Parser<Long>, SubtitleParser.Factory, Renderer, RendererFactory, RecordLimiter,
    Preference.SummaryProvider<Preference>, ScrollListener {

    /**
     * Uses type 14, which getInstance handles like any value other than 4 or 5, so it creates a
     * MessageDigest.
     */
    constructor() : this(14) {
        ArrayList<Any>()
        CopyOnWriteArrayList<Any>()
    }

    /**
     * The builder argument is not read; the instance gets type 13, which also takes the
     * MessageDigest branch.
     */
    constructor(builder: ParserBuilder) : this(13)

    /**
     * Every settings getter follows this pattern: it reads one field of SettingsHolder.current and
     * uses a constant when no settings object exists, here true.
     */
    override fun isReady(): Boolean {
        return SettingsHolder.current?.ready ?: true
    }

    override fun getFactoryParamForPackageName(): Long {
        return SettingsHolder.current?.limit ?: 0L
    }

    override fun isActive(): Boolean {
        return SettingsHolder.current?.active ?: false
    }

    override fun getFactoryParamForTypesSize(): Int {
        return SettingsHolder.current?.level ?: 6
    }

    override fun getFactoryParamForVibrate(): Int {
        return SettingsHolder.current?.count ?: 10
    }

    /**
     * Both synchronous calls return null without sending anything, and the callback variants below
     * never invoke their callback.
     */
    override fun get(request: Request): Response? {
        return null
    }

    override fun getFactoryParamForIsOpen(): Float {
        return SettingsHolder.current?.scale ?: 1000.0f
    }

    override fun post(request: Request): Response? {
        return null
    }

    override fun get(request: Request, callback: Callback) {
    }

    override fun post(request: Request, callback: Callback) {
    }

    // The type selects which JCA engine is created.
    @Throws(NoSuchAlgorithmException::class)
    override fun getInstance(algorithm: String, provider: Provider?): Any {
        // For example, type 4 with "ECDH" gives KeyAgreement.getInstance("ECDH"), and DEFAULT
        // (type 25) with "SHA-256" gives a MessageDigest. A null provider lets the JCA search its
        // installed providers, and an unknown algorithm throws NoSuchAlgorithmException to the
        // caller.
        return when (type) {
            4 -> if (provider == null) KeyAgreement.getInstance(algorithm) else KeyAgreement.getInstance(algorithm, provider)
            5 -> if (provider == null) KeyPairGenerator.getInstance(algorithm) else KeyPairGenerator.getInstance(algorithm, provider)
            else -> if (provider == null) MessageDigest.getInstance(algorithm) else MessageDigest.getInstance(algorithm, provider)
        }
    }

    /**
     * Always false, which matches create below: callers that check this first will never
     * reach the throwing decoder.
     */
    override fun supportsFormat(format: Format): Boolean {
        return false
    }

    override fun onStateChanged(state: Int, active: Boolean, start: Int, end: Int) {
    }

    override fun provideSummary(preference: Preference): CharSequence? {
        // Any preference that is not an EditTextPreference makes this cast throw
        // ClassCastException.
        val editTextPreference: Preference = preference as EditTextPreference
        if (TextUtils.isEmpty((editTextPreference as EditTextPreference).text)) {
            return editTextPreference.context.getString(2131558473)
        }
        return null
    }

    override fun getCueReplacementBehavior(format: Format): Int {
        return 1
    }

    /**
     * Every call throws, so this factory can only be used where no format is ever accepted.
     */
    override fun create(format: Format): SubtitleParser {
        throw IllegalStateException("This SubtitleParser.Factory doesn't support any formats.")
    }

    override fun getFactoryParamForItemId(): Int {
        return SettingsHolder.current?.maxRecords ?: 100
    }

    /**
     * Obtains the last known location through the most capable path the connected client reports,
     * and always completes the task source on the synchronous path. Both client and
     * completionSource are cast, so other types throw ClassCastException. The same
     * LastLocationRequest is written for both request-based paths.
     */
    override fun accept(client: Any, completionSource: Any) {
        val resultSource = completionSource as TaskCompletionSource<Location>
        val gmsClient = client as BaseGmsClient<*>
        val request = LastLocationRequest.Builder().setMaxUpdateAgeMillis(Long.MAX_VALUE).setGranularity(0).build()
        val features = gmsClient.availableFeatures
        var lastLocationFeature: Feature? = null
        if (features != null) {
            var index = 0
            var updatesFeature: Feature?
            while (true) {
                if (index >= features.size) {
                    updatesFeature = null
                    break
                }
                updatesFeature = features[index]
                if ("location_updates_with_callback" == updatesFeature.name) {
                    break
                }
                index++
            }
            // Both a present feature and a version of at least 1 are needed. In that case the
            // query and a RequestParcel wrapping the callback stub go out in one transaction, and
            // the result reaches resultSource through the stub instead of this method.
            if (updatesFeature != null && updatesFeature.version >= 1L) {
                val service = gmsClient.service as LocationService
                val callbackStub = CallbackStub(1, resultSource)
                val receiver = RequestParcel(4, null, callbackStub, null, null)
                val parcel = service.obtainParcel()
                ParcelUtils.writeParcelable(parcel, request)
                ParcelUtils.writeParcelable(parcel, receiver)
                service.transact(parcel, 90)
                return
            }
        }

        // Reached when the first feature is absent or older than version 1; the feature list is
        // fetched again and searched for the request-based last-location call.
        val features2 = gmsClient.availableFeatures
        if (features2 != null) {
            for (index in features2.indices) {
                val feature = features2[index]
                if ("get_last_location_with_request" == feature.name) {
                    lastLocationFeature = feature
                    break
                }
            }
            if (lastLocationFeature != null && lastLocationFeature.version >= 1L) {
                val service = gmsClient.service as LocationService
                val callbackStub = CallbackStub(1, resultSource)
                val parcel = service.obtainParcel()
                ParcelUtils.writeParcelable(parcel, request)
                // This path passes the callback stub directly as a binder instead of wrapping it
                // in a RequestParcel.
                parcel.writeStrongBinder(callbackStub)
                service.transact(parcel, 82)
                return
            }
        }

        // Fall back to the plain last-location call.
        val service = gmsClient.service as LocationService
        val parcel = service.obtainParcel()
        // A separate reply parcel is needed because this call waits for the remote answer instead
        // of using a callback.
        val reply = Parcel.obtain()
        // readException rethrows an exception sent back by the remote side. The catch recycles the
        // reply before rethrowing, and finally recycles the request parcel on every path, so
        // neither parcel leaks.
        try {
            service.remote.transact(7, parcel, reply, 0)
            reply.readException()
        } catch (e: RuntimeException) {
            reply.recycle()
            throw e
        } finally {
            parcel.recycle()
        }
        // Parsing happens after the try, so the reply is recycled only once the Location has been
        // read out of it.
        val location = ParcelUtils.readParcelable(reply, Location.CREATOR) as Location?
        reply.recycle()
        // The result may be null when the service returned no location; the task is still
        // completed with that null.
        resultSource.setResult(location)
    }

    override fun cancelRequest(request: Request) {
    }

    override fun getFactoryParamForStatus(): Boolean {
        return SettingsHolder.current?.flagged ?: false
    }

    /**
     * Returns a new renderer on each call, so no state is shared between tracks.
     */
    override fun createRenderer(trackInfo: TrackInfo, callbacks: Callbacks): Renderer {
        return DefaultRenderer(trackInfo, callbacks)
    }

    override fun getSeekMap(): SeekMap {
        return SeekMap.Unseekable(-9223372036854775807L)
    }

    override fun seek(position: Long) {
    }

    override fun release() {
    }

    override fun handleMessage(what: Int, payload: Any?) {
    }

    override fun isVerbose(): Boolean {
        return SettingsHolder.current?.verbose ?: false
    }

    override fun getDurationUs(input: ExtractorInput): Long {
        return -1L
    }

    @Throws(IOException::class)
    override fun parse(uri: Uri, input: InputStream): Long {
        // Only the first line of the stream is parsed and later lines are ignored. An empty stream
        // makes readLine return null, which is passed to parseXsDateTime unchanged.
        return Util.parseXsDateTime(BufferedReader(InputStreamReader(input)).readLine())
    }

    override fun onScrollProgress(scrollRange: Int, offset: Int, min: Int, fadingEdgeLength: Int) {
    }

    override fun getFactoryParamForMaxCount(): Int {
        return SettingsHolder.current?.retryCount ?: 5
    }

    /**
     * The default renderer uses TrackInfo.EMPTY and no callbacks.
     */
    override fun createDefaultSource(): Renderer {
        return DefaultRenderer(TrackInfo.EMPTY, null)
    }

    companion object {
        @JvmField
        var instance: ExitReasonHelper? = null

        @JvmField
        var secondaryInstance: ExitReasonHelper? = null

        /**
         * A shared instance whose type 25 selects the MessageDigest branch of getInstance.
         */
        @JvmField
        val DEFAULT = ExitReasonHelper(25)

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun collectExitInfos(context: Context, maxCount: Int): List<*> {
            val systemService = context.getSystemService("activity")
            val manager: ActivityManager? = if (systemService is ActivityManager) systemService else null
            if (manager != null) {
                val list = manager.getHistoricalProcessExitReasons(context.packageName, 0, maxCount)
                if (list != null) {
                    val records = ArrayList<RawExitInfo>()
                    for (info in list as Iterable<ApplicationExitInfo>) {
                        val record: RawExitInfo? = try {
                            val trace: TraceData = try {
                                val traceInputStream = info.traceInputStream
                                if (traceInputStream == null) {
                                    TraceData.EMPTY
                                } else {
                                    // use closes the trace stream even when readTrace throws, and
                                    // that exception then reaches the catch below.
                                    traceInputStream.use { readTrace(it) }
                                }
                            } catch (e: Throwable) {
                                TraceData(null, null, null, null, false, e.javaClass.simpleName)
                            }
                            RawExitInfo(
                                info.timestamp,
                                info.reason,
                                info.status,
                                info.importance,
                                info.pss,
                                info.rss,
                                info.processName,
                                info.description,
                                info.pid,
                                trace.text,
                                trace.type,
                                trace.length,
                                trace.sha256,
                                trace.truncated,
                                trace.errorClass
                            )
                        } catch (e: Throwable) {
                            null
                        }
                        if (record != null) {
                            records.add(record)
                        }
                    }
                    return records
                }
            }
            return emptyList<Any>()
        }

        @JvmStatic
        fun readPendingExitReasons(dir: File): List<*> {
            val empty = emptyList<Any>()
            try {
                val file = File(dir, "exit_reasons.json")
                if (file.isFile) {
                    val json = file.readText(Charsets.UTF_8)
                    val list: List<*> = try {
                        val parsed = JsonParser(json, 0).readLooseValue()
                        if (parsed is List<*>) parsed else empty
                    } catch (e: Throwable) {
                        empty
                    }
                    val maps = ArrayList<Any?>()
                    for (item in list) {
                        if (item is Map<*, *>) {
                            maps.add(item)
                        }
                    }
                    return maps
                }
            } catch (e: Throwable) {
            }
            return empty
        }

        @JvmStatic
        fun readAckedExitReasons(dir: File): List<*> {
            var result: List<*> = emptyList<Any>()
            try {
                val file = File(dir, "exit_reasons.json.acked")
                if (!file.isFile) {
                    return result
                }
                val json = file.readText(Charsets.UTF_8)
                val list: List<*> = try {
                    val parsed = JsonParser(json, 0).readLooseValue()
                    if (parsed is List<*>) parsed else result
                } catch (e: Throwable) {
                    result
                }
                val maps = ArrayList<Any?>()
                for (item in list) {
                    if (item is Map<*, *>) {
                        maps.add(item)
                    }
                }
                result = maps.take(10)
            } catch (e: Throwable) {
            }
            return result
        }

        @JvmStatic
        fun getApkPaths(context: Context): Array<String?> {
            val applicationInfo = context.applicationInfo
            val splitSourceDirs = applicationInfo.splitSourceDirs
            if (splitSourceDirs != null && splitSourceDirs.size != 0) {
                val paths = arrayOfNulls<String>(splitSourceDirs.size + 1)
                paths[0] = applicationInfo.sourceDir
                System.arraycopy(splitSourceDirs, 0, paths, 1, splitSourceDirs.size)
                return paths
            }
            return arrayOf<String?>(applicationInfo.sourceDir)
        }

        // Hashes the whole trace and keeps at most the first 64 KiB of it.
        @JvmStatic
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun readTrace(stream: InputStream): TraceData {
            // The digest sees every byte read, while the buffer only keeps a prefix. The rest of
            // the method works from that prefix, the total byte count and the digest.
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(8192)
            var total = 0L
            while (true) {
                val read = stream.read(chunk)
                // A read of zero bytes also ends the loop, not only end of stream.
                if (read <= 0) {
                    break
                }
                digest.update(chunk, 0, read)
                total += read.toLong()
                // The buffer may grow to 65537 bytes, one byte past the kept size; truncation
                // itself is judged from the total. For a 100000-byte trace, 65537 bytes are
                // buffered, the head is cut to 65536, and truncated is true.
                val remaining = 65537 - buffer.size()
                if (remaining > 0) {
                    buffer.write(chunk, 0, Math.min(read, remaining))
                }
            }
            var head = buffer.toByteArray()
            // An empty stream leaves the head empty and falls through to TraceData.EMPTY at the
            // end.
            if (head.size != 0) {
                val truncated = total > 65536L
                var limit = 65536
                if (head.size > 65536) {
                    head = head.copyOf(65536)
                }
                // The hash covers the whole stream, not just the kept head, and each digest byte
                // is rendered by DiagnosticsMapper(4) and joined with no separator.
                var hash: String? = digest.digest().joinToString("", transform = DiagnosticsMapper(4) as (Byte) -> CharSequence)
                // Totals above Int.MAX_VALUE are clamped so the size still fits an Int.
                val size = total.coerceIn(0L, 2147483647L).toInt()
                val traceType: String
                if (head.size == 0) {
                    traceType = "empty"
                } else {
                    // Count printable ASCII bytes to tell text from binary traces.
                    var printable = 0
                    for (index in head.indices) {
                        val value = head[index].toInt() and 0xff
                        if (value == 9 || value == 10 || value == 13 || 32 <= value && value < 127) {
                            printable++
                        }
                    }
                    // Integer percentage of printable bytes; 960 printable out of 1000 gives 96
                    // and counts as text, while 940 gives 94 and counts as protobuf.
                    traceType = if (printable * 100 / head.size >= 95) "text" else "protobuf"
                }
                if (traceType != "empty") {
                    if (traceType == "text") {
                        // The head is decoded as UTF-8, so a multi-byte character cut at the 65536
                        // boundary becomes a replacement character. The text is then passed
                        // through TaggedHolder(15).normalize, and only the lines DiagnosticsMapper(8)
                        // accepts are kept and joined again with newlines.
                        var text = TaggedHolder(15).normalize(String(head, Charsets.UTF_8))
                        if (text.length != 0) {
                            text = text.lineSequence().filter(DiagnosticsMapper(8) as (String) -> Boolean).joinToString("\n")
                        }
                        if (text.length != 0) {
                            // URIs are replaced with "<uri>" before paths are replaced with
                            // "<path>", so the path pattern only sees what remains after URIs are
                            // masked.
                            text = PathPatterns.PATH_PATTERN.replace(PathPatterns.URI_PATTERN.replace(text, "<uri>"), "<path>")
                        }
                        val bytes = text.toByteArray(Charsets.UTF_8)
                        // The rewritten text can grow past 65536 bytes again. In that case the cut
                        // starts at byte 65536 and moves back over bytes of the form 10xxxxxx. If
                        // bytes 65535 and 65536 are both continuation bytes, the cut lands at
                        // 65534, before the character they belong to.
                        if (bytes.size > 65536) {
                            // Step back so a multi-byte UTF-8 sequence is not cut in half.
                            while (limit > 0 && (bytes[limit].toInt() and 0xc0) == 128) {
                                limit--
                            }
                            text = String(bytes, 0, limit, Charsets.UTF_8)
                        }
                        // Text traces keep the cleaned text and size but no hash.
                        return TraceData(traceType, text, size, null, truncated, null)
                    }
                    if (hash == null) {
                        val headDigest = MessageDigest.getInstance("SHA-256").digest(head)
                        hash = headDigest.joinToString("", transform = DiagnosticsMapper(4) as (Byte) -> CharSequence)
                    }
                    // Binary traces never keep content, only the type, full-stream hash, size and
                    // truncation flag.
                    return TraceData(traceType, null, size, hash, truncated, null)
                }
            }
            return TraceData.EMPTY
        }

        @JvmStatic
        fun checkGnssDrift(request: GnssRequest) {
            if (Build.VERSION.SDK_INT >= 26) {
                try {
                    val samples = request.samples
                    if (samples != null && samples.size > 0) {
                        val latest = samples[samples.size - 1] as SampleRecord?
                        if (latest != null && latest.measurements != null && latest.clock != null) {
                            val gpsLocation = request.lastGpsLocation
                            if (gpsLocation == null) {
                                // Without a GPS fix there is nothing to compare against, so the
                                // check stops before it counts an attempt.
                                Logger.warn("gnssdrift", "gnss drift no gps")
                                return
                            }
                            EventCounter.increment("request_agnss_drift_count")
                            val currentTimeMillis = System.currentTimeMillis()
                            val match: GnssMatch
                            val speedConfidence: Double
                            // In "spp" mode the newest sample is solved twice, with arguments 1
                            // and 2, and the second solution supplies speedConfidence. Every other
                            // mode uses solveFiltered over all samples. A null solution from
                            // either path returns at once without tracking or recording.
                            if ("spp" == GnssConfig.driftMode) {
                                match = GnssMatcher.solve(0, currentTimeMillis, latest, gpsLocation, null, 1, null) ?: return
                                val second = GnssMatcher.solve(0, currentTimeMillis, latest, gpsLocation, null, 2, null) ?: return
                                val secondLocation = second.location
                                // -10.0 stands in when the solution has no location, which also
                                // makes the speedConfidence > 0.0 check below fail.
                                speedConfidence = if (secondLocation == null) -10.0 else secondLocation.m
                            } else {
                                match = GnssMatcher.solveFiltered(currentTimeMillis, samples, gpsLocation, null, true) ?: return
                                speedConfidence = if (match.location == null) -10.0 else match.speedConfidence
                            }
                            val reporter = request.reporter
                            val matchLocation = match.location
                            // A result is reported only when a reporter exists, the match has a
                            // location, both status entries equal 1, and the checked location
                            // value and speedConfidence are positive. Anything else is tracked as
                            // event 100739.
                            if (reporter != null && matchLocation != null && match.status[0] == 1 && match.status[1] == 1
                                && matchLocation.m > 0.0 && speedConfidence > 0.0
                            ) {
                                // In "tkf" mode, a fixType of 0 together with any one of the three
                                // threshold failures suppresses the report and tracks event 100740
                                // instead.
                                if ("tkf" == GnssConfig.driftMode && match.fixType == 0
                                    && (matchLocation.m > 1.0 || match.satelliteCount < 10 || matchLocation.i * 3.6 > 120.0)
                                ) {
                                    EventTracker.track(100740)
                                } else {
                                    // The reported location carries speedConfidence and the soft
                                    // GNSS type as extras, and is passed to the reporter with -1.
                                    matchLocation.i("chipSpeedConfidence", speedConfidence)
                                    matchLocation.i("softGnssType", 2)
                                    EventCounter.increment("agnss_drift_count")
                                    reporter.report(-1, matchLocation)
                                    EventTracker.track(100738)
                                }
                            } else {
                                EventTracker.track(100739)
                            }
                            val failed = GnssMatcher.hasError(match.status)
                            val recordLevel = GnssConfig.recordLevel
                            // A record is written when recordLevel is nonzero or the match has an
                            // error. Samples are attached only for level 2 or an error: level 1
                            // without an error logs no samples, and level 0 with an error logs
                            // them.
                            if (recordLevel != 0 || failed) {
                                Logger.recordDrift(
                                    currentTimeMillis,
                                    match,
                                    if (recordLevel != 2 && !failed) null else samples,
                                    gpsLocation,
                                    request.extraInfo,
                                    request.extraStatus,
                                    speedConfidence
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    Logger.error("gnssdrift", e)
                    return
                }
            }
        }

        // Writes through a temporary file and renames it over the target; writes directly if the rename fails.
        @JvmStatic
        @Throws(IOException::class)
        fun writeAtomically(file: File, text: String) {
            // Missing parent directories are created first; the temporary file sits in the same
            // directory as the target.
            val parentFile = file.parentFile
            if (parentFile != null) {
                parentFile.mkdirs()
            }
            val tempFile = File(file.parentFile, file.name + ".tmp")
            FileOutputStream(tempFile).use { stream ->
                val bytes = text.toByteArray(Charsets.UTF_8)
                stream.write(bytes)
                stream.flush()
                // Syncing the descriptor forces the bytes to storage before the rename, so the
                // rename never exposes a partly written file.
                stream.fd.sync()
            }
            if (!tempFile.renameTo(file)) {
                // The fallback writes the target in place, so a crash during this write can leave
                // it partial. Deleting the temporary file is best effort, and write errors from
                // either path propagate as IOException.
                FileOutputStream(file).use { stream ->
                    val bytes = text.toByteArray(Charsets.UTF_8)
                    stream.write(bytes)
                    stream.flush()
                    stream.fd.sync()
                }
                runCatching { tempFile.delete() }
            }
        }

        // Moves the pending exit reasons to the acked file, copying them if the rename fails.
        @JvmStatic
        fun ackExitReasons(dir: File): Boolean {
            var acked: Boolean
            synchronized(ExitReasonStore.LOCK) {
                acked = false
                try {
                    val file = File(dir, "exit_reasons.json")
                    if (!file.exists()) {
                        acked = true
                    } else {
                        val ackedFile = File(dir, "exit_reasons.json.acked")
                        if (file.renameTo(ackedFile)) {
                            acked = true
                        } else {
                            val result = runCatching {
                                val bytes = file.readBytes()
                                FileOutputStream(ackedFile).use { stream ->
                                    stream.write(bytes)
                                    stream.flush()
                                    stream.fd.sync()
                                }
                            }
                            // The pending file is deleted only after the copy has been synced, so
                            // its records are never lost; if the delete fails, acked stays false.
                            if (result.isSuccess) {
                                runCatching { file.delete() }
                                acked = !file.exists()
                            }
                        }
                    }
                } catch (e: Throwable) {
                }
            }
            return acked
        }

        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: IOException) {
                }
            }
        }

        @JvmStatic
        fun getPreferences(name: String): PreferencesHolder {
            val holder = PreferencesHolder()
            // Mode 0 is Context.MODE_PRIVATE, and AppContextHolder.applicationContext must already be set
            // before this is called.
            holder.preferences = AppContextHolder.applicationContext.getSharedPreferences(name, 0)
            return holder
        }

        @JvmStatic
        fun encodeBundles(durationUs: Long, items: ImmutableList<*>): ByteArray {
            val converter = BundleConverter(24)
            val bundles = ArrayList<Bundle?>(items.size)
            val size = items.size
            var index = 0
            while (index < size) {
                val item = items[index]
                index++
                bundles.add(converter.apply(item) as Bundle?)
            }
            val bundle = Bundle()
            bundle.putParcelableArrayList("c", bundles)
            bundle.putLong("d", durationUs)
            val parcel = Parcel.obtain()
            parcel.writeBundle(bundle)
            val bytes = parcel.marshall()
            parcel.recycle()
            return bytes
        }

        // Keeps the JSON under 512 KiB: drops trace texts first, then the oldest entries.
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun serializeExitReasons(list: List<*>): String {
            // Every map is copied first, so clearing traceText below never changes the caller's
            // maps. An element that is not a map makes the cast fail.
            val copies = ArrayList<LinkedHashMap<Any?, Any?>>()
            for (map in list as Iterable<Map<Any?, Any?>>) {
                copies.add(LinkedHashMap(map))
            }
            val builder = StringBuilder()
            JsonLogger.appendJson(builder, copies)
            var json = builder.toString()
            if (json.toByteArray(Charsets.UTF_8).size <= 524288) {
                return json
            }
            // First phase: clears traceText one entry at a time in list order and re-serializes
            // after each change. It returns as soon as the UTF-8 size is at most 524288 bytes;
            // three entries of 300 KiB, each holding a 250 KiB trace, fit once the second trace is
            // cleared.
            val iterator = copies.iterator()
            while (iterator.hasNext()) {
                val map = iterator.next()
                if (map["traceText"] != null) {
                    map["traceText"] = null
                    val rebuilt = StringBuilder()
                    JsonLogger.appendJson(rebuilt, copies)
                    json = rebuilt.toString()
                    if (json.toByteArray(Charsets.UTF_8).size <= 524288) {
                        return json
                    }
                }
            }
            // Second phase: removes entries from the front until the JSON fits. The loop stops at
            // one entry, so the last entry is always kept and the result can still exceed the
            // limit.
            while (copies.size > 1) {
                if (json.toByteArray(Charsets.UTF_8).size <= 524288) {
                    break
                }
                copies.removeAt(0)
                val rebuilt = StringBuilder()
                JsonLogger.appendJson(rebuilt, copies)
                json = rebuilt.toString()
            }
            return json
        }

        @JvmStatic
        fun findLibrary(context: Context, abis: Array<String>, libraryName: String, logger: ReLinkerInstance): Holder? {
            val apkPaths = getApkPaths(context)
            val length = apkPaths.size
            var pathIndex = 0
            while (true) {
                var zipFile: ZipFile? = null
                if (pathIndex >= length) {
                    return null
                }
                val apkPath = apkPaths[pathIndex]
                var attempt = 0
                // Opening the APK is tried up to five times; an APK that still fails after that is
                // skipped.
                while (true) {
                    val nextAttempt = attempt + 1
                    if (attempt >= 5) {
                        break
                    }
                    try {
                        zipFile = ZipFile(File(apkPath), 1)
                    } catch (e: IOException) {
                        attempt = nextAttempt
                        continue
                    }
                    break
                }
                if (zipFile != null) {
                    var round = 0
                    while (true) {
                        val nextRound = round + 1
                        if (round >= 5) {
                            break
                        }
                        for (abi in abis) {
                            val separatorChar = File.separatorChar
                            val entryName = "lib" + separatorChar + abi + separatorChar + libraryName
                            logger.log("Looking for %s in APK %s...", entryName, apkPath)
                            val entry = zipFile.getEntry(entryName)
                            if (entry != null) {
                                val result = Holder(25, false)
                                result.first = zipFile
                                result.second = entry
                                return result
                            }
                        }
                        round = nextRound
                    }
                    // Only APKs without a match are closed here; the matching one stays open for
                    // the holder.
                    try {
                        zipFile.close()
                    } catch (e: IOException) {
                    }
                }
                pathIndex++
            }
        }

        @JvmStatic
        fun getSupportedAbis(context: Context, libraryName: String): Array<String> {
            val separatorChar = File.separatorChar
            // Group 1 captures the single directory name between "lib" and the library name, which
            // is the ABI directory.
            val pattern = Pattern.compile("lib" + separatorChar + "([^\\" + separatorChar + "]*)" + separatorChar + libraryName)
            val abis = HashSet<String>()
            for (apkPath in getApkPaths(context)) {
                // APKs that cannot be opened are skipped instead of failing the whole lookup.
                val zipFile = try {
                    ZipFile(File(apkPath), 1)
                } catch (e: IOException) {
                    continue
                }
                val entries = zipFile.entries()
                while (entries.hasMoreElements()) {
                    val matcher = pattern.matcher(entries.nextElement().name)
                    if (matcher.matches()) {
                        abis.add(matcher.group(1))
                    }
                }
                closeQuietly(zipFile)
            }
            // The set removes ABIs found in more than one APK, and the array's order is whatever
            // the HashSet yields, not the APK order.
            return abis.toTypedArray()
        }
    }
}

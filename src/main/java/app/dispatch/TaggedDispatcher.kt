/*
 * Routes many unrelated callbacks through one class, with the role picked at construction. Each
 * instance stores an integer kind and a single target object, and every method casts target to the
 * type it needs. The roles are: forwarding logging, refresh and flow calls; handling a Matroska
 * extractor's integer, string, binary and master element callbacks; capturing an incident by
 * writing component snapshots and a core record under time budgets; handling Wi-Fi and tracker
 * device events; checking an ephemeris response; setting up sensor managers once a looper is
 * ready; resolving token state; and deleting storage categories over a method channel. Calling a
 * method on an instance built for another role fails with a ClassCastException.
 */
package app.dispatch

import android.os.SystemClock
import androidx.media3.common.ColorInfo
import androidx.media3.common.ParserException
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import binding.Binding
import bridge.ResultHolder
import app.device.AppUtils
import com.google.crypto.tink.shaded.protobuf.r0_2
import gnss.GnssConfig
import app.storage.FileSizeTracker as RunnerSettings
import core.AppLocationManager
import core.Expired
import core.Indeterminate
import core.Released
import core.TokenCheck
import core.TokenId
import core.TokenKey
import core.TokenRegistry
import core.TokenVerifier
import core.Unchanged
import core.VerificationState
import app.runtime.IncidentWriteTask as WriteTask
import device.DeviceEventListener
import app.worker.LooperReadyCallback as DeviceReadyListener
import ephemeris.EphemerisManager
import features.FeatureController
import app.storage.FpsSensorFeatureManager
import features.SensorFeatureManager
import app.storage.StorageCleaner as StorageCleanManager
import fileutil.FileUtils
import app.media.worker.LooperHolder as DeviceHandle
import host.HostComponent
import incident.CommitFallback
import app.diagnostics.RenameOrCancelTask as CommitTask
import incident.Completed
import incident.Failed
import incident.FallbackResult
import incident.FlushTask
import incident.IncidentIds
import app.diagnostics.IncidentSnapshotWriter as IncidentJournal
import app.diagnostics.IncidentCaptureResult as IncidentResult
import app.diagnostics.PreparedIncidentJson as PendingWrite
import incident.Saturated
import app.diagnostics.IncidentCaptureComponent as SnapshotComponent
import app.diagnostics.AlertDisposition as TaskRunner
import incident.TimedOut
import incident.WriteFallback
import loading.LoadTarget
import loading.LoadTransition
import state.SystemStateProvider as LocationServiceImpl
import media.matroska.MatroskaExtractor
import media.matroska.MatroskaTrack
import app.logging.Logger
import options.HostOptions
import refresh.RefreshCallback
import refresh.Refresher
import registry.DeviceRegistry
import result.TaskResult
import app.bridge.ProcessAction as ComponentReader
import tracking.Tracker
import tracking.TrackerEvent
import logging.Logger as Logs
import app.observe.ReceiverBinding
import app.signal.WifiScanner
import wifisource.WifiSource as WifiServiceImpl
import app.bridge.ErrorReporter
import app.bridge.ResultCallbackTask
import app.runtime.EngineException
import app.runtime.RuntimeSupport
import app.runtime.StatusCallbackTask
import app.storage.StorageCleaner
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.UUID
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref

/** Kind 25's sample indices. */
private typealias SampleSet = HashSet<Int>

/**
 * Multi-purpose handler; [kind] selects which role the instance plays and what [target] holds.
 */
class TaggedDispatcher : LoadTarget, DeviceEventListener, Flow<Any?>, DeviceReadyListener, Logger, RefreshCallback {
    // Set once by a constructor. onDeviceEvent, onLooperReady and toString branch on this value;
    // the other methods rely only on what target holds.
    @JvmField
    val kind: Int

    // The object every method casts and works on. It is a public mutable field, so code outside
    // the constructors can replace it.
    @JvmField
    var target: Any? = null

    // Only kind is set here and target stays null, so any method that casts target fails until
    // target is assigned from outside.
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    // Forwards to target cast to Logger. info, success and warn below forward the same way, so
    // these calls need an instance whose target implements Logger.
    override fun error(tag: String, message: String) {
        (target as Logger).error(tag, message)
    }

    override fun info(tag: String, message: String) {
        (target as Logger).info(tag, message)
    }

    // Kind 29 keeps the host component as target.
    constructor(host: HostComponent, options: HostOptions) {
        kind = 29
        target = host
    }

    // Pairs any kind with a caller-supplied target. onCleared and onReady, for example, expect
    // target to be another TaggedDispatcher whose own target is a ResultHolder.
    constructor(value: Any?, kind: Int) {
        this.kind = kind
        target = value
    }

    // Kind 14. deleteCategories casts target to StorageCleaner, which is the same class imported
    // here under another name.
    constructor(storageCleanManager: StorageCleanManager) {
        kind = 14
        target = storageCleanManager
    }

    // Kind 18 holds a fresh AtomicBoolean with the given starting value.
    constructor(initial: Boolean) {
        kind = 18
        target = AtomicBoolean(initial)
    }

    // Kind 17 holds the location manager as target.
    constructor(locationManager: AppLocationManager) {
        kind = 17
        target = locationManager
    }

    // Kind 16 keeps the runner as target. captureIncident and writeSnapshotFile cast target to
    // TaskRunner, so they work only on an instance built this way.
    constructor(settings: RunnerSettings, runner: TaskRunner) {
        kind = 16
        target = runner
    }

    // Builds target from the kind alone.
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            // Kind 15 gets a bare Object.
            15 -> target = Any()
            // Kind 25 gets an empty sample set for flushSample. Every other kind gets an empty
            // ArrayDeque, which drainBufferText reads.
            25 -> target = SampleSet()
            else -> target = ArrayDeque<Any?>()
        }
    }

    /**
     * Marks a snapshot component as unavailable and journals the failure, ignoring journal errors.
     */
    private fun recordComponentFailure(
        partial: Ref.BooleanRef,
        failedComponents: LinkedHashSet<String>,
        journal: IncidentJournal,
        turnId: String?,
        incidentId: String,
        component: String,
        errorClass: String,
    ) {
        // Marking partial comes before the journal write, so a failure is still counted even if
        // emitting the event throws.
        partial.element = true
        // The set keeps the first insertion order and ignores repeats. If incident_core fails at
        // both the closing and the final write, it is listed once.
        failedComponents.add(component)
        // Throwable is caught so that a failing journal can never abort the incident capture that
        // called this method.
        try {
            journal.emitEvent(
                "snapshot_component_failed",
                turnId,
                incidentId,
                mapOf(
                    "component" to component,
                    "errorClass" to errorClass,
                ),
            )
        } catch (e: Throwable) {
            // best-effort
        }
    }

    // onRefresh and onRetry do the same thing: both call refresh on target cast to Refresher.
    override fun onRefresh() {
        (target as Refresher).refresh()
    }

    /**
     * Remaining time until the given monotonic deadline, never negative.
     */
    fun remainingBudget(deadlineMono: Long): Long =
        (deadlineMono - SystemClock.elapsedRealtime()).coerceAtLeast(0L)

    // Turns a non-success TaskResult into the reason text that gets journaled. Completed means the
    // task ran but returned false, so the caller's own fallback text is used (flush_failed or
    // write_failed). Any other subtype throws.
    private fun failureReason(result: TaskResult, fallback: String): String = when (result) {
        TimedOut -> "timeout"
        Saturated -> "runner_saturated"
        Failed -> "exception"
        is Completed -> fallback
        else -> throw NoWhenBranchMatchedException()
    }

    // Joins every element with newlines while holding the deque's own monitor.
    private fun drainBufferText(): String {
        val raw = synchronized(target as ArrayDeque<*>) {
            (target as ArrayDeque<*>).joinToString("\n")
        }
        // Keeps only the first 500 characters. A 620-character join, for example, comes back as
        // 500 characters.
        return if (raw.length <= 500) raw else raw.take(500)
    }

    // Only adds indices. With add false the set is left untouched, and adding an index that is
    // already present changes nothing.
    fun flushSample(index: Int, add: Boolean) {
        val samples = target as SampleSet
        if (add) samples.add(index)
    }

    // Handles a binary element's payload for the extractor held in target. For ids 161 and 163 the
    // progress is kept in the extractor fields O, R_3, S and T: O goes 0 → 1 after the track
    // number is read, 1 → 2 after the header and sizes are read, and for id 163 back to 0 after
    // the samples. A call that stops partway therefore resumes at the same step on the next call.
    // Ids 165 and the listed track-level ids read or skip exactly contentSize bytes. Any other id
    // is rejected.
    @Throws(ParserException::class)
    fun parseElementData(id: Int, contentSize: Int, input: ExtractorInput) {
        val extractor = target as MatroskaExtractor
        val varintReader = extractor.b
        val tracks = extractor.c
        val seekIdBytes = extractor.k
        val blockHeader = extractor.i
        // Ids 161 and 163 share the header and lacing steps. They differ only in how samples are
        // handled, at 344.
        if (id == 161 || id == 163) {
            // O == 0 marks the start of a block. The track number is read as a varint of up to 8
            // bytes, and its byte length is kept in V_3 so later size sums can subtract it.
            if (extractor.O == 0) {
                extractor.U_3 = varintReader.readVarint(input, false, true, 8).toInt()
                extractor.V_3 = varintReader.length
                extractor.Q = -9223372036854775807L
                extractor.O = 1
                blockHeader.reset(0)
            }
            // Looked up by the track number read above. It stays valid on resumed calls because
            // U_3 persists.
            val track = tracks.get(extractor.U_3) as MatroskaTrack?
            if (track == null) {
                // The block belongs to no known track, so what remains after the varint is
                // skipped. For example, with contentSize 100 and V_3 1, 99 bytes are skipped. O is
                // reset so the next block starts fresh.
                input.skipFully(contentSize - extractor.V_3)
                extractor.O = 0
                return
            }
            // a0 must be non-null. The !! throws a NullPointerException otherwise.
            track.a0!!
            if (extractor.O == 1) {
                // After k(input, 3), bytes 0–2 of blockHeader.data are used: bytes 0 and 1 form
                // the timecode at 334, and byte 2 holds the flag bits.
                extractor.k(input, 3)
                // Takes bits 1–2 of the flag byte. Flags 0x02 give 1, 0x04 give 2 and 0x06 give 3.
                val lacing = (blockHeader.data[2].toInt() and 6) shr 1
                // No lacing means one sample that fills the rest. With contentSize 100 and V_3 1
                // its size is 100 - 1 - 3 = 96.
                if (lacing == 0) {
                    extractor.S = 1
                    // T is reused across blocks and replaced only when too short, growing to the
                    // larger of double its size or S. Entries beyond S may therefore hold values
                    // from earlier blocks.
                    extractor.T = (extractor.T ?: IntArray(1))
                        .let {
                            if (it.size < extractor.S) {
                                IntArray(maxOf(it.size * 2, extractor.S))
                            } else {
                                it
                            }
                        }
                    extractor.T!![0] = contentSize - extractor.V_3 - 3
                } else {
                    extractor.k(input, 4)
                    // Byte 3 holds the sample count minus one. A value of 0x02 means 3 samples.
                    extractor.S = (blockHeader.data[3].toInt() and 0xFF) + 1
                    extractor.T = (extractor.T ?: IntArray(extractor.S))
                        .let {
                            if (it.size < extractor.S) {
                                IntArray(maxOf(it.size * 2, extractor.S))
                            } else {
                                it
                            }
                        }
                    // Fixed-size lacing divides the remainder evenly, and integer division drops
                    // any leftover. For example, (100 - 1 - 4) / 3 = 31 for each sample.
                    if (lacing == 2) {
                        val sampleSize = (contentSize - extractor.V_3 - 4) / extractor.S
                        Arrays.fill(extractor.T!!, 0, extractor.S, sampleSize)
                    } else if (lacing == 1) {
                        // Xiph lacing: each size is a run of 255 bytes ended by a smaller byte
                        var index = 0
                        var total = 0
                        // offset counts the header bytes consumed so far: 4 covers the timecode,
                        // flags and count bytes.
                        var offset = 4
                        while (index < extractor.S - 1) {
                            extractor.T!![index] = 0
                            do {
                                // offset is increased before k(input, offset), and the byte read
                                // is data[offset - 1]. Each size byte is therefore pulled in just
                                // before it is read.
                                offset++
                                extractor.k(input, offset)
                                val byteValue = blockHeader.data[offset - 1].toInt() and 0xFF
                                // Sizes bytes 255 and 10 add up to 265. A lone byte 40 gives 40.
                                extractor.T!![index] += byteValue
                            } while (byteValue == 255)
                            total += extractor.T!![index]
                            index++
                        }
                        // The last sample takes whatever the earlier sizes and header leave. For
                        // example, contentSize 300, V_3 1, sizes 265 and 20 (offset 7, total 285)
                        // give 300 - 1 - 7 - 285 = 7.
                        extractor.T!![extractor.S - 1] =
                            contentSize - extractor.V_3 - offset - total
                    } else if (lacing == 3) {
                        // EBML lacing: first size is absolute, later ones are signed differences
                        var index = 0
                        var total = 0
                        var offset = 4
                        while (index < extractor.S - 1) {
                            extractor.T!![index] = 0
                            // data[offset] is the leading byte of this size's varint, and next
                            // indexes the first byte after it.
                            var next = offset + 1
                            extractor.k(input, next)
                            // A zero leading byte has no marker bit, so no varint width can be
                            // found.
                            if (blockHeader.data[offset].toInt() == 0) {
                                throw ParserException.createForMalformedContainer("No valid varint length mask found", null)
                            }
                            var value = 0L
                            var end = next
                            // The width is the number of zero bits before the first set bit.
                            // Marker 0x80 gives width 0 and marker 0x40 gives width 1.
                            for (width in 0 until 8) {
                                val mask = 1 shl (7 - width)
                                if (blockHeader.data[offset].toInt() and mask != 0) {
                                    end = next + width
                                    extractor.k(input, end)
                                    // The marker bit is cleared, and the width bytes that follow
                                    // are appended big-endian. For example, 0x41 0x00 gives 1,
                                    // then (1 shl 8) or 0 = 256.
                                    value = (blockHeader.data[offset].toInt() and 0xFF and mask.inv()).toLong()
                                    while (next < end) {
                                        value = value shl 8 or (blockHeader.data[next].toLong() and 0xFF)
                                        next++
                                    }
                                    if (index > 0) {
                                        // Sizes after the first are signed differences, stored
                                        // with a bias of 2^(7·width+6) - 1. For width 0 the bias
                                        // is 63, so byte 0xC0 gives 64 - 63 = 1 and byte 0x80
                                        // gives -63.
                                        value -= (1L shl width * 7 + 6) - 1L
                                    }
                                    break
                                }
                            }
                            // The range is checked on the Long before toInt, so an oversized value
                            // is rejected rather than wrapped.
                            if (value < Int.MIN_VALUE || value > Int.MAX_VALUE) {
                                throw ParserException.createForMalformedContainer("EBML lacing sample size out of range.", null)
                            }
                            var sampleSize = value.toInt()
                            val sizes = extractor.T!!
                            if (index != 0) {
                                // The difference is applied to the previous size. A previous size
                                // of 100 with a difference of -63 gives 37.
                                sampleSize += sizes[index - 1]
                            }
                            sizes[index] = sampleSize
                            total += sampleSize
                            // end is the index just past this varint's bytes, and it becomes
                            // offset for the next leading byte.
                            index++
                            offset = end
                        }
                        // As with Xiph lacing, the last sample gets the remainder after the header
                        // bytes and the summed sizes.
                        extractor.T!![extractor.S - 1] =
                            contentSize - extractor.V_3 - offset - total
                    } else {
                        throw ParserException.createForMalformedContainer("Unexpected lacing value: $lacing", null)
                    }
                }
                // Byte 0 is sign-extended, so the timecode is a signed 16-bit value. Bytes 0x01
                // 0x00 give 256, and bytes 0xFF 0xFE give -2.
                val timecode =
                    (blockHeader.data[0].toInt() shl 8) or (blockHeader.data[1].toInt() and 0xFF)
                val clusterTime = extractor.M
                // M is set by integer id 231 in handleIntegerElement, so that element must come
                // first for this sum to use it.
                extractor.P = extractor.m(timecode.toLong()) + clusterTime
                // W is 1 when track.e equals 1, or when the id is 163 and flag bit 0x80 is set.
                // Otherwise W is 0. For example, id 163 with flags 0x80 and track.e 2 gives 1, and
                // id 161 with track.e 2 gives 0.
                extractor.W = if (track.e != 1 &&
                    (id != 163 || (blockHeader.data[2].toInt() and 0x80) != 0x80)
                ) 0 else 1
                // O moves to 2 and the sample cursor restarts at the first sample, so the loops
                // below start from index 0.
                extractor.O = 2
                extractor.R_3 = 0
            }
            if (id == 163) {
                // Each sample is read through n and handed to h. Its time is P plus R_3 · track.f
                // / 1000, so sample 2 with f = 20000 lands 40 after P. R_3 rises after each
                // sample, so a call cut short resumes at the next sample.
                while (extractor.R_3 < extractor.S) {
                    val sampleBytes = extractor.n(
                        input,
                        track,
                        extractor.T!![extractor.R_3],
                        false
                    )
                    val blockTime = extractor.P
                    extractor.h(
                        track,
                        extractor.R_3 * track.f / 1000 + blockTime, extractor.W, sampleBytes, 0
                    )
                    extractor.R_3++
                }
                // Only after all samples of a 163 block does O return to 0, ready for the next
                // block.
                extractor.O = 0
            } else {
                // Id 161 stores n's return value back into each size slot and leaves O at 2. This
                // keeps the state the id 165 branch requires.
                while (extractor.R_3 < extractor.S) {
                    val sizes = extractor.T!!
                    sizes[extractor.R_3] =
                        extractor.n(
                            input,
                            track,
                            sizes[extractor.R_3],
                            true
                        )
                    extractor.R_3++
                }
            }
        } else if (id == 165) {
            // Id 165 acts only while O is 2, which the id 161 path leaves in place. In any other
            // state its payload is not read here.
            if (extractor.O == 2) {
                val track = tracks.get(extractor.U_3) as MatroskaTrack?
                val additionalId = extractor.X
                val additionalData = extractor.p
                // The data is kept only when X, set by integer id 238, is 4 and the track's c, set
                // by string id 134, is "V_VP9". Otherwise the payload is skipped. The !! throws if
                // the block's track number had no track.
                if (additionalId == 4 && "V_VP9" == track!!.c) {
                    additionalData.reset(contentSize)
                    input.readFully(additionalData.data, 0, contentSize)
                } else {
                    input.skipFully(contentSize)
                }
            }
        } else {
            when (id) {
                16877 -> {
                    extractor.g(id)
                    val current = extractor.y
                    val codec = current.h
                    // The bytes are kept only when y.h, set by integer id 16871, is one of these
                    // two values. Otherwise the payload is skipped.
                    if (codec != 1685485123 && codec != 1685480259) {
                        input.skipFully(contentSize)
                    } else {
                        val bytes = ByteArray(contentSize)
                        current.P = bytes
                        input.readFully(bytes, 0, contentSize)
                    }
                }
                16981 -> {
                    extractor.g(id)
                    val bytes = ByteArray(contentSize)
                    extractor.y.j = bytes
                    input.readFully(bytes, 0, contentSize)
                }
                18402 -> {
                    // The payload is read in full first. It then becomes the key bytes of a
                    // TrackOutput.CryptoData with mode 1 and zero block counts.
                    val bytes = ByteArray(contentSize)
                    input.readFully(bytes, 0, contentSize)
                    extractor.g(id)
                    extractor.y.k = TrackOutput.CryptoData(1, bytes, 0, 0)
                }
                21419 -> {
                    // The array is zeroed and the payload is right-aligned in 4 bytes, then read
                    // big-endian. A 2-byte payload 0x12 0x34, for example, becomes 0x00001234.
                    // Payloads longer than 4 bytes give a negative offset.
                    Arrays.fill(seekIdBytes.data, 0.toByte())
                    input.readFully(seekIdBytes.data, 4 - contentSize, contentSize)
                    seekIdBytes.setPosition(0)
                    extractor.A = seekIdBytes.readUnsignedInt().toInt()
                }
                25506 -> {
                    extractor.g(id)
                    val bytes = ByteArray(contentSize)
                    extractor.y.l = bytes
                    input.readFully(bytes, 0, contentSize)
                }
                30322 -> {
                    extractor.g(id)
                    val bytes = ByteArray(contentSize)
                    extractor.y.x = bytes
                    input.readFully(bytes, 0, contentSize)
                }
                else -> throw ParserException.createForMalformedContainer("Unexpected id: $id", null)
            }
        }
    }

    // target is expected to be another TaggedDispatcher wrapping a ResultHolder. Clearing
    // publishes a null result, while onReady publishes a Binding.
    override fun onCleared(placeholder: Any?) {
        val holder = (target as TaggedDispatcher).target as ResultHolder
        holder.result = null
        holder.publish()
    }

    /**
     * storage_clean#deleteCategories: deletes the categories with the given ids through the
     * storage cleaner held in target, and replies with the per-category results; a cancelled run
     * and a failure get their own replies, as the size measurement does.
     */
    fun deleteCategories(result: MethodChannel.Result, ids: List<*>) {
        try {
            // Every id must be a String. A non-String element throws a ClassCastException, which
            // the Throwable branch reports through ErrorReporter. All three replies are posted to
            // the main thread under the same tag.
            val outcome = (target as StorageCleaner).cleanCategories(ids.map { it as String })
            RuntimeSupport.postToMain("bririlor/storage_clean#deleteCategories", ResultCallbackTask(result, outcome, 15))
        } catch (e: EngineException) {
            RuntimeSupport.postToMain("bririlor/storage_clean#deleteCategories", StatusCallbackTask(result, 2))
        } catch (e: Throwable) {
            RuntimeSupport.postToMain("bririlor/storage_clean#deleteCategories", ErrorReporter(result, e, 8))
        }
    }

    // Captures one incident within fixed budgets measured with elapsedRealtime: components must
    // finish within 1200 ms of the start and the core record within 1500 ms. It journals a start
    // event and flushes, reads and writes each component, writes a provisional core record,
    // journals a done event, flushes again, then writes the final core record. Each failure is
    // journaled through recordComponentFailure and marks the result partial. The method does not
    // throw for task outcomes; failures are returned in the IncidentResult.
    fun captureIncident(
        trigger: String?,
        turnId: String?,
        appRunId: String,
        journal: IncidentJournal,
        components: List<SnapshotComponent>,
        unavailable: Set<String>,
    ): IncidentResult {
        val runner = target as TaskRunner
        val startedAt = SystemClock.elapsedRealtime()
        val coreDeadline = startedAt + 1500L
        val componentDeadline = 1200L + startedAt
        // A trigger outside IncidentIds.knownTriggers, or a null trigger, is recorded as
        // "unknown".
        val safeTrigger =
            if (trigger != null && IncidentIds.knownTriggers.contains(trigger)) trigger else "unknown"
        // sanitize may return null. The run id then falls back to "unknown", and the turn id stays
        // null.
        val safeRunId = IncidentIds.sanitize(appRunId) ?: "unknown"
        val safeTurnId = IncidentIds.sanitize(turnId)
        // The id part is sanitized again and cut to 16 characters, so a long run id only shortens
        // the incident id.
        val runIdPart = (IncidentIds.sanitize(safeRunId) ?: "unknown").take(16)
        // The shared counter is written in base 36. For example, 35 becomes "z" and 36 becomes
        // "10".
        val sequence = IncidentIds.sequence.incrementAndGet().toString(36)
        val randomPart = UUID.randomUUID().toString().replace("-", "").take(12)
        // The id has the shape inc_<up to 16 chars>_<base-36 sequence>_<12 chars of a random UUID
        // without dashes>.
        val incidentId = "inc_${runIdPart}_${sequence}_$randomPart"
        val failed = LinkedHashSet<String>()
        // Components the caller already marks unavailable are listed first, in sorted order, and
        // make the result partial from the start.
        failed.addAll(unavailable.sorted())
        val partial = Ref.BooleanRef()
        partial.element = failed.isNotEmpty()
        // emitEvent reports success as a Boolean. A thrown exception is treated the same as false.
        val started = try {
            journal.emitEvent(
                "incident_started", safeTurnId, incidentId,
                mapOf("trigger" to safeTrigger, "severity" to "error"),
            )
        } catch (e: Throwable) {
            false
        }
        if (!started) {
            recordComponentFailure(partial, failed, journal, safeTurnId, incidentId, "incident_started", "write_failed")
        }
        // The start flush runs on the durable executor, within whatever remains of the component
        // budget.
        val startFlush = runner.run(
            runner.durableExecutor as ThreadPoolExecutor,
            remainingBudget(componentDeadline),
            FallbackResult(5),
            FlushTask(journal, 0),
        )
        // Only a Completed result holding true counts as flushed. Completed(false) is journaled as
        // flush_failed.
        if (!(startFlush is Completed && startFlush.value as Boolean)) {
            recordComponentFailure(
                partial, failed, journal, safeTurnId, incidentId,
                "started_flush", failureReason(startFlush, "flush_failed"),
            )
        }
        var componentCount = 0
        for (component in components) {
            // The budget is recomputed for each component, so slow early components shrink the
            // time left for later ones.
            val budget = remainingBudget(componentDeadline)
            // With 5 ms or less left the component is not started. The loop still continues, so
            // every remaining component is journaled as skipped_budget. For example, at 1197 ms
            // elapsed only 3 ms remain.
            if (budget <= 5L) {
                recordComponentFailure(partial, failed, journal, safeTurnId, incidentId, component.name, "skipped_budget")
                continue
            }
            // Reads run on the work executor. The reader receives the same component deadline and
            // this instance.
            val read = runner.run(
                runner.workExecutor as ThreadPoolExecutor,
                budget,
                FallbackResult(5),
                ComponentReader(1, componentDeadline, component, this),
            )
            if (read is Completed) {
                // A read that finished after the deadline is still treated as a timeout, and its
                // data is discarded.
                if (SystemClock.elapsedRealtime() > componentDeadline) {
                    recordComponentFailure(partial, failed, journal, safeTurnId, incidentId, component.name, "timeout")
                } else {
                    @Suppress("UNCHECKED_CAST")
                    val data = read.value as Map<String, Any?>
                    // The snapshot gets incidentId added. Because the added pair is on the right
                    // of the plus, it replaces any incidentId key in the data. The write is
                    // non-durable and bounded by the component deadline.
                    val written = writeSnapshotFile(
                        journal, component.snapshotPath, data + ("incidentId" to incidentId), componentDeadline, false,
                    )
                    // A component is counted as soon as its file is written. A later failure to
                    // journal its network event adds a failure but leaves the count unchanged.
                    if (written is Completed && written.value as Boolean) {
                        componentCount++
                        try {
                            journal.emitNetworkSnapshot(component.name, safeTurnId, incidentId, data)
                        } catch (e: Throwable) {
                            recordComponentFailure(
                                partial, failed, journal, safeTurnId, incidentId, component.name, "event_write_failed",
                            )
                        }
                        continue
                    }
                    recordComponentFailure(
                        partial, failed, journal, safeTurnId, incidentId,
                        component.name, failureReason(written, "write_failed"),
                    )
                }
            } else if (read == TimedOut) {
                recordComponentFailure(partial, failed, journal, safeTurnId, incidentId, component.name, "timeout")
            } else if (read == Saturated) {
                recordComponentFailure(partial, failed, journal, safeTurnId, incidentId, component.name, "runner_saturated")
            } else {
                // Any TaskResult other than the four handled kinds throws instead of being
                // journaled.
                if (read != Failed) {
                    throw NoWhenBranchMatchedException()
                }
                recordComponentFailure(partial, failed, journal, safeTurnId, incidentId, component.name, "exception")
            }
        }
        // Provisional core record, overwritten by the final one below
        val closing = writeSnapshotFile(
            journal,
            "incident.json",
            mapOf(
                "incidentId" to incidentId,
                "trigger" to safeTrigger,
                "turnId" to safeTurnId,
                "partial" to true,
                "durable" to false,
                "durabilityScope" to "file_fsync_atomic_publish",
                "phase" to "closing",
                "durationMs" to 1500L,
                "durationScope" to "budget_ceiling_until_final_core",
                "componentCount" to componentCount,
                "appRunId" to safeRunId,
                "unavailableComponents" to failed.toList().sorted(),
            ),
            coreDeadline,
            true,
        )
        // If the provisional core record fails, the failure is journaled as incident_core, but the
        // capture continues to the done event and the final record.
        if (!(closing is Completed && closing.value as Boolean)) {
            recordComponentFailure(
                partial, failed, journal, safeTurnId, incidentId,
                "incident_core", failureReason(closing, "write_failed"),
            )
        }
        // The elapsed time is clamped at zero before it goes into the done event.
        var elapsedSoFar = SystemClock.elapsedRealtime() - startedAt
        if (elapsedSoFar < 0L) {
            elapsedSoFar = 0L
        }
        val done = try {
            journal.emitEvent(
                "incident_snapshot_done", safeTurnId, incidentId,
                mapOf(
                    "partial" to partial.element,
                    "durationMs" to elapsedSoFar,
                    "componentCount" to componentCount,
                ),
            )
        } catch (e: Throwable) {
            false
        }
        if (!done) {
            recordComponentFailure(partial, failed, journal, safeTurnId, incidentId, "incident_done", "write_failed")
        }
        // The final flush is bounded by the core deadline, not the component one, so it can use
        // the extra 300 ms.
        val finalFlush = runner.run(
            runner.durableExecutor as ThreadPoolExecutor,
            remainingBudget(coreDeadline),
            FallbackResult(5),
            FlushTask(journal, 1),
        )
        val flushed = finalFlush is Completed && finalFlush.value as Boolean
        if (!flushed) {
            recordComponentFailure(
                partial, failed, journal, safeTurnId, incidentId,
                "final_flush", failureReason(finalFlush, "flush_failed"),
            )
        }
        if (!done || !flushed) {
            partial.element = true
        }
        // The duration is clamped to the 1500 ms budget. For example, 1720 ms is recorded as 1500.
        val duration = (SystemClock.elapsedRealtime() - startedAt).coerceIn(0L, 1500L)
        // The final record rewrites incident.json with the real partial flag, durability, duration
        // and failure list, all gathered after the final flush.
        val finalWrite = writeSnapshotFile(
            journal,
            "incident.json",
            mapOf(
                "incidentId" to incidentId,
                "trigger" to safeTrigger,
                "turnId" to safeTurnId,
                "partial" to partial.element,
                "durable" to (flushed && done),
                "durabilityScope" to "file_fsync_atomic_publish",
                "phase" to "final",
                "durationMs" to duration,
                "durationScope" to "through_final_flush_before_core_commit",
                "componentCount" to componentCount,
                "appRunId" to safeRunId,
                "unavailableComponents" to failed.toList().sorted(),
            ),
            coreDeadline,
            true,
        )
        val committed = finalWrite is Completed && finalWrite.value as Boolean
        if (!committed) {
            recordComponentFailure(
                partial, failed, journal, safeTurnId, incidentId,
                "incident_core", failureReason(finalWrite, "write_failed"),
            )
        }
        // Durable requires all three of the final commit, the done event and the final flush.
        // Partial is true whenever any failure was recorded or durability is missing.
        val durable = committed && done && flushed
        val partialResult = partial.element || !durable
        // If the final core record was not committed, the reported duration falls back to the 1500
        // ms ceiling. The elapsed time is returned unclamped, except that negative values become
        // 0.
        val reportedDuration = if (committed) duration else 1500L
        val elapsed = SystemClock.elapsedRealtime() - startedAt
        return IncidentResult(
            incidentId,
            partialResult,
            durable,
            if (elapsed < 0L) 0L else elapsed,
            reportedDuration,
            failed.toList().sorted(),
        )
    }

    // Has no work to do for this callback.
    override fun onIdle() {}

    // Kind 12 routes events to a Tracker and swallows any Exception. Every other kind treats
    // target as a WifiScanner and logs failures under "WifiScanner". Event numbers not listed are
    // ignored.
    override fun onDeviceEvent(payload: Any?, event: Int, arg1: Int, arg2: Int) {
        when (kind) {
            12 -> {
                try {
                    val tracker = target as Tracker
                    when (event) {
                        // Event 1 carries a TrackerEvent payload, and events 2 and 3 both refresh
                        // the tracker.
                        1 -> tracker.handle(payload as TrackerEvent)
                        2 -> tracker.refresh()
                        3 -> tracker.refresh()
                        4 -> tracker.owner as TaggedDispatcher
                    }
                } catch (e: Exception) {
                    // best-effort
                }
            }

            else -> when (event) {
                // Event 0 registers the scanner's Wi-Fi and cell listeners on the scanner's
                // handle, starts a scan, then records the timestamp of the current snapshot.
                0 -> {
                    try {
                        val scanner = target as WifiScanner
                        val wifiService = r0_2.d.f()
                        (wifiService as WifiServiceImpl).registerScanReceiver(
                            scanner.wifiListener,
                            scanner.scanHelper.extra as DeviceHandle,
                        )
                        val locationService = r0_2.d.c()
                        (locationService as LocationServiceImpl).registerStateCallback(
                            scanner.cellListener,
                            scanner.scanHelper.extra as DeviceHandle,
                        )
                        WifiScanner.scan(target as WifiScanner)
                        val current = target as WifiScanner
                        r0_2.d.f() as WifiServiceImpl
                        val snapshot = current.snapshot()
                        // With no snapshot the timestamp is set to -1, and ReceiverBinding
                        // receives null instead of a list.
                        current.scanRequestedAt = if (snapshot != null) {
                            snapshot.timestamp
                        } else {
                            -1L
                        }
                        ReceiverBinding.getInstance().onWifis(snapshot?.items)
                    } catch (e: Throwable) {
                        Logs.error("WifiScanner", e)
                    }
                }

                // Event 1 resets the scanner.
                1 -> {
                    try {
                        // reset also clears the scanner's results.
                        WifiScanner.reset(target as WifiScanner)
                    } catch (e: Throwable) {
                        Logs.error("WifiScanner", e)
                    }
                }

                // Event 2 only starts a scan, without registering listeners or publishing results.
                2 -> {
                    try {
                        WifiScanner.scan(target as WifiScanner)
                    } catch (e: Throwable) {
                        Logs.error("WifiScanner", e)
                    }
                }
            }
        }
    }

    // Applies one integer element to the extractor held in target. Some ids only check a supported
    // value and throw a ParserException otherwise. Others store a mapped or raw value in the
    // extractor or in its current track y. Ids 240, 241, 179 and 247 are ignored once z is true,
    // which handleMasterElement sets when it emits an unseekable seek map. Ids not listed are
    // ignored.
    @Throws(ParserException::class)
    fun handleIntegerElement(id: Int, value: Long) {
        val extractor = target as MatroskaExtractor
        when (id) {
            240 -> {
                // Only the first value is kept, because the field is written only while it still
                // holds -1. handleMasterElement id 183 resets it to -1.
                if (!extractor.z) {
                    extractor.f(id)
                    if (extractor.H == -1L) {
                        extractor.H = value
                    }
                }
            }
            241 -> {
                if (!extractor.z) {
                    extractor.f(id)
                    if (extractor.G == -1L) {
                        extractor.G = value
                    }
                }
            }
            20529 -> {
                if (value != 0L) {
                    throw ParserException.createForMalformedContainer("ContentEncodingOrder $value not supported", null)
                }
            }
            20530 -> {
                if (value != 1L) {
                    throw ParserException.createForMalformedContainer("ContentEncodingScope $value not supported", null)
                }
            }
            131 -> {
                extractor.g(id)
                // The values are remapped: 1 becomes 2, 2 becomes 1, 17 becomes 3 and 33 becomes
                // 5. Any other value becomes -1.
                extractor.y.e = when (value.toInt()) {
                    1 -> 2
                    2 -> 1
                    17 -> 3
                    33 -> 5
                    else -> -1
                }
            }
            136 -> {
                extractor.g(id)
                extractor.y.Y = value == 1L
            }
            155 -> extractor.Q = extractor.m(value)
            159 -> {
                extractor.g(id)
                extractor.y.Q = value.toInt()
            }
            176 -> {
                extractor.g(id)
                extractor.y.n = value.toInt()
            }
            179 -> {
                if (!extractor.z) {
                    extractor.f(id)
                    extractor.E = extractor.m(value)
                }
            }
            186 -> {
                extractor.g(id)
                extractor.y.o = value.toInt()
            }
            215 -> {
                extractor.g(id)
                extractor.y.d = value.toInt()
            }
            // M is the base that parseElementData adds to each block's timecode at 337.
            231 -> extractor.M = extractor.m(value)
            // X is compared with 4 in parseElementData's id 165 branch.
            238 -> extractor.X = value.toInt()
            247 -> {
                if (!extractor.z) {
                    extractor.f(id)
                    extractor.F = value.toInt()
                }
            }
            251 -> extractor.Y = true
            16871 -> {
                extractor.g(id)
                extractor.y.h = value.toInt()
            }
            16980 -> {
                if (value != 3L) {
                    throw ParserException.createForMalformedContainer("ContentCompAlgo $value not supported", null)
                }
            }
            17029 -> {
                // Only versions 1 and 2 are accepted. The other version checks below require an
                // exact value.
                if (value < 1L || value > 2L) {
                    throw ParserException.createForMalformedContainer("DocTypeReadVersion $value not supported", null)
                }
            }
            17143 -> {
                if (value != 1L) {
                    throw ParserException.createForMalformedContainer("EBMLReadVersion $value not supported", null)
                }
            }
            18401 -> {
                if (value != 5L) {
                    throw ParserException.createForMalformedContainer("ContentEncAlgo $value not supported", null)
                }
            }
            18408 -> {
                if (value != 1L) {
                    throw ParserException.createForMalformedContainer("AESSettingsCipherMode $value not supported", null)
                }
            }
            // s is the segment content position stored by handleMasterElement id 408125543, so B
            // becomes that position plus the given value.
            21420 -> extractor.B = value + extractor.s
            21432 -> {
                extractor.g(id)
                // Mapping: 0 stays 0, 1 becomes 2, 3 becomes 1 and 15 becomes 3. Any other value
                // leaves y.y as it was.
                when (value.toInt()) {
                    0 -> extractor.y.y = 0
                    1 -> extractor.y.y = 2
                    3 -> extractor.y.y = 1
                    15 -> extractor.y.y = 3
                }
            }
            21680 -> {
                extractor.g(id)
                extractor.y.q = value.toInt()
            }
            21682 -> {
                extractor.g(id)
                extractor.y.s = value.toInt()
            }
            21690 -> {
                extractor.g(id)
                extractor.y.r = value.toInt()
            }
            21930 -> {
                extractor.g(id)
                extractor.y.X = value == 1L
            }
            21938 -> {
                extractor.g(id)
                val current = extractor.y
                // z is set along with p. Id 21947 and master id 21968 also set z.
                current.z = true
                current.p = value.toInt()
            }
            21998 -> {
                extractor.g(id)
                extractor.y.g = value.toInt()
            }
            22186 -> {
                extractor.g(id)
                extractor.y.T = value
            }
            22203 -> {
                extractor.g(id)
                extractor.y.U = value
            }
            25188 -> {
                extractor.g(id)
                extractor.y.R_3 = value.toInt()
            }
            30114 -> extractor.Z = value
            30321 -> {
                extractor.g(id)
                // Only values 0–3 are copied. Any other value leaves y.t unchanged.
                when (value.toInt()) {
                    0 -> extractor.y.t = 0
                    1 -> extractor.y.t = 1
                    2 -> extractor.y.t = 2
                    3 -> extractor.y.t = 3
                }
            }
            2352003 -> {
                extractor.g(id)
                extractor.y.f = value.toInt()
            }
            2807729 -> extractor.t = value
            21945 -> {
                extractor.g(id)
                // Value 1 is stored as 2 and value 2 as 1. Any other value leaves y.C unchanged.
                when (value.toInt()) {
                    1 -> extractor.y.C = 2
                    2 -> extractor.y.C = 1
                }
            }
            21946 -> {
                extractor.g(id)
                // The media3 ColorInfo helpers return -1 for values they do not map. In that case
                // the existing field is kept.
                val transfer = ColorInfo.isoTransferCharacteristicsToColorTransfer(value.toInt())
                if (transfer != -1) {
                    extractor.y.B = transfer
                }
            }
            21947 -> {
                extractor.g(id)
                extractor.y.z = true
                val primaries = ColorInfo.isoColorPrimariesToColorSpace(value.toInt())
                if (primaries != -1) {
                    extractor.y.A = primaries
                }
            }
            21948 -> {
                extractor.g(id)
                extractor.y.D = value.toInt()
            }
            21949 -> {
                extractor.g(id)
                extractor.y.E = value.toInt()
            }
        }
    }

    // Handles the reply to an ephemeris request. Code 1 with a non-empty reply of the form
    // name;checksum either accepts a local file that verifies, or clears the directory and
    // downloads. An empty or malformed reply is ignored. Any other code reports a load failure.
    fun onEphemerisResponse(code: Int, response: String?) {
        if (code == 1) {
            if (!FileUtils.isEmpty(response)) {
                // CR and LF are removed anywhere in the reply, then leading and trailing control
                // characters and spaces are trimmed. Pattern.split drops trailing empty parts, so
                // a reply like "name;" yields one part.
                val parts = Pattern.compile(";").split(
                    response!!.replace(Regex("[\\r\\n]"), "").trim { it <= ' ' }
                )
                // Exactly two parts are required. A reply such as "a;b;c" is ignored without a
                // failure callback.
                if (parts.size == 2) {
                    val name = parts[0]
                    val checksum = parts[1]
                    if (!isPlainFileName(name)) {
                        return
                    }
                    val manager = target as EphemerisManager
                    // If the named file in the directory matches the checksum, it is adopted, and
                    // listeners get code 100 with the path, the name and true. No download
                    // happens.
                    if (EphemerisManager.verify(manager, manager.directory + "/" + name, checksum)) {
                        manager.fileName = name
                        manager.filePath = manager.directory + "/" + name
                        manager.notifyListeners(100, arrayOf(manager.filePath, name, java.lang.Boolean.TRUE))
                        return
                    }
                    // A failed check wipes the whole directory and recreates it before any
                    // download.
                    val directory = File(manager.directory)
                    FileUtils.delete(directory)
                    if (!directory.exists()) {
                        directory.mkdirs()
                    }
                    if (GnssConfig.ephemerisSource == 8) {
                        r0_2.f!!
                        // Whole seconds of the current time are shifted by a fixed offset and
                        // scaled back to milliseconds, then added to the parsed reference instant
                        // at 954.
                        val gpsMillis = ((System.currentTimeMillis() / 1000L + -315964782L) * 1000L).toDouble()
                        val format: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        // Hourly file of the previous hour, or the hour before early in the hour
                        val remoteName = try {
                            // SimpleDateFormat and Calendar both use the default time zone here,
                            // so the computed hour follows that zone.
                            val time = ((format.parse("1980-01-06 00:00:00")!!.time + gpsMillis) / 1000.0).toLong() * 1000L
                            val calendar = Calendar.getInstance()
                            calendar.time = Date(time - 3600000L)
                            var year = calendar.get(Calendar.YEAR)
                            var dayOfYear = calendar.get(Calendar.DAY_OF_YEAR)
                            var hour = calendar.get(Calendar.HOUR_OF_DAY)
                            // The minute checked is that of one hour ago, which is the same as the
                            // current minute. If it is 21 or less, the hour two back is used. At
                            // 10:15 the name uses hour 8, and at 10:40 it uses hour 9.
                            if (calendar.get(Calendar.MINUTE) <= 21) {
                                calendar.time = Date(time - 7200000L)
                                year = calendar.get(Calendar.YEAR)
                                dayOfYear = calendar.get(Calendar.DAY_OF_YEAR)
                                hour = calendar.get(Calendar.HOUR_OF_DAY)
                            }
                            // Year, zero-padded day of year and zero-padded hour are joined. Day 5
                            // and hour 7 become the parts 005 and 07 before .rnx.gz.
                            String.format("%d%03d%02d.rnx.gz", year, dayOfYear, hour)
                        } catch (e: Exception) {
                            Logs.error("EphemerisManager", e)
                            "null"
                        }
                        // For this source the computed name replaces the reply's name, but the
                        // reply's checksum is still passed.
                        EphemerisManager.download(manager, remoteName, checksum)
                        return
                    }
                    EphemerisManager.download(manager, name, checksum)
                }
            }
            return
        }
        // Any code other than 1 goes straight to onLoadFailed.
        EphemerisManager.onLoadFailed(target as EphemerisManager)
    }

    // Rejects an empty name, "." or "..", and any name with a slash, a backslash or a NUL
    // character. The name can then be appended to manager.directory as a single path element.
    private fun isPlainFileName(name: String): Boolean =
        name.isNotEmpty() && name != "." && name != ".." &&
            name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\u0000') < 0

    // Kind 2 sets up an FPS sensor manager. Every other kind treats target as a
    // SensorFeatureManager and builds its session, controller, binding and registry entry from the
    // ready device.
    override fun onLooperReady(device: DeviceHandle) {
        when (kind) {
            2 -> {
                (target as FpsSensorFeatureManager).fpsHandler = r0_2.c.a(device, null)
                (target as FpsSensorFeatureManager).running = true
                Logs.info("FpsSensorFeatureManager", "fps sensor init")
            }

            else -> {
                (target as SensorFeatureManager).session = r0_2.c.a(
                    device,
                    ResultHolder(3, target as SensorFeatureManager, device, false)
                )
                // The session is assigned before notify, so a thread woken from waiting on this
                // lock can already see it. notify wakes at most one waiting thread.
                synchronized((target as SensorFeatureManager).lock) {
                    ((target as SensorFeatureManager).lock as java.lang.Object).notify()
                }
                (target as SensorFeatureManager).controller = FeatureController(
                    (target as SensorFeatureManager).context,
                    device,
                    target as SensorFeatureManager
                )
                (target as SensorFeatureManager).binding = Binding(
                    device,
                    (target as SensorFeatureManager).listener
                )
                // Registration comes last, after session, controller and binding are all assigned.
                DeviceRegistry.instance.register((target as SensorFeatureManager).registration, device)
            }
        }
    }

    // Wraps the transition in a Binding with mode 2 and publishes it on the ResultHolder two
    // levels down. onCleared publishes null there instead.
    override fun onReady(resource: Any?, transition: LoadTransition) {
        val binding = Binding(transition, 2)
        val holder = (target as TaggedDispatcher).target as ResultHolder
        holder.result = binding
        holder.publish()
    }

    // Every value from the flow in target is emitted to the collector in order.
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // The upstream flow's values are forwarded to the collector as they come.
        @Suppress("UNCHECKED_CAST")
        (target as Flow<Any?>).collect { collector.emit(it) }
    }

    // Writes one file in two stages on the runner in target. A WriteTask first prepares the
    // content. If that succeeds within the deadline, a CommitTask publishes it. The durable flag
    // picks the durable executor and fallback variant 0; otherwise the work executor and variant 1
    // are used. Whenever the commit does not end in Completed(true), the prepared data is deleted.
    fun writeSnapshotFile(
        journal: IncidentJournal,
        fileName: String,
        attributes: Map<String, Any?>,
        deadline: Long,
        durable: Boolean,
    ): TaskResult {
        val runner = target as TaskRunner
        // Negative budgets become 0, so a past deadline still reaches the runner with zero time.
        var budget = deadline - SystemClock.elapsedRealtime()
        if (budget < 0L) {
            budget = 0L
        }
        val task = WriteTask(journal, fileName, attributes)
        val staged = if (durable) {
            runner.run(runner.durableExecutor as ThreadPoolExecutor, budget, WriteFallback(journal, 0), task)
        } else {
            runner.run(runner.workExecutor as ThreadPoolExecutor, budget, WriteFallback(journal, 1), task)
        }
        if (staged is Completed) {
            // A Completed result without a prepared write means there is nothing to clean up. It
            // is reported as Completed(false), which callers journal as write_failed.
            val pending = staged.value as PendingWrite? ?: return Completed(false)
            // If staging used up the deadline, the prepared write is deleted and no commit is
            // attempted.
            if (SystemClock.elapsedRealtime() >= deadline) {
                journal.deletePrepared(pending)
                return TimedOut
            }
            var remaining = deadline - SystemClock.elapsedRealtime()
            if (remaining < 0L) {
                remaining = 0L
            }
            if (remaining <= 0L) {
                journal.deletePrepared(pending)
                return TimedOut
            }
            try {
                // The commit task gets the same absolute deadline, as well as the remaining time
                // given to the runner.
                val commit = CommitTask(journal, pending, deadline)
                val committed = if (durable) {
                    runner.run(
                        runner.durableExecutor as ThreadPoolExecutor, remaining,
                        CommitFallback(journal, pending, 0), commit,
                    )
                } else {
                    runner.run(
                        runner.workExecutor as ThreadPoolExecutor, remaining,
                        CommitFallback(journal, pending, 1), commit,
                    )
                }
                // Only Completed(true) keeps the prepared data. Completed(false), TimedOut,
                // Saturated and Failed are returned after deleting it.
                if (committed is Completed && committed.value as Boolean) {
                    return committed
                }
                journal.deletePrepared(pending)
                return committed
            } catch (e: Throwable) {
                // A throw while committing also deletes the prepared write and is reported as
                // Failed.
                journal.deletePrepared(pending)
                return Failed
            }
        }
        // Staging outcomes other than Completed produced no prepared write, so they pass through
        // unchanged with nothing to delete.
        if (staged == TimedOut) {
            return TimedOut
        }
        if (staged == Saturated) {
            return Saturated
        }
        if (staged != Failed) {
            throw NoWhenBranchMatchedException()
        }
        return Failed
    }

    // Checks the current token in TokenRegistry against the verifier in target. Nothing changes
    // when there is no token or isHeld says it is held. An unknown result, or a settled result
    // that is not confirmed, gives Indeterminate. A settled, confirmed result releases the token
    // and gives Expired. An unsettled result releases the token only if the registry still holds
    // the same id and epoch and the token is still not held. Otherwise Unchanged is returned.
    fun resolveState(isHeld: (TokenId) -> Boolean): TokenCheck {
        val unchanged = Unchanged.INSTANCE
        val registry = TokenRegistry.current
        val state = registry.get()
        val id = state.id
        val epoch = state.epoch
        val key = TokenKey(id, epoch)
        if (id != TokenId.NONE && !isHeld(id)) {
            val verifier = target as TokenVerifier
            val verification = verifier.verify(false)
            val expiresAt = verification.expiresAt
            if (verification.state == VerificationState.UNKNOWN) {
                return Indeterminate(id, epoch, expiresAt)
            }
            if (verification.isSettled() && !verification.confirmed) {
                return Indeterminate(id, epoch, expiresAt)
            }
            if (verification.isSettled()) {
                TokenRegistry.release(id, epoch)
                // expiresAt must be non-null on a settled, confirmed verification. The !! throws
                // otherwise.
                return Expired(id, epoch, expiresAt!!)
            }
            // The registry is read again because verification may have taken time. If the epoch
            // moved, for example from 3 to 4, the newer token is left alone and Unchanged is
            // returned.
            val latest = registry.get()
            if (TokenKey(latest.id, latest.epoch) == key && !isHeld(id)) {
                TokenRegistry.release(id, epoch)
                return Released(id, epoch, verification.stale)
            }
        }
        return unchanged
    }

    override fun onRetry() {
        (target as Refresher).refresh()
    }

    override fun success(tag: String, message: String, detail: String) {
        (target as Logger).success(tag, message, detail)
    }

    // Kind 4 treats target as a byte array. It prefixes a 2-byte little-endian length and encodes
    // the whole buffer as Base64. Three bytes become 03 00 followed by the bytes, 5 bytes in all.
    // Lengths above 32767 wrap when cast to Short.
    override fun toString(): String = when (kind) {
        4 -> {
            val bytes = target as ByteArray
            val buffer = ByteBuffer.allocate(bytes.size + 2)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            buffer.putShort(bytes.size.toShort())
            buffer.put(bytes)
            AppUtils.encodeToBase64String(buffer.array())
        }

        else -> super.toString()
    }

    // Applies the start of a master element to the extractor in target. It resets fields for the
    // new element, creates the current track y for a track entry, records the single segment's
    // position and size, and may emit an unseekable seek map. j0 must already be set, because the
    // !! below throws otherwise.
    @Throws(ParserException::class)
    fun handleMasterElement(id: Int, contentPosition: Long, contentSize: Long) {
        val extractor = target as MatroskaExtractor
        extractor.j0!!
        when (id) {
            160 -> {
                extractor.Y = false
                extractor.Z = 0L
            }
            174 -> {
                // New track entry with its default values
                val track = MatroskaTrack()
                track.n = -1
                track.o = -1
                track.p = -1
                track.q = -1
                track.r = -1
                track.s = 0
                track.t = -1
                track.u = 0.0f
                track.v = 0.0f
                track.w = 0.0f
                track.x = null
                track.y = -1
                track.z = false
                track.A = -1
                track.B = -1
                track.C = -1
                track.D = 1000
                track.E = 200
                track.F = -1.0f
                track.G = -1.0f
                track.H = -1.0f
                track.I = -1.0f
                track.J = -1.0f
                track.K = -1.0f
                track.L = -1.0f
                track.M = -1.0f
                track.N = -1.0f
                track.O = -1.0f
                track.Q = 1
                track.R_3 = -1
                track.S = 8000
                track.T = 0L
                track.U = 0L
                track.W = false
                track.Y = true
                track.Z = "eng"
                extractor.y = track
                track.a = extractor.w
            }
            // Fields reset here are -1 sentinels that handleIntegerElement ids 240, 241 and 247
            // fill.
            183 -> {
                if (!extractor.z) {
                    extractor.f(id)
                    extractor.F = -1
                    extractor.G = -1L
                    extractor.H = -1L
                }
            }
            187 -> {
                if (!extractor.z) {
                    extractor.f(id)
                    extractor.E = -9223372036854775807L
                }
            }
            19899 -> {
                // A and B are reset before their child elements set them, through ids 21419 in
                // parseElementData and 21420 in handleIntegerElement.
                extractor.A = -1
                extractor.B = -1L
            }
            20533 -> {
                extractor.g(id)
                extractor.y.i = true
            }
            21968 -> {
                extractor.g(id)
                extractor.y.z = true
            }
            408125543 -> {
                val segmentStart = extractor.s
                // s is -1 before any segment. A second segment at the same position is accepted,
                // but one at a different position is rejected.
                if (segmentStart != -1L && segmentStart != contentPosition) {
                    throw ParserException.createForMalformedContainer("Multiple Segment elements not supported", null)
                }
                extractor.s = contentPosition
                extractor.r = contentSize
            }
            475249515 -> {
                if (!extractor.z) {
                    extractor.D = true
                }
            }
            524531317 -> {
                if (!extractor.z) {
                    // When d is true and K is known, only J is set. Otherwise an unseekable seek
                    // map with duration v is emitted and z becomes true, after which the z-guarded
                    // ids in handleIntegerElement and here are ignored.
                    if (extractor.d && extractor.K != -1L) {
                        extractor.J = true
                    } else {
                        extractor.j0.seekMap(SeekMap.Unseekable(extractor.v))
                        extractor.z = true
                    }
                }
            }
        }
    }

    @Throws(ParserException::class)
    fun handleStringElement(id: Int, value: String) {
        val extractor = target as MatroskaExtractor
        when (id) {
            // Sets the current track's c, which parseElementData compares with "V_VP9" for id 165
            // data.
            134 -> {
                extractor.g(id)
                extractor.y.c = value
            }
            17026 -> {
                // Only the two DocType strings are accepted. w becomes true only for "webm" and is
                // copied into each new track at 1196.
                if ("webm" != value && "matroska" != value) {
                    throw ParserException.createForMalformedContainer("DocType $value not supported", null)
                }
                extractor.w = value == "webm"
            }
            21358 -> {
                extractor.g(id)
                extractor.y.b = value
            }
            2274716 -> {
                extractor.g(id)
                extractor.y.Z = value
            }
        }
    }

    // Forwards to target cast to Logger, as error, info and success do.
    override fun warn(tag: String, message: String) {
        (target as Logger).warn(tag, message)
    }
}

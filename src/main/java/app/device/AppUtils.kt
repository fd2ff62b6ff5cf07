/*
 * Collects static helpers that callers reach through the companion object: Android version shims
 * for edge effects, rounded corners and notification channels, a parcel writer for length-prefixed
 * fields, Base64 and GF(2^128) byte routines, stream copying and a histogram summary. A location
 * path turns cell and Wi-Fi scan state into a LocationResult through native lookups, and the
 * sample methods feed cell and Wi-Fi readings into SignalCache under the companion's lock.
 * isWatchModel and isChinaDevice are filled lazily by isWatchOrCnDevice. The parcel helpers work
 * in pairs: writeHeaderStart before a value and writeHeaderEnd after it, so the length placeholder
 * gets patched.
 */
package app.device

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.view.Display
import android.widget.EdgeEffect
import location.cache.LocationCache
import app.cell.CdmaCell
import app.cell.CellInfo
import app.cell.GsmCell
import app.cell.LteCell
import app.cell.NrCell
import app.cell.WcdmaCell
import app.codec.Base64Tables
import app.config.AppEnvironment
import app.executor.StringUtils
import androidx.media3.extractor.ExtractorInput
import app.location.LocationResult
import logging.Logger
import androidx.media3.common.util.ParsableByteArray
import app.notice.PhoneOverlayController
import androidx.core.app.NotificationManagerCompat
import app.phone.ipc.WakeLockHolder
import app.phoneuse3.PhoneUseChannelFacts
import app.phoneuse3.PhoneUseNotificationLayers
import app.platform.ApiLevel
import app.reflect.SuppressedReflection
import app.scan.CellScanState
import app.scan.WifiScanState
import app.galretec.util.ApsLocator
import app.store.DataUpdater
import app.store.MigrationBlock
import app.tile.TileInfo
import androidx.core.view.RoundedCornerCompat
import androidx.core.widget.EdgeEffectCompat
import com.autonavi.jni.location.security.NativeCore
import com.google.crypto.tink.shaded.protobuf.r0_2
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale
import java.util.TreeMap
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.sin

abstract class AppUtils {
    abstract fun onReadingUpdate(type: Int, timestampNs: Long, values: FloatArray)

    companion object {
        // Cached result of the "cn.google" feature check; null until isWatchOrCnDevice first runs.
        @JvmField var isChinaDevice: Boolean? = null
        /** The "nl" section's paging, sync time and switches (ConfigLoadTask writes them). */
        @JvmField var pageSize = 0
        @JvmField var lastSyncTime = 0L
        @JvmField var loggingEnabled = false
        @JvmField var initialized = false
        @JvmField var useCache = false
        @JvmField var autoRefresh = false
        @JvmField var reportingEnabled = false
        /** The delayed write of the engine's cached records, made by the location thread. */
        @Volatile @JvmField var locationCache: events.DelayedTask? = null
        @JvmField var sliceB: Boolean? = null
        @JvmField var sliceC: Boolean? = null
        @JvmField var maxRetries = 10
        @JvmField var batchSize = 20
        @JvmField var lastUpdateInterval = 20L
        @JvmField var minSampleCount = 5
        @JvmField var cacheExpirySeconds = 21600L
        @JvmField var maxEntries = 20
        @JvmField var maxInSliceB = 4
        @JvmField var updateCount = 0L
        @JvmField var sdkVersion = "5.6"
        @JvmField var isInitialized = false
        @JvmField var isEnabled = true
        @JvmField var debugMode = false
        @JvmField var maxRadius = 100f
        @JvmField var gridTable: Array<IntArray>? = null
        @JvmField var isSliceBHandled = true
        @JvmField var enableSliceB = false
        @JvmField var autoReconnect = true
        @JvmField var sliceBSleepMs = 1000L
        @JvmField var sliceBReconnectKey = 10
        @JvmField var sliceBPortKey = 15
        @JvmField var foundSliceBPort = true
        @JvmField var foundSliceCPort = true
        // Tile that containsTilePoint tests points against, using its key, grid size, origin and
        // cell set; while it is null every test gives false.
        @JvmField var cachedSliceBNode: TileInfo? = null
        @Volatile @JvmField var cachedData: LocationCache? = null
        @Volatile @JvmField var sliceCNode: PhoneOverlayController? = null
        // Cached watch feature check, filled on the first isWatchOrCnDevice call and then kept.
        @JvmField var isWatchModel: Boolean? = null

        // From API 31 this returns the edge effect's current stretch distance; older versions have
        // no such value, so 0 is reported.
        @JvmStatic
        fun getEdgeDistance(effect: EdgeEffect): Float {
            return if (Build.VERSION.SDK_INT >= 31) {
                EdgeEffectCompat.getDistance(effect)
            } else {
                0f
            }
        }

        // On API 31+ copies the display's rounded corner at position into the compat type. Returns
        // null on older versions or when the display reports no corner there. A position outside
        // 0..3 throws IllegalArgumentException from require.
        @JvmStatic
        fun getRoundedCornerInfo(display: Display, position: Int): RoundedCornerCompat? {
            if (Build.VERSION.SDK_INT >= 31) {
                val rc = display.getRoundedCorner(position)
                if (rc != null) {
                    val pos = rc.position
                    require(pos in 0..3) { "Invalid position: $pos" }
                    return RoundedCornerCompat(pos, rc.radius, rc.center.x, rc.center.y)
                }
            }
            return null
        }

        // Signed bytes -128..-65 are 0x80..0xBF, the UTF-8 continuation bytes, so anything above
        // -65 starts a character: 0x41 (65) and 0xC3 (-61) pass, while 0x80 (-128) and 0xBF (-65)
        // fail.
        @JvmStatic
        fun isUtf8LeadByte(b: Byte): Boolean = b > -65

        // Each feature flag is looked up only once and then cached in the companion. The answer
        // depends only on the "cn.google" feature and API level 30 or higher, so a device with
        // that feature on API 29 gets false.
        @JvmStatic
        fun isWatchOrCnDevice(context: Context): Boolean {
            val pm = context.packageManager
            if (isWatchModel == null) {
                isWatchModel = pm.hasSystemFeature("android.hardware.type.watch")
            }
            val isWatch = isWatchModel!!

            if (isChinaDevice == null) {
                isChinaDevice = context.packageManager.hasSystemFeature("cn.google")
            }
            val isCn = isChinaDevice ?: false

            return isCn && Build.VERSION.SDK_INT >= 30
        }

        // Builds three nullable layers: app, channel and channel-group enablement. Null means that
        // layer could not be read, either because of an exception or because the channel is
        // missing. A channel with no group counts its group layer as enabled, and below API 28
        // groups are treated as not blocked.
        @JvmStatic
        fun getNotificationState(rawEncodeRequest: WakeLockHolder, localEdge: Boolean): PhoneUseNotificationLayers {
            val appNotificationsEnabled = runCatching {
                NotificationManagerCompat.from(rawEncodeRequest.context as Context).areNotificationsEnabled()
            }.getOrNull()

            val channel = runCatching {
                getPhoneUseChannelState(rawEncodeRequest, localEdge)
            }.getOrNull()
            val channelNotificationsEnabled = channel?.let { !it.blocked }

            // The group layer is null whenever the channel facts are null, so a missing channel
            // leaves both lower layers unknown.
            val groupNotificationsEnabled = if (channel == null) {
                null
            } else {
                val group = channel.groupId
                if (group == null) {
                    true
                } else {
                    // If getNotificationChannelGroup returns null the layer is null. Otherwise
                    // isBlocked is inverted, so true means enabled.
                    runCatching {
                        if (Build.VERSION.SDK_INT >= 28) {
                            rawEncodeRequest.notificationManager().getNotificationChannelGroup(group)?.isBlocked
                        } else {
                            false
                        }
                    }.getOrNull()?.not()
                }
            }

            return PhoneUseNotificationLayers(
                appNotificationsEnabled,
                channelNotificationsEnabled,
                groupNotificationsEnabled,
            )
        }

        // Returns how much of deltaDistance was consumed. Below API 31 the older onPull is applied
        // and the whole delta is reported as consumed.
        @JvmStatic
        fun onPullEdge(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            return if (Build.VERSION.SDK_INT >= 31) {
                EdgeEffectCompat.onPullDistance(effect, deltaDistance, displacement)
            } else {
                effect.onPull(deltaDistance, displacement)
                deltaDistance
            }
        }

        // Reads positions 0, 11, 12 and 21 of an already split field list. Missing or non-numeric
        // CPU fields count as 0, so a list holding only a state gives cpuTicks 0. rssKb is field
        // 21 times 4 (250 gives 1000) and stays null when that field is absent or non-numeric.
        @JvmStatic
        fun parseProcessStats(fields: List<String>): Map<String, Any?> {
            val state = fields.getOrNull(0)
            val utime = fields.getOrNull(11)?.toLongOrNull()
            val stime = fields.getOrNull(12)?.toLongOrNull()
            val rss = fields.getOrNull(21)?.toLongOrNull()

            return mapOf(
                "state" to state,
                "cpuTicks" to ((utime ?: 0L) + (stime ?: 0L)),
                "rssKb" to rss?.let { it * 4L },
            )
        }

        // When localEdge is true, the "phone_use_setup" channel is first created with high
        // importance, a localized name and description and no badge; any failure there is
        // swallowed by runCatching. The channel is then read back either way. It counts as blocked
        // when its importance is IMPORTANCE_NONE, and a missing channel gives null.
        @JvmStatic
        internal fun getPhoneUseChannelState(rawEncodeRequest: WakeLockHolder, localEdge: Boolean): PhoneUseChannelFacts? {
            if (localEdge) {
                runCatching {
                    val manager = rawEncodeRequest.notificationManager()
                    val context = rawEncodeRequest.context as Context
                    // These casts assume the holder's fields have these types. A wrong type throws
                    // ClassCastException, which runCatching discards.
                    @Suppress("UNCHECKED_CAST")
                    val contextProvider = rawEncodeRequest.contextProvider as (Context) -> Context
                    // String resources holding the setup channel's name and description
                    val localizedContext = contextProvider(context)
                    val channel = NotificationChannel(
                        "phone_use_setup",
                        localizedContext.getString(2131558494),
                        NotificationManager.IMPORTANCE_HIGH,
                    ).apply {
                        description = contextProvider(context).getString(2131558493)
                        setShowBadge(false)
                    }
                    manager.createNotificationChannel(channel)
                }
            }

            // This read is outside runCatching, so its exceptions reach the caller;
            // getNotificationState wraps the whole call for that reason.
            val channel = rawEncodeRequest.notificationManager().getNotificationChannel("phone_use_setup")
            return channel?.let {
                PhoneUseChannelFacts(
                    it.importance == NotificationManager.IMPORTANCE_NONE,
                    it.group,
                )
            }
        }

        // Walks atom headers using only peeks, so the input's read position is untouched. The
        // first atom must have the expected type, at least 8 payload bytes and an expected 4-byte
        // value at the start of its payload. Any mismatch, a truncated header or a size smaller
        // than its own header returns false.
        @JvmStatic
        fun findMoovAtom(input: ExtractorInput, headerAlreadyRead: Boolean): Boolean {
            val scratch = ParsableByteArray(16)
            var isFirstFtyp = true

            while (true) {
                // Each header is a 32-bit size followed by a 32-bit type. A size of 1 means a
                // 64-bit size follows, which makes the header 16 bytes.
                scratch.reset(8)
                if (!input.peekFully(scratch.data, 0, 8, true)) return false
                var atomSize = scratch.readUnsignedInt()
                val atomType = scratch.readInt()
                val headerSize: Int

                if (atomSize == 1L) {
                    if (!input.peekFully(scratch.data, 8, 8, true)) return false
                    atomSize = scratch.readUnsignedLongToLong()
                    headerSize = 16
                } else {
                    headerSize = 8
                }

                // This also rejects size 0 and sizes 2..7, which cannot hold their own header.
                if (atomSize < headerSize) return false

                // These are the payload bytes left after the header; for example, an atom of size
                // 24 with an 8-byte header leaves 16.
                var remainingToSkip = (atomSize - headerSize).toInt()
                if (isFirstFtyp) {
                    if (atomType != 1718909296 || remainingToSkip < 8) return false
                    scratch.reset(4)
                    input.peekFully(scratch.data, 0, 4, false)
                    if (scratch.readInt() != 1751476579) return false
                    // Without headerAlreadyRead, checking the first atom is enough and true is
                    // returned. With it, the 4 peeked bytes are subtracted and the rest of the
                    // first atom is skipped before the following atoms are scanned.
                    if (headerAlreadyRead) {
                        remainingToSkip -= 4
                        input.advancePeekPosition(remainingToSkip, false)
                        isFirstFtyp = false
                        continue
                    }
                } else if (atomType != 1836086884) {
                    if (remainingToSkip != 0) {
                        input.advancePeekPosition(remainingToSkip, false)
                    }
                    continue
                }
                return true
            }
        }

        // Compares only the first prefix.size bytes. A null prefix or a shorter array gives false,
        // and an empty prefix gives true.
        @JvmStatic
        fun startsWithBytes(bytes: ByteArray, prefix: ByteArray?): Boolean {
            if (prefix == null || bytes.size < prefix.size) return false
            return prefix.indices.all { bytes[it] == prefix[it] }
        }

        // A null value writes nothing, so the field is simply absent from the parcel. Otherwise
        // the binder is framed by writeHeaderStart and writeHeaderEnd.
        @JvmStatic
        fun writeStrongBinder(parcel: Parcel, header: Int, value: IBinder?) {
            if (value == null) return
            val pos = writeHeaderStart(parcel, header)
            parcel.writeStrongBinder(value)
            writeHeaderEnd(parcel, pos)
        }

        // Uses the same framing as writeStrongBinder; the value writes itself, with the given
        // flags, inside the length-prefixed region.
        @JvmStatic
        fun writeParcelable(parcel: Parcel, header: Int, value: Parcelable?, flags: Int) {
            if (value == null) return
            val pos = writeHeaderStart(parcel, header)
            value.writeToParcel(parcel, flags)
            writeHeaderEnd(parcel, pos)
        }

        // Null is skipped rather than written as a null string, so a reader sees the field as
        // missing.
        @JvmStatic
        fun writeString(parcel: Parcel, header: Int, value: String?) {
            if (value == null) return
            val pos = writeHeaderStart(parcel, header)
            parcel.writeString(value)
            writeHeaderEnd(parcel, pos)
        }

        // Writes the element count, then for each element a size int followed by its bytes; a null
        // element gets size 0 and no bytes. A null array writes nothing, while an empty array
        // still writes a header and a count of 0.
        @JvmStatic
        fun writeParcelableArray(parcel: Parcel, header: Int, values: Array<out Parcelable?>?, flags: Int) {
            val array = values ?: return
            val pos = writeHeaderStart(parcel, header)
            val count = array.size
            parcel.writeInt(count)
            for (i in 0 until count) {
                val value = array[i]
                if (value == null) {
                    parcel.writeInt(0)
                } else {
                    // The 1 is a placeholder at sizePos. Once the element is written, it is
                    // overwritten with the element's byte length, and the position is moved back
                    // to the end so later writes follow the element.
                    val sizePos = parcel.dataPosition()
                    parcel.writeInt(1)
                    val start = parcel.dataPosition()
                    value.writeToParcel(parcel, flags)
                    val end = parcel.dataPosition()
                    parcel.setDataPosition(sizePos)
                    parcel.writeInt(end - start)
                    parcel.setDataPosition(end)
                }
            }
            writeHeaderEnd(parcel, pos)
        }

        // Uses the same layout as writeParcelableArray, but every element is written with flags 0.
        @JvmStatic
        fun writeParcelableList(parcel: Parcel, header: Int, values: List<Parcelable?>?) {
            val list = values ?: return
            val pos = writeHeaderStart(parcel, header)
            val count = list.size
            parcel.writeInt(count)
            for (i in 0 until count) {
                val value = list[i]
                if (value == null) {
                    parcel.writeInt(0)
                } else {
                    val sizePos = parcel.dataPosition()
                    parcel.writeInt(1)
                    val start = parcel.dataPosition()
                    value.writeToParcel(parcel, 0)
                    val end = parcel.dataPosition()
                    parcel.setDataPosition(sizePos)
                    parcel.writeInt(end - start)
                    parcel.setDataPosition(end)
                }
            }
            writeHeaderEnd(parcel, pos)
        }

        // Writes the field id with its upper 16 bits all set, which marks that the real length
        // follows in the next int, then a 0 placeholder for that length. Returns the position just
        // after the placeholder, which writeHeaderEnd needs.
        @JvmStatic
        fun writeHeaderStart(parcel: Parcel, header: Int): Int {
            parcel.writeInt(header or -65536)
            parcel.writeInt(0)
            return parcel.dataPosition()
        }

        // Patches the placeholder 4 bytes before headerDataPosition with the number of bytes
        // written since. Example: a header written at 100 puts the placeholder at 104 and returns
        // 108; if the value ends at 128, 20 is stored at 104 and the position goes back to 128.
        @JvmStatic
        fun writeHeaderEnd(parcel: Parcel, headerDataPosition: Int) {
            val afterObj = parcel.dataPosition()
            parcel.setDataPosition(headerDataPosition - 4)
            parcel.writeInt(afterObj - headerDataPosition)
            parcel.setDataPosition(afterObj)
        }

        // Packs a small length into the upper 16 bits of the field word instead of writing a
        // separate length int. header must fit in the lower 16 bits and value in 16 bits, or the
        // two overlap.
        @JvmStatic
        fun writeShortHeader(parcel: Parcel, header: Int, value: Int) {
            parcel.writeInt(header or (value shl 16))
        }

        // Masks both halves to 32 unsigned bits so that a negative low cannot sign-extend over
        // high: high 1 and low -1 give 4294967296 + 4294967295 = 8589934591.
        @JvmStatic
        fun packLongs(high: Int, low: Int): Long =
            (low.toLong() and 4294967295L) or ((high.toLong() and 4294967295L) shl 32)

        /**
         * Returns [count, max, min, mean, q0.25, q0.5, q0.75] for a histogram of value -> count.
         */
        @JvmStatic
        fun computePercentiles(map: TreeMap<Double, Long>): ArrayList<Double> {
            var cnt = 0.0
            val result = Double.NaN
            var avg = 0.0

            val quantileStr = "0.25,0.5,0.75"
            // The quantiles are fixed at 0.25, 0.5 and 0.75, and the constant run type selects the
            // exact branch below.
            val quantilesArray = quantileStr.split(",").map { it.toDouble() }.toDoubleArray()
            val q = quantilesArray

            val runType = "e"
            val exact = runType.lowercase() == "exact" || runType.lowercase() == "e"
            // An empty map throws NoSuchElementException here, since firstKey and lastKey need at
            // least one entry.
            val maxV = map.lastKey() * 1.0
            val minV = map.firstKey() * 1.0

            val total = map.values.sum()
            // The extra slot after the quantiles holds the weighted mean; each quantile slot
            // starts as NaN.
            val valueRes = arrayOfNulls<Double>(q.size + 1)
            for (i in q.indices) {
                valueRes[i] = result
            }

            // The exact quantile q is the first key whose running count reaches q times the total.
            // For {1.0:1, 2.0:2, 3.0:1} the total is 4: after key 1 the count 1 meets 1.0, so
            // q0.25 is 1; after key 2 the count 3 meets 2.0 and 3.0, so q0.5 and q0.75 are 2. The
            // mean is 0.25 + 1.0 + 0.75 = 2.0, and the result is [4, 3, 1, 2, 1, 2, 2].
            if (exact) {
                var cumulative = 0
                var currentValueIndex = 0
                for ((key, count) in map) {
                    cumulative = (count + cumulative).toInt()
                    // Each key adds its share of the total, so avg ends as the count-weighted
                    // mean.
                    avg += ((count * 1.0) / total) * key

                    // The while loop lets one key satisfy several quantiles at once, as key 2 does
                    // in the example.
                    while (currentValueIndex < q.size && cumulative >= q[currentValueIndex] * total) {
                        valueRes[currentValueIndex] = key
                        currentValueIndex++
                    }
                }
                valueRes[q.size] = avg
            } else {
                var currentValueIndex = 0
                var lastKey = map.firstKey()
                for ((key, count) in map) {
                    cnt += count
                    avg += ((count * 1.0) / total) * key

                    // Interpolate between the previous and the current key
                    while (currentValueIndex < q.size && cnt >= q[currentValueIndex] * total + 0.5) {
                        val x = cnt - 0.5 - q[currentValueIndex] * total
                        if (key.equals(lastKey)) {
                            valueRes[currentValueIndex] = key
                        } else {
                            valueRes[currentValueIndex] = key - (key - lastKey) * (x / count)
                        }
                        currentValueIndex++
                    }
                    lastKey = key
                }

                while (currentValueIndex < q.size) {
                    valueRes[currentValueIndex] = map.lastKey() * 1.0
                    currentValueIndex++
                }
                valueRes[q.size] = avg
            }

            // The mean is read from the extra slot. The !! holds because every slot was filled
            // with NaN or a value.
            val retValueRaw = valueRes[quantilesArray.size]
            val ret = ArrayList<Double>()
            ret.add(total.toDouble())
            ret.add(maxV)
            ret.add(minV)
            ret.add(retValueRaw!!)

            for (i in quantilesArray.indices) {
                ret.add(valueRes[i]!!)
            }
            return ret
        }

        // Tries a cell lookup and a Wi-Fi lookup through NativeCore; each returns
        // "lat,lon,accuracy" text that is split into a LocationResult, and the Wi-Fi result wins
        // when both exist. Both results are stored back on the scan states, stats events are sent,
        // and the chosen result gets type code "1". Null means neither lookup produced a result.
        @JvmStatic
        fun buildLocationResult(rawEncodeRequest: CellScanState, localEdge: WifiScanState, clusterPoint: Int): LocationResult? {
            var selected: LocationResult? = null

            // The cell lookup runs only for an enabled scan with signalLevel above 60; a level of
            // exactly 60 skips it.
            val cachedResult = if (rawEncodeRequest.enabled && rawEncodeRequest.signalLevel > 60) {
                runCatching {
                    // Native failures are logged and turned into null. Text with fewer than three
                    // parts or non-numeric parts throws inside runCatching, which also yields
                    // null.
                    val h = try {
                        NativeCore.gcl(rawEncodeRequest.cellId, rawEncodeRequest.areaCode, rawEncodeRequest.networkType)
                    } catch (e: Throwable) {
                        Logger.logThrowable("a", e)
                        null
                    }
                    h?.let {
                        val parts = it.split(",")
                        LocationResult().apply {
                            time = System.currentTimeMillis()
                            setErrorCode(0.toString())
                            source = "file"
                            setLatitude(parts[0].toDouble())
                            setLongitude(parts[1].toDouble())
                            accuracy = parts[2].toInt()
                        }
                    }
                }.getOrNull()
            } else {
                null
            }

            val networkType = rawEncodeRequest.networkType
            // scanText is cast to StringBuilder, and an empty builder skips the Wi-Fi lookup.
            val wifiResult = if ((localEdge.scanText as StringBuilder).length > 0) {
                val scanList = (localEdge.scanText as StringBuilder).toString()
                // The cell fix, if there is one, is passed to the Wi-Fi lookup as a "lat,lon"
                // hint, which is why the cell lookup runs first.
                val cellPosition = cachedResult?.let { "${it.latitude},${it.longitude}" }
                runCatching {
                    val h = try {
                        NativeCore.gwl(scanList, localEdge.accessPointCount, clusterPoint, cellPosition, networkType)
                    } catch (e: Throwable) {
                        Logger.logThrowable("a", e)
                        null
                    }
                    h?.let {
                        val parts = it.split(",")
                        LocationResult().apply {
                            time = System.currentTimeMillis()
                            setErrorCode(0.toString())
                            source = "wifioff"
                            setLatitude(parts[0].toDouble())
                            setLongitude(parts[1].toDouble())
                            accuracy = parts[2].toInt()
                        }
                    }
                }.getOrNull()
            } else {
                null
            }

            // These are written even when null, which clears any earlier result on the scan
            // states.
            rawEncodeRequest.cachedResult = cachedResult
            localEdge.cachedResult = wifiResult
            if (wifiResult != null) {
                selected = wifiResult
            } else if (cachedResult != null) {
                selected = cachedResult
            }

            // The cell events are nested: they fire only for a non-empty cellKey, and each deeper
            // one also needs enabled and then a stored cell result.
            if (!StringUtils.isEmpty(rawEncodeRequest.cellKey)) {
                ApsLocator.sendStatsEvent(100501)
                if (rawEncodeRequest.enabled) {
                    ApsLocator.sendStatsEvent(100503)
                    if (rawEncodeRequest.cachedResult != null) {
                        ApsLocator.sendStatsEvent(100505)
                    }
                }
            }
            if (localEdge.scanCount > 0) {
                ApsLocator.sendStatsEvent(100502)
                val threshold = localEdge.accessPointCount
                if (threshold > 0) {
                    // Chooses between two events by whether the access point count reaches
                    // clusterPoint; for example, a count of 3 against a clusterPoint of 5 sends
                    // the second one.
                    ApsLocator.sendStatsEvent(if (threshold >= clusterPoint) 100504 else 100514)
                    if (localEdge.cachedResult != null) {
                        ApsLocator.sendStatsEvent(100506)
                    }
                }
            }

            selected?.let {
                it.typeCode = "1"
                try {
                    it.type = "1".toInt()
                } catch (e: Exception) {
                    // ignored, the type stays unchanged
                }
            }
            return selected
        }

        // Reads SignalCache's primaryEntries under the companion lock, which also guards
        // clearCaches, submitSamples and storeRecords.
        @JvmStatic
        @Synchronized
        fun lookupValue(key: Long): Short = SignalCache.lookup(SignalCache.getInstance().primaryEntries, key)

        // Each collection is cleared under its own lock object from the cache, in addition to the
        // companion lock.
        @JvmStatic
        @Synchronized
        fun clearCaches() {
            val cache = SignalCache.getInstance()
            synchronized(cache.primaryLock) {
                cache.primaryEntries.clear()
            }
            synchronized(cache.secondaryLock) {
                cache.secondaryEntries.clear()
            }
        }

        // Converts each supported cell into a CellEntry of area, cell id, signal level and
        // timestamp, then hands the batch to SignalCache in one call. Null or empty input returns
        // without touching the cache.
        @JvmStatic
        @Synchronized
        fun submitSamples(samples: List<CellInfo>?) {
            if (samples.isNullOrEmpty()) return
            val units = ArrayList<CellEntry>(samples.size)
            for (sample in samples) {
                // CDMA cells put network id and base station id in the area and cell slots, and NR
                // cell ids go through toInt. Any other type is skipped via continue, so the batch
                // can be shorter than the input.
                val unit = when (sample) {
                    is GsmCell -> CellEntry(sample.areaCode, sample.cellId, sample.signalLevel, sample.timestamp)
                    is WcdmaCell -> CellEntry(sample.areaCode, sample.cellId, sample.signalLevel, sample.timestamp)
                    is LteCell -> CellEntry(sample.areaCode, sample.cellId, sample.signalLevel, sample.timestamp)
                    is CdmaCell -> CellEntry(sample.networkId, sample.baseStationId, sample.signalLevel, sample.timestamp)
                    is NrCell -> CellEntry(sample.areaCode, sample.cellId.toInt(), sample.signalLevel, sample.timestamp)
                    else -> continue
                }
                units.add(unit)
            }
            SignalCache.getInstance().putCells(units)
        }

        // Returns true only when the cached tile's key equals capitalCode and the point falls in
        // one of the tile's listed cells.
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun containsTilePoint(capitalCode: String, longitude: Double, latitude: Double): Boolean {
            val tile = cachedSliceBNode
            if (tile != null && (tile.key as String) == capitalCode) {
                val zoom = tile.gridSize
                // Mercator projection of the point, scaled down to the tile grid
                val x = ((6378173.0 * longitude * PI) / 180.0).toInt() / zoom
                // y uses half of x's factor, so both axes share one scale. Both values are
                // truncated to Int before the integer division by gridSize.
                val sinLat = sin((latitude * PI) / 180.0)
                val y = (3189086.5 * ln((sinLat + 1.0) / (1.0 - sinLat))).toInt() / zoom
                val px = x - tile.originX
                val py = y - tile.originY
                // Cells are numbered px*1000+py on a 1000 by 1000 grid counted from the tile
                // origin, so px 2 and py 5 give 2005.
                var index = if (px >= 0 && px < 1000 && py >= 0 && py < 1000) {
                    px * 1000 + py
                } else {
                    -1
                }
                // Points outside the grid become index 0, and index 0 is never looked up, so a
                // point in the origin cell itself also gives false.
                if (index == -1) {
                    index = 0
                }
                if (index != 0) {
                    return (tile.cells as HashSet<Int>).contains(index)
                }
            }
            return false
        }

        // Passes migrations and an empty list to updater.updateData. After the update returns, it
        // runs, in order, every block that was added to cleanUps. All blocks run even when some
        // fail; the first failure is rethrown, with later ones attached to it as suppressed.
        @JvmStatic
        suspend fun collectAsyncList(migrations: List<*>, updater: DataUpdater) {
            val cleanUps = ArrayList<suspend () -> Unit>()
            updater.updateData(MigrationBlock(migrations, cleanUps, null))
            var err: Throwable? = null
            for (block in cleanUps) {
                try {
                    block()
                } catch (t: Throwable) {
                    if (err == null) {
                        err = t
                    } else {
                        addSuppressedException(err, t)
                    }
                }
            }
            if (err != null) {
                throw err
            }
        }

        // Before setting what, removes spans of the same class that cover exactly start..end with
        // flags 33, so repeated calls over one range replace rather than stack. Spans with other
        // ranges or flags are kept.
        @JvmStatic
        fun setSpanExclusive(builder: SpannableStringBuilder, what: Any, start: Int, end: Int) {
            for (existing in builder.getSpans(start, end, what.javaClass)) {
                if (builder.getSpanStart(existing) == start &&
                    builder.getSpanEnd(existing) == end &&
                    builder.getSpanFlags(existing) == 33
                ) {
                    builder.removeSpan(existing)
                }
            }
            builder.setSpan(what, start, end, 33)
        }

        // Skips an exception suppressed onto itself, since Throwable.addSuppressed rejects that.
        // Below API 19 it calls the reflected method when one is found and does nothing otherwise.
        // An unknown level (null) goes straight to addSuppressed.
        @JvmStatic
        fun addSuppressedException(receiver: Throwable, exception: Throwable) {
            if (receiver !== exception) {
                val sdkVersion = ApiLevel.sdkVersion
                if (sdkVersion != null && sdkVersion < 19) {
                    val method = SuppressedReflection.addSuppressedMethod
                    if (method != null) {
                        method.invoke(receiver, exception)
                    }
                } else {
                    receiver.addSuppressed(exception)
                }
            }
        }

        // Copies the bssid, level and timestamp of each record into a new WifiEntry and stores the
        // batch in one call; null or empty input is ignored.
        @JvmStatic
        @Synchronized
        fun storeRecords(records: ArrayList<WifiScanRecord>?) {
            if (records.isNullOrEmpty()) return
            val converted = ArrayList<WifiEntry>(records.size)
            for (it in records) {
                converted.add(WifiEntry().apply {
                    bssid = it.bssid
                    level = it.level
                    timestamp = it.timestamp
                })
            }
            SignalCache.getInstance().putWifiEntries(converted)
        }

        // Checks are tried top-down and the first match wins, so "ssl handshake timed out" is
        // classed as "timeout", not "tls". Lowering with Locale.ROOT keeps the matching
        // independent of the device language.
        @JvmStatic
        fun classifyErrorMessage(message: String): String {
            val lower = message.lowercase(Locale.ROOT)
            return when {
                lower.contains("getaddrinfo") || lower.contains("enotfound") || lower.contains("eai_") -> "dns"
                lower.contains("econnrefused") || lower.contains("connection refused") -> "connect"
                lower.contains("etimedout") || lower.contains("timeout") || lower.contains("timed out") -> "timeout"
                lower.contains("401") || lower.contains("403") || lower.contains("unauthorized") ||
                    lower.contains("authentication") || lower.contains("invalid api key") -> "auth"
                lower.contains("429") || lower.contains("rate limit") || lower.contains("too many requests") -> "rate_limit"
                lower.contains("tls") || lower.contains("certificate") || lower.contains("ssl") -> "tls"
                else -> "other"
            }
        }

        // Searches case-sensitively for a JSON "type" field with no space, or exactly one space,
        // after the colon. The first listed type found wins, so a message containing both the
        // assistant and result types is "assistant_delta".
        @JvmStatic
        fun classifyMessageType(message: String): String = when {
            message.contains("\"type\":\"assistant\"", ignoreCase = false) ||
                message.contains("\"type\": \"assistant\"", ignoreCase = false) -> "assistant_delta"
            message.contains("\"type\":\"result\"", ignoreCase = false) ||
                message.contains("\"type\": \"result\"", ignoreCase = false) -> "result"
            message.contains("\"type\":\"error\"", ignoreCase = false) ||
                message.contains("\"type\": \"error\"", ignoreCase = false) -> "error"
            message.contains("\"type\":\"system\"", ignoreCase = false) ||
                message.contains("\"type\": \"system\"", ignoreCase = false) -> "system"
            else -> "other"
        }

        // With no pending err, a close failure propagates to the caller. With one, the close
        // failure is attached to err as suppressed, and throwing err is left to the caller.
        @JvmStatic
        fun closeSuppressed(closeable: Closeable?, err: Throwable?) {
            if (closeable == null) return
            if (err == null) {
                closeable.close()
            } else {
                try {
                    closeable.close()
                } catch (t: Throwable) {
                    addSuppressedException(err, t)
                }
            }
        }

        // Runtime exceptions from close are rethrown; only checked exceptions are dropped.
        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            if (closeable == null) return
            try {
                closeable.close()
            } catch (e: RuntimeException) {
                throw e
            } catch (e: Exception) {
                // checked exceptions on close are ignored
            }
        }

        // At least one selector is required. Keys are compared in selector order, later selectors
        // only break ties, and null keys sort before non-null ones.
        @JvmStatic
        fun compareBySelectors(vararg selectors: (Any?) -> Comparable<*>?): Comparator<Any?> {
            require(selectors.size > 0) { "Failed requirement." }
            return compareBy(*selectors)
        }

        // The same reference, including two nulls, gives 0, and null sorts before any value.
        @JvmStatic
        fun compareNullable(a: Comparable<Any>?, b: Comparable<Any>?): Int {
            if (a === b) return 0
            if (a == null) return -1
            if (b == null) return 1
            return a.compareTo(b)
        }

        // An IntArray is widened element by element into a new LongArray. A LongArray is returned
        // as it is, and anything else, including null, gives null.
        @JvmStatic
        fun toLongArray(serializable: Serializable?): LongArray? {
            return if (serializable is IntArray) {
                serializable.map { it.toLong() }.toLongArray()
            } else serializable as? LongArray
        }

        // A short read is written and the copy reads on; end of input (-1) before len bytes fails
        // the whole copy. A len of 0 or less copies nothing.
        @JvmStatic
        @Throws(IOException::class)
        fun copyBytes(input: InputStream, out: OutputStream, len: Int) {
            val buffer = ByteArray(8192)
            var remaining = len
            while (remaining > 0) {
                // Each read asks for at most 8192 bytes, so a len of 20000 takes at least three
                // reads.
                val chunk = minOf(remaining, buffer.size)
                val read = input.read(buffer, 0, chunk)
                if (read == -1) {
                    throw IOException("Failed to copy the given amount of bytes from the inputstream to the output stream.")
                }
                remaining -= read
                out.write(buffer, 0, read)
            }
        }

        // Copies until end of input. The output is not flushed and neither stream is closed.
        @JvmStatic
        @Throws(IOException::class)
        fun copyStream(input: InputStream, output: OutputStream) {
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) {
                    return
                }
                output.write(buffer, 0, read)
            }
        }

        // Only the upper bound is checked: a toIndex equal to size passes, and negative values are
        // not rejected here.
        @JvmStatic
        fun checkRange(toIndex: Int, size: Int) {
            if (toIndex > size) {
                throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
            }
        }

        /** Multiplies a 16-byte block by x in GF(2^128). */
        @JvmStatic
        fun doubleInGf128(value: ByteArray): ByteArray {
            if (value.size != 16) {
                throw IllegalArgumentException("value must be a block.")
            }
            val result = ByteArray(16)
            val reduction = 135
            // Shifts the whole block left by one bit, with byte 0 as the most significant. Each
            // byte keeps its low 7 bits shifted up and takes the top bit of the next byte, so a
            // block ending in 0x01 ends in 0x02.
            for (i in 0 until 16) {
                result[i] = ((value[i].toInt() shl 1) and 254).toByte()
                if (i < 15) {
                    result[i] = (((value[i + 1].toInt() shr 7) and 1) or result[i].toInt()).toByte()
                }
            }
            // value[0] shr 7 on the sign-extended byte is -1 when its top bit was set and 0
            // otherwise. Masking with 135 therefore XORs in the reduction constant only when a bit
            // was shifted out, so a first byte of 0x80 flips the last byte by 135.
            result[15] = (((value[0].toInt() shr 7) and reduction) xor result[15].toInt()).toByte()
            return result
        }

        // Decodes through Base64Tables.decodeTable. A table value of -1 is skipped in any state,
        // -2 marks padding, and other negatives throw IllegalArgumentException. state counts the
        // digits gathered in the current group (0 to 3); 4 means one padding character has been
        // seen after two digits, and 5 means padding is complete and only skipped characters may
        // follow.
        @JvmStatic
        fun decodeBase64(flags: Int, data: ByteArray): ByteArray {
            val length = data.size
            // The buffer is sized for the largest case, three bytes per four characters, and is
            // trimmed at the end.
            val maxOutput = length * 3 / 4
            var tempBuf = ByteArray(maxOutput)
            val head = Base64Tables.decodeTable
            var index = 0
            var p = 0
            var bits = 0
            var state = 0

            while (index < length) {
                if (state == 0) {
                    // Fast path: four characters at a time while all of them are plain digits
                    while (index + 4 <= length) {
                        bits = (head[data[index].toInt() and 255] shl 18) or
                            (head[data[index + 1].toInt() and 255] shl 12) or
                            (head[data[index + 2].toInt() and 255] shl 6) or
                            head[data[index + 3].toInt() and 255]
                        // Any negative table value makes the combined group negative, because its
                        // sign bits survive the shifts. That group is then redone one character at
                        // a time below.
                        if (bits < 0) break
                        tempBuf[p + 2] = bits.toByte()
                        tempBuf[p + 1] = (bits shr 8).toByte()
                        tempBuf[p] = (bits shr 16).toByte()
                        p += 3
                        index += 4
                    }
                    if (index >= length) {
                        break
                    }
                }

                val current = head[data[index++].toInt() and 255]

                when (state) {
                    0 -> {
                        if (current < 0) {
                            if (current != -1) throw IllegalArgumentException("bad base-64")
                        } else {
                            state++
                            bits = current
                        }
                    }
                    1 -> {
                        if (current < 0) {
                            if (current != -1) throw IllegalArgumentException("bad base-64")
                        } else {
                            bits = current or (bits shl 6)
                            state++
                        }
                    }
                    // After two digits, a padding character emits one byte from the top 8 of the
                    // 12 gathered bits and then waits for a second padding character.
                    2 -> {
                        if (current < 0) {
                            if (current == -2) {
                                tempBuf[p] = (bits shr 4).toByte()
                                state = 4
                                p++
                            } else if (current != -1) {
                                throw IllegalArgumentException("bad base-64")
                            }
                        } else {
                            bits = current or (bits shl 6)
                            state++
                        }
                    }
                    // A fourth digit completes 24 bits, which yield three bytes. Padding here
                    // instead emits the top 16 of 18 bits as two bytes and ends the group.
                    3 -> {
                        if (current >= 0) {
                            bits = current or (bits shl 6)
                            tempBuf[p + 2] = bits.toByte()
                            tempBuf[p + 1] = (bits shr 8).toByte()
                            tempBuf[p] = (bits shr 16).toByte()
                            p += 3
                            state = 0
                        } else if (current == -2) {
                            tempBuf[p + 1] = (bits shr 2).toByte()
                            tempBuf[p] = (bits shr 10).toByte()
                            p += 2
                            state = 5
                        } else if (current != -1) {
                            throw IllegalArgumentException("bad base-64")
                        }
                    }
                    4 -> {
                        if (current == -2) {
                            state++
                        } else if (current != -1) {
                            throw IllegalArgumentException("bad base-64")
                        }
                    }
                    5 -> {
                        if (current != -1) {
                            throw IllegalArgumentException("bad base-64")
                        }
                    }
                }
            }

            // Input may also end without padding: two digits give one byte and three give two,
            // while a lone digit or a single padding character throws. Two digits followed by two
            // padding characters end in state 5 with p at 1, so a 3-byte buffer gets trimmed.
            when (state) {
                1 -> throw IllegalArgumentException("bad base-64")
                2 -> {
                    tempBuf[p] = (bits shr 4).toByte()
                    p++
                }
                3 -> {
                    tempBuf[p] = (bits shr 10).toByte()
                    tempBuf[p + 1] = (bits shr 2).toByte()
                    p += 2
                }
                4 -> throw IllegalArgumentException("bad base-64")
            }

            if (p != maxOutput) {
                val emptyBuf = ByteArray(p)
                System.arraycopy(tempBuf, 0, emptyBuf, 0, p)
                tempBuf = emptyBuf
            }

            return tempBuf
        }

        // Produces four table characters per three input bytes and pads the final partial group to
        // four. The output length is rounded up, so 5 input bytes give 4 + 4 = 8.
        @JvmStatic
        fun encodeBase64(input: ByteArray): ByteArray {
            val len = input.size
            val map = Base64Tables.encodeTable
            val outLen = len / 3 * 4
            val out = ByteArray(if (len % 3 > 0) outLen + 4 else outLen)
            var inIndex = 0
            var outIndex = 0
            // Starts below zero, so the counter never reaches zero and no line breaks are written
            var lineCount = -1
            while (inIndex + 3 <= len) {
                val value = ((input[inIndex].toInt() and 255) shl 16) or
                    ((input[inIndex + 1].toInt() and 255) shl 8) or
                    (input[inIndex + 2].toInt() and 255)
                out[outIndex] = map[(value shr 18) and 63]
                out[outIndex + 1] = map[(value shr 12) and 63]
                out[outIndex + 2] = map[(value shr 6) and 63]
                out[outIndex + 3] = map[value and 63]
                outIndex += 4
                lineCount--
                if (lineCount == 0) {
                    out[outIndex] = 10
                    outIndex++
                    lineCount = 19
                }
                inIndex += 3
            }
            // For one leftover byte, its 8 bits shifted left by 4 make 12 bits, which become two
            // digits followed by two padding bytes of value 61.
            if (inIndex == len - 1) {
                val value2 = (input[inIndex].toInt() and 255) shl 4
                out[outIndex] = map[(value2 shr 6) and 63]
                out[outIndex + 1] = map[value2 and 63]
                out[outIndex + 2] = 61
                out[outIndex + 3] = 61
            } else if (inIndex == len - 2) {
                val value3 = ((input[inIndex + 1].toInt() and 255) shl 2) or ((input[inIndex].toInt() and 255) shl 10)
                out[outIndex] = map[(value3 shr 12) and 63]
                out[outIndex + 1] = map[(value3 shr 6) and 63]
                out[outIndex + 2] = map[value3 and 63]
                out[outIndex + 3] = 61
            }
            return out
        }

        // Wraps encodeBase64 output as an ASCII string; an UnsupportedEncodingException is turned
        // into an AssertionError.
        @JvmStatic
        fun encodeToBase64String(data: ByteArray): String {
            return try {
                val binary = encodeBase64(data)
                String(binary, charset("US-ASCII"))
            } catch (e: UnsupportedEncodingException) {
                throw AssertionError(e)
            }
        }

        // Builds a query fragment whose value is the "oaid=<id>" bytes passed through
        // r0_2.e.encrypt, then Base64 and URL encoded. Any exception leaves the value empty,
        // giving just "&commonparmeter=". Mode 8 appends a sourcefrom parameter.
        @JvmStatic
        fun buildOaidParam(): String {
            val oaid = AppEnvironment.getOaid()
            var source: String
            try {
                val encrypted = r0_2.e.encrypt("oaid=$oaid".toByteArray(charset("UTF-8")), 1)
                source = URLEncoder.encode(encodeToBase64String(encrypted), "UTF-8")
                if (AppEnvironment.mode == 8) {
                    source = "$source&sourcefrom=loadrunner_test"
                }
            } catch (e: Exception) {
                source = ""
            }
            return "&commonparmeter=$source"
        }
    }
}

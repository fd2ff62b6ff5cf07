/*
 * Holds five untyped slots that each caller fills and reads in its own way, so one SessionState
 * can serve as an encode job source, a subtitle over sorted event times, a three-item recent list,
 * a decision tree, a keyed primitive set, an AEAD parameters builder, a range-decoder length
 * coder, an SSH setup helper, a Codex stop handler or a pairing-result handler. The constructor
 * used and the values placed in the slots fix which role an instance plays. Each method casts the
 * slots to the types its role needs and throws ClassCastException when the instance was filled for
 * another role, so a method only works on an instance set up for it. The companion object holds
 * helpers that use no slots: reading channel arguments, checking name lists, notification
 * channels, shell quoting and file permissions, the last of which the SSH setup also uses.
 */
package app.core

import android.app.NotificationManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.bridge.ResultCallbackTask
import app.runtime.CodexProcessManager
import app.runtime.RuntimeSupport
import app.phoneuse.FailureReason2
import app.phoneuse.FailureReason as PhoneUseFailure
import app.recent.RecentItem
import app.runtime.ResultCallback as RuntimeLambda
import app.runtime.RuntimeTask
import app.task.KeepAliveTopics
import app.transcode.ContentType
import app.transcode.EncodeTask
import app.transcode.FrameOutputManager
import app.transcode.MediaSource
import app.transcode.MediaRequest
import app.transcode.RawJob
import app.transcode.Y4mEncoder
import androidx.media3.common.util.Util
import androidx.media3.extractor.text.Subtitle
import androidx.media3.common.text.Cue
import com.google.crypto.tink.CryptoFormat
import com.google.crypto.tink.aead.AesCtrHmacAeadParameters
import com.google.crypto.tink.aead.AesCtrHmacAeadParameters.HashType
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.internal.MutableSerializationRegistry
import com.google.crypto.tink.internal.ProtoKeySerialization
import com.google.crypto.tink.proto.KeyStatusType
import com.google.crypto.tink.proto.Keyset
import com.google.crypto.tink.proto.OutputPrefixType
import com.bririlor.bririlor.phoneuse.adb.AdbError
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import org.tukaani.xz.rangecoder.RangeCoder
import org.tukaani.xz.rangecoder.RangeDecoder

/**
 * The primary constructor stores its arguments in order into keyHandle, lock, config, primitiveSet
 * and owner; the secondary constructors rely on that order when they rearrange or replace values.
 */
class SessionState(
    @JvmField var keyHandle: Any?,
    @JvmField var lock: Any?,
    @JvmField var config: Any?,
    @JvmField var primitiveSet: Any?,
    @JvmField var owner: Any?
) : MediaSource, Subtitle {
    /** The Claude process channel's names for its slots: the manager and the replay, state and stop sinks. */
    var agentSession: Any? get() = lock; set(value) { lock = value }
    var replaySink: Any? get() = primitiveSet; set(value) { primitiveSet = value }
    var configSink: Any? get() = config; set(value) { config = value }
    var stopSink: Any? get() = owner; set(value) { owner = value }
    /**
     * The encode-job kind: keyHandle holds the MediaRequest, lock the input stream, config the
     * work callback and owner the text returned by both getDescription and getConfig.
     */
    override fun getOperation(): ContentType {
        return ContentType.ENCODE
    }
    override fun getOutputPath(): String {
        return (keyHandle as MediaRequest).outputPath
    }
    /**
     * Enabled only when keyHandle is a RawJob, while getName and getOutputPath still need
     * keyHandle to be a MediaRequest.
     */
    override fun isEnabled(): Boolean {
        return keyHandle is RawJob
    }
    override fun getName(): String {
        return (keyHandle as MediaRequest).codecName
    }
    override fun getDescription(): String {
        return owner as String
    }
    override fun getConfig(): String {
        return owner as String
    }
    /**
     * Each call builds a new Y4mEncoder over the one stream held in lock, so every job created
     * from this instance reads from that same stream object.
     */
    override fun createJob(policy: FrameOutputManager): EncodeTask {
        val job = keyHandle as MediaRequest
        val streams = lock as InputStream
        val workRequest = config as Function0<*>
        return Y4mEncoder(policy, streams, job, workRequest)
    }
    /**
     * lock holds the LongArray copied by the Subtitle constructor below.
     */
    override fun getEventTimeCount(): Int {
        return (lock as LongArray).size
    }
    override fun getEventTime(index: Int): Long {
        return (lock as LongArray)[index]
    }
    override fun getNextEventTimeIndex(timeUs: Long): Int {
        val eventTimes = lock as LongArray
        // With inclusive false the search returns the first index whose time is strictly greater
        // than timeUs, for example times [0, 1000, 2000] with timeUs 1000 give 2, and timeUs 2000
        // gives 3, which is past the end.
        val index = Util.binarySearchCeil(eventTimes, timeUs, false, false)
        // Past the end means no event follows timeUs, which this kind reports as -1.
        if (index >= eventTimes.size) return -1
        return index
    }
    /**
     * The length-coder kind: owner takes the decoder, keyHandle two choice bits, lock and config
     * sixteen 8-entry bit trees each, and primitiveSet one 256-entry tree.
     */
    constructor(source: RangeDecoder) : this(null, null, null, null, source) {
        keyHandle = ShortArray(2)
        lock = Array(16) { ShortArray(8) }
        config = Array(16) { ShortArray(8) }
        primitiveSet = ShortArray(256)
    }
    // Keeps at most three records; a newer record replaces the oldest one.
    fun addRecent(record: RecentItem) {
        @Suppress("UNCHECKED_CAST")
        val list = owner as ArrayList<RecentItem>
        val size = list.size
        // An empty list takes the record without any comparison.
        if (size == 0) {
            list.add(record)
            return
        }
        var replaceIndex = -1
        var minTimestamp = Long.MAX_VALUE
        var i = 0
        while (i < size) {
            val other = list[i]
            // A match by equals never adds a second copy; only a changed state refreshes the
            // stored timestamp and state.
            if (record == other) {
                if (record.state != other.state) {
                    other.timestamp = record.timestamp
                    other.state = record.state
                }
                return
            }
            // Because ties also set replaceIndex, it ends on the last index holding the smallest
            // timestamp, for example timestamps [3, 5, 3] give index 2.
            minTimestamp = minOf(minTimestamp, other.timestamp)
            if (minTimestamp == other.timestamp) {
                replaceIndex = i
            }
            i++
        }
        if (replaceIndex < 0) return
        // Below three entries a new record is simply appended.
        if (size < 3) {
            list.add(record)
            return
        }
        // With timestamps [10, 20, 30], a record at 25 removes index 0 and gives [20, 30, 25],
        // while a record at 5 is dropped.
        if (record.timestamp > minTimestamp && replaceIndex < size) {
            list.removeAt(replaceIndex)
            list.add(record)
        }
    }
    /**
     * The TTML kind: media3 builds its TTML subtitle from a parsed document with package-private
     * types, so this kind holds that subtitle and serves its event times and cues.
     */
    constructor(subtitle: Subtitle) : this(subtitle, null, null, null, null) {
        // Event times are sorted and free of duplicates, which w, j and d index into.
        lock = LongArray(subtitle.eventTimeCount) { subtitle.getEventTime(it) }
    }
    /**
     * All slots start null, so any method that casts a slot throws until that slot is assigned,
     * and build names the first unset one.
     */
    constructor() : this(null, null, null, null, null)
    /**
     * Arguments are reordered into the slots: rootSize to keyHandle, treeSize to lock, keySize to
     * config, keyTypes to primitiveSet and emojiSizes to owner, which is how predict reads them.
     */
    constructor(rootSize: IntArray?, treeSize: IntArray?, emojiSizes: DoubleArray?, keySize: IntArray?, keyTypes: IntArray?) : this(rootSize, treeSize, keySize, keyTypes, emojiSizes)
    // Walks the decision tree from the given node; a threshold of -2 marks a leaf.
    fun predict(features: DoubleArray, node: Int): Int {
        // owner holds node thresholds, config feature indices, keyHandle the child for values at
        // or below the threshold, lock the other child and primitiveSet the leaf results; for
        // example a node with threshold 0.5 on feature 3 and features[3] = 0.2 moves to
        // keyHandle[node].
        val threshold = (owner as DoubleArray)[node]
        if (threshold != -2.0) {
            if (features[(config as IntArray)[node]] <= threshold) {
                return predict(features, (keyHandle as IntArray)[node])
            }
            return predict(features, (lock as IntArray)[node])
        }
        return (primitiveSet as IntArray)[node]
    }
    @Throws(GeneralSecurityException::class)
    fun addPrimitive(
        primitive: Any?,
        primitive3: Any?,
        keyTemplate: Keyset.Key,
        isPrimary: Boolean
    ) {
        // lock being null is what marks this builder as built, so the map in lock must be present
        // before the first call.
        if (lock == null) {
            throw java.lang.IllegalStateException("addPrimitive cannot be called after build")
        }
        if (primitive == null && primitive3 == null) {
            throw GeneralSecurityException("at least one of the `fullPrimitive` or `primitive` must be set")
        }
        // Disabled or destroyed keys are refused before any parsing.
        if (keyTemplate.status != KeyStatusType.ENABLED) {
            throw GeneralSecurityException("only ENABLED key is allowed")
        }
        val keyData = keyTemplate.keyId
        val keyObjectType = keyTemplate.outputPrefixType
        val keyFormat = OutputPrefixType.RAW
        // A RAW key carries no id into its serialization, while every other prefix type passes
        // keyId.
        val keyLength: Int? = if (keyObjectType == keyFormat) null else keyData
        val keyType = MutableSerializationRegistry.globalInstance().parseKeyWithLegacyFallback(
            ProtoKeySerialization.create(
                keyTemplate.keyData.typeUrl,
                keyTemplate.keyData.value,
                keyTemplate.keyData.keyMaterialType,
                keyTemplate.outputPrefixType,
                keyLength
            ),
            InsecureSecretKeyAccess.get()
        )
        // Ordinal 1 gets five bytes starting with 1, ordinals 2 and 4 five bytes starting with 0,
        // each followed by keyId big-endian, so keyId 0x01020304 at ordinal 1 gives 01 01 02 03
        // 04; ordinal 3 takes the raw prefix and others throw.
        val outputPrefix: ByteArray? = when (keyTemplate.outputPrefixType.ordinal) {
            2, 4 -> ByteBuffer.allocate(5).put(0.toByte()).putInt(keyTemplate.keyId).array()
            1 -> ByteBuffer.allocate(5).put(1.toByte()).putInt(keyTemplate.keyId).array()
            3 -> CryptoFormat.RAW_PREFIX
            else -> throw GeneralSecurityException("unknown output prefix type")
        }
        val status = keyTemplate.status
        val outputPrefixType2 = keyTemplate.outputPrefixType
        val keyId = keyTemplate.keyId
        val instanceValue = keyTemplate.keyData.typeUrl
        val newKey = s5.k_2(primitive, primitive3, outputPrefix, status, outputPrefixType2, keyId, instanceValue, keyType)
        @Suppress("UNCHECKED_CAST")
        val keyConfig = lock as ConcurrentHashMap<s5.l_2, List<s5.k_2>>
        @Suppress("UNCHECKED_CAST")
        val primitiveSetStruct = config as ArrayList<s5.k_2>
        val existingList = ArrayList<s5.k_2>()
        existingList.add(newKey)
        val newPrefix = s5.l_2(if (newKey.c == null) null else newKey.c!!.copyOf())
        // put replaces any list already stored for this prefix, so the old entries are re-added
        // ahead of the new key and keys sharing a prefix stay in insertion order.
        val existing = keyConfig.put(newPrefix, Collections.unmodifiableList(existingList))
        if (existing != null) {
            val newPrimitive = ArrayList<s5.k_2>()
            newPrimitive.addAll(existing)
            newPrimitive.add(newKey)
            keyConfig[newPrefix] = Collections.unmodifiableList(newPrimitive)
        }
        primitiveSetStruct.add(newKey)
        // Only one primary is allowed; a second primary throws after the key has already been
        // added to both collections.
        if (isPrimary) {
            if (primitiveSet != null) {
                throw java.lang.IllegalStateException("you cannot set two primary primitives")
            }
            primitiveSet = newKey
        }
    }
    @Throws(GeneralSecurityException::class)
    fun build(): AesCtrHmacAeadParameters {
        if (keyHandle == null) {
            throw GeneralSecurityException("AES key size is not set")
        }
        if (lock == null) {
            throw GeneralSecurityException("HMAC key size is not set")
        }
        val tagSize = config
            ?: throw GeneralSecurityException("tag size is not set")
        if (primitiveSet == null) {
            throw GeneralSecurityException("hash type is not set")
        }
        if (owner == null) {
            throw GeneralSecurityException("variant is not set")
        }
        // The tag may not exceed the hash output length: 20, 28, 32, 48 or 64 bytes, so SHA256
        // with a 33-byte tag throws.
        val tagSizeBytes = tagSize as Int
        val hashType = primitiveSet as HashType
        if (hashType == HashType.SHA1) {
            if (tagSizeBytes > 20) {
                throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 20 bytes for SHA1", tagSize))
            }
        } else if (hashType == HashType.SHA224) {
            if (tagSizeBytes > 28) {
                throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 28 bytes for SHA224", tagSize))
            }
        } else if (hashType == HashType.SHA256) {
            if (tagSizeBytes > 32) {
                throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 32 bytes for SHA256", tagSize))
            }
        } else if (hashType == HashType.SHA384) {
            if (tagSizeBytes > 48) {
                throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 48 bytes for SHA384", tagSize))
            }
        } else {
            if (hashType != HashType.SHA512) {
                throw GeneralSecurityException("unknown hash type; must be SHA1, SHA224, SHA256, SHA384 or SHA512")
            }
            if (tagSizeBytes > 64) {
                throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 64 bytes for SHA512", tagSize))
            }
        }
        // owner is passed as the variant and primitiveSet as the hash type, matching the checks
        // above.
        // The library's builder also takes the IV size: AES-CTR's IV is one 16-byte block.
        return AesCtrHmacAeadParameters.builder()
            .setAesKeySizeBytes(keyHandle as Int)
            .setHmacKeySizeBytes(lock as Int)
            .setIvSizeBytes(16)
            .setTagSizeBytes(tagSizeBytes)
            .setVariant(owner as AesCtrHmacAeadParameters.Variant)
            .setHashType(primitiveSet as HashType)
            .build()
    }
    @Throws(IOException::class)
    fun decode(index: Int): Int {
        val osi = owner as RangeDecoder
        // A first bit of 0 adds 2 to a value from one of the 16 low trees, giving 2 to 9;
        // otherwise a second bit picks a mid tree plus 10 (10 to 17) or the 256-entry tree plus 18
        // (18 to 273), and index picks which of the 16 trees is read.
        val j = osi.decodeBit(keyHandle as ShortArray, 0)
        @Suppress("UNCHECKED_CAST")
        return if (j == 0) osi.decodeBitTree((lock as Array<ShortArray>)[index]) + 2
        else if (osi.decodeBit(keyHandle as ShortArray, 1) == 0) osi.decodeBitTree((config as Array<ShortArray>)[index]) + 10
        else osi.decodeBitTree(primitiveSet as ShortArray) + 18
    }
    fun ensureSshConfig() {
        sshDir().mkdirs()
        // The directory is set to owner read, write and execute after any permissions from other
        // users are cleared.
        setPermissions(sshDir(), true, true)
        if (!knownHostsFile().exists()) {
            try {
                val parent = knownHostsFile().parentFile
                parent?.mkdirs()
                knownHostsFile().createNewFile()
            } catch (e: Exception) {
                // ignore
            }
        }
        // known_hosts and the private key end up owner read-write, the public key owner read-only;
        // failures to create the file are ignored.
        if (knownHostsFile().exists()) {
            setPermissions(knownHostsFile(), true, false)
        }
        if (File(sshDir(), "id_bririlor").exists()) {
            setPermissions(File(sshDir(), "id_bririlor"), true, false)
        }
        if (File(sshDir(), "id_bririlor.pub").exists()) {
            setPermissions(File(sshDir(), "id_bririlor.pub"), false, false)
        }
        val configFile = File(sshDir(), "config")
        val content = if (configFile.exists()) configFile.readText(Charsets.UTF_8) else ""
        // The marker line decides ownership of the file: a config without it is overwritten
        // entirely with the managed block, and one that has it is left untouched.
        if (!content.contains("# bririlor-managed sshconfig v1", false)) {
            try {
                configFile.writeText("# bririlor-managed sshconfig v1\nHost github.com\n\tHostName github.com\n\tUser git\n\tIdentityFile ~/.ssh/id_bririlor\n\tIdentitiesOnly yes\n\tUserKnownHostsFile ~/.ssh/known_hosts\n\tStrictHostKeyChecking accept-new\n\tBatchMode yes\n")
            } catch (e: Exception) {
                // ignore
            }
            if (configFile.exists()) {
                setPermissions(configFile, true, false)
            }
        }
    }
    /** The ssh key job's names for [ensureSshConfig] and [sshDir]. */
    fun setupSshDirectory() = ensureSshConfig()
    fun getSshDir(): File = sshDir()
    /**
     * The path is the runtime's root directory plus rootfs/root/.ssh, so it depends on lock
     * holding a RuntimeTask.
     */
    fun sshDir(): File {
        val rootfs = (lock as RuntimeTask).runtime
        val baseDir = rootfs.rootDir()
        val rootHome = File(baseDir, "rootfs/root")
        return File(rootHome, ".ssh")
    }
    /**
     * The Codex channel's stop: stops the app-server generation [expectedGeneration] (any one when
     * null) with the same 5 s grace as the Claude stop, and replies with the stop result.
     */
    fun stopProcess(result: MethodChannel.Result, expectedGeneration: Long?) {
        // stopActive runs on the calling thread, and only the reply is posted to the main thread.
        val stopped = (lock as CodexProcessManager).stopActive(5000L, expectedGeneration)
        RuntimeSupport.postToMain("bririlor/codex/process#stop", ResultCallbackTask(result, stopped, 3))
    }
    fun knownHostsFile(): File {
        return File(sshDir(), "known_hosts")
    }
    /**
     * The pairing-result kind: keyHandle gives the connected device's handle, config says whether
     * the session is still pending, primitiveSet completes it and owner reports a failure.
     */
    @Suppress("UNCHECKED_CAST")
    fun onPairingError(callerToken: Long, callbackHandle: Long, error: AdbError) {
        // A wrong code and any other error finish the session through completePairing, whereas
        // cancel and lock only report PAIRING_FAILED, and do so only while the session is still
        // pending.
        when (error) {
            AdbError.AUTHENTICATION -> completePairing(callerToken, callbackHandle, PhoneUseFailure.WRONG_CODE)
            AdbError.CANCELLED, AdbError.LOCKED -> synchronized(lock!!) {
                if ((config as PairingSessions).isPending(callerToken, callbackHandle) as Boolean) {
                    (owner as PairingCallback).report(callerToken, FailureReason2.PAIRING_FAILED)
                }
            }
            else -> completePairing(callerToken, callbackHandle, PhoneUseFailure.PAIRING_NOT_COMPLETED)
        }
    }
    @Suppress("UNCHECKED_CAST")
    fun completePairing(
        callerToken: Long,
        callbackHandle: Long,
        failureReason: PhoneUseFailure
    ) {
        // The pending check runs before the device handle lookup so a finished session never
        // triggers it.
        if (!((config as PairingSessions).isPending(callerToken, callbackHandle) as Boolean)) {
            return
        }
        // Any exception from the accessor, or a non-numeric result, becomes null and is later
        // reported as PAIRING_FAILED.
        val deviceHandle = runCatching { ((keyHandle as PhoneUseAccessor).invoke() as Number).toLong() }.getOrNull()
        synchronized(lock!!) {
            // Pending is checked again under the lock because another thread may have finished the
            // session while the handle was read.
            if (!((config as PairingSessions).isPending(callerToken, callbackHandle) as Boolean)) {
                return
            }
            if (deviceHandle == null) {
                (owner as PairingCallback).report(callerToken, FailureReason2.PAIRING_FAILED)
            } else if (!((primitiveSet as PairingHandler).complete(callerToken, deviceHandle, failureReason) as Boolean)) {
                (owner as PairingCallback).report(callerToken, FailureReason2.UNKNOWN)
            }
        }
    }
    /** The TTML kind's cues come from the library's own TTML subtitle held in keyHandle. */
    override fun getCues(timeUs: Long): List<Cue> {
        return (keyHandle as Subtitle).getCues(timeUs)
    }
    fun reset() {
        @Suppress("UNCHECKED_CAST")
        val low = lock as Array<ShortArray>
        // Resets every probability array the length coder uses, the choice bits first and the
        // 256-entry tree last.
        RangeCoder.initProbs(keyHandle as ShortArray)
        for (i in low.indices) {
            RangeCoder.initProbs(low[i])
        }
        // config is walked with lock's indices, so both arrays must have the same length, as the
        // RangeDecoder constructor gives them.
        for (i in low.indices) {
            @Suppress("UNCHECKED_CAST")
            RangeCoder.initProbs((config as Array<ShortArray>)[i])
        }
        RangeCoder.initProbs(primitiveSet as ShortArray)
    }
    companion object {
        @JvmStatic
        fun argumentsMap(call: MethodCall): Map<*, *> {
            val arguments = call.arguments
            // A null, list or other non-map argument yields an empty map, so callers can look up
            // keys without a null check.
            if (arguments is Map<*, *>) {
                return arguments
            }
            return emptyMap<Any?, Any?>()
        }
        @JvmStatic
        fun isValidNameList(entries: List<*>): Boolean {
            // Needs at least two entries, each made only of letters, digits, dot, underscore or
            // hyphen: [git, clone] passes, while [a] and [a b, c] fail.
            if (entries.size < 2) return false
            for (item in entries) {
                // A non-string entry throws ClassCastException instead of returning false.
                val str = item as String
                val compiled = Pattern.compile("[A-Za-z0-9._-]+")
                if (!compiled.matcher(str).matches()) return false
            }
            return true
        }
        @JvmStatic
        fun isChannelEnabled(manager: NotificationManager?, session: SessionState?, channelId: String): Boolean {
            // The callback is invoked only when the channel does not exist yet and its id is one
            // of the keep-alive topics.
            val createChannel = RuntimeLambda(4, manager, session)
            val importance = manager?.getNotificationChannel(channelId)?.importance
            if (importance == null && KeepAliveTopics.topics.contains(channelId)) {
                createChannel.invoke(channelId)
            }
            val currentImportance = manager?.getNotificationChannel(channelId)?.importance
            // The channel is read again after the callback, and a missing manager or channel or
            // importance 0 counts as disabled.
            return currentImportance != null && currentImportance != 0
        }
        // Wraps the value in single quotes for a POSIX shell.
        @JvmStatic
        fun shellQuote(value: String): String {
            // Each single quote closes the quoted run, adds a double-quoted quote and reopens it,
            // so it's becomes 'it'"'"'s'.
            return "'" + value.replace("'", "'\"'\"'") + "'"
        }
        @JvmStatic
        fun setPermissions(file: File, writable: Boolean, executable: Boolean) {
            try {
                // Clearing read, write and execute for everyone first means the next three calls
                // leave only the owner's bits granted.
                file.setReadable(false, false)
                file.setWritable(false, false)
                file.setExecutable(false, false)
                file.setReadable(true, true)
                file.setWritable(writable, true)
                file.setExecutable(executable, true)
            } catch (e: Exception) {
                // ignore
            }
        }
    }
}

/** The pairing kind's slots: the pending check, the failure report, the device handle, the completion. */
private typealias PairingSessions = (Long, Long) -> Any?
private typealias PairingCallback = (Long, FailureReason2) -> Any?
private typealias PhoneUseAccessor = () -> Any?
private typealias PairingHandler = (Long, Long, PhoneUseFailure) -> Any?

private fun PairingSessions.isPending(callerToken: Long, callbackHandle: Long) = this(callerToken, callbackHandle)

/**
 * Each of these helpers passes its arguments straight to the stored function and returns whatever
 * it returns.
 */
private fun PairingCallback.report(callerToken: Long, reason: FailureReason2) = this(callerToken, reason)

private fun PairingHandler.complete(callerToken: Long, deviceHandle: Long, reason: PhoneUseFailure) =
    this(callerToken, deviceHandle, reason)

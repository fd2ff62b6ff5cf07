package app.transcode

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.opengl.EGL14
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import app.runtime.CallbackDispatcher
import java.io.FileDescriptor

/**
 * Decodes the video track of an input file on a hardware decoder into a SurfaceTexture, and reads
 * chosen frames back as RGBA pixels at the output size through a [GlRenderTarget]. Every GL call
 * runs on the thread that called [start]. [close] releases whatever was created.
 */
internal class VideoDecoder(input: FileDescriptor) : AutoCloseable {
    /** Set by [FrameListener] when the SurfaceTexture has a new frame. */
    @JvmField val frameLatch = FrameSignal()

    private val extractor = MediaExtractor()
    val trackFormat: MediaFormat
    val mimeType: String
    val width: Int
    val height: Int
    /** The stream's duration, or 0 when the container does not say. */
    val durationUs: Long
    /** "pq" or "hlg" for an HDR transfer, else null. */
    val hdr: String?

    private var codec: MediaCodec? = null
    private var codecStarted = false
    private var eglCore: EglCore? = null
    private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    private var oesTexture = 0
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null
    private var callbackThread: HandlerThread? = null
    private var target: GlRenderTarget? = null
    /** Presentation times of the sync samples fed to the decoder so far. */
    private val syncTimes = HashSet<Long>()

    var choice: DecoderChoice? = null
        private set
    var sdrRequested = false
        private set

    init {
        try {
            extractor.setDataSource(input)
        } catch (e: Exception) {
            extractor.release()
            throw EncodeException(ErrorCode.INPUT_FORMAT, "cannot read the input container: ${e.message}", emptyMap())
        }
        val track = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
        }
        if (track == null) {
            extractor.release()
            throw EncodeException(ErrorCode.INPUT_FORMAT, "the input has no video track", emptyMap())
        }
        extractor.selectTrack(track)
        trackFormat = extractor.getTrackFormat(track)
        mimeType = trackFormat.getString(MediaFormat.KEY_MIME)!!
        width = trackFormat.getInteger(MediaFormat.KEY_WIDTH)
        height = trackFormat.getInteger(MediaFormat.KEY_HEIGHT)
        durationUs = if (trackFormat.containsKey(MediaFormat.KEY_DURATION)) trackFormat.getLong(MediaFormat.KEY_DURATION) else 0L
        hdr = when (if (trackFormat.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) trackFormat.getInteger(MediaFormat.KEY_COLOR_TRANSFER) else 0) {
            MediaFormat.COLOR_TRANSFER_ST2084 -> "pq"
            MediaFormat.COLOR_TRANSFER_HLG -> "hlg"
            else -> null
        }
    }

    /** The presentation times of the sync samples between [startUs] and [endUs], in stream order. */
    fun syncSampleTimes(startUs: Long, endUs: Long?): List<Long> {
        val times = ArrayList<Long>()
        extractor.seekTo(0L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        while (true) {
            val time = extractor.sampleTime
            if (time < 0L) break
            if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0 &&
                AtLeastPredicate(startUs).invoke(time) == true && MaxPredicate(endUs, 0).invoke(time) == true
            ) {
                times += time
            }
            if (!extractor.advance()) break
        }
        extractor.seekTo(0L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        return times
    }

    /** Picks a hardware decoder, and sets up GL and the decoder to draw at the output size. */
    fun start(outputWidth: Int, outputHeight: Int) {
        val picked = CallbackDispatcher(
            3, Holder(), Holder::class.java, "selectDecoder",
            "selectDecoder(Ljava/lang/String;II)Lapp/transcode/DecoderChoice;", 0, 1,
        ).invoke(mimeType, width, height) as DecoderChoice
        choice = picked
        val core = EglCore()
        eglCore = core
        eglSurface = core.createOffscreenSurface(1, 1)
        core.makeCurrent(eglSurface)
        val names = IntArray(1)
        GLES20.glGenTextures(1, names, 0)
        oesTexture = names[0]
        GLES20.glBindTexture(GlRenderTarget.GL_TEXTURE_EXTERNAL_OES, oesTexture)
        GLES20.glTexParameteri(GlRenderTarget.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GlRenderTarget.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GlRenderTarget.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GlRenderTarget.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        val renderTarget = GlRenderTarget(outputWidth, outputHeight)
        target = renderTarget
        renderTarget.setup()
        // Frame callbacks come on a thread of their own, so they never wait for this one.
        val thread = HandlerThread("keva-media-frames").apply { start() }
        callbackThread = thread
        val texture = SurfaceTexture(oesTexture)
        surfaceTexture = texture
        texture.setOnFrameAvailableListener(FrameListener(this), Handler(thread.looper))
        val outputSurface = Surface(texture)
        surface = outputSurface
        val format = MediaFormat(trackFormat)
        // An HDR stream is asked for in SDR, so the frames read back look right in 8-bit images.
        if (hdr != null && Build.VERSION.SDK_INT >= 31) {
            format.setInteger(MediaFormat.KEY_COLOR_TRANSFER_REQUEST, MediaFormat.COLOR_TRANSFER_SDR_VIDEO)
            sdrRequested = true
        }
        val decoder = MediaCodec.createByCodecName(picked.name)
        codec = decoder
        decoder.configure(format, outputSurface, null, 0)
        decoder.start()
        codecStarted = true
    }

    /** The colour transfer the decoder reports for its output, if it reports one. */
    fun outputColorTransfer(): Int? = runCatching {
        val format = codec!!.outputFormat
        if (format.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) format.getInteger(MediaFormat.KEY_COLOR_TRANSFER) else null
    }.getOrNull()

    /**
     * Decodes from the start towards each of [targetsUs] (ascending) and hands the first frame at
     * or after each target to [onFrame], with the target's position in the list, the frame's
     * presentation time, whether it is a sync frame and its pixels. Targets past the last frame
     * get none. [cancelled] is checked between steps; a true result ends the decode with CANCELLED.
     */
    fun decode(
        targetsUs: List<Long>,
        cancelled: () -> Boolean,
        onFrame: (Int, Long, Boolean, java.nio.ByteBuffer) -> Unit,
    ) {
        val decoder = codec!!
        val info = MediaCodec.BufferInfo()
        var next = 0
        var inputDone = false
        var lastProgress = System.nanoTime()
        if (targetsUs.isNotEmpty()) extractor.seekTo(targetsUs[0], MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        while (next < targetsUs.size) {
            if (cancelled()) throw EncodeException(ErrorCode.CANCELLED, "job cancelled", emptyMap())
            if (!inputDone) {
                val inputIndex = decoder.dequeueInputBuffer(10_000L)
                if (inputIndex >= 0) {
                    val buffer = decoder.getInputBuffer(inputIndex)!!
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) {
                        decoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        val time = extractor.sampleTime
                        if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) syncTimes += time
                        decoder.queueInputBuffer(inputIndex, 0, size, time, 0)
                        extractor.advance()
                    }
                }
            }
            val outputIndex = decoder.dequeueOutputBuffer(info, 10_000L)
            if (outputIndex < 0) {
                if (System.nanoTime() - lastProgress > 10_000_000_000L) {
                    throw EncodeException(ErrorCode.INTERNAL, "the decoder produced no frame for 10 s", emptyMap())
                }
                continue
            }
            lastProgress = System.nanoTime()
            val endOfStream = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
            val pts = info.presentationTimeUs
            if (!endOfStream && pts >= targetsUs[next]) {
                decoder.releaseOutputBuffer(outputIndex, true)
                val pixels = readFrame()
                val keyframe = pts in syncTimes
                while (next < targetsUs.size && targetsUs[next] <= pts) {
                    onFrame(next, pts, keyframe, pixels)
                    next++
                }
                // A far target is reached faster from its own sync sample than by decoding on.
                if (next < targetsUs.size && targetsUs[next] - pts > 1_000_000L) {
                    extractor.seekTo(targetsUs[next], MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    decoder.flush()
                    inputDone = false
                }
            } else {
                decoder.releaseOutputBuffer(outputIndex, false)
            }
            if (endOfStream) break
        }
    }

    /** Waits for the frame just released to the surface, and draws it into the render target. */
    private fun readFrame(): java.nio.ByteBuffer {
        val signal = frameLatch
        synchronized(signal.lock) {
            val deadline = System.currentTimeMillis() + 2_500L
            while (!signal.signaled) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0L) throw EncodeException(ErrorCode.GRAPHICS, "no decoded frame reached the surface within 2.5 s", emptyMap())
                (signal.lock as Object).wait(left)
            }
            signal.signaled = false
        }
        val texture = surfaceTexture!!
        texture.updateTexImage()
        val matrix = FloatArray(16)
        texture.getTransformMatrix(matrix)
        return target!!.draw(oesTexture, matrix)
    }

    /** Each step has its own runCatching, so one failure does not skip the rest. */
    override fun close() {
        runCatching { if (codecStarted) codec?.stop() }
        codecStarted = false
        runCatching { codec?.release() }
        codec = null
        runCatching { surface?.release() }
        surface = null
        runCatching { surfaceTexture?.release() }
        surfaceTexture = null
        runCatching { callbackThread?.quitSafely() }
        callbackThread = null
        runCatching { target?.close() }
        target = null
        runCatching {
            if (oesTexture != 0) GLES20.glDeleteTextures(1, intArrayOf(oesTexture), 0)
        }
        oesTexture = 0
        runCatching {
            eglCore?.run {
                if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(eglDisplay, eglSurface)
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroyContext(eglDisplay, eglContext)
                EGL14.eglTerminate(eglDisplay)
            }
        }
        eglSurface = EGL14.EGL_NO_SURFACE
        eglCore = null
        runCatching { extractor.release() }
    }
}

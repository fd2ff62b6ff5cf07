/*
 * Encodes frames into an MP4 by drawing them with OpenGL ES onto a MediaCodec input surface and
 * muxing the codec's output. configure must run first: it creates and starts the codec, makes an
 * EGL context current on the codec's surface, and sets up the renderer. Each frame then goes
 * through drawFrame, which uploads RGB or YUV pixels, draws a quad, stamps the presentation time
 * and swaps. drain moves ready output into a MediaMuxer that is created once the codec reports its
 * output format. drain(true) ends the stream, and close tears everything down, even after a
 * configure that only partly succeeded.
 */
package app.transcode

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGL14
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.os.Build
import android.view.Surface
import java.io.FileDescriptor
import app.transcode.EglCore as LocationHub

// The RGB program's handles under the names the encoder reads them by.
private val YuvRenderer.rgbTexLoc: Int get() = textureUniform
private val YuvRenderer.rgbPosLoc: Int get() = posLoc
private val YuvRenderer.rgbTexCoordLoc: Int get() = texCoordLoc

/** A frame's pixel bytes. */
private val SimplePacket.bytes: ByteArray get() = buffer
private val EncodedPacket.bytes: ByteArray get() = buffer

class VideoEncoder(
  private val codecName: String,
  private val outputFd: FileDescriptor,
) : AutoCloseable {
  /**
   * Null until configure. The !! uses in getCodecFormat and drain throw if either is called before
   * configure or after close.
   */
  private var codec: MediaCodec? = null
  private var eglCore: LocationHub? = null
  private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
  private var renderer: YuvRenderer? = null
  private var inputSurface: Surface? = null
  var muxer: MediaMuxer? = null
  var muxerStarted = false
  private var codecStarted = false
  private var trackIndex = -1

  /** Encoded samples written to the muxer so far, and their bytes. */
  var framesEncoded = 0L
  var bytesWritten = 0L

  companion object {
    /**
     * Reads an Int from a [MediaFormat], or null if the key is missing or its
     * value is not an Int.
     */
    private fun MediaFormat.getIntegerOrNull(key: String): Int? =
      try {
        // getInteger throws ClassCastException when the stored value has another type, and the
        // catch turns that into null.
        if (containsKey(key)) getInteger(key) else null
      } catch (_: ClassCastException) {
        null
      }
  }

  fun configure(config: EncoderConfig) {
    val w = config.width
    val h = config.height
    // Stored before the try, so close() in the catch can release the codec if a later step fails.
    val mediaCodec = MediaCodec.createByCodecName(codecName)
    codec = mediaCodec
    try {
      val format = config.toMediaFormat()

      // Passes no output surface and no crypto; the encode flag makes this an encoder
      // configuration.
      mediaCodec.configure(
        format,
        null,
        null,
        MediaCodec.CONFIGURE_FLAG_ENCODE,
      )

      // Create input surface and set up GLES on it.
      val surface = mediaCodec.createInputSurface()
      // The input surface has to be created between configure and start.
      inputSurface = surface
      mediaCodec.start()
      codecStarted = true

      // Set up EGL on the input surface.
      val core = LocationHub()
      eglCore = core
      eglSurface = core.createWindowSurface(surface)
      // The EGL surface must be current on this thread before any GL call below. drawFrame issues
      // GL calls without making it current again, so it must run on this same thread.
      core.makeCurrent(eglSurface)

      // Configure the GL viewport for the output resolution.
      GLES20.glViewport(0, 0, w, h)

      val yuvRenderer = YuvRenderer(
        w,
        h,
        config.rgb24Input,
        config.inputFullRange,
      )
      renderer = yuvRenderer
      yuvRenderer.setup()
    } catch (e: Throwable) {
      // Releases whatever was created so far, then rethrows the original error.
      close()
      throw e
    }
  }

  fun getCodecFormat(): EncoderOutputFormat {
    val fmt = codec!!.outputFormat
    return EncoderOutputFormat(
      width = fmt.getIntegerOrNull(MediaFormat.KEY_WIDTH),
      height = fmt.getIntegerOrNull(MediaFormat.KEY_HEIGHT),
      bitrateBps = fmt.getIntegerOrNull(MediaFormat.KEY_BIT_RATE),
      profile = fmt.getIntegerOrNull(MediaFormat.KEY_PROFILE),
      level = fmt.getIntegerOrNull(MediaFormat.KEY_LEVEL),
      bitrateMode = fmt.getIntegerOrNull(MediaFormat.KEY_BITRATE_MODE),
      colorFormat = fmt.getIntegerOrNull(MediaFormat.KEY_COLOR_FORMAT),
      colorRange = fmt.getIntegerOrNull(MediaFormat.KEY_COLOR_RANGE),
      colorStandard = fmt.getIntegerOrNull(MediaFormat.KEY_COLOR_STANDARD),
      colorTransfer = fmt.getIntegerOrNull(MediaFormat.KEY_COLOR_TRANSFER),
    )
  }

  /**
   * Returns null when there is no codec or the flag or name cannot be read. Before Android Q it
   * judges by the name: a name starting with "omx.google." or "c2.android." (in any case) gives
   * false, and any other name gives true.
   */
  fun isHardwareEncoder(): Boolean? = codec?.let { c ->
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      runCatching { c.codecInfo.isHardwareAccelerated }.getOrNull()
    } else {
      val name = runCatching { c.name }.getOrNull()
      if (name != null) !name.lowercase().let {
        it.startsWith("omx.google.") || it.startsWith("c2.android.")
      } else null
    }
  }

  fun getCodecName(): String {
    // Uses the name the codec reports, or the requested name when there is no codec or reading the
    // name fails.
    val actual = codec?.let { runCatching { it.name }.getOrNull() }
    return actual ?: codecName
  }

  fun drawFrame(frame: VideoFrame, timeUs: Long) {
    // Throws unless configure has succeeded.
    val r = renderer!!

    // Upload pixel data — RGB24 (single RGB texture) or YUV planar (three textures).
    when (frame) {
      is RgbFrame -> {
        r.rgbBuffer.clear()
        // Copies at most the buffer's capacity, so a larger frame is cut off and a smaller one
        // fills only the start of the buffer.
        r.rgbBuffer.put(frame.bytes, 0, frame.bytes.size.coerceAtMost(r.rgbBuffer.capacity()))
        // Flip sets the limit to the bytes copied and rewinds to zero, so the upload reads from
        // the start.
        r.rgbBuffer.flip()

        // Draw via RGB shader.
        GLES20.glUseProgram(r.rgbProgram)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, r.rgbTexture)
        GLES20.glUniform1i(r.rgbTexLoc, 0)
        GLES20.glTexSubImage2D(
          GLES20.GL_TEXTURE_2D, 0, 0, 0,
          r.width, r.height,
          r.rgbFormat, GLES20.GL_UNSIGNED_BYTE, r.rgbBuffer,
        )

        r.bindAttributes(r.rgbPosLoc, r.rgbTexCoordLoc)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        GLES20.glDisableVertexAttribArray(r.rgbPosLoc)
        GLES20.glDisableVertexAttribArray(r.rgbTexCoordLoc)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
      }
      is EncodedYuvFrame -> {
        // The Y plane starts at byte 0 at full size. The U plane starts at frame.offset and the V
        // plane at frame.length, both at chroma size.
        YuvRenderer.uploadPlane(r.yTexture, r.yBuffer, frame.bytes, 0, r.width, r.height)
        YuvRenderer.uploadPlane(r.uTexture, r.uBuffer, frame.bytes, frame.offset, r.chromaWidth, r.chromaHeight)
        YuvRenderer.uploadPlane(r.vTexture, r.vBuffer, frame.bytes, frame.length, r.chromaWidth, r.chromaHeight)

        // Draw via YUV shader.
        GLES20.glUseProgram(r.yuvProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, r.yTexture);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, r.uTexture);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, r.vTexture);

        r.bindAttributes(r.yuvPosLoc, r.yuvTexCoordLoc);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(r.yuvPosLoc);
        GLES20.glDisableVertexAttribArray(r.yuvTexCoordLoc);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
      }
    }

    // Stamp the frame's presentation time (microseconds to nanoseconds) before swapping.
    EGLExt.eglPresentationTimeANDROID(eglCore!!.eglDisplay, eglSurface, timeUs * 1000L)
    // The swap hands the drawn frame to the codec. On failure the EGL error code is reported in
    // hex.
    if (
      !EGL14.eglSwapBuffers(eglCore!!.eglDisplay, eglSurface)
    ) {
      throw EncodeException(
        ErrorCode.GRAPHICS,
        "eglSwapBuffers() failed (error 0x${Integer.toHexString(EGL14.eglGetError())})",
        emptyMap(),
      )
    }
  }

  /**
   * Moves every encoded sample the codec has ready into the MP4 muxer, which starts on the
   * codec's output format. With [endOfStream] the input is ended first and the codec is drained
   * until its last buffer, for at most 10 s.
   */
  fun drain(endOfStream: Boolean) {
    val c = codec!!
    if (endOfStream) c.signalEndOfInputStream()
    val info = MediaCodec.BufferInfo()
    // The deadline is 10 s in nanoseconds and is checked only while waiting for the final buffer.
    val deadline = System.nanoTime() + 10_000_000_000L
    while (true) {
      // When ending the stream, each poll waits up to 10 ms; otherwise it does not block.
      val index = c.dequeueOutputBuffer(info, if (endOfStream) 10_000L else 0L)
      when {
        index == MediaCodec.INFO_TRY_AGAIN_LATER -> {
          if (!endOfStream) return
          if (System.nanoTime() > deadline) {
            throw EncodeException(ErrorCode.INTERNAL, "encoder did not finish its output within 10 s", emptyMap())
          }
        }
        index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
          // The muxer can only add the track and start once the codec's actual output format is
          // known.
          val m = MediaMuxer(outputFd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
          muxer = m
          trackIndex = m.addTrack(c.outputFormat)
          m.start()
          muxerStarted = true
        }
        index >= 0 -> {
          val buffer = c.getOutputBuffer(index)
          // Codec config (SPS/PPS) already went to the muxer with the output format.
          if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
          // A sample that arrives before the muxer has started is released without being written.
          // Only written samples count toward framesEncoded and bytesWritten.
          if (info.size > 0 && buffer != null && muxerStarted) {
            // Position and limit frame the sample, so the muxer reads exactly info.size bytes
            // starting at info.offset.
            buffer.position(info.offset)
            buffer.limit(info.offset + info.size)
            muxer!!.writeSampleData(trackIndex, buffer, info)
            framesEncoded++
            bytesWritten += info.size
          }
          // The buffer is returned here whether or not it was written, so the codec can reuse it.
          c.releaseOutputBuffer(index, false)
          // End of stream is checked after the release, so the last buffer is returned too.
          if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
        }
      }
    }
  }

  /**
   * Each step has its own runCatching, so one failing release does not skip the rest, and every
   * field is reset, so a second close does nothing further. The order matters: the muxer stops
   * before release, the EGL surface and renderer go before the context and display, and the codec
   * stops before it is released.
   */
  override fun close() {
    runCatching {
      // The flag is cleared before stop, so a failed stop is not retried on a later close.
      if (muxerStarted) {
        muxerStarted = false
        muxer?.stop()
      }
    }
    runCatching {
      muxer?.release()
    }
    muxer = null
    runCatching {
      if (eglSurface != EGL14.EGL_NO_SURFACE &&
        eglCore != null
      ) {
        EGL14.eglDestroySurface(
          eglCore!!.eglDisplay,
          eglSurface,
        )
      }
      renderer?.release()
    }
    eglSurface = EGL14.EGL_NO_SURFACE
    renderer = null
    runCatching {
      eglCore?.run {
        val display = this.eglDisplay
        val context = this.eglContext
        if (context != EGL14.EGL_NO_CONTEXT) {
          EGL14.eglDestroyContext(display, context)
        }
        EGL14.eglTerminate(display)
      }
    }
    eglCore = null
    runCatching {
      if (codecStarted) {
        codec?.stop()
      }
    }
    codecStarted = false
    runCatching {
      codec?.release()
    }
    codec = null
    runCatching {
      inputSurface?.release()
    }
    inputSurface = null
  }
}

/*
 * Picks an H.264 encoder from the device codec list, snapshots its capabilities into an
 * EncoderChoice, and then checks a request against that snapshot to build an EncoderPlan.
 * findAvcEncoder runs first, because planEncoder reads only the EncoderChoice, the decoded size
 * and the requested frame rate, bitrate, level and profile. Each unmet limit fails fast with an
 * EncodeException carrying ErrorCode.UNSUPPORTED. Level choice relies on fitsLevel and findLevel,
 * which compare macroblock counts, macroblock rate and bitrate against the shared levelLimits
 * table.
 */
package app.transcode

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import java.util.Locale

public object CodecProbe {

  // Highest level in the table (AVCLevel62); higher levels are checked against its limits.
  public val maxLevelKey: Int = 524_288
  // Keyed by AVC level constant: max frame size (macroblocks), macroblocks per second, bit/s.
  public val levelLimits: Map<Int, LevelLimit> = listOf(
    LevelLimit(256, 1620, 40_500L, 10_000_000L), // 3
    LevelLimit(512, 3600, 108_000L, 14_000_000L), // 3.1
    LevelLimit(1024, 5120, 216_000L, 20_000_000L), // 3.2
    LevelLimit(2048, 8192, 245_760L, 20_000_000L), // 4
    LevelLimit(4096, 8192, 245_760L, 50_000_000L), // 4.1
    LevelLimit(8192, 8704, 522_240L, 50_000_000L), // 4.2
    LevelLimit(16384, 22_080, 589_824L, 135_000_000L), // 5
    LevelLimit(32768, 36_864, 983_040L, 240_000_000L), // 5.1
    LevelLimit(65536, 36_864, 2_073_600L, 240_000_000L), // 5.2
    LevelLimit(131072, 139_264, 4_177_920L, 240_000_000L), // 6
    LevelLimit(262144, 139_264, 8_355_840L, 480_000_000L), // 6.1
    LevelLimit(524288, 139_264, 16_711_680L, 800_000_000L), // 6.2
  ).associateBy { it.level }

  /**
   * The codec chosen is the first encoder in MediaCodecList order that lists video/avc (matched
   * case-insensitively) and that isHardwareAccelerated accepts. When none qualifies, the first
   * such encoder of any kind is used. Range and alignment fields stay null when videoCapabilities
   * is absent, and planEncoder skips those checks. The bitrate-mode flags become false when
   * encoderCapabilities is absent.
   */
  public fun findAvcEncoder(): EncoderChoice {
    val candidates = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
      .filter { it.isEncoder && it.supportedTypes.any { t -> t.equals("video/avc", ignoreCase = true) } }

    // Hardware-accelerated first (Google's reference encoders: OMX.google., c2.android.).
    val hw = candidates.filter { isHardwareAccelerated(it) }
      .ifEmpty { candidates }
      .firstOrNull()
      ?: throw EncodeException(
        ErrorCode.UNSUPPORTED,
        "no H.264 encoder is available on this device",
      )

    val caps = hw.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
    val vc = caps.videoCapabilities
    val ec = caps.encoderCapabilities

    return EncoderChoice(
      name = hw.name,
      isHardware = isHardwareAccelerated(hw),
      // COLOR_FormatSurface must be advertised to input via Surface at all.
      supportsSurfaceInput = caps.colorFormats.contains(
        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
      ),
      colorFormats = caps.colorFormats.toList(),
      supportedWidthsLow = vc?.supportedWidths?.lower,
      supportedWidthsHigh = vc?.supportedWidths?.upper,
      supportedHeightsLow = vc?.supportedHeights?.lower,
      supportedHeightsHigh = vc?.supportedHeights?.upper,
      supportedFrameRatesLow = vc?.supportedFrameRates?.lower,
      supportedFrameRatesHigh = vc?.supportedFrameRates?.upper,
      bitrateLow = vc?.bitrateRange?.lower,
      bitrateHigh = vc?.bitrateRange?.upper,
      vbrSupported = ec?.isBitrateModeSupported(
        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR,
      ) == true,
      cbrSupported = ec?.isBitrateModeSupported(
        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR,
      ) == true,
      cqSupported = ec?.isBitrateModeSupported(
        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ,
      ) == true,
      levels = caps.profileLevels.map { it.level }.sorted(),
      profiles = caps.profileLevels.map { it.profile }.sorted(),
      widthAlignment = vc?.widthAlignment,
      heightAlignment = vc?.heightAlignment,
      sizeAndRateSupported = vc?.let { v ->
        { w: Int, h: Int, fps: Double ->
          try {
            // The lambda defers the combined size-and-rate question until planEncoder knows the
            // final values. It is null without video capabilities, which turns that check off.
            v.areSizeAndRateSupported(w, h, fps.toDouble())
          } catch (_: IllegalArgumentException) {
            // Size outside reported range: treat as unsupported.
            false
          }
        }
      },
    )
  }

  /**
   * From Android Q the platform flag decides. Older releases count any encoder as hardware unless
   * its lowercased name starts with one of the two software prefixes. For example, a name
   * beginning "OMX.google." counts as software.
   */
  private fun isHardwareAccelerated(info: MediaCodecInfo): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      info.isHardwareAccelerated
    } else {
      val name = info.name.lowercase(Locale.ROOT)
      !name.startsWith("omx.google.") && !name.startsWith("c2.android.")
    }

  /**
   * Checks the request against the encoder's capabilities and picks the bitrate mode, bitrate
   * and H.264 level. A requested level that cannot express the size, frame rate and bitrate is
   * raised to one the encoder advertises; level 0 lets the advertised levels decide.
   */
  @Suppress("LongParameterList")
  public fun planEncoder(
    choice: EncoderChoice,
    decode: InputInfo,
    opt: MediaRequest,
    fps: Int,
  ): EncoderPlan {
    val levels = choice.levels
    val profiles = choice.profiles
    val encoderName = choice.name

    if (!choice.supportsSurfaceInput) {
      throw EncodeException(
        ErrorCode.UNSUPPORTED,
        "encoder $encoderName does not support surface input",
      )
    }

    val width = decode.width
    val height = decode.height
    // Bounds are inclusive and a null bound is not checked. Alignment is tested after the range,
    // so a value that breaks both reports the range error.
    checkRange(width, choice.supportedWidthsLow, choice.supportedWidthsHigh, "width", encoderName)
    checkRange(height, choice.supportedHeightsLow, choice.supportedHeightsHigh, "height", encoderName)
    checkMultiple(width, choice.widthAlignment, "width", encoderName)
    checkMultiple(height, choice.heightAlignment, "height", encoderName)
    // The half-frame tolerance lets a fractional limit accept its rounded integer. With maxFps
    // 29.97, fps 30 passes because 30 ≤ 30.47, while fps 31 throws.
    choice.supportedFrameRatesHigh?.let { maxFps ->
      if (fps > maxFps + 0.5) {
        throw EncodeException(
          ErrorCode.UNSUPPORTED,
          "encoder $encoderName maximum frame rate is $maxFps, requested $fps",
        )
      }
    }
    // Checks width, height and rate together. A size the lambda rejected by exception also ends up
    // here as unsupported.
    choice.sizeAndRateSupported?.let { sizeAndRate ->
      if (!sizeAndRate(width, height, fps.toDouble())) {
        throw EncodeException(
          ErrorCode.UNSUPPORTED,
          "encoder $encoderName does not support ${width}x$height at ${fps}fps",
        )
      }
    }

    var bitrate = opt.bitrate
    val maxBitrate = choice.bitrateHigh
    // A bitrate above the maximum is an error. A bitrate below the minimum is silently raised
    // further down.
    if (maxBitrate != null && bitrate > maxBitrate) {
      throw EncodeException(
        ErrorCode.UNSUPPORTED,
        "encoder $encoderName supports at most $maxBitrate bit/s, requested $bitrate",
      )
    }

    // VBR is preferred over CBR. CQ is never chosen here, even when cqSupported is true.
    val bitrateMode = when {
      choice.vbrSupported -> MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR
      choice.cbrSupported -> MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
      else -> throw EncodeException(
        ErrorCode.UNSUPPORTED,
        "encoder $encoderName supports neither VBR nor CBR bitrate mode",
      )
    }

    // A missing lower bound means no minimum. For example, a request of 50,000 bit/s with
    // bitrateLow 64,000 becomes 64,000.
    val minBitrate = (choice.bitrateLow ?: 0).toLong()
    if (bitrate < minBitrate) bitrate = minBitrate
    // Clamping before toInt keeps a Long above Int.MAX_VALUE from wrapping to a negative bitrate.
    val bitrateInt = bitrate.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    // Macroblocks per frame and per second.
    val mbs = (((width + 15) / 16).toLong() * ((height + 15) / 16).toLong())
    // Worked case: 1920x1080 rounds up to 120 x 68 = 8,160 macroblocks, or 244,800 per second at
    // 30 fps. That fits the 2048 entry (8,192 and 245,760) if the final bitrate is at most
    // 20,000,000.
    val mbRate = mbs * fps
    val tableBps = bitrateInt.toLong()

    val requested = opt.level
    var level: Int
    var raised = false
    var note: String? = null

    // Level 0 means unspecified. A nonzero level that already fits is kept even when the encoder
    // does not advertise it. Only a level that cannot fit is replaced.
    if (requested != 0) {
      // Explicit level: raise it to an advertised level that fits when it cannot express the request.
      if (!fitsLevel(requested, mbs, mbRate, tableBps)) {
        // findLevel returns the highest advertised level that fits, not the lowest one above the
        // request.
        val found = findLevel(levels, mbs, mbRate, tableBps)
        // The level is only ever raised. An unlisted key below the table top fails fitsLevel, and
        // a smaller level that fits is rejected here rather than used.
        if (found == null || found < requested) {
          throw EncodeException(
            ErrorCode.UNSUPPORTED,
            "no H.264 level available for ${width}x$height@$fps at $bitrateInt bit/s on $encoderName",
          )
        }
        level = found
        note = "level raised from $requested to $level so the request is expressible " +
          "(${width}x$height@$fps, $bitrateInt bit/s)"
        raised = true
      } else {
        level = requested
      }
    } else {
      // No explicit level: take a fitting advertised level, if any.
      level = if (levels.isNotEmpty()) {
        // Falls back to 0 when no advertised level fits, which leaves the level unset instead of
        // failing.
        findLevel(levels, mbs, mbRate, tableBps) ?: requested
      } else {
        requested
      }
    }

    // A requested profile must be one the encoder advertises.
    val profile = opt.profile
    // Profile 0 skips the check, and an encoder that advertises no profiles accepts any value.
    if (profile != 0 &&
      profiles.isNotEmpty() && profile !in profiles
    ) {
      throw EncodeException(
        ErrorCode.UNSUPPORTED,
        "encoder $encoderName does not support profile $profile",
      )
    }

    // effectiveLevel and effectiveBitrateBps repeat config.level and config.bitrateBps. maxBFrames
    // is 0 only from Android Q and null before that. A null colorRangeFull counts as not full
    // range.
    return EncoderPlan(
      config = EncoderConfig(
        width = width,
        height = height,
        frameRate = fps,
        bitrateBps = bitrateInt,
        bitrateMode = bitrateMode,
        gopSeconds = opt.gop,
        profile = profile,
        level = level,
        maxBFrames = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 0 else null,
        rgb24Input = decode.rgb24,
        inputFullRange = decode.colorRangeFull == true,
      ),
      requestedLevel = requested,
      effectiveLevel = level,
      levelRaised = raised,
      effectiveBitrateBps = bitrateInt,
      note = note,
    )
  }

  // Levels above the table's highest entry are checked against that entry's limits.
  public fun fitsLevel(level: Int, mbs: Long, mbRate: Long, bitrateBps: Long): Boolean {
    // A level missing from the table and below its highest key never fits. This makes level 0 and
    // any unlisted lower value fail.
    if (levelLimits[level] == null && level < maxLevelKey) {
      return false
    }
    // Keys above maxLevelKey have no entry and borrow the top limits. All three comparisons are
    // inclusive.
    val constraints = levelLimits[level] ?: levelLimits.getValue(maxLevelKey)
    return mbs <= constraints.maxFrameSize &&
      mbRate <= constraints.maxMacroblocksPerSecond &&
      bitrateBps <= constraints.maxBitrate
  }

  /**
   * Duplicate levels, one per advertised profile-level pair, do no harm because only the maximum
   * fitting value is returned. The result is null when none fits.
   */
  public fun findLevel(
    levels: List<Int>,
    mbs: Long,
    mbRate: Long,
    bitrateBps: Long,
  ): Int? = levels.filter { fitsLevel(it, mbs, mbRate, bitrateBps) }.maxOrNull()

  public fun checkMultiple(value: Int, multiple: Int?, name: String, encoderName: String) {
    // An alignment of null or at most 1 means no constraint, which also keeps a zero divisor out
    // of the modulo below.
    if (multiple == null || multiple <= 1) {
      return
    }
    // For example, alignment 16 with height 1080 throws, since 1080 % 16 = 8.
    if ((value % multiple) != 0) {
      throw EncodeException(
        ErrorCode.UNSUPPORTED,
        "encoder $encoderName requires $name to be a multiple of $multiple, requested $value",
      )
    }
  }

  public fun checkRange(value: Int, low: Int?, high: Int?, name: String, encoderName: String) {
    if (low != null && value < low) {
      throw EncodeException(
        ErrorCode.UNSUPPORTED,
        "encoder $encoderName minimum $name is $low, requested $value",
      )
    }
    if (high != null && value > high) {
      throw EncodeException(
        ErrorCode.UNSUPPORTED,
        "encoder $encoderName maximum $name is $high, requested $value",
      )
    }
  }

  /**
   * Unknown modes render as "mode-" followed by the number.
   */
  public fun bitrateModeName(mode: Int): String = when (mode) {
    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ -> "CQ"
    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR -> "VBR"
    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR -> "CBR"
    else -> "mode-$mode"
  }
}

package app.transcode

/**
 * One AVC level row; frame size is in macroblocks, bitrate in bit/s.
 */
public data class LevelLimit(
  // MediaCodecInfo.CodecProfileLevel AVC level constant (e.g. AVCLevel3 = 256).
  public val level: Int,
  public val maxFrameSize: Int,
  public val maxMacroblocksPerSecond: Long,
  public val maxBitrate: Long,
)

/*
 * Holds an EncoderConfig together with the level and bitrate decisions behind it. These are the
 * requested level (0 when unspecified), the level used, whether it was raised, the bitrate used,
 * and an optional note explaining a raise.
 */
package app.transcode

public data class EncoderPlan(
  public val config: EncoderConfig,
  public val requestedLevel: Int,
  public val effectiveLevel: Int,
  public val levelRaised: Boolean,
  public val effectiveBitrateBps: Int,
  public val note: String?,
) {
  // The bitrate is never clamped by the plan, so bitrateClamped is always reported as false.
  override fun hashCode(): Int {
    var result = config.hashCode()
    result = result * 31 + requestedLevel
    result = result * 31 + effectiveLevel
    result = result * 31 + levelRaised.hashCode()
    // A constant stands in for bitrateClamped, in the same slot order that toString prints.
    result = result * 31 + false.hashCode()
    result = result * 31 + effectiveBitrateBps
    result = result * 31 + (note?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String =
    "EncoderPlan(config=$config, requestedLevel=$requestedLevel, effectiveLevel=$effectiveLevel, " +
      "levelRaised=$levelRaised, bitrateClamped=false, effectiveBitrateBps=$effectiveBitrateBps, note=$note)"
}

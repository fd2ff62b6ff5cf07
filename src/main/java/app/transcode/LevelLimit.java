package app.transcode;

import app.support.HashUtils;

import com.google.crypto.tink.shaded.protobuf.T_2;

/**
 * One AVC level row; frame size is in macroblocks, bitrate in bit/s.
 * Value type. Two limits are equal exactly when level, frame size, macroblock rate and bitrate all
 * match.
 */
public final class LevelLimit {
    // MediaCodecInfo.CodecProfileLevel AVC level constant (e.g. AVCLevel3 = 256).
    public final int level;
    public final int maxFrameSize;
    public final long maxMacroblocksPerSecond;

    public final long maxBitrate;

    public LevelLimit(int level, int maxFrameSize, long maxMacroblocksPerSecond, long maxBitrate) {
        this.level = level;
        this.maxFrameSize = maxFrameSize;
        this.maxMacroblocksPerSecond = maxMacroblocksPerSecond;
        this.maxBitrate = maxBitrate;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LevelLimit)) return false;
        LevelLimit that = (LevelLimit) other;
        if (this.level != that.level) return false;
        if (this.maxFrameSize != that.maxFrameSize) return false;
        if (this.maxMacroblocksPerSecond != that.maxMacroblocksPerSecond) return false;
        return this.maxBitrate == that.maxBitrate;
    }

    @Override
    public final int hashCode() {
        int levelHash = Integer.hashCode(this.level) * 31;
        int hash = HashUtils.combine(T_2.r(this.maxFrameSize, levelHash, 31), 31, this.maxMacroblocksPerSecond);
        return Long.hashCode(this.maxBitrate) + hash;
    }

    @Override
    public final String toString() {
        return "LevelLimit(level=" + this.level + ", maxFrameSize=" + this.maxFrameSize + ", maxMacroblocksPerSecond=" + this.maxMacroblocksPerSecond + ", maxBitrate=" + this.maxBitrate + ")";
    }
}

package media.matroska;

import androidx.media3.extractor.TrackOutput;

/**
 * One Matroska track entry as the element handlers fill it in (app.dispatch.TaggedDispatcher's
 * Matroska kinds): codec, type, video, colour and audio properties and the output its samples go to.
 */
public final class MatroskaTrack
{
	public boolean a; // isWebm
	public String b; // name
	public String c; // codecId
	public int d; // number
	public int e; // type
	public int f; // defaultSampleDurationNs
	public int g; // maxBlockAdditionId
	public int h; // blockAddIdType
	public boolean i; // hasContentEncryption
	public byte[] j; // sampleStrippedBytes
	public TrackOutput.CryptoData k;
	public byte[] l; // codecPrivate
	public int n, o; // width, height
	public int p; // bitsPerChannel
	public int q, r, s; // displayWidth, displayHeight, displayUnit
	public int t; // projectionType
	public float u, v, w; // projection pose yaw, pitch, roll
	public byte[] x; // projectionData
	public int y; // stereoMode
	public boolean z; // hasColorInfo
	public int A, B, C; // colorSpace, colorTransfer, colorRange
	public int D, E; // maxContentLuminance, maxFrameAverageLuminance
	public float F, G, H, I, J, K, L, M; // primary and white point chromaticities
	public float N, O; // max and min mastering luminance
	public byte[] P; // dolbyVisionConfigBytes
	public int Q; // channelCount
	public int R_3; // audioBitDepth
	public int S; // sampleRate
	public long T; // codecDelayNs
	public long U; // seekPreRollNs
	public boolean W; // flagForced (initial)
	public boolean X; // flagForced
	public boolean Y; // flagDefault
	public String Z; // language
	public TrackOutput a0; // output
}

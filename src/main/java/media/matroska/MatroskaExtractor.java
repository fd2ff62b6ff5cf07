package media.matroska;

import android.util.SparseArray;

import androidx.media3.common.C;
import androidx.media3.common.ParserException;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.TrackOutput;

import java.io.IOException;

/**
 * State of one Matroska extraction that the element handlers (app.dispatch.TaggedDispatcher's
 * Matroska kinds) read and update: the segment, cues, current track, block being read, and the
 * helpers that read the block header, scale timecodes and hand samples to a track's output.
 */
public final class MatroskaExtractor
{
	public final VarintReader b = new VarintReader();
	public final SparseArray<MatroskaTrack> c = new SparseArray<>();
	public final boolean d; // seek for cues
	public final ParsableByteArray i = new ParsableByteArray(4); // block header scratch
	public final ParsableByteArray k = new ParsableByteArray(4); // seek entry id
	public final ParsableByteArray p = new ParsableByteArray(); // block additional data
	public long r = C.INDEX_UNSET; // segment content size
	public long s = C.INDEX_UNSET; // segment content position
	public long t = C.TIME_UNSET; // timecode scale
	public long v = C.TIME_UNSET; // duration (us)
	public boolean w; // isWebm
	public MatroskaTrack y; // current track entry
	public boolean z; // seek map sent
	public int A = C.INDEX_UNSET; // seek entry id
	public long B = C.INDEX_UNSET; // seek entry position
	public boolean D; // in cues
	public long E = C.TIME_UNSET; // cue time (us)
	public int F = C.INDEX_UNSET; // cue track
	public long G = C.INDEX_UNSET; // cue cluster position
	public long H = C.INDEX_UNSET; // cue relative position
	public boolean J; // seek for cues pending
	public long K = C.INDEX_UNSET; // cues content position
	public long M = C.TIME_UNSET; // cluster timecode (us)
	public int O; // block state
	public long P; // block time (us)
	public long Q = C.TIME_UNSET; // block duration (us)
	public int R_3; // block sample index
	public int S; // block sample count
	public int[] T; // block sample sizes
	public int U_3; // block track number
	public int V_3; // block track number length
	public int W; // block flags
	public int X; // block additional id
	public boolean Y; // block has reference block
	public long Z; // block group discard padding (ns)
	public ExtractorOutput j0;

	public MatroskaExtractor(boolean seekForCues) {
		this.d = seekForCues;
	}

	/** Throws unless a Cues element is open. */
	public void f(int id) throws ParserException {
		if (!D) {
			throw ParserException.createForMalformedContainer("Element " + id + " must be in a Cues", null);
		}
	}

	/** Throws unless a TrackEntry element is open. */
	public void g(int id) throws ParserException {
		if (y == null) {
			throw ParserException.createForMalformedContainer("Element " + id + " must be in a TrackEntry", null);
		}
	}

	/** Reads the block header into the scratch until it holds [requiredLength] bytes. */
	public void k(ExtractorInput input, int requiredLength) throws IOException {
		if (i.limit() >= requiredLength) {
			return;
		}
		if (i.capacity() < requiredLength) {
			i.ensureCapacity(Math.max(i.capacity() * 2, requiredLength));
		}
		input.readFully(i.getData(), i.limit(), requiredLength - i.limit());
		i.setLimit(requiredLength);
	}

	/** Timecode in the segment's timecode scale to microseconds. */
	public long m(long timecode) throws ParserException {
		if (t == C.TIME_UNSET) {
			throw ParserException.createForMalformedContainer("Can't scale timecode prior to timecodeScale being set.", null);
		}
		return Util.scaleLargeTimestamp(timecode, t, 1000);
	}

	/**
	 * Passes one sample of [size] bytes from the input to the track's output, its stripped
	 * header bytes first, and returns the bytes the output got.
	 */
	public int n(ExtractorInput input, MatroskaTrack track, int size, boolean isBlockGroup) throws IOException {
		TrackOutput output = track.a0;
		int written = 0;
		if (track.j != null) {
			output.sampleData(new ParsableByteArray(track.j), track.j.length);
			written += track.j.length;
		}
		int remaining = size;
		while (remaining > 0) {
			remaining -= output.sampleData(input, remaining, false);
		}
		return written + size;
	}

	/** Commits the sample just written to the track's output. */
	public void h(MatroskaTrack track, long timeUs, int flags, int size, int offset) {
		track.a0.sampleMetadata(timeUs, flags, size, offset, track.k);
	}
}

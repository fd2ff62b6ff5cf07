/*
 * SeekMap for a Matroska segment built from the cue points of one track. The constructor turns
 * those cues into a ChunkIndex. Trailing cues at or beyond the duration are dropped, and the final
 * chunk is stretched to the end of the segment content. Seeks use that index and fall back to the
 * stream start when no cues exist.
 */
package media.matroska;

import android.util.SparseArray;

import androidx.media3.common.util.Log;
import androidx.media3.extractor.ChunkIndex;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;

import java.util.Arrays;
import java.util.List;

public final class MatroskaSeekMap implements SeekMap
{
	
	public final SparseArray cuePoints;
	public final long durationUs;
	public final int trackIndex;
	public final ChunkIndex seekTable;
	
	public MatroskaSeekMap(SparseArray cuePoints, long durationUs, int trackIndex, long segmentContentPosition, long segmentContentSize) {
		this.cuePoints = cuePoints;
		this.durationUs = durationUs;
		this.trackIndex = trackIndex;
		List list = (List) cuePoints.get(trackIndex);
		ChunkIndex seekTable = null;
		if (list != null && !list.isEmpty()) {
			int size = list.size();
			int[] sizes = new int[size];
			long[] offsets = new long[size];
			long[] durationsUs = new long[size];
			long[] timesUs = new long[size];
			for (int i = 0; i < size; i++) {
				SeekPoint cuePoint = (SeekPoint) list.get(i);
				timesUs[i] = cuePoint.timeUs;
				offsets[i] = cuePoint.position;
			}
			// Each chunk's size and duration are its distance to the next cue. The last kept chunk
			// is handled separately below.
			for (int i2 = 0; i2 < size - 1; i2++) {
				int next = i2 + 1;
				sizes[i2] = (int) (offsets[next] - offsets[i2]);
				durationsUs[i2] = timesUs[next] - timesUs[i2];
			}
			int lastIndex = size - 1;
			int lastValidIndex = lastIndex;
			// Cues timed at or after durationUs are dropped, but index 0 is always kept.
			while (lastValidIndex > 0 && timesUs[lastValidIndex] >= durationUs) {
				lastValidIndex--;
			}
			// The last kept chunk runs to the end of the segment content. For example, cues at 0,
			// 2 s and 5 s with a 4 s duration keep two chunks; the second lasts 2 s and ends at
			// the segment end.
			sizes[lastValidIndex] = (int) ((segmentContentPosition + segmentContentSize) - offsets[lastValidIndex]);
			durationsUs[lastValidIndex] = durationUs - timesUs[lastValidIndex];
			if (lastValidIndex < lastIndex) {
				Log.w(
					"MatroskaExtractor",
					"Discarding trailing cue points with timestamps greater than total duration.");
				int newLength = lastValidIndex + 1;
				sizes = Arrays.copyOf(sizes, newLength);
				offsets = Arrays.copyOf(offsets, newLength);
				durationsUs = Arrays.copyOf(durationsUs, newLength);
				timesUs = Arrays.copyOf(timesUs, newLength);
			}
			seekTable = new ChunkIndex(sizes, offsets, durationsUs, timesUs);
		}
		this.seekTable = seekTable;
	}
	
	@Override
	public final boolean isSeekable() {
		List list = (List) this.cuePoints.get(this.trackIndex);
		return (list == null || list.isEmpty()) ? false : true;
	}
	
	@Override
	public final SeekMap.SeekPoints getSeekPoints(long timeUs) {
		ChunkIndex seekTable = this.seekTable;
		if (seekTable != null) {
			return seekTable.getSeekPoints(timeUs);
		}
		// With no cues, every seek resolves to the start of the stream.
		SeekMap.SeekPoints seekPoints = new SeekMap.SeekPoints(SeekPoint.START, SeekPoint.START);
		return seekPoints;
	}
	
	@Override
	public final long getDurationUs() {
		return this.durationUs;
	}
}

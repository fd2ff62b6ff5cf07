/*
 * Holds the parsing state for EBML elements: a stack of pending elements, the current element and
 * its offset, depth, ID length, and a varint reader with an 8-byte scratch buffer.
 */
package media.matroska;

import app.dispatch.TaggedDispatcher;

import androidx.media3.extractor.ExtractorInput;

import java.util.ArrayDeque;

public final class EbmlReader
{
	public final ArrayDeque pendingStack = new ArrayDeque<>();
	public TaggedDispatcher currentElement;
	public long elementOffset;
	public final VarintReader varintReader = new VarintReader();
	public final byte[] scratch = new byte[8];
	public int depth;
	public int elementIdLength;
	
	/**
	 * Reads length bytes and folds them big-endian; masking with 255 stops sign extension. For
	 * example, 0x01 0x02 gives 258. length may not exceed the 8-byte scratch buffer.
	 */
	public final long readBigEndianLong(ExtractorInput input, int length) throws java.io.IOException {
		byte[] buffer = this.scratch;
		input.readFully(buffer, 0, length);
		long value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | buffer[i] & 255;
		}
		return value;
	}
}

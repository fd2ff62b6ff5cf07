/*
 * Reads EBML variable-length integers. The first byte's leading set bit gives the total length,
 * from 1 to 8 bytes. The state field lets a read resume after its first byte when reading the
 * remaining bytes throws.
 */
package media.matroska;

import androidx.media3.extractor.ExtractorInput;

public final class VarintReader
{
	public int length;
	public final byte[] scratch;
	/**
	 * Mask i marks a length of i+1 bytes when it is the first set bit.
	 */
	public static final long[] LENGTH_MASKS={128,64,32,16,8,4,2,1};
	public int state;
	
	public VarintReader() {
		this.scratch=new byte[8];
	}
	
	/**
	 * When isVariable is set, the length marker bit is cleared before the folding. For example,
	 * 0x40 0x02 gives 2; without the flag it gives 0x4002.
	 */
	public static long parseVarint(int length,boolean isVariable,byte[] data){
		long value = data[0] & 0xFF;
		if(isVariable){
			value &= ~LENGTH_MASKS[length-1];
		}
		for (int i=1;i<length;i++) {
			value = (value << 8) | (data[i] & 0xFF);
		}
		return value;
	}
	
	/**
	 * State 1 means the length is known but the remaining bytes are unread. A retry after an
	 * exception in that read skips the first-byte step.
	 */
	public final long readVarint(ExtractorInput input,boolean allowEof,boolean isVariable,int maxLength) throws java.io.IOException {
		int target;
		if(this.state==0){
			// Returns -1 only when end of input is reached before the first byte and allowEof
			// permits it.
			if(!input.readFully(this.scratch,0,1,allowEof)){
				return -1;
			}
			int firstByte=this.scratch[0]&255;
			// The position of the first set bit gives the varint length.
			target=-1;
			for (int i = 0; i < 8; i++) {
				if(((LENGTH_MASKS[i] & firstByte)!=0)){
					target=i+1;
					break;
				}
			}
			this.length=target;
			// A zero first byte matches no mask and throws.
			if(target==-1){
				throw new IllegalStateException("No valid varint length mask found");
			}
			this.state=1;
		}
		// Returns -2 for an over-long varint and resets the state, so the next call starts a new
		// value.
		if(this.length>maxLength){
			this.state=0;
			return -2;
		}
		if(this.length!=1){
			input.readFully(this.scratch,1,this.length-1);
		}
		this.state=0;
		return parseVarint(this.length,isVariable,this.scratch);
	}
}

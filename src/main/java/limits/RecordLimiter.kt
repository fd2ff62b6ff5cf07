package limits

import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.SeekMap

/**
 * Tells how far a stream being read can be sought: [getDurationUs] reads from the input as far as
 * it needs and answers the duration in microseconds, or a negative value while unknown.
 */
interface RecordLimiter {

    fun getDurationUs(input: ExtractorInput): Long

    /** The seek map of the stream read so far. */
    fun getSeekMap(): SeekMap

    /** Prepares for a seek to [position]. */
    fun seek(position: Long)
}

package app.media

import android.graphics.BitmapFactory
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import com.bririlor.bririlor.AppHarness
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoThumbnailJobTest {
    @Test
    fun thumbnailOfAVideoOnThePhone() {
        val phone = AppHarness()
        // A 64x48 clip recorded on the phone: two RGBA frames, the first a key frame.
        val video = File(phone.app.filesDir, "clip.mp4")
        MediaMuxer(video.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).apply {
            addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48))
            start()
            for (frame in 0..1) {
                val info = MediaCodec.BufferInfo().apply { set(0, 64 * 48 * 4, frame * 100_000L, if (frame == 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0) }
                writeSampleData(0, ByteBuffer.wrap(ByteArray(64 * 48 * 4) { 0x7f }), info)
            }
            stop()
            release()
        }

        val reply = phone.call("bririlor/media", "videoThumbnail", mapOf("label" to "clip", "width" to 32, "path" to video.path))
        val thumbnail = reply.value as Map<*, *>
        assertEquals(32, thumbnail["width"])
        assertEquals(24, thumbnail["height"])
        assertEquals(File(phone.app.cacheDir, "thumbnails/clip.jpg").path, thumbnail["path"])
        assertEquals(32, BitmapFactory.decodeFile(thumbnail["path"] as String).width)

        // A label that would leave the thumbnails folder gets no thumbnail.
        assertNull(phone.call("bririlor/media", "videoThumbnail", mapOf("label" to "../clip", "width" to 32, "path" to video.path)).value)
    }
}

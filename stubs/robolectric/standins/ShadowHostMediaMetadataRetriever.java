// Stand-in for the phone's media metadata retriever (android.media.MediaMetadataRetriever), whose native
// decoders Robolectric lacks: a plain shadow that reads the container the muxer stand-in
// (ShadowHostMediaMuxer) wrote, answers the video's size, duration and mime type, and gives a frame as a
// bitmap made from the chosen sample's pixel bytes (RGBA when it holds that many, else its first plane as
// grey), scaled to fit the size asked for.
package standins;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class ShadowHostMediaMetadataRetriever {
    private ShadowHostMediaMuxer.Container container;

    @Implementation
    protected void __constructor__() {}

    @Implementation
    protected void setDataSource(String path) {
        try {
            container = new ShadowHostMediaMuxer.Container(new ByteArrayInputStream(Files.readAllBytes(Path.of(path))));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + path + ": " + e.getMessage(), e);
        }
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd) {
        try {
            container = new ShadowHostMediaMuxer.Container(new ByteArrayInputStream(ShadowHostMediaExtractor.readAll(fd)));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read the descriptor: " + e.getMessage(), e);
        }
    }

    @Implementation
    protected String extractMetadata(int key) {
        if (container == null) return null;
        MediaFormat format = container.format;
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH: return String.valueOf(format.getInteger(MediaFormat.KEY_WIDTH));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT: return String.valueOf(format.getInteger(MediaFormat.KEY_HEIGHT));
            case MediaMetadataRetriever.METADATA_KEY_DURATION: return String.valueOf(format.getLong(MediaFormat.KEY_DURATION) / 1000L);
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO: return "yes";
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION: return "0";
            case MediaMetadataRetriever.METADATA_KEY_MIMETYPE: return "video/mp4";
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT: return String.valueOf(container.times.size());
            default: return null;
        }
    }

    /** The sample shown at [timeUs]: the sync sample at or before it for the sync options, else the nearest. */
    private int sampleAt(long timeUs, int option) {
        int chosen = -1;
        for (int i = 0; i < container.times.size(); i++) {
            boolean sync = container.isSync(i);
            if (option != MediaMetadataRetriever.OPTION_CLOSEST && !sync) continue;
            if (chosen < 0 || container.times.get(i)[0] <= timeUs) chosen = i;
            if (container.times.get(i)[0] >= timeUs) break;
        }
        return chosen;
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        Bitmap frame = getFrameAtTime(timeUs, option);
        if (frame == null) return null;
        double scale = Math.min((double) dstWidth / frame.getWidth(), (double) dstHeight / frame.getHeight());
        return Bitmap.createScaledBitmap(frame, Math.max(1, (int) Math.round(frame.getWidth() * scale)),
            Math.max(1, (int) Math.round(frame.getHeight() * scale)), true);
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        if (container == null) throw new IllegalStateException("no data source");
        int index = sampleAt(timeUs, option);
        if (index < 0) return null;
        int width = container.format.getInteger(MediaFormat.KEY_WIDTH);
        int height = container.format.getInteger(MediaFormat.KEY_HEIGHT);
        byte[] pixels = container.data.get(index);
        boolean rgba = pixels.length >= width * height * 4;
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            if (rgba) {
                colors[i] = Color.argb(255, pixels[4 * i] & 0xff, pixels[4 * i + 1] & 0xff, pixels[4 * i + 2] & 0xff);
            } else {
                int grey = i < pixels.length ? pixels[i] & 0xff : 0;
                colors[i] = Color.rgb(grey, grey, grey);
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    @Implementation
    protected void release() {
        container = null;
    }

    @Implementation
    protected void close() {
        release();
    }
}

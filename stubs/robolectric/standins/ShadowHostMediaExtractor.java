// Stand-in for the phone's container reader (android.media.MediaExtractor), whose native parser Robolectric
// lacks: a plain shadow that reads the container the muxer stand-in (ShadowHostMediaMuxer) wrote: one
// video track with its samples, their times and sync flags, seekable to the sync sample before a time.
package standins;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ShadowHostMediaExtractor {
    private ShadowHostMediaMuxer.Container container;
    private boolean selected;
    private int position;

    /** Reads the whole file behind [fd] from its start, leaving the descriptor's offset and ownership alone. */
    static byte[] readAll(FileDescriptor fd) throws IOException {
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteBuffer bytes = ByteBuffer.allocate((int) channel.size());
        while (bytes.hasRemaining() && channel.read(bytes, bytes.position()) >= 0) { }
        return bytes.array();
    }

    @Implementation
    protected void __constructor__() {}

    @Implementation
    protected void setDataSource(FileDescriptor fd) throws IOException {
        container = new ShadowHostMediaMuxer.Container(new ByteArrayInputStream(readAll(fd)));
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        container = new ShadowHostMediaMuxer.Container(new ByteArrayInputStream(Files.readAllBytes(Path.of(path))));
    }

    @Implementation
    protected int getTrackCount() {
        return container == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        if (container == null || index != 0) throw new IllegalArgumentException("no track " + index);
        return new MediaFormat(container.format);
    }

    @Implementation
    protected void selectTrack(int index) {
        getTrackFormat(index);
        selected = true;
        position = 0;
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected = false;
    }

    private boolean atSample() {
        return selected && position < container.times.size();
    }

    @Implementation
    protected long getSampleTime() {
        return atSample() ? container.times.get(position)[0] : -1L;
    }

    @Implementation
    protected int getSampleFlags() {
        return atSample() && container.isSync(position) ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected long getSampleSize() {
        return atSample() ? container.data.get(position).length : -1L;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return atSample() ? 0 : -1;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!atSample()) return -1;
        byte[] bytes = container.data.get(position);
        buffer.clear();
        buffer.position(offset);
        buffer.put(bytes);
        buffer.position(offset);
        buffer.limit(offset + bytes.length);
        return bytes.length;
    }

    @Implementation
    protected boolean advance() {
        if (!atSample()) return false;
        position++;
        return atSample();
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (!selected) return;
        int n = container.times.size();
        int target = 0;
        for (int i = 0; i < n; i++) {
            if (!container.isSync(i)) continue;
            long time = container.times.get(i)[0];
            if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) {
                if (time >= timeUs) { target = i; break; }
                target = n;
            } else if (time <= timeUs) {
                target = i;
            } else if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC) {
                if (time - timeUs < timeUs - container.times.get(target)[0]) target = i;
                break;
            } else {
                break;
            }
        }
        position = target;
    }

    @Implementation
    protected void release() {
        container = null;
        selected = false;
    }
}

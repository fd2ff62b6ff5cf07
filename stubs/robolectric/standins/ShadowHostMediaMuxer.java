// Stand-in for the phone's MP4 muxer (android.media.MediaMuxer), whose native writer Robolectric lacks:
// a plain shadow that writes the video track's format and each sample (time, flags, bytes) into a small
// container of its own through the descriptor or path it is given. The file is not a playable MP4; the
// extractor and metadata-retriever stand-ins read it back.
package standins;

import android.media.MediaCodec;
import android.media.MediaFormat;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(android.media.MediaMuxer.class)
public class ShadowHostMediaMuxer {
    static final byte[] MAGIC = "STANDIN-VIDEO-1\n".getBytes(StandardCharsets.US_ASCII);

    private OutputStream out;
    private MediaFormat format;
    private boolean started;
    private final ByteArrayOutputStream samples = new ByteArrayOutputStream();

    @Implementation
    protected void __constructor__(FileDescriptor fd, int outputFormat) {
        // The caller owns the descriptor: it is written through and never closed here.
        out = new FileOutputStream(fd);
    }

    @Implementation
    protected void __constructor__(String path, int outputFormat) throws IOException {
        out = new FileOutputStream(path);
    }

    @Implementation
    protected int addTrack(MediaFormat trackFormat) {
        if (started || format != null) throw new IllegalStateException("this stand-in muxes one track, before start");
        format = trackFormat;
        return 0;
    }

    @Implementation
    protected void start() {
        if (format == null) throw new IllegalStateException("no track added");
        started = true;
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (!started) throw new IllegalStateException("muxer not started");
        if (trackIndex != 0) throw new IllegalArgumentException("no track " + trackIndex);
        byte[] bytes = new byte[info.size];
        ByteBuffer view = data.duplicate();
        view.position(info.offset);
        view.get(bytes);
        try {
            DataOutputStream sample = new DataOutputStream(samples);
            sample.writeLong(info.presentationTimeUs);
            sample.writeInt(info.flags);
            sample.writeInt(bytes.length);
            sample.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void stop() {
        if (!started) throw new IllegalStateException("muxer not started");
        started = false;
        try {
            DataOutputStream file = new DataOutputStream(out);
            file.write(MAGIC);
            file.writeUTF(format.getString(MediaFormat.KEY_MIME));
            file.writeInt(format.getInteger(MediaFormat.KEY_WIDTH));
            file.writeInt(format.getInteger(MediaFormat.KEY_HEIGHT));
            samples.writeTo(file);
            file.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void release() {
        out = null;
    }

    /** A container that this muxer wrote: the track's format and its samples in order. */
    static final class Container {
        final MediaFormat format;
        final List<long[]> times = new ArrayList<>(); // {presentationTimeUs, flags}
        final List<byte[]> data = new ArrayList<>();

        Container(InputStream stream) throws IOException {
            DataInputStream in = new DataInputStream(stream);
            byte[] magic = new byte[MAGIC.length];
            in.readFully(magic);
            if (!java.util.Arrays.equals(magic, MAGIC)) throw new IOException("not a stand-in video container");
            String mime = in.readUTF();
            int width = in.readInt();
            int height = in.readInt();
            int largest = 0;
            while (in.available() > 0) {
                long time = in.readLong();
                int flags = in.readInt();
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                times.add(new long[] {time, flags});
                data.add(bytes);
                largest = Math.max(largest, bytes.length);
            }
            format = MediaFormat.createVideoFormat(mime, width, height);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, Math.max(largest, 1));
            int n = times.size();
            // The track lasts until the last sample's time plus one frame.
            long last = n == 0 ? 0 : times.get(n - 1)[0];
            format.setLong(MediaFormat.KEY_DURATION, n < 2 ? last : last + (last - times.get(0)[0]) / (n - 1));
        }

        boolean isSync(int index) {
            return (times.get(index)[1] & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        }
    }
}

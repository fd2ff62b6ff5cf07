// Stand-in for the phone's hardware video codecs (android.media.MediaCodec and the MediaCodecList entries),
// which Robolectric lacks: a plain shadow of one AVC encoder with surface input and one AVC decoder that
// renders to a SurfaceTexture. The encoder's input surface takes the frames drawn and swapped onto it
// through EGL (ShadowHostEGL14, ShadowHostEGLExt): each swap becomes one output sample holding the pixel
// bytes uploaded for that frame (ShadowHostGLES20) at the frame's presentation time, a key frame every
// i-frame-interval seconds; nothing is compressed. The decoder hands each queued sample back as a frame
// and, when it is rendered, shows its bytes to the GL stand-in's pixel reads and tells the output
// SurfaceTexture that a frame is available.
package standins;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaCodec.class)
public class ShadowHostMediaCodec {
    static final String ENCODER = "c2.standin.avc.encoder";
    static final String DECODER = "c2.standin.avc.decoder";

    /** The encoder behind each input surface it handed out. */
    private static final Map<Surface, ShadowHostMediaCodec> INPUT_SURFACES = new java.util.WeakHashMap<>();

    /** Lists the two codecs in MediaCodecList (Robolectric empties the list between tests). */
    public static void install() {
        MediaCodecInfo.CodecProfileLevel[] levels = new MediaCodecInfo.CodecProfileLevel[3];
        int[] profiles = {MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCProfileMain,
            MediaCodecInfo.CodecProfileLevel.AVCProfileHigh};
        for (int i = 0; i < 3; i++) {
            levels[i] = new MediaCodecInfo.CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        }
        for (boolean encoder : new boolean[] {true, false}) {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
            int[] colors = encoder
                ? new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}
                : new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible};
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(encoder ? ENCODER : DECODER)
                .setIsEncoder(encoder)
                .setIsHardwareAccelerated(true)
                .setIsVendor(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format)
                    .setIsEncoder(encoder)
                    .setProfileLevels(levels)
                    .setColorFormats(colors)
                    .build())
                .build());
        }
    }

    private String name;
    private boolean encoder;
    private MediaFormat format;
    private Surface outputSurface;
    private boolean started;
    private boolean formatReported;
    private long lastKeyUs = Long.MIN_VALUE;
    private final Object lock = new Object();
    /** Output buffers ready to dequeue, and those dequeued but not released yet. */
    private final ArrayDeque<Object[]> ready = new ArrayDeque<>(); // {ByteBuffer, ptsUs, flags}
    private final Map<Integer, Object[]> held = new HashMap<>();
    private int nextIndex;
    private ByteBuffer input;
    private boolean inputHeld;

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        __constructor__(name, nameIsType, encoder, -1, -1);
    }

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder, int pid, int uid) {
        if (nameIsType || (!ENCODER.equals(name) && !DECODER.equals(name))) throw new IllegalArgumentException("no codec " + name);
        this.name = name;
        this.encoder = ENCODER.equals(name);
    }

    @Implementation
    protected void configure(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
        if (((flags & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0) != encoder) {
            throw new IllegalStateException(name + " configured the wrong way round");
        }
        if (!MediaFormat.MIMETYPE_VIDEO_AVC.equals(format.getString(MediaFormat.KEY_MIME))) {
            throw new IllegalArgumentException("unsupported mime " + format.getString(MediaFormat.KEY_MIME));
        }
        this.format = new MediaFormat(format);
        outputSurface = surface;
        if (!encoder) {
            int size = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                : format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT) * 4;
            input = ByteBuffer.allocateDirect(size);
        }
    }

    @Implementation
    protected Surface createInputSurface() {
        if (!encoder || format == null || started) throw new IllegalStateException("createInputSurface after configure, before start");
        Surface surface = new Surface(new SurfaceTexture(0));
        synchronized (INPUT_SURFACES) {
            INPUT_SURFACES.put(surface, this);
        }
        return surface;
    }

    /** The encoder fed by [surface], or null. */
    static ShadowHostMediaCodec encoderOf(Object surface) {
        synchronized (INPUT_SURFACES) {
            return INPUT_SURFACES.get(surface);
        }
    }

    /** One frame swapped onto the input surface: its bytes become a sample. */
    void onFrame(byte[] pixels, long ptsUs) {
        if (!started) return;
        int flags = 0;
        double interval = 1.0;
        if (format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
            try {
                interval = format.getFloat(MediaFormat.KEY_I_FRAME_INTERVAL);
            } catch (ClassCastException e) {
                interval = format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL);
            }
        }
        if (lastKeyUs == Long.MIN_VALUE || ptsUs - lastKeyUs >= (long) (interval * 1_000_000L)) {
            flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
            lastKeyUs = ptsUs;
        }
        offer(ByteBuffer.wrap(pixels), ptsUs, flags);
    }

    private void offer(ByteBuffer data, long ptsUs, int flags) {
        synchronized (lock) {
            ready.add(new Object[] {data, ptsUs, flags});
            lock.notifyAll();
        }
    }

    @Implementation
    protected void start() {
        if (format == null) throw new IllegalStateException("start before configure");
        started = true;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        if (!encoder || !started) throw new IllegalStateException("signalEndOfInputStream on a codec that is not a started encoder");
        offer(ByteBuffer.allocate(0), 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Implementation
    protected int dequeueInputBuffer(long timeoutUs) {
        if (encoder) throw new IllegalStateException("the encoder takes its input from its surface");
        if (inputHeld) return MediaCodec.INFO_TRY_AGAIN_LATER;
        inputHeld = true;
        return 0;
    }

    @Implementation
    protected ByteBuffer getInputBuffer(int index) {
        if (index != 0 || !inputHeld) throw new IllegalStateException("input buffer " + index + " is not held");
        input.clear();
        return input;
    }

    @Implementation
    protected void queueInputBuffer(int index, int offset, int size, long ptsUs, int flags) {
        if (index != 0 || !inputHeld) throw new IllegalStateException("input buffer " + index + " is not held");
        inputHeld = false;
        byte[] bytes = new byte[size];
        ByteBuffer view = input.duplicate();
        view.clear();
        view.position(offset);
        view.get(bytes);
        offer(ByteBuffer.wrap(bytes), ptsUs, flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Implementation
    protected int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (!started) throw new IllegalStateException("codec not started");
        synchronized (lock) {
            if (!formatReported && (encoder || !ready.isEmpty())) {
                formatReported = true;
                return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
            }
            long deadline = System.nanoTime() + Math.max(timeoutUs, 0L) * 1000L;
            while (ready.isEmpty()) {
                long left = deadline - System.nanoTime();
                if (timeoutUs == 0 || left <= 0) return MediaCodec.INFO_TRY_AGAIN_LATER;
                try {
                    lock.wait(Math.max(1L, left / 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return MediaCodec.INFO_TRY_AGAIN_LATER;
                }
            }
            Object[] sample = ready.poll();
            ByteBuffer data = (ByteBuffer) sample[0];
            info.set(0, data.remaining(), (Long) sample[1], (Integer) sample[2]);
            int index = nextIndex++;
            held.put(index, sample);
            return index;
        }
    }

    @Implementation
    protected ByteBuffer getOutputBuffer(int index) {
        synchronized (lock) {
            Object[] sample = held.get(index);
            return sample == null ? null : ((ByteBuffer) sample[0]).duplicate();
        }
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        Object[] sample;
        synchronized (lock) {
            sample = held.remove(index);
        }
        if (sample == null) throw new IllegalStateException("output buffer " + index + " is not held");
        if (render && outputSurface != null) {
            ByteBuffer data = ((ByteBuffer) sample[0]).duplicate();
            byte[] pixels = new byte[data.remaining()];
            data.get(pixels);
            ShadowHostGLES20.latch(pixels, format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
            ShadowSurface surface = Shadow.extract(outputSurface);
            SurfaceTexture texture = surface.getSurfaceTexture();
            if (texture != null) {
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            }
        }
    }

    @Implementation
    protected MediaFormat getOutputFormat() {
        if (format == null) throw new IllegalStateException("codec not configured");
        MediaFormat out = new MediaFormat(format);
        if (encoder) out.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return out;
    }

    @Implementation
    protected void flush() {
        synchronized (lock) {
            ready.clear();
            held.clear();
        }
        inputHeld = false;
    }

    @Implementation
    protected void stop() {
        started = false;
        flush();
    }

    @Implementation
    protected void release() {
        started = false;
        flush();
    }

    @Implementation
    protected String getName() {
        return name;
    }

    @Implementation
    protected MediaCodecInfo getCodecInfo() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.getName().equals(name)) return info;
        }
        throw new IllegalStateException("codec " + name + " is not listed");
    }
}

// Stand-in for the phone's GL renderer (android.opengl.GLES20), a device: Robolectric's ShadowGLES20 answers
// the object and status calls, and this shadow adds two things. The pixels uploaded into textures are kept
// per thread until the next buffer swap, which the EGL stand-in (ShadowHostEGL14) hands to the encoder
// stand-in as the frame's content; and reading pixels back gives the frame a decoder stand-in last rendered
// to its surface (ShadowHostMediaCodec), scaled to the size read (RGBA samples as they are, others as grey
// from their first plane). Nothing else is drawn.
package standins;

import android.opengl.GLES20;
import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowHostGLES20 extends ShadowGLES20 {
    private static final ThreadLocal<ByteArrayOutputStream> UPLOADS = ThreadLocal.withInitial(ByteArrayOutputStream::new);

    /** The pixels uploaded on this thread since the last call. */
    static byte[] takeUploads() {
        byte[] bytes = UPLOADS.get().toByteArray();
        UPLOADS.get().reset();
        return bytes;
    }

    @Implementation
    protected static void glTexSubImage2D(int target, int level, int x, int y, int width, int height, int format, int type, Buffer pixels) {
        if (!(pixels instanceof ByteBuffer)) return;
        ByteBuffer view = ((ByteBuffer) pixels).duplicate();
        byte[] bytes = new byte[view.remaining()];
        view.get(bytes);
        UPLOADS.get().write(bytes, 0, bytes.length);
    }

    /** The frame last rendered to a decoder's output surface: {pixels, width, height}. */
    private static volatile Object[] latched;

    static void latch(byte[] pixels, int width, int height) {
        latched = new Object[] {pixels, width, height};
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        Object[] frame = latched;
        if (frame == null || !(pixels instanceof ByteBuffer) || format != GLES20.GL_RGBA) return;
        byte[] source = (byte[]) frame[0];
        int sourceWidth = (Integer) frame[1];
        int sourceHeight = (Integer) frame[2];
        boolean rgba = source.length >= sourceWidth * sourceHeight * 4;
        ByteBuffer out = ((ByteBuffer) pixels).duplicate();
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int at = (row * sourceHeight / height) * sourceWidth + column * sourceWidth / width;
                if (rgba) {
                    out.put(source, 4 * at, 3);
                } else {
                    byte grey = at < source.length ? source[at] : 0;
                    out.put(grey).put(grey).put(grey);
                }
                out.put((byte) 255);
            }
        }
    }

    // The rest as Robolectric's ShadowGLES20 answers it.
    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        ShadowGLES20.glGenFramebuffers(n, framebuffers, offset);
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        ShadowGLES20.glGenTextures(n, textures, offset);
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return ShadowGLES20.glCreateShader(type);
    }

    @Implementation
    protected static int glCreateProgram() {
        return ShadowGLES20.glCreateProgram();
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int name, int[] params, int offset) {
        ShadowGLES20.glGetShaderiv(shader, name, params, offset);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int name, int[] params, int offset) {
        ShadowGLES20.glGetProgramiv(program, name, params, offset);
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        return ShadowGLES20.glCheckFramebufferStatus(target);
    }
}

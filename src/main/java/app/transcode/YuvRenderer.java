/*
 * Converts planar YUV frames to RGB on the GPU with OpenGL ES 2.0. The constructor only sizes the
 * CPU-side buffers and the quad. setup must then run on a thread with a current GL context: it
 * compiles a pass-through RGB program and a YUV-to-RGB program and creates the RGB texture and
 * three plane textures. uploadPlane fills a plane texture, bindAttributes points a program's
 * attributes at the shared quad, and release deletes the GL objects on that context. Texture and
 * program fields stay 0 until setup and return to 0 after release.
 */
package app.transcode;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Map;

import kotlin.collections.MapsKt;

import strings.StringFormat;

public final class YuvRenderer {

    // Full-screen quad, interleaved as x, y, u, v per vertex.
    public static final float[] VERTICES = {-1.0F, -1.0F, 0.0F, 1.0F, 1.0F, -1.0F, 1.0F, 1.0F, -1.0F, 1.0F, 0.0F, 0.0F, 1.0F,
            1.0F, 1.0F, 0.0F};

    public final int width;
    public final int height;
    public final boolean fullRange;

    /**
     * Chroma planes are half size rounded up, so a 1921x1081 frame gives 961x541 chroma.
     */
    public final int chromaWidth;
    public final int chromaHeight;

    public final ByteBuffer rgbBuffer;
    public final int rgbFormat;

    public final ByteBuffer yBuffer;
    public final ByteBuffer uBuffer;
    public final ByteBuffer vBuffer;

    public final FloatBuffer vertexBuffer;

    public int rgbProgram;
    public int yuvProgram;

    /**
     * Attribute and uniform locations in rgbProgram; yuvPosLoc and yuvTexCoordLoc hold the same
     * attribute names looked up in yuvProgram.
     */
    public int posLoc;
    public int texCoordLoc;
    public int textureUniform;

    public int rgbTexture;

    public int yTexture;
    public int uTexture;
    public int vTexture;

    public int yuvPosLoc;
    public int yuvTexCoordLoc;

    public YuvRenderer(int width, int height, boolean outputRgb, boolean fullRange) {
        this.width = width;
        this.height = height;
        this.fullRange = fullRange;
        this.chromaWidth = (width + 1) / 2;
        this.chromaHeight = (height + 1) / 2;
        int pixelCount = width * height;
        // For 1280x720 (921600 pixels) this is 2764800 bytes when outputRgb, else 3686400 for
        // RGBA. rgbFormat is GL_RGB (6407) or GL_RGBA (6408) to match.
        this.rgbBuffer = MediaRequest.allocateNativeBuffer(outputRgb ? pixelCount * 3 : pixelCount * 4);
        this.rgbFormat = outputRgb ? 6407 : 6408;
        this.yBuffer = MediaRequest.allocateNativeBuffer(width * height);
        int chromaSize = this.chromaWidth * this.chromaHeight;
        this.uBuffer = MediaRequest.allocateNativeBuffer(chromaSize);
        this.vBuffer = MediaRequest.allocateNativeBuffer(chromaSize);
        // 64 bytes hold the 16 floats of VERTICES. The position is reset to 0 after the put so
        // later reads start at the first vertex.
        FloatBuffer vertices = MediaRequest.allocateNativeBuffer(64).asFloatBuffer();
        vertices.put(VERTICES);
        ((Buffer) vertices).position(0);
        this.vertexBuffer = vertices;
    }

    /**
     * Compiles the shared vertex shader (GL_VERTEX_SHADER, 35633), which passes aPosition through
     * and forwards aTexCoord as vTexCoord. It pairs that with the given fragment source
     * (GL_FRAGMENT_SHADER, 35632) and links them into a new program.
     */
    public static int createProgram(String fragmentSource) throws EncodeException {
        int vertexShader = compileShader(35633,
                "\n            attribute vec4 aPosition;\n            attribute vec2 aTexCoord;\n            varying vec2 vTexCoord;\n            void main() {\n                gl_Position = aPosition;\n                vTexCoord = aTexCoord;\n            }\n        ");
        int fragmentShader = compileShader(35632, fragmentSource);
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            throw new IllegalStateException("glCreateProgram() failed");
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        // 35714 is GL_LINK_STATUS. On failure the info log is read before the program and both
        // shaders are deleted, and it goes into the GRAPHICS exception.
        GLES20.glGetProgramiv(program, 35714, status, 0);
        if (status[0] != 1) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            throw new EncodeException(ErrorCode.GRAPHICS, StringFormat.concat("shader link failed: ", log), MapsKt.emptyMap());
        }
        // After a successful link, deleting the attached shaders only flags them; GL frees them
        // when the program holding them is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    /**
     * A zero from glCreateShader means GL could not create a shader, for example with no current
     * context, and this throws IllegalStateException.
     */
    public static int compileShader(int type, String source) throws EncodeException {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            throw new IllegalStateException("glCreateShader() failed");
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        // 35713 is GL_COMPILE_STATUS. A failed compile deletes the shader and throws GRAPHICS with
        // the compiler log.
        GLES20.glGetShaderiv(shader, 35713, status, 0);
        if (status[0] != 1) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new EncodeException(ErrorCode.GRAPHICS, StringFormat.concat("shader compile failed: ", log), MapsKt.emptyMap());
        }
        return shader;
    }

    /**
     * Allocates storage for an uninitialised unsigned-byte texture and leaves it bound to
     * GL_TEXTURE_2D (3553). In ES 2.0, a non-power-of-two size such as 961x541 samples only with
     * non-mipmap filtering and GL_CLAMP_TO_EDGE wrapping. That is why min and mag use GL_LINEAR
     * and both axes clamp; otherwise the texture is incomplete.
     */
    public static int createTexture(int textureWidth, int textureHeight, int format) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(3553, textures[0]);
        GLES20.glTexParameteri(3553, 10241, 9729);
        GLES20.glTexParameteri(3553, 10240, 9729);
        GLES20.glTexParameteri(3553, 10242, 33071);
        GLES20.glTexParameteri(3553, 10243, 33071);
        GLES20.glTexImage2D(3553, 0, format, textureWidth, textureHeight, 0, format, 5121, null);
        return textures[0];
    }

    // Copies one luminance plane from the frame into the buffer and uploads it to the texture.
    public static void uploadPlane(int texture, ByteBuffer buffer, byte[] data, int offset, int planeWidth, int planeHeight) {
        // buffer needs capacity for planeWidth*planeHeight bytes, and data needs that many bytes
        // after offset. The limit is set to size so only this plane goes to glTexSubImage2D, and
        // rows are read tightly packed under the unpack alignment of 1 set in setup.
        int size = planeWidth * planeHeight;
        ((Buffer) buffer).clear();
        buffer.put(data, offset, size);
        ((Buffer) buffer).position(0);
        ((Buffer) buffer).limit(size);
        GLES20.glBindTexture(3553, texture);
        GLES20.glTexSubImage2D(3553, 0, 0, 0, planeWidth, planeHeight, 6409, 5121, buffer);
    }

    /**
     * Both attributes read the same interleaved buffer. GLES20 takes the pointer from the buffer's
     * current position, so the position must be set before each glVertexAttribPointer call.
     */
    public final void bindAttributes(int positionLoc, int texCoordLoc) {
        FloatBuffer vertices = this.vertexBuffer;
        ((Buffer) vertices).position(0);
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, 5126, false, 16, this.vertexBuffer);
        ((Buffer) vertices).position(2);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, 5126, false, 16, this.vertexBuffer);
    }

    public final void release() {
        // GL ignores texture names of 0, so textures never created are skipped; this must run with
        // the same GL context current as setup.
        GLES20.glDeleteTextures(4, new int[]{this.rgbTexture, this.yTexture, this.uTexture, this.vTexture}, 0);
        this.rgbTexture = 0;
        this.yTexture = 0;
        this.uTexture = 0;
        this.vTexture = 0;
        if (this.rgbProgram != 0) {
            GLES20.glDeleteProgram(this.rgbProgram);
            this.rgbProgram = 0;
        }

        if (this.yuvProgram != 0) {
            GLES20.glDeleteProgram(this.yuvProgram);
            this.yuvProgram = 0;
        }

    }

    public final void setup() throws EncodeException {
        // 3317 is GL_UNPACK_ALIGNMENT. A value of 1 lets rows of any width, such as a 961-byte
        // chroma row, upload without GL expecting 4-byte row padding.
        GLES20.glPixelStorei(3317, 1);
        StringBuilder source = new StringBuilder();
        source.append("\n            precision mediump float;\n            varying vec2 vTexCoord;\n            uniform sampler2D uTexture;\n            void main() {\n                gl_FragColor = vec4(texture2D(uTexture, vTexCoord).rgb, 1.0);\n            }\n        ");
        // The RGB program samples one texture and forces alpha to 1. Its locations are read from
        // this program, and its texture is width x height in rgbFormat.
        this.rgbProgram = createProgram(source.toString());
        this.posLoc = GLES20.glGetAttribLocation(this.rgbProgram, "aPosition");
        this.texCoordLoc = GLES20.glGetAttribLocation(this.rgbProgram, "aTexCoord");
        this.textureUniform = GLES20.glGetUniformLocation(this.rgbProgram, "uTexture");
        this.rgbTexture = createTexture(this.width, this.height, this.rgbFormat);
        // fullRange picks the conversion. The full-range shader uses y as is, so y = u = v = 0.5
        // gives grey 0.5. The limited-range shader first maps y through 1.1643*(y - 0.0625), so
        // 0.0625 becomes black and about 0.9214 becomes white, and it uses larger chroma
        // coefficients.
        if (this.fullRange) {
            source = new StringBuilder();
            source.append("\n            precision mediump float;\n            varying vec2 vTexCoord;\n            uniform sampler2D uTextureY;\n            uniform sampler2D uTextureU;\n            uniform sampler2D uTextureV;\n            void main() {\n                float y = texture2D(uTextureY, vTexCoord).r;\n                float u = texture2D(uTextureU, vTexCoord).r - 0.5;\n                float v = texture2D(uTextureV, vTexCoord).r - 0.5;\n                float r = y + 1.402 * v;\n                float g = y - 0.344136 * u - 0.714136 * v;\n                float b = y + 1.772 * u;\n                gl_FragColor = vec4(r, g, b, 1.0);\n            }\n        ");
        } else {
            source = new StringBuilder();
            source.append("\n            precision mediump float;\n            varying vec2 vTexCoord;\n            uniform sampler2D uTextureY;\n            uniform sampler2D uTextureU;\n            uniform sampler2D uTextureV;\n            void main() {\n                float y = texture2D(uTextureY, vTexCoord).r;\n                float u = texture2D(uTextureU, vTexCoord).r - 0.5;\n                float v = texture2D(uTextureV, vTexCoord).r - 0.5;\n                y = 1.1643 * (y - 0.0625);\n                float r = y + 1.5958 * v;\n                float g = y - 0.39173 * u - 0.81290 * v;\n                float b = y + 2.017 * u;\n                gl_FragColor = vec4(r, g, b, 1.0);\n            }\n        ");
        }

        this.yuvProgram = createProgram(source.toString());
        this.yuvPosLoc = GLES20.glGetAttribLocation(this.yuvProgram, "aPosition");
        int texCoordAttribute = GLES20.glGetAttribLocation(this.yuvProgram, "aTexCoord");
        this.yuvTexCoordLoc = texCoordAttribute;
        // A location of -1 means the name is not an active attribute of the linked YUV program.
        if (this.yuvPosLoc < 0 || texCoordAttribute < 0) {
            throw new IllegalStateException("shader attribute missing");
        } else {
            // glUniform1i sets uniforms on the program in use, so the program is bound first.
            // Texture units 0, 1 and 2 must later hold the Y, U and V textures.
            GLES20.glUseProgram(this.yuvProgram);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(this.yuvProgram, "uTextureY"), 0);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(this.yuvProgram, "uTextureU"), 1);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(this.yuvProgram, "uTextureV"), 2);
            // The Y texture is full size and U and V are chroma size, all single-channel
            // GL_LUMINANCE (6409).
            this.yTexture = createTexture(this.width, this.height, 6409);
            this.uTexture = createTexture(this.chromaWidth, this.chromaHeight, 6409);
            this.vTexture = createTexture(this.chromaWidth, this.chromaHeight, 6409);
            // glGetError returns a recorded error flag raised since the last check, not only in
            // this method. For example, 1282 is reported as "GL error 0x502 during setup".
            int glError = GLES20.glGetError();
            if (glError != 0) {
                Map emptyMap = MapsKt.emptyMap();
                throw new EncodeException(ErrorCode.GRAPHICS, StringFormat.formatAll("GL error 0x", Integer.toHexString(glError), " during setup"), emptyMap);
            }
        }
    }

}

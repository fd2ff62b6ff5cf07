package app.transcode

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/** GLES render target owning a shader program, a framebuffer and its texture. */
internal class GlRenderTarget(
    val width: Int,
    val height: Int
) : AutoCloseable {

    /**
     * A handle of 0 means the object was never created or has been released.
     */
    var program: Int = 0
    var positionHandle: Int = 0
    var texCoordHandle: Int = 0
    var texMatrixHandle: Int = 0
    var samplerHandle: Int = 0
    var vertexShader: Int = 0
    var fragmentShader: Int = 0
    var framebuffer: Int = 0
    var colorTexture: Int = 0
    var frameCount: Int = 0

    /**
     * Four bytes per pixel; for example, 1920x1080 needs 8,294,400 bytes.
     */
    val pixelBuffer: ByteBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())

    /**
     * Vertex data needs a direct, native-order buffer for GL to read it; each float takes 4 bytes.
     */
    val vertexBuffer: FloatBuffer = ByteBuffer.allocateDirect(VERTICES.size * 4).run {
        order(ByteOrder.nativeOrder())
        asFloatBuffer().apply {
            put(VERTICES)
            position(0)
        }
    }

    /**
     * Must run with this target's GL context current. Handles are zeroed, so a repeated close does
     * nothing.
     */
    override fun close() {
        if (framebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
            framebuffer = 0
        }
        if (colorTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(colorTexture), 0)
            colorTexture = 0
        }
        if (program != 0) {
            GLES20.glDeleteProgram(program)
            program = 0
        }
    }

    companion object {
        /**
         * Each vertex is x, y, s, t. The t value is inverted relative to y, which flips the
         * texture vertically.
         */
        private val VERTICES = floatArrayOf(
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f
        )

        /**
         * On compile failure the shader is deleted before the throw, so no handle leaks.
         */
        fun compileShader(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            if (shader == 0) error("glCreateShader() failed")
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            if (status[0] != GLES20.GL_TRUE) {
                val log = GLES20.glGetShaderInfoLog(shader)
                GLES20.glDeleteShader(shader)
                throw EncodeException(ErrorCode.GRAPHICS, "OES shader compile failed: $log", emptyMap())
            }
            return shader
        }

        /**
         * glGetError returns one pending error per call, so older errors may still be queued.
         */
        fun checkGlError(operation: String) {
            val error = GLES20.glGetError()
            if (error != GLES20.GL_NO_ERROR) {
                throw EncodeException(
                    ErrorCode.GRAPHICS,
                    "GL error 0x${Integer.toHexString(error)} at $operation",
                    emptyMap()
                )
            }
        }
    }
}

/*
 * Renders a frame from an external OES texture into an offscreen RGBA framebuffer of fixed size
 * and reads the pixels back into a reused direct buffer. setup must run first with a GL context
 * current: it compiles and links the shader pair, looks up the attribute and uniform locations,
 * and builds the texture-backed framebuffer that draw binds on each call. draw and close use the
 * GL handles that setup stores in the mutable fields, and close zeroes them so a repeat call does
 * nothing. GL failures surface as an EncodeException with the GRAPHICS code.
 */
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
     * GL object names and shader locations are all 0 until setup fills them; close treats 0 as
     * nothing to delete.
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
    /**
     * Counts completed draw calls.
     */
    var frameCount: Int = 0

    /**
     * Holds four bytes per RGBA pixel, so 1280x720 gives 3,686,400 bytes. Each draw overwrites it,
     * so a returned buffer holds valid data only until the next draw.
     */
    val pixelBuffer: ByteBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())

    /**
     * Native-order direct copy of VERTICES (16 floats, 64 bytes) for client-side attribute
     * pointers; position(0) leaves it ready to read from the first vertex.
     */
    val vertexBuffer: FloatBuffer = ByteBuffer.allocateDirect(VERTICES.size * 4).run {
        order(ByteOrder.nativeOrder())
        asFloatBuffer().apply {
            put(VERTICES)
            position(0)
        }
    }

    /**
     * Builds the OES program and a framebuffer whose RGBA texture has this target's size. Must run
     * with the GL context current.
     */
    fun setup() {
        vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, OES_FRAGMENT_SHADER)
        program = GLES20.glCreateProgram()
        if (program == 0) error("glCreateProgram() failed")
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) {
            val log = GLES20.glGetProgramInfoLog(program)
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            throw EncodeException(ErrorCode.GRAPHICS, "OES program link failed: $log", emptyMap())
        }
        // Deleting attached shaders only marks them for deletion; they live until the program is
        // deleted, so the linked program keeps working.
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        // Locations are looked up by the names in the shader sources; GL returns -1 for a name it
        // cannot find.
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition")
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord")
        texMatrixHandle = GLES20.glGetUniformLocation(program, "uTexMatrix")
        samplerHandle = GLES20.glGetUniformLocation(program, "sTexture")
        // One scratch array receives first the texture name, then the framebuffer name.
        val names = IntArray(1)
        GLES20.glGenTextures(1, names, 0)
        colorTexture = names[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, colorTexture)
        // Passing null allocates width-by-height RGBA storage with undefined contents, which the
        // framebuffer then renders into.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glGenFramebuffers(1, names, 0)
        framebuffer = names[0]
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, colorTexture, 0)
        val complete = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        // With an incomplete attachment every later draw and read would fail, so setup stops here
        // and reports the status in hex.
        if (complete != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw EncodeException(ErrorCode.GRAPHICS, "framebuffer incomplete: 0x${Integer.toHexString(complete)}", emptyMap())
        }
        // Reports any error flag raised by the earlier calls that were not checked one by one.
        checkGlError("render target setup")
    }

    /**
     * Draws the external (OES) texture [oesTexture], sampled through [texMatrix], scaled to this
     * target's size, and reads the result back: [pixelBuffer] then holds the frame as RGBA rows,
     * top row first.
     */
    fun draw(oesTexture: Int, texMatrix: FloatArray): ByteBuffer {
        // Rebinding the framebuffer and setting the viewport on each call keeps draw correct even
        // if other GL state changed after setup.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
        GLES20.glViewport(0, 0, width, height)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // The sampler uniform set to 0 below points the shader at this unit, GL_TEXTURE0.
        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, oesTexture)
        GLES20.glUniform1i(samplerHandle, 0)
        GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, texMatrix, 0)
        // Both attributes read the same interleaved array with a 16-byte stride of 4 floats per
        // vertex; position 0 picks x,y and position 2 picks s,t.
        vertexBuffer.position(0)
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer)
        GLES20.glEnableVertexAttribArray(positionHandle)
        vertexBuffer.position(2)
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer)
        GLES20.glEnableVertexAttribArray(texCoordHandle)
        // Four vertices drawn as a triangle strip make two triangles that cover the whole
        // viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(positionHandle)
        GLES20.glDisableVertexAttribArray(texCoordHandle)
        // clear resets the position to 0 so glReadPixels writes from the start; rewind afterwards
        // lets the caller read the frame from byte 0.
        pixelBuffer.clear()
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer)
        checkGlError("glReadPixels")
        pixelBuffer.rewind()
        frameCount++
        return pixelBuffer
    }

    /**
     * Deletes the framebuffer, texture and program, which needs the context current; the shaders
     * were already released in setup.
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
        /** GL_TEXTURE_EXTERNAL_OES, the target a SurfaceTexture's texture binds to. */
        const val GL_TEXTURE_EXTERNAL_OES = 0x8D65

        private const val VERTEX_SHADER = """
            attribute vec4 aPosition;
            attribute vec2 aTexCoord;
            uniform mat4 uTexMatrix;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = aPosition;
                vTexCoord = (uTexMatrix * vec4(aTexCoord, 0.0, 1.0)).xy;
            }
        """

        private const val OES_FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTexCoord;
            uniform samplerExternalOES sTexture;
            void main() {
                gl_FragColor = texture2D(sTexture, vTexCoord);
            }
        """

        /**
         * Each vertex holds clip-space x and y, then texture s and t. Bottom corners get t = 1 and
         * top corners t = 0, so the texture is sampled upside down before uTexMatrix applies.
         */
        private val VERTICES = floatArrayOf(
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f
        )

        /**
         * Compiles one shader and returns its name; on failure it deletes the shader and throws
         * with the driver's info log.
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
         * Reads one pending error flag from glGetError and throws if it is set, naming the
         * operation in the message.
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

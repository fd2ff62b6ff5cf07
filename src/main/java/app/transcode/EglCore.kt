package app.transcode

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.view.Surface

/**
 * An EGL display and an OpenGL ES 2 context on it, with an RGBA8888 config that a codec input
 * surface accepts. Whoever holds it destroys [eglContext] and terminates [eglDisplay].
 */
internal class EglCore {
    val eglDisplay: EGLDisplay
    val eglContext: EGLContext
    private val eglConfig: EGLConfig

    init {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == EGL14.EGL_NO_DISPLAY) throw graphicsError("eglGetDisplay")
        val version = IntArray(2)
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) throw graphicsError("eglInitialize")
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE,
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            EGL14.eglTerminate(display)
            throw graphicsError("eglChooseConfig")
        }
        val config = configs[0]!!
        val context = EGL14.eglCreateContext(
            display, config, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0,
        )
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            EGL14.eglTerminate(display)
            throw graphicsError("eglCreateContext")
        }
        eglDisplay = display
        eglConfig = config
        eglContext = context
    }

    /** A window surface that draws into [surface], such as a codec's input surface. */
    fun createWindowSurface(surface: Surface): EGLSurface {
        val eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, intArrayOf(EGL14.EGL_NONE), 0)
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) throw graphicsError("eglCreateWindowSurface")
        return eglSurface
    }

    /** An off-screen surface of the given size, for drawing that is read back rather than shown. */
    fun createOffscreenSurface(width: Int, height: Int): EGLSurface {
        val eglSurface = EGL14.eglCreatePbufferSurface(
            eglDisplay, eglConfig,
            intArrayOf(EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE), 0,
        )
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) throw graphicsError("eglCreatePbufferSurface")
        return eglSurface
    }

    /** Makes the context current on this thread, drawing to and reading from [surface]. */
    fun makeCurrent(surface: EGLSurface) {
        if (!EGL14.eglMakeCurrent(eglDisplay, surface, surface, eglContext)) throw graphicsError("eglMakeCurrent")
    }

    private fun graphicsError(call: String): EncodeException =
        EncodeException(ErrorCode.GRAPHICS, "$call() failed (error 0x${Integer.toHexString(EGL14.eglGetError())})", emptyMap())

    private companion object {
        /** EGL_RECORDABLE_ANDROID: the config can draw into a video encoder's input surface. */
        const val EGL_RECORDABLE_ANDROID = 0x3142
    }
}

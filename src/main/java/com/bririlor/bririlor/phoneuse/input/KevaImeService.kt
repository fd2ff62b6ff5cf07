package com.bririlor.bririlor.phoneuse.input

import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicReference

/**
 * The app's input method. The running instance is kept in activeService, so work posted to an
 * instance that has since been replaced can tell it is stale.
 */
class KevaImeService : InputMethodService() {
    val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        activeService.set(this)
    }

    override fun onDestroy() {
        // A newer instance that already registered itself stays registered.
        activeService.compareAndSet(this, null)
        super.onDestroy()
    }

    companion object {
        @JvmField
        val activeService = AtomicReference<KevaImeService?>(null)
    }
}

/*
 * A Runnable that carries one of three deferred jobs. The kind field selects the job, and its
 * inputs sit in untyped fields that run() casts back. Kinds 0 and 1 run a commit action. Unless
 * that commit holds, they then close a socket session or cancel an ADB operation. The second
 * constructor fixes kind at 2, which wires media metrics into a player and stores the session id
 * on its PlayerId.
 */
package adb.filesync

import android.content.Context
import android.media.metrics.MediaMetricsManager
import android.util.Log
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.MediaMetricsListener
import androidx.media3.exoplayer.analytics.PlayerId
import app.adb.transport.SocketStreams
import com.bririlor.bririlor.phoneuse.adb.AdbOperation
import java.io.Closeable

internal class DeferredAction : Runnable {
    /**
     * Selects the branch in run(): 0 closes SocketStreams, 1 cancels an AdbOperation, and any
     * other value takes the media-metrics path.
     */
    private val kind: Int
    private val owner: Any
    private val action: Any
    private val allowRetry: Boolean
    private val target: Any

    constructor(
        owner: PhoneFileTransfer,
        action: () -> Any?,
        allowRetry: Boolean,
        target: Closeable,
        kind: Int,
    ) {
        this.kind = kind
        this.owner = owner
        this.action = action
        this.allowRetry = allowRetry
        this.target = target
    }

    constructor(
        searchHistory: Context,
        preencode: Boolean,
        mediaSource: ExoPlayer,
        mySearchTokenResult: PlayerId,
    ) {
        kind = 2
        owner = searchHistory
        allowRetry = preencode
        action = mediaSource
        target = mySearchTokenResult
    }

    override fun run() {
        when (kind) {
            0 -> {
                val service = owner as PhoneFileTransfer
                @Suppress("UNCHECKED_CAST") val action = action as () -> Any?
                val allowRetry = allowRetry
                val session = target as SocketStreams
                // If the action throws or returns a non-Boolean, it counts as not committed, so
                // the session is then closed.
                val committed = runCatching { action() as Boolean }.getOrDefault(false)
                runCatching {
                    if (committed) {
                        // A committed action without retry permission keeps the session open. With
                        // permission, a successful probe also keeps it open, while a false or
                        // throwing probe falls through to close. Because runCatching is inline,
                        // these returns leave run() itself.
                        if (!allowRetry) return
                        if (runCatching { service.probe() }.getOrDefault(false)) return
                    }
                    // Errors from close are swallowed by the outer runCatching.
                    session.close()
                }
            }
            1 -> {
                val service = owner as PhoneFileTransfer
                @Suppress("UNCHECKED_CAST") val action = action as () -> Any?
                val allowRetry = allowRetry
                val operation = target as AdbOperation
                // Same commit-and-probe rule as kind 0, but an uncommitted or unconfirmed result
                // cancels the operation instead of closing a session.
                val committed = runCatching { action() as Boolean }.getOrDefault(false)
                runCatching {
                    if (committed) {
                        if (!allowRetry) return
                        if (runCatching { service.probe() }.getOrDefault(false)) return
                    }
                    operation.cancel()
                }
            }
            else -> {
                val stream = owner as Context
                val self = allowRetry
                val audio = action as ExoPlayer
                val ctx = target as PlayerId
                val service = stream.getSystemService(Context.MEDIA_METRICS_SERVICE)
                    as MediaMetricsManager?
                val bridge = if (service == null) null else {
                    MediaMetricsListener.create(stream)
                }
                if (bridge == null) {
                    Log.w("ExoPlayerImpl", "MediaMetricsService unavailable.")
                } else {
                    // The flag stored as allowRetry decides only whether the player reports
                    // analytics to the listener; the session id is set either way.
                    if (self) {
                        audio.addAnalyticsListener(bridge)
                    }
                    val diagnostics = bridge.logSessionId
                    // The stored session id is replaced while holding ctx's lock, so concurrent
                    // swaps cannot interleave; PlayerId accepts it only while none is set.
                    synchronized(ctx) {
                        ctx.setLogSessionId(diagnostics)
                    }
                }
            }
        }
    }
}

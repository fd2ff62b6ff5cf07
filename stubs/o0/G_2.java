// Stand-in for media3's MediaSourceEventListener.EventDispatcher.ListenerAndHandler, the pair of a
// listener and the handler that calls it, which media3 keeps private.
package o0;

import android.os.Handler;

import androidx.media3.exoplayer.source.MediaSourceEventListener;

/** A listener (b) and the handler (a) on whose thread it hears its events. */
public final class G_2 {
    public final Handler a;
    public final MediaSourceEventListener b;

    public G_2(Handler handler, MediaSourceEventListener listener) {
        this.a = handler;
        this.b = listener;
    }
}

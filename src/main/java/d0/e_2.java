package d0;

import androidx.media3.common.Format;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import o0.G_2;

/**
 * Sends events to each G_2 in c. a and b are fixed at construction, and only i() reads b directly.
 */
public final class e_2 {
    public final CopyOnWriteArrayList c;
    public final MediaPeriodId b;
    public final int a;

    public e_2(CopyOnWriteArrayList listeners, int windowIndex, MediaPeriodId mediaPeriodId) {
        this.c = listeners;
        this.a = windowIndex;
        this.b = mediaPeriodId;
    }

    public void a(Consumer<MediaSourceEventListener> event) {
        // A CopyOnWriteArrayList iterates a snapshot, so a listener added or removed during
        // dispatch cannot throw ConcurrentModificationException. Any such change applies from the
        // next call on.
        Iterator it = c.iterator();
        while (it.hasNext()) {
            G_2 eventListener = (G_2) it.next();
            MediaSourceEventListener loadEventListener = eventListener.b;
            Util.postOrRun(eventListener.a, () -> event.accept(loadEventListener));
        }
    }

    public void b(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
        // Only the start time goes through Util.usToMs; the end, Long.MIN_VALUE + 1, is passed in
        // unchanged.
        MediaLoadData mediaLoadData = new MediaLoadData(1, trackType, trackFormat, trackSelectionReason, trackSelectionData, Util.usToMs(mediaTimeMs), -9223372036854775807L);
        a(listener -> listener.onDownstreamFormatChanged(a, b, mediaLoadData));
    }

    public void c(LoadEventInfo mediaLoadInfo, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs) {
        MediaLoadData mediaLoadData = new MediaLoadData(dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, Util.usToMs(mediaStartTimeMs), Util.usToMs(mediaEndTimeMs));
        // c() and e() build the same data and differ only in the event: canceled versus completed.
        a(listener -> listener.onLoadCanceled(a, b, mediaLoadInfo, mediaLoadData));
    }

    public void d(LoadEventInfo mediaLoadInfo, int dataType) {
        // Fills in trackType -1, a null format and data, reason 0, and Long.MIN_VALUE + 1 for both
        // times. Unlike b(), those times then pass through Util.usToMs inside e().
        e(mediaLoadInfo, dataType, -1, null, 0, null, -9223372036854775807L, -9223372036854775807L);
    }

    public void e(LoadEventInfo mediaLoadInfo, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs) {
        MediaLoadData mediaLoadData = new MediaLoadData(dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, Util.usToMs(mediaStartTimeMs), Util.usToMs(mediaEndTimeMs));
        a(listener -> listener.onLoadCompleted(a, b, mediaLoadInfo, mediaLoadData));
    }

    public void f(LoadEventInfo mediaLoadInfo, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, IOException error, boolean wasCanceled) {
        MediaLoadData mediaLoadData = new MediaLoadData(dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, Util.usToMs(mediaStartTimeMs), Util.usToMs(mediaEndTimeMs));
        a(listener -> listener.onLoadError(a, b, mediaLoadInfo, mediaLoadData, error, wasCanceled));
    }

    public void g(LoadEventInfo mediaLoadInfo, int dataType, IOException error, boolean wasCanceled) {
        // Same defaults as d(), with error and wasCanceled passed through to f().
        f(mediaLoadInfo, dataType, -1, null, 0, null, -9223372036854775807L, -9223372036854775807L, error, wasCanceled);
    }

    public void h(LoadEventInfo mediaLoadInfo, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, int type) {
        MediaLoadData mediaLoadData = new MediaLoadData(dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, Util.usToMs(mediaStartTimeMs), Util.usToMs(mediaEndTimeMs));
        a(listener -> listener.onLoadStarted(a, b, mediaLoadInfo, mediaLoadData, type));
    }

    public void i(int windowIndex, long mediaStartTimeMs, long mediaEndTimeMs) {
        // The int argument takes the slot that trackType takes in b(). The reason is fixed at 3,
        // and format and data are null.
        MediaLoadData mediaLoadData = new MediaLoadData(1, windowIndex, null, 3, null, Util.usToMs(mediaStartTimeMs), Util.usToMs(mediaEndTimeMs));
        MediaPeriodId mediaPeriodId = b;
        // getClass() throws NullPointerException when b is null, so the method fails here before
        // anything is sent.
        mediaPeriodId.getClass();
        a(listener -> listener.onUpstreamDiscarded(a, mediaPeriodId, mediaLoadData));
    }
}

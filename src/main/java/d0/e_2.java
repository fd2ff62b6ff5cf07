package d0;

import B6.I_2;

import R.o_2;

import a0.p_2;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import o0.B_2;
import o0.D_2;
import o0.E_2;
import o0.F_2;
import o0.G_2;
import o0.t_2;

/**
 * Sends events to each G_2 in c. a and b are fixed at construction, and only i() reads b directly.
 */
public final class e_2 {
    public final CopyOnWriteArrayList c;
    public final B_2 b;
    public final int a;

    public e_2(CopyOnWriteArrayList listeners, int windowIndex, B_2 mediaPeriodId) {
        this.c = listeners;
        this.a = windowIndex;
        this.b = mediaPeriodId;
    }

    public void a(U.g_2 event) {
        // A CopyOnWriteArrayList iterates a snapshot, so a listener added or removed during
        // dispatch cannot throw ConcurrentModificationException. Any such change applies from the
        // next call on.
        Iterator it = c.iterator();
        while (it.hasNext()) {
            G_2 eventListener = (G_2) it.next();
            Object loadEventListener = eventListener.b;
            U.G_2.Q(eventListener.a, new p_2(9, event, loadEventListener));
        }
    }

    public void b(int trackType, o_2 trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
        // Only the start time goes through U.G_2.Z; the end, Long.MIN_VALUE + 1, is passed in
        // unchanged.
        l0.g_2 mediaLoadData = new l0.g_2(1, trackType, trackFormat, trackSelectionReason, trackSelectionData, U.G_2.Z(mediaTimeMs), -9223372036854775807L);
        a(new I_2(this, mediaLoadData));
    }

    public void c(t_2 mediaLoadInfo, int dataType, int trackType, o_2 trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs) {
        l0.g_2 mediaLoadData = new l0.g_2(dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, U.G_2.Z(mediaStartTimeMs), U.G_2.Z(mediaEndTimeMs));
        // c() and e() build the same data and differ only in the final E_2 argument, 1 versus 0.
        a(new E_2(this, mediaLoadInfo, mediaLoadData, 1));
    }

    public void d(t_2 mediaLoadInfo, int dataType) {
        // Fills in trackType -1, a null format and data, reason 0, and Long.MIN_VALUE + 1 for both
        // times. Unlike b(), those times then pass through U.G_2.Z inside e().
        e(mediaLoadInfo, dataType, -1, null, 0, null, -9223372036854775807L, -9223372036854775807L);
    }

    public void e(t_2 mediaLoadInfo, int dataType, int trackType, o_2 trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs) {
        l0.g_2 mediaLoadData = new l0.g_2(dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, U.G_2.Z(mediaStartTimeMs), U.G_2.Z(mediaEndTimeMs));
        a(new E_2(this, mediaLoadInfo, mediaLoadData, 0));
    }

    public void f(t_2 mediaLoadInfo, int dataType, int trackType, o_2 trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, IOException error, boolean wasCanceled) {
        l0.g_2 mediaLoadData = new l0.g_2(dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, U.G_2.Z(mediaStartTimeMs), U.G_2.Z(mediaEndTimeMs));
        a(new F_2(this, mediaLoadInfo, mediaLoadData, error, wasCanceled));
    }

    public void g(t_2 mediaLoadInfo, int dataType, IOException error, boolean wasCanceled) {
        // Same defaults as d(), with error and wasCanceled passed through to f().
        f(mediaLoadInfo, dataType, -1, null, 0, null, -9223372036854775807L, -9223372036854775807L, error, wasCanceled);
    }

    public void h(t_2 mediaLoadInfo, int dataType, int trackType, o_2 trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, int type) {
        l0.g_2 mediaLoadData = new l0.g_2(dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, U.G_2.Z(mediaStartTimeMs), U.G_2.Z(mediaEndTimeMs));
        a(new D_2(this, mediaLoadInfo, mediaLoadData, type));
    }

    public void i(int windowIndex, long mediaStartTimeMs, long mediaEndTimeMs) {
        // The int argument takes the slot that trackType takes in b(). The reason is fixed at 3,
        // and format and data are null.
        l0.g_2 mediaLoadData = new l0.g_2(1, windowIndex, null, 3, null, U.G_2.Z(mediaStartTimeMs), U.G_2.Z(mediaEndTimeMs));
        B_2 mediaPeriodId = b;
        // getClass() throws NullPointerException when b is null, so the method fails here before
        // anything is sent.
        mediaPeriodId.getClass();
        a(new O4.b_2(this, mediaPeriodId, mediaLoadData));
    }
}

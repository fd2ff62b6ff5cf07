package d0;

import R.o_2;

import android.os.Looper;

public final class g_2 implements i_2 {
    @Override
    public final void a(Looper playbackLooper, Z.j_2 playerId) {
    }

    @Override
    public final W1.d b(e_2 eventDispatcher, o_2 format) {
        // format must be non-null. format.r alone decides both b and d: null gives null here and 0
        // there.
        if (format.r == null) {
            return null;
        }
        // A new c_2 is built on every call; instances are not shared between formats.
        c_2 errorStateDrmSession = new c_2(new k_2(), 6001);
        return new W1.d(errorStateDrmSession, 10);
    }

    @Override
    public final int d(o_2 format) {
        if (format.r != null) {
            return 1;
        }
        return 0;
    }
}

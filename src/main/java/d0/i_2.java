package d0;

import R.o_2;

import android.os.Looper;

public interface i_2 {
    /**
     * A single shared g_2, created once when i_2 is initialized.
     */
    g_2 a = new g_2();

    /**
     * c() and release() default to no-ops, so implementers must supply only b, d and a.
     */
    default void c() {
    }

    W1.d b(e_2 eventDispatcher, o_2 format);

    int d(o_2 format);

    void a(Looper playbackLooper, Z.j_2 playerId);

    default void release() {
    }
}

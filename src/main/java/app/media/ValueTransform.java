package app.media;

import kotlin.jvm.functions.Function1;

/**
 * A state update that app.audio.AudioState runs on its background thread, built with the value it
 * applies and the kind its caller passes (2, for a new audio session id): a non-zero value
 * replaces the state, and 0 (no id given) keeps the id already held.
 */
public final class ValueTransform implements Function1 {
    public final int value;
    public final int kind;

    public ValueTransform(int value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    public final Object invoke(Object state) {
        return this.value != 0 ? Integer.valueOf(this.value) : state;
    }
}

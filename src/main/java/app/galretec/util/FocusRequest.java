/*
 * Holds the parameters of one audio focus request together with the platform AudioFocusRequest
 * built from them. Both are fixed at construction. Equality and hashing use the five parameters,
 * not the built request.
 */
package app.galretec.util;

import android.media.AudioFocusRequest;
import android.os.Handler;
import androidx.media3.common.AudioAttributes;

import java.util.Objects;

public final class FocusRequest {
    public final int focusGain;
    public final Handler handler;
    public final AudioAttributes attributes;
    public final boolean willPauseWhenDucked;
    public final FocusChangeListener listener;
    public final AudioFocusRequest request;

    public FocusRequest(int focusGain, FocusChangeListener focusChangeListener, Handler handler, AudioAttributes attributes, boolean willPauseWhenDucked) {
        this.focusGain = focusGain;
        this.handler = handler;
        this.attributes = attributes;
        this.willPauseWhenDucked = willPauseWhenDucked;
        this.listener = focusChangeListener;
        // The media3 attributes are turned into platform attributes, and focus changes are
        // delivered on the given handler's thread.
        this.request = new AudioFocusRequest.Builder(focusGain).setAudioAttributes(attributes.getAudioAttributesV21().audioAttributes).setWillPauseWhenDucked(willPauseWhenDucked).setOnAudioFocusChangeListener(focusChangeListener, handler).build();
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FocusRequest)) {
            return false;
        }
        FocusRequest n = (FocusRequest) o;
        // FocusChangeListener does not override equals, so requests built with different listener
        // instances never compare equal.
        return this.focusGain == n.focusGain && this.willPauseWhenDucked == n.willPauseWhenDucked && this.listener.equals(n.listener) && Objects.equals(this.handler, n.handler) && Objects.equals(this.attributes, n.attributes);
    }

    public final int hashCode() {
        // Hashes the same five fields that equals compares, keeping the two consistent.
        Object[] values = new Object[5];
        values[0] = Integer.valueOf(this.focusGain);
        values[1] = this.listener;
        values[2] = this.handler;
        values[3] = this.attributes;
        values[4] = Boolean.valueOf(this.willPauseWhenDucked);
        return Objects.hash(values);
    }
}

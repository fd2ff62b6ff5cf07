package app.galretec.util;

import androidx.media3.common.AudioAttributes;

/** The values AudioFocusManager collects before it builds a FocusRequest. */
public final class CursorPhase {
    public int focusGain;
    public AudioAttributes attributes;
    public boolean pauseWhenDucked;
}

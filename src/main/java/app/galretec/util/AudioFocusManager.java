/*
 * Requests, tracks and gives up Android audio focus for one PlayerCore. focusMode records the last
 * focus outcome, and setFocusState derives a volume multiplier from it. A single platform
 * AudioFocusRequest is built on first need and reused. Focus changes reported by the platform come
 * back through a FocusChangeListener on the given looper's Handler, which calls setFocusState,
 * sendVolumeMessage and abandonFocus. The AudioManager comes from a memoized ServiceFactory of
 * kind 0, so the system service is looked up once and only when first needed.
 */
package app.galretec.util;

import androidx.media3.common.AudioAttributes;
import app.audio.AudioThread;
import app.player.PlayerCore;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

public final class AudioFocusManager {
    /**
     * Attributes used to build the request; content type 1 makes the request pause when ducked
     * instead of lowering volume.
     */
    public AudioAttributes focusState;
    /**
     * Only a value of 1 lets requestFocus ask the platform for focus; any other value makes it
     * drop focus and report 1.
     */
    public int focusGain;
    public FocusRequest focusRequest;
    /**
     * Either 1.0 or 0.2, set only by setFocusState; the player is told to re-read it through event
     * 34.
     */
    public float volumeMultiplier = 1.0f;
    /**
     * Memoized, so the first get() builds the AudioManager and every later call returns that same
     * object.
     */
    public final Supplier factory;
    public PlayerCore listener;
    public final Handler handler;
    public int focusMode;

    public AudioFocusManager(Context context, Looper looper, PlayerCore player) {
        ServiceFactory factory = new ServiceFactory(context, 0);
        this.factory = Suppliers.memoize(factory);
        this.listener = player;
        this.handler = new Handler(looper);
        this.focusMode = 0;
    }

    /**
     * Gives focus back only when a request exists and focusMode is neither 0 nor 1. The cached
     * request is kept so a later requestFocus can reuse it.
     */
    public final void abandonFocus() {
        if (this.focusMode != 1 && this.focusMode != 0 && this.focusRequest != null) {
            AudioManager audioManager = (AudioManager) this.factory.get();
            AudioFocusRequest asAudioFocusRequest = this.focusRequest.request;
            asAudioFocusRequest.getClass();
            audioManager.abandonAudioFocusRequest(asAudioFocusRequest);
        }
    }

    /**
     * Posts message 33 with i as its first argument to the player's audio thread handler; does
     * nothing once listener is null.
     */
    public final void sendVolumeMessage(int i) {
        PlayerCore player = this.listener;
        if (player != null) {
            AudioThread manager = player.audioThread;
            manager.getClass();
            manager.handler.obtainMessage(33, i, 0).sendToTarget();
        }
    }

    /**
     * Repeating the current mode does nothing. Only mode 4 yields 0.2, and event 34 goes out only
     * when the multiplier really changes: 2 to 4 sends it with 0.2, 4 to 3 sends it with 1.0, 2 to
     * 3 sends nothing.
     */
    public final void setFocusState(int i) {
        if (this.focusMode != i) {
            this.focusMode = i;
            float level = i == 4 ? 0.2f : 1.0f;
            if (this.volumeMultiplier != level) {
                this.volumeMultiplier = level;
                PlayerCore player = this.listener;
                if (player != null) {
                    player.audioThread.sendEvent(34);
                }
            }
        }
    }

    /**
     * Returns 1, 0 or -1. With i of 1 or a focusGain other than 1, focus is dropped and 1
     * returned. Otherwise wantsFocus chooses between asking the platform and reporting from the
     * current mode.
     */
    public final int requestFocus(int i, boolean wantsFocus) {
        if (i == 1 || this.focusGain != 1) {
            abandonFocus();
            setFocusState(0);
            return 1;
        }
        if (wantsFocus) {
            // Mode 2 already holds focus, so no second request is made and the method falls
            // through to return 1.
            if (this.focusMode != 2) {
                if (this.focusRequest == null) {
                    CursorPhase cursorPhase;
                    if (this.focusRequest == null) {
                        cursorPhase = new CursorPhase();
                        cursorPhase.attributes = AudioAttributes.DEFAULT;
                        cursorPhase.focusGain = this.focusGain;
                    } else {
                        cursorPhase = new CursorPhase();
                        cursorPhase.focusGain = this.focusRequest.focusGain;
                        cursorPhase.attributes = this.focusRequest.attributes;
                        cursorPhase.pauseWhenDucked = this.focusRequest.willPauseWhenDucked;
                    }
                    AudioAttributes attributes = this.focusState;
                    boolean pauseWhenDucked = true;
                    // pauseWhenDucked stays true only for attributes with content type 1.
                    if (attributes == null || attributes.contentType != 1) {
                        pauseWhenDucked = false;
                    }
                    attributes.getClass();
                    cursorPhase.attributes = attributes;
                    cursorPhase.pauseWhenDucked = pauseWhenDucked;
                    FocusChangeListener focusChangeListener = new FocusChangeListener(this);
                    Handler handler = this.handler;
                    handler.getClass();
                    // The request is created once here, and later calls go straight to
                    // requestAudioFocus with it.
                    this.focusRequest = new FocusRequest(cursorPhase.focusGain, focusChangeListener, handler, cursorPhase.attributes, cursorPhase.pauseWhenDucked);
                }
                AudioManager audioManager = (AudioManager) this.factory.get();
                AudioFocusRequest request = this.focusRequest.request;
                request.getClass();
                // A result of 1 is the platform's granted code and moves the mode to 2. Any other
                // result sets mode 1 and returns -1.
                if (audioManager.requestAudioFocus(request) == 1) {
                    setFocusState(2);
                    return 1;
                }
                setFocusState(1);
                return-1;
            }
        } else {
            // Without wanting focus, mode 1 gives -1, mode 3 gives 0 and every other mode gives 1.
            int mode = this.focusMode;
            if (mode == 1) {
                return-1;
            }
            if (mode == 3) {
                return 0;
            }
        }
        return 1;
    }
}

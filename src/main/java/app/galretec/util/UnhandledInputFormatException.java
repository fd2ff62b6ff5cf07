/*
 * Checked exception whose message is the given text, one space, then the format's string form.
 */
package app.galretec.util;

import androidx.media3.common.audio.AudioProcessor.AudioFormat;

public final class UnhandledInputFormatException extends Exception {
    public UnhandledInputFormatException(AudioFormat audioFormat) {
        // The one-argument form uses a fixed prefix, giving for example "Unhandled input format: "
        // followed by the format.
        this("Unhandled input format:", audioFormat);
    }

    public UnhandledInputFormatException(String message, AudioFormat audioFormat) {
        super(message + " " + audioFormat);
    }
}

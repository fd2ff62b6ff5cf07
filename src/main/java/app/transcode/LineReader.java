/*
 * Reads one newline-terminated line of bytes from a buffered stream, capped in length, and decodes
 * it as UTF-8.
 */
package app.transcode;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import kotlin.collections.MapsKt;

import kotlin.text.Charsets;

public final class LineReader {
    public static final String readLine(BufferedInputStream stream) throws EncodeException, IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(256);
        boolean empty = true;
        while (true) {
            int read = stream.read();
            if (read != -1) {
                // Byte 10 is the newline. It ends the line and is not included, while a preceding
                // carriage return stays in the text. A newline as the first byte returns an empty
                // string, not null.
                if (read == 10) {
                    return line.toString(Charsets.UTF_8.name());
                }

                line.write(read);
                // The size check runs after the write, so a line of exactly 16384 bytes is
                // accepted, and the 16385th byte without a newline throws BAD_REQUEST.
                if (line.size() > 16384) {
                    Map emptyMap = MapsKt.emptyMap();
                    throw new EncodeException(ErrorCode.BAD_REQUEST, "request line exceeds 16384 bytes", emptyMap);
                }

                empty = false;
                continue;
            }

            // At end of stream this returns null when no byte was read in this call, else the
            // partial last line without a newline.
            if (empty) {
                return null;
            }

            return line.toString(Charsets.UTF_8.name());
        }
    }
}

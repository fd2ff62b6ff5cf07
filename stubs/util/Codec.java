// Stand-in for a piece of the closed AMap location SDK (its cache line encoding), which no registry here serves.
package util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** Encodes a cache line as Base64 (no wrap). */
public final class Codec {
    private Codec() {
    }

    public static String encode(String line) {
        return Base64.encodeToString(line.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}

// Stand-in for a piece of the closed AMap location SDK (its value cipher), which no registry here
// serves. The SDK's cipher and key are not part of the stand-in: a value is kept Base64-encoded.
package app.executor;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class Encryptor {
    private Encryptor() {
    }

    public static String encrypt(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}

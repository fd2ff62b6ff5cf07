// Stand-in for a piece of the closed AMap location SDK (its text encoder, under the obfuscated name
// its callers use), which no registry here serves.
package com.loc;

import android.util.Base64;

public final class t0_2 {
    private t0_2() {
    }

    /** The bytes as one line of Base64. */
    public static String c(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}

// Stand-in for a piece of the closed AMap location SDK (its geometry, check and file helpers, under the
// obfuscated name its callers use), which no registry here serves.
package com.google.crypto.tink.shaded.protobuf;

import android.location.Location;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class f0_2 {
    private f0_2() {
    }

    /** Distance in metres between two positions, each given as longitude then latitude. */
    public static double a(double lon1, double lat1, double lon2, double lat2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        return result[0];
    }

    /** Throws IllegalStateException unless the expectation holds. */
    public static void E(boolean expectation) {
        if (!expectation) {
            throw new IllegalStateException();
        }
    }

    /** Writes text to file as UTF-8, replacing it; false when writing fails. */
    public static boolean w0(File file, String text) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

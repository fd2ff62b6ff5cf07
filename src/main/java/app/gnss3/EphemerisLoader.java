package app.gnss3;

import com.autonavi.jni.location.security.NativeCore;

import text.HashUtils;
import ephemeris.EphemerisListener;
import logging.Logger;
import app.executor.StringUtils;

/**
 * Hands a broadcast ephemeris file to the native RTK navigation setup.
 */
public final class EphemerisLoader implements EphemerisListener {
    @Override
    public void loadEphemeris(String filePath, String scene) {
        // A blank path skips the native setup and produces no log line.
        if (StringUtils.isBlank(filePath)) {
            return;
        }
        // Stays 0 when the native call throws, so the log then shows rtkNavOk :0.
        int setup = 0;
        try {
            setup = NativeCore.setupRTKnav(filePath);
        } catch (Throwable e) {
            Logger.error("a", e);
        }
        // Logs the file and the native setup result.
        String engineSetLine = HashUtils.concat(EPHEMERES_LOAD_FORMAT, filePath, ", ", scene, ", rtkNavOk :")
                .append(setup).toString();
        Logger.info("IodDiscern2", engineSetLine);
    }

    private static final String EPHEMERES_LOAD_FORMAT = " Ephemeris filePath:";
}

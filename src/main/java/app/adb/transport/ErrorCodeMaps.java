/*
 * Builds int tables indexed by enum ordinal, which map constants to small case numbers for switch
 * statements. A slot left at 0 falls to the default branch. Each assignment sits in its own try
 * block, so a NoSuchFieldError for a missing constant leaves only that slot at 0 and does not
 * abort class initialisation.
 */
package app.adb.transport;

import com.bririlor.bririlor.phoneuse.adb.AdbError;
import keva.protocol.FrameType;
import state.AckState;
import state.ArmState;

/** Ordinal lookup tables for switches over enums. */
public abstract class ErrorCodeMaps {
    /**
     * Indexed by FrameType ordinal. Five fixed ordinals get the case numbers 1 to 5, and every
     * other frame type maps to 0.
     */
    public static final int[] frameTypeSwitchMap;
    /**
     * Indexed by AckState ordinal. Ordinals 0 to 3 map to 1 to 4, so case k handles ordinal k-1.
     */
    public static final int[] ackStateSwitchMap;
    /**
     * Indexed by AdbError ordinal. The eleven listed constants get 1 to 11 in the order written,
     * so a switch on adbErrorSwitchMap[e.ordinal()] reaching case 3 means TIMEOUT.
     */
    public static final int[] adbErrorSwitchMap;

    static {
        // Sized from values() so that every ordinal has a slot. Java zero-fills the rest.
        int[] frameTypes = new int[FrameType.values().length];
        try {
            frameTypes[8] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            frameTypes[7] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            frameTypes[3] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            frameTypes[6] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            frameTypes[4] = 5;
        } catch (NoSuchFieldError e) {
        }
        int[] armStates = new int[ArmState.values().length];
        try {
            armStates[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            armStates[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            armStates[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            armStates[3] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            armStates[4] = 5;
        } catch (NoSuchFieldError e) {
        }
        frameTypeSwitchMap = frameTypes;
        int[] ackStates = new int[AckState.values().length];
        try {
            ackStates[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ackStates[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ackStates[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            ackStates[3] = 4;
        } catch (NoSuchFieldError e) {
        }
        ackStateSwitchMap = ackStates;
        // These rows look up each constant's ordinal() at runtime, so the table follows the enum's
        // actual order rather than fixed positions.
        int[] adbErrors = new int[AdbError.values().length];
        try {
            adbErrors[AdbError.UNSUPPORTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            adbErrors[AdbError.CANCELLED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            adbErrors[AdbError.TIMEOUT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            adbErrors[AdbError.NETWORK.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            adbErrors[AdbError.TLS.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            adbErrors[AdbError.AUTHENTICATION.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            adbErrors[AdbError.PROTOCOL.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            adbErrors[AdbError.LIMIT.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            adbErrors[AdbError.DISABLED.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            adbErrors[AdbError.LOCKED.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            adbErrors[AdbError.SERVICE_UNAVAILABLE.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        // Published only after all eleven entries have been attempted, so readers never see a
        // half-filled table.
        adbErrorSwitchMap = adbErrors;
        int[] errorCodes = new int[ErrorCode.values().length];
        try {
            errorCodes[3] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorCodes[10] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorCodes[9] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}

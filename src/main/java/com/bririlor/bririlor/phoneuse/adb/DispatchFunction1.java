/*
 * Gathers small functions used across the adb and shell server code: ignoring discovery errors,
 * making threads, loading native libraries, a doubling delay, formatting bytes, mapping session
 * values and filtering package lists.
 */
package com.bririlor.bririlor.phoneuse.adb;

import kotlin.jvm.functions.Function1;

import android.net.LocalSocket;

import com.bririlor.bririlor.phoneuse.shell.server.PhoneServerIdentity;
import com.bririlor.bririlor.phoneuse.shell.server.PhoneServerSession;
import com.bririlor.bririlor.phoneuse.shell.server.PhoneServerUi;

// Shared one-argument lambda; the id selects which body runs.
public final class DispatchFunction1 implements Function1 {
    /**
     * Fixed at construction. Any id above 13 falls to the default branch, which needs a String
     * argument.
     */
    public final int classId;

    public DispatchFunction1(int id) {
        this.classId = id;
    }

    @Override // functions.Function1
    public final Object invoke(Object argument) {
        // Each case casts the argument to the type it expects, so an argument of the wrong type
        // throws ClassCastException.
        switch (this.classId) {
            case 0:
                AdbMdns.ignoreDiscoverError((AdbError) argument);
                return kotlin.Unit.INSTANCE;
            case 1:
                return AdbMdns.Companion.daemonFactory().invoke((Runnable) argument);
            case 2:
                System.loadLibrary((String) argument);
                return kotlin.Unit.INSTANCE;
            case 3:
                // The delay doubles per attempt, starting at 250: attempt 1 gives 250, attempt 2
                // gives 500 and attempt 4 gives 2000.
                return 250L << (((Integer) argument) - 1);
            case 4:
                return AdbIdentity.formatByte((Byte) argument);
            case 5:
                return PhoneServerSession.mapIntValue((Integer) argument);
            case 6:
                return PhoneServerSession.mapLongValue((Long) argument);
            case 7:
                return PhoneServerSession.mapStringValue((String) argument);
            case 8:
                return PhoneServerSession.mapSocket((LocalSocket) argument);
            case 9:
                return PhoneServerSession.mapIntResult((Integer) argument);
            case 10:
                return PhoneServerUi.isPackageListLine((String) argument);
            case 11:
                return PhoneServerUi.stripPackagePrefix((String) argument);
            case 12:
                return PhoneServerUi.isValidPackageName((String) argument);
            case 13:
                // The trimmed CharSequence is turned back into a String before it is returned.
                return kotlin.text.StringsKt.trim((CharSequence) argument).toString();
            default:
                // True for any non-empty string, so a string of only spaces still counts.
                return ((String) argument).length() != 0;
        }
    }
}

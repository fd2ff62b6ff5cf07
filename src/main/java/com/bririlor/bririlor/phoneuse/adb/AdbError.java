package com.bririlor.bririlor.phoneuse.adb;

/**
 * Lists the failure kinds an ADB operation or discovery can report. TIMEOUT, CANCELLED and NETWORK
 * are raised by the schedulers in this package.
 */
public enum AdbError {
    UNSUPPORTED,
    CANCELLED,
    TIMEOUT,
    NETWORK,
    TLS,
    PROTOCOL,
    AUTHENTICATION,
    LIMIT,
    DISABLED,
    LOCKED,
    SERVICE_UNAVAILABLE;

    private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries getEntries() {
        return $ENTRIES;
    }
}

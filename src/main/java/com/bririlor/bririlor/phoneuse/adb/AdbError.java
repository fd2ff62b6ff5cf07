package com.bririlor.bririlor.phoneuse.adb;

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

    private static final entries.EntryList $ENTRIES = factories.EntryListFactory.create(values());

    public static entries.EntryList getEntries() {
        return $ENTRIES;
    }
}

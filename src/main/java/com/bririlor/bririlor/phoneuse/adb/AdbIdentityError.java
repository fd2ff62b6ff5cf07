package com.bririlor.bririlor.phoneuse.adb;

public enum AdbIdentityError {
    CORRUPT,
    STORAGE,
    CERTIFICATE_EXPIRED;

    private static final entries.EntryList $ENTRIES = factories.EntryListFactory.create(values());

    public static entries.EntryList getEntries() {
        return $ENTRIES;
    }
}

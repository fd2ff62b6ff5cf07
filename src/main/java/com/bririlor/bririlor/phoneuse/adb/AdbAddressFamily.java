package com.bririlor.bririlor.phoneuse.adb;

public enum AdbAddressFamily {
    V4("v4"),
    V6("v6"),
    NONE("none");

    private static final entries.EntryList $ENTRIES = factories.EntryListFactory.create(values());
    private final String wire;

    AdbAddressFamily(String wire) {
        this.wire = wire;
    }

    public static entries.EntryList getEntries() {
        return $ENTRIES;
    }

    public final String getWire() {
        return this.wire;
    }
}

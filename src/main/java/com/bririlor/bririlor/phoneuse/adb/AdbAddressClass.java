package com.bririlor.bririlor.phoneuse.adb;

public enum AdbAddressClass {
    LOOPBACK("loopback"),
    LOCAL_INTERFACE("local_interface"),
    OTHER("other"),
    NONE("none");

    private static final entries.EntryList $ENTRIES = factories.EntryListFactory.create(values());
    private final String wire;

    AdbAddressClass(String wire) {
        this.wire = wire;
    }

    public static entries.EntryList getEntries() {
        return $ENTRIES;
    }

    public final String getWire() {
        return this.wire;
    }
}

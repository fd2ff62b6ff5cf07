/*
 * Classifies an address as loopback, a local interface, some other address or none. Each constant
 * carries a lowercase string that getWire returns.
 */
package com.bririlor.bririlor.phoneuse.adb;

public enum AdbAddressClass {
    LOOPBACK("loopback"),
    LOCAL_INTERFACE("local_interface"),
    OTHER("other"),
    NONE("none");

    private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
    private final String wire;

    AdbAddressClass(String wire) {
        this.wire = wire;
    }

    public static kotlin.enums.EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getWire() {
        return this.wire;
    }
}

/*
 * Labels an address as IPv4, IPv6 or absent. Each constant holds a short lowercase string that
 * getWire exposes.
 */
package com.bririlor.bririlor.phoneuse.adb;

public enum AdbAddressFamily {
    V4("v4"),
    V6("v6"),
    NONE("none");

    private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
    private final String wire;

    AdbAddressFamily(String wire) {
        this.wire = wire;
    }

    public static kotlin.enums.EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getWire() {
        return this.wire;
    }
}

/*
 * Names the two DNS-SD service types for ADB over TLS, pairing and connect, each written in fully
 * qualified form with a trailing dot.
 */
package com.bririlor.bririlor.phoneuse.adb;

public enum AdbService {
    PAIRING("_adb-tls-pairing._tcp."),
    CONNECT("_adb-tls-connect._tcp.");

    private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
    private final String dnsType;

    AdbService(String dnsType) {
        this.dnsType = dnsType;
    }

    public static kotlin.enums.EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getDnsType() {
        return this.dnsType;
    }

    /**
     * Strips any trailing dots, so "_adb-tls-pairing._tcp." becomes "_adb-tls-pairing._tcp".
     */
    public final String normalisedType() {
        return kotlin.text.StringsKt.trimEnd(this.dnsType, '.');
    }
}

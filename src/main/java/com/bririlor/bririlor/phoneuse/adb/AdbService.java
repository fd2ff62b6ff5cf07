package com.bririlor.bririlor.phoneuse.adb;

public enum AdbService {
    PAIRING("_adb-tls-pairing._tcp."),
    CONNECT("_adb-tls-connect._tcp.");

    private static final entries.EntryList $ENTRIES = factories.EntryListFactory.create(values());
    private final String dnsType;

    AdbService(String dnsType) {
        this.dnsType = dnsType;
    }

    public static entries.EntryList getEntries() {
        return $ENTRIES;
    }

    public final String getDnsType() {
        return this.dnsType;
    }

    public final String normalisedType() {
        return text.StringUtils.trimTrailing(this.dnsType, '.');
    }
}

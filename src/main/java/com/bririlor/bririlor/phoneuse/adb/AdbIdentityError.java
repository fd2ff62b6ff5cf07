/*
 * Lists the ways a stored identity can fail: corrupt data, a storage failure, or an expired
 * certificate.
 */
package com.bririlor.bririlor.phoneuse.adb;

public enum AdbIdentityError {
    CORRUPT,
    STORAGE,
    CERTIFICATE_EXPIRED;

    private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries getEntries() {
        return $ENTRIES;
    }
}

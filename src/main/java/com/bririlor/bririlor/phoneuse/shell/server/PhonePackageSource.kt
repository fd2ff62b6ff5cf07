package com.bririlor.bririlor.phoneuse.shell.server

/**
 * Reads the phone's package facts, for every visible package or only for [packageName] when one is given.
 */
interface PhonePackageSource {
    /**
     * The result is sealed, so callers handle both Found and Failed.
     */
    fun packages(packageName: String? = null): PhonePackageRead
}

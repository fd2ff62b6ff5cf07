/*
 * A package read ends either in Found with its facts or in Failed with a reason.
 */
package com.bririlor.bririlor.phoneuse.shell.server

sealed interface PhonePackageRead {
    data class Found(val packages: List<PhonePackageFacts>) : PhonePackageRead

    data class Failed(val reason: String) : PhonePackageRead
}

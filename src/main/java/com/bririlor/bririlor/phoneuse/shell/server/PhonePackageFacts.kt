/*
 * Value record for one package's facts; only nonLocalizedLabel and sourceDir may be null, while
 * splitSourceDirs is a list that may be empty.
 */
package com.bririlor.bririlor.phoneuse.shell.server

data class PhonePackageFacts(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val isSystem: Boolean,
    val lastUpdateTime: Long,
    val labelRes: Int,
    val nonLocalizedLabel: String?,
    val sourceDir: String?,
    val splitSourceDirs: List<String>,
)

/*
 * One app entry: package name, label, version, system flag, update time and an optional size.
 */
package app.system.packages

internal data class PhoneAppRecord(
    val packageName: String,
    val label: String,
    val versionName: String,
    val versionCode: Long,
    val isSystem: Boolean,
    val lastUpdateTime: Long,
    val sizeBytes: Long?,
)

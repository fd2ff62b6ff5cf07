/*
 * A package-list result that carries a reason text instead of records.
 */
package app.system.packages

internal data class Unavailable(val reason: String) : PackageListResult

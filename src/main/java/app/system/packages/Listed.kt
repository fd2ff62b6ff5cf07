/*
 * A package-list result that carries a selection of app records.
 */
package app.system.packages

internal data class Listed(val selection: Selection) : PackageListResult

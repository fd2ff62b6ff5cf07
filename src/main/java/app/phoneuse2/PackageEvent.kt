/*
 * Holds one package event: a time in milliseconds, a package name and an optional label.
 */
package app.phoneuse2

class PackageEvent(val timestampMillis: Long, val packageName: String, val label: String?)

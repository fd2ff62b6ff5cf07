package app.system.packages

/** The outcome of listing the phone's app packages: [Listed] records, or [Unavailable] with why. */
internal sealed interface PackageListResult

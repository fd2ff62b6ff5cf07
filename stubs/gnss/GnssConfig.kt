// Stand-in for a piece of the closed AMap location SDK (its GNSS drift check), which no registry here serves.
package gnss

/**
 * Cloud-set switches of the GNSS drift check: [driftMode] "spp" solves the newest epoch alone,
 * any other mode ("tkf") filters over all epochs; [recordLevel] 0 logs matches only on error, 1
 * logs every match, 2 logs every match with its samples.
 */
object GnssConfig {
    @JvmField
    @Volatile
    var driftMode: String = "spp"

    @JvmField
    @Volatile
    var recordLevel: Int = 0

    /** Where the broadcast ephemeris comes from; 8 is the hourly RINEX files. */
    @JvmField
    @Volatile
    var ephemerisSource: Int = 0
}

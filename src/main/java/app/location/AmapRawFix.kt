/*
 * Immutable record of one raw fix, with its coordinates, accuracy, time and type codes.
 */
package app.location

data class AmapRawFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val timeMs: Long,
    val coordType: String,
    val locationType: Int,
    val errorCode: Int
)

/*
 * Value type holding owner, pid, startTicks, a mutable cmdline list and uid.
 */
package app.runtime

data class Record(
    val owner: String,
    val pid: Long,
    val startTicks: Long,
    val cmdline: ArrayList<String>,
    val uid: Int,
)

package app.ledger

import app.task.TaskTerminalEntry
import app.task.TaskTerminalGap
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The task ledger's terminal entries, ordered by sequence, with the gaps left by entries it no
 * longer holds and the watermark: the highest sequence it has taken. Everything here is read and
 * written only while holding [lock]; [persist] saves it to [file].
 */
class LedgerState(private val file: File) {
    val lock = Any()
    internal val entries = ArrayList<TaskTerminalEntry>()
    val gaps = ArrayList<TaskTerminalGap>()
    var watermark = 0L

    /**
     * Moves the watermark up to the newest entry and keeps only the 64 newest entries; the dropped
     * ones join the gap before them, so a reader that has not seen them knows they are gone.
     */
    fun trim() {
        entries.lastOrNull()?.let { newest -> if (newest.sequence > watermark) watermark = newest.sequence }
        if (entries.size <= 64) return
        val dropped = entries.subList(0, entries.size - 64)
        val previous = gaps.lastOrNull()
        if (previous != null && previous.toSequence + 1 >= dropped.first().sequence) {
            gaps[gaps.size - 1] = TaskTerminalGap(previous.fromSequence, dropped.last().sequence)
        } else {
            gaps += TaskTerminalGap(dropped.first().sequence, dropped.last().sequence)
        }
        dropped.clear()
    }

    /**
     * Saves the watermark, the entries and the gaps to [file] as one JSON object, replacing what it
     * held. A failed write leaves the file as it was; the ledger itself is unchanged.
     */
    fun persist() {
        val saved = JSONObject()
            .put("watermark", watermark)
            .put("entries", JSONArray(entries.map { entry ->
                JSONObject().put("key", JSONObject(entry.key.toMap())).put("outcome", entry.outcome.name)
                    .put("sequence", entry.sequence).put("shown", entry.alertDisposition.shown)
            }))
            .put("gaps", JSONArray(gaps.map { JSONObject().put("from", it.fromSequence).put("to", it.toSequence) }))
        runCatching {
            val temp = File(file.path + ".tmp")
            try {
                temp.outputStream().use { out -> out.write(saved.toString().toByteArray()); out.fd.sync() }
                check(temp.renameTo(file))
            } finally {
                temp.delete()
            }
        }
    }
}

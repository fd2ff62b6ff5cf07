package app.runtime

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Keeps the last location snapshot for the runtime's maps tool: one JSON object in
 * `files/location_snapshot.json`, replaced whole through a temp file and a rename.
 */
class LocationSnapshotStore(@JvmField val context: Context) {
    fun write(snapshot: Map<*, *>) {
        val target = File(context.filesDir, "location_snapshot.json")
        val temp = File(context.filesDir, "location_snapshot.json.tmp")
        temp.writeText(JSONObject(snapshot).toString(), Charsets.UTF_8)
        if (!temp.renameTo(target)) {
            temp.delete()
            throw IOException("cannot replace ${target.path}")
        }
    }
}

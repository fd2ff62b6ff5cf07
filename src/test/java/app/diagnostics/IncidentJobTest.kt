package app.diagnostics

import com.bririlor.bririlor.AppHarness
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IncidentJobTest {
    @Test
    fun capturesIncidentsIntoTheirFoldersAndClearsThem() {
        val phone = AppHarness()
        val incidents = File(phone.app.noBackupFilesDir, "diagnostics/incidents")

        // A capture the user asks for keeps its trigger and writes the network, process and power snapshots.
        val manual = phone.call(CHANNEL, "captureIncident", mapOf("trigger" to "manual")).value as Map<*, *>
        assertEquals(true, manual["durable"])
        val folder = File(incidents, manual["incidentId"] as String)
        assertEquals(
            listOf("incident.json", "network_snapshot.json", "power_snapshot.json", "process_snapshot.json"),
            folder.list()!!.sorted(),
        )
        val record = JSONObject(File(folder, "incident.json").readText())
        assertEquals("manual" to manual["incidentId"], record.getString("trigger") to record.getString("incidentId"))
        assertEquals(manual["incidentId"], JSONObject(File(folder, "process_snapshot.json").readText()).getString("incidentId"))

        // A trigger the code does not know is kept as "unknown".
        val other = phone.call(CHANNEL, "captureIncident", mapOf("trigger" to "because")).value as Map<*, *>
        assertEquals("unknown", JSONObject(File(incidents, "${other["incidentId"]}/incident.json").readText()).getString("trigger"))

        // Clearing frees what the incidents took and leaves their folder empty.
        val freed = phone.call(CHANNEL, "clearDiagnostics").value as Long
        assertTrue(freed > 0)
        assertEquals(emptyList<String>(), incidents.list()!!.toList())
    }

    private companion object {
        const val CHANNEL = "bririlor/diagnostics"
    }
}

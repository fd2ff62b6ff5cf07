/*
 * Runs one incident capture and reduces its outcome to a plain map. captureIncident hands the
 * trigger, the manager's runId, a snapshot writer built on the manager, three components and a
 * fixed set of four names to a TaggedDispatcher that uses the shared collector as its runner, then
 * copies six result fields into the map. Any throw yields a fallback map with the same six keys.
 */
package app.diagnostics

import android.content.Context
import app.collections.ActionFunction
import app.dispatch.TaggedDispatcher
import app.runtime.KeepAliveAction
import app.storage.FileSizeTracker

/**
 * Captures an incident together with network, process and power snapshots.
 */
object IncidentCapture {
    /**
     * A single instance is shared by every call and passed as the dispatcher's runner.
     */
    val collector = AlertDisposition()

    @Suppress("TooGenericExceptionCaught")
    fun captureIncident(
        context: Context,
        manager: DiagnosticsManager,
        trigger: String?,
        triggerReason: String?,
    ): Map<String, Any?> {
        return try {
            val snapshotProvider = IncidentSnapshotWriter(manager)
            val captureResult = TaggedDispatcher(settings = FileSizeTracker(15), runner = collector).captureIncident(
                trigger,
                triggerReason,
                manager.runId,
                snapshotProvider,
                captureComponents(context, manager),
                setOf("dnsHealth", "crossLayerCounts", "recentEvents", "foregroundService"),
            )
            mapOf(
                "incidentId" to captureResult.incidentId,
                "partial" to captureResult.partial,
                "durable" to captureResult.durable,
                "durationMs" to captureResult.durationMs,
                "coreDurationMs" to captureResult.coreDurationMs,
                "unavailableComponents" to captureResult.unavailableComponents,
            )
        } catch (_: Throwable) {
            // The fallback marks the capture partial and not durable, with zero durations, and
            // names incidentCapture as the only unavailable component.
            mapOf(
                "incidentId" to null,
                "partial" to true,
                "durable" to false,
                "durationMs" to 0L,
                "coreDurationMs" to 0L,
                "unavailableComponents" to listOf("incidentCapture"),
            )
        }
    }

    fun captureComponents(
        context: Context,
        manager: DiagnosticsManager,
    ): List<IncidentCaptureComponent> {
        // Each component writes its own snapshot file. Network and power use the same
        // KeepAliveAction type and differ only in the 2 and 3 argument.
        return listOf(
            IncidentCaptureComponent(
                name = "network",
                snapshotPath = "network_snapshot.json",
                collector = KeepAliveAction(context, 2),
            ),
            IncidentCaptureComponent(
                name = "process",
                snapshotPath = "process_snapshot.json",
                collector = ActionFunction(target = manager, kind = 4),
            ),
            IncidentCaptureComponent(
                name = "power",
                snapshotPath = "power_snapshot.json",
                collector = KeepAliveAction(context, 3),
            ),
        )
    }
}

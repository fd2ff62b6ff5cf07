package result

/**
 * Outcome of one step run by the incident runner ([app.diagnostics.AlertDisposition]):
 * [incident.Completed] with the step's value, or [incident.TimedOut], [incident.Saturated] or
 * [incident.Failed].
 */
interface TaskResult

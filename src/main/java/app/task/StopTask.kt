package app.task

import app.diagnostics.DiagnosticsRecorder
import app.runtime.RuntimeSupport

/** Timeout fallback that forces the stop of a pending turn. */
internal class StopTask(
		private val stopper: TurnStopper,
		private val pending: PendingStop,
) : () -> Unit {
	/**
	 * The timeout fallback. forceStop acts only once per PendingStop, so this does nothing more if
	 * the write task already forced the stop, unless that interrupt failed.
	 */
	override operator fun invoke() {
		try {
			stopper.forceStop(pending)
		} catch (throwable: Throwable) {
			// Fatal errors are recorded and rethrown. Any other failure is only recorded.
			if (RuntimeSupport.isFatalError(throwable)) {
				DiagnosticsRecorder.recordCrash(throwable, "turn_stop_timer", null)
				throw throwable
			}
			DiagnosticsRecorder.recordCaught("turn_stop_timer", throwable)
		}
	}
}

/** Asks the engine's interrupter to stop the turn and forces the stop unless it reports success. */
internal class WriteTask(
		private val stopper: TurnStopper,
		private val pending: PendingStop,
) : () -> Unit {
	override operator fun invoke() {
		try {
			interrupt()
		} catch (throwable: Throwable) {
			if (RuntimeSupport.isFatalError(throwable)) {
				DiagnosticsRecorder.recordCrash(throwable, "turn_stop_write", null)
				throw throwable
			}
			DiagnosticsRecorder.recordCaught("turn_stop_write", throwable)
		}
	}

	private fun interrupt() {
		val interrupter = stopper.interrupters[pending.engine]
		// When the engine has no interrupter, the stop is forced immediately.
		if (interrupter == null) {
			stopper.forceStop(pending)
		} else {
			val result =
					try {
						interrupter.interruptTurn(pending.target)
					} catch (throwable: Throwable) {
						// Only VM errors and ThreadDeath escape. Any other failure counts as an
						// unsuccessful interrupt.
						if (throwable is VirtualMachineError || throwable is ThreadDeath) {
							DiagnosticsRecorder.recordCrash(throwable, "turn_stop_interrupt", null)
							throw throwable
						}
						mapOf("ok" to false, "error" to (throwable.message ?: "interrupt failed"))
					}
			// Anything other than Boolean true under "ok", including a missing key, forces the
			// stop.
			if (result["ok"] != true) {
				stopper.forceStop(pending)
			}
		}
	}
}

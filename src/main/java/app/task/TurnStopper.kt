/*
 * Turns a stop request for a conversation's current turn into a PendingStop and makes sure it ends
 * in an interrupt. requestStop validates the key under its own lock and admits the stop in
 * TurnRegistry. Outside the lock, it arms a 3000 ms StopTask, revokes phone use for the
 * conversation, queues a WriteTask and reports the stop as committed. WriteTask calls forceStop
 * when the engine's interrupt does not report ok, and StopTask always calls it. The stopping flag
 * lets one forceStop interrupt at a time, and a failed interrupt clears it for a retry. This class
 * takes the registry lock inside or after its own lock, never the reverse.
 */
package app.task

import app.diagnostics.DiagnosticsRecorder
import app.phoneuse.PhoneUseCallbacks
import app.runtime.EngineClients
import app.runtime.RuntimeSupport
import java.util.concurrent.TimeUnit

class TurnStopper(
		private val registry: TurnRegistry,
		val interrupters: Map<String, NativeTurnInterrupter>,
		private val revocation: PhoneUseCallbacks,
		private val onTurnStopCommitted: (NativeTurnStopTarget, String) -> Unit,
) {
	/**
	 * Delay before StopTask calls forceStop, whether or not WriteTask's interrupt succeeded.
	 */
	private val timeoutMillis = 3000L;

	private val lock = Any();
	/**
	 * Insertion ordered, so the 64 cap evicts the oldest; entries leave only through that cap.
	 */
	private val pendingByKey = mutableMapOf<TaskTurnKey, PendingStop>();
	/**
	 * Operation ids already answered, capped at 64 with the oldest dropped first.
	 */
	private val recentOperations = linkedSetOf<String>();

	fun hasPendingStop(appConversationId: String): Boolean =
			synchronized(lock) {
				val pending =
						pendingByKey.values.lastOrNull {
							it.key.appConversationId == appConversationId
						} ?: return@synchronized false;
				registry.currentKey(appConversationId)?.let { liveKey ->
					liveKey == pending.key
				} ?: true;
			}

	fun requestStop(
			key: TaskTurnKey,
			operationId: String,
	): NativeStopResult {
		val pending =
				synchronized(lock) {
					// A repeated operation id is answered before the turn is checked, so it stays
					// accepted even after the turn ended.
					if (operationId in recentOperations)
						return NativeStopResult(operationId, accepted = true, duplicate = true);
					if (registry.currentKey(key.appConversationId) != key)
						return NativeStopResult(
								operationId,
								accepted = false,
								duplicate = false,
								"NOT_ACTIVE",
						)
					// A second operation on a key already being stopped is remembered and answered
					// with the first operation's id and engine.
					pendingByKey[key]?.let { existing ->
						recentOperations += operationId;
						while (recentOperations.size > 64) {
							recentOperations.remove(recentOperations.iterator().next());
						}
						return NativeStopResult(
								existing.operationId,
								accepted = true,
								duplicate = true,
								engine = existing.engine,
						)
					}
					// For example, "E:alpha:7" parses to engine alpha and generation 7. Its epoch
					// must equal TokenCodec.epoch, or the result is STALE_INSTANCE.
					val token = TokenCodec.parseToken(key.nativeInstanceToken)
							?: return NativeStopResult(
									operationId,
									accepted = false,
									duplicate = false,
									"INVALID_IDENTITY",
							)
					if (token.epoch != TokenCodec.epoch.value)
						return NativeStopResult(
								operationId,
								accepted = false,
								duplicate = false,
								"STALE_INSTANCE",
						)
					if (interrupters[token.engine] == null)
						return NativeStopResult(
								operationId,
								accepted = false,
								duplicate = false,
								"UNKNOWN_ENGINE",
						)
					// admitStop rechecks under the registry lock, since the current turn may have
					// changed after the earlier currentKey check.
					val admission = registry.admitStop(key)
							?: return NativeStopResult(
									operationId,
									accepted = false,
									duplicate = false,
									"NOT_ACTIVE",
							)
					// The target carries the token's generation and the admission's session and
					// turn ids.
					PendingStop(
							operationId,
							key,
							token.engine,
							NativeTurnStopTarget(token.generation, key, admission.sessionId, admission.turnId),
					).also { stop ->
						recentOperations += operationId;
						while (recentOperations.size > 64) {
							recentOperations.remove(recentOperations.iterator().next());
						}
						pendingByKey[key] = stop;
						while (pendingByKey.size > 64) {
							pendingByKey.remove(pendingByKey.keys.first());
						}
					}
				}
		// Arming the timeout before revocation keeps the fallback scheduled even if revocation
		// rethrows a fatal error.
		val timeoutTask = StopTask(this, pending);
		TaskExecutors.scheduler.schedule(
				Runnable { timeoutTask() },
				timeoutMillis,
				TimeUnit.MILLISECONDS,
		)
		try {
			revocation(pending.key.appConversationId)
		} catch (throwable: Throwable) {
			if (RuntimeSupport.isFatalError(throwable)) {
				DiagnosticsRecorder.recordCrash(throwable, "turn_stop_phone_revoke", null)
				throw throwable
			}
			DiagnosticsRecorder.recordCaught("turn_stop_phone_revoke", throwable)
		}
		val writeTask = WriteTask(this, pending);
		// WriteTask runs on a worker, so requestStop returns without waiting for the engine.
		TaskExecutors.workers.execute { writeTask() }
		// The admitted stop is committed: the turn ends as stopped by the user, whatever the engine
		// does.
		onTurnStopCommitted(pending.target, pending.operationId)
		return NativeStopResult(
				pending.operationId,
				accepted = true,
				duplicate = false,
				engine = pending.engine,
		);
	}

	/**
	 * The flag set under lock turns away a concurrent caller. It also stays set when the turn is
	 * no longer current, so later calls return at once.
	 */
	fun forceStop(pending: PendingStop) {
		synchronized(lock) {
			if (pending.stopping) return;
			pending.stopping = true;
		}
		// Only a turn that is still the conversation's live turn is marked as stopping.
		synchronized(registry.lock) {
			val current = registry.entriesByConversation[pending.key.appConversationId] ?: return;
			if (current.key != pending.key) return;
			// While the key is listed here, startTurn refuses new turns with this native instance
			// token.
			registry.stoppingKeys.add(pending.key);
		}
		try {
			interrupters[pending.engine]?.let { interrupter ->
				when (interrupter.providerKind) {
					// providerKind 0 uses the monitor client and any other value uses the rc
					// service; both receive 500L and the target's generation.
					0 -> {
						EngineClients.monitor(interrupter.handle).interruptTurn(
								500L,
								pending.target.generation,
						);
					}
					else -> {
						EngineClients.rcService(interrupter.handle).interruptTurn(
								500L,
								pending.target.generation,
						);
					}
				}
			}
		} catch (throwable: Throwable) {
			// Non-fatal failures are recorded and the stop is left open so a later caller can retry.
			if (throwable is VirtualMachineError || throwable is ThreadDeath) {
				DiagnosticsRecorder.recordCrash(throwable, "turn_stop_escalate", null)
				throw throwable
			}
			DiagnosticsRecorder.recordCaught("turn_stop_escalate", throwable)
			synchronized(lock) {
				pending.stopping = false;
			}
		} finally {
			// finally clears the stopping mark after success and failure alike, so startTurn
			// accepts that token again.
			registry.finishStopping(pending.key)
		}
	}
}

/*
 * Tracks at most one current turn per conversation and turns its end into a terminal record. Every
 * map and counter is guarded by lock: terminate and terminateTurn take it around recordTerminal,
 * and TurnStopper takes it directly to add to stoppingKeys. A stop admitted by admitStop makes the
 * later terminal outcome USER_STOPPED. A key in stoppingKeys blocks new turns with the same native
 * instance token until finishStopping runs. Listeners run only after the lock is released, and
 * their failures are swallowed.
 */
package app.task

import app.runtime.KeepAliveAction
import app.runtime.LambdaAdapter

class TurnRegistry {
	/**
	 * Rises with each started turn, each first stop admission and each terminal record, and is
	 * never reset.
	 */
	var revision = 0L;
	/**
	 * Orders terminal records only, rising once per record.
	 */
	private var sequence = 0L;

	/**
	 * Source of each admitted turn's sequence, which latestKey compares across conversations.
	 */
	private var generation = 0L;

	@Volatile
	var terminalListener: LambdaAdapter? = null;

	@Volatile
	var stopListener: KeepAliveAction? = null;

	private val clock: () -> Long = CurrentTimeMillis;

	val lock = Any();
	val entriesByConversation = HashMap<String, PendingAction>();
	/**
	 * Here only removed from: mappings to a key go when that key is replaced by startTurn or ended
	 * by recordTerminal.
	 */
	val turnKeys = HashMap<Pair<String, String>, TaskTurnKey>();
	/**
	 * Insertion ordered, so the 64-entry cap evicts the oldest record first.
	 */
	private val terminalRecords = LinkedHashMap<TaskTurnKey, TerminalRecord>();
	private val recentKeys = linkedMapOf<TaskTurnKey, Long>();
	/**
	 * Keys admitted for stop, insertion ordered so the 64-key cap drops the oldest; recordTerminal
	 * consumes an entry to report USER_STOPPED.
	 */
	private val stoppedKeys = linkedSetOf<TaskTurnKey>();
	/**
	 * Filled by TurnStopper.forceStop while it interrupts a turn; startTurn refuses any key
	 * sharing a native instance token with one of these.
	 */
	val stoppingKeys = HashSet<TaskTurnKey>();

	fun currentKey(appConversationId: String): TaskTurnKey? =
			synchronized(lock) {
				entriesByConversation[appConversationId]?.key
			}

	/**
	 * Returns the registered key of the conversation's current turn only when
	 * its client turn uuid is exactly [clientTurnUuid].
	 */
	fun keyForTurn(
			appConversationId: String,
			clientTurnUuid: String,
	): TaskTurnKey? = synchronized(lock) {
		entriesByConversation[appConversationId]
				?.key
				?.takeIf { candidate -> candidate.clientTurnUuid == clientTurnUuid }
	}

	fun admitStop(key: TaskTurnKey): StopAdmission? {
		return synchronized(lock) {
			val current = entriesByConversation[key.appConversationId] ?: return null;
			if (current.key != key) return null;
			// add is false for a repeat admission, so revision rises only on the first one, yet
			// the admission is still returned.
			if (stoppedKeys.add(key)) {
				while (stoppedKeys.size > 64) {
					val iterator = stoppedKeys.iterator();
					iterator.next();
					iterator.remove();
				}
				revision++;
			}
			// label and payload become the stop target's session id and turn id.
			StopAdmission(current.label, current.payload)
		}
	}

	fun startTurn(key: TaskTurnKey): StartResult {
		val result = synchronized(lock) {
			// This return leaves startTurn itself, so a refused start never reaches the stop
			// listener.
			for (stopping in stoppingKeys) {
				if (stopping.nativeInstanceToken == key.nativeInstanceToken)
					return StartResult.REFUSED_STOPPING;
			}
			val existing = entriesByConversation[key.appConversationId];
			if (existing != null) {
				if (existing.key == key) return@synchronized StartResult.UNCHANGED;
				// A different key with the same client turn uuid leaves the registered key in
				// place.
				if (existing.key.clientTurnUuid == key.clientTurnUuid) return@synchronized StartResult.UNCHANGED;
				val current = existing.key;
				// Replacing a turn drops turnKeys mappings to the old key, and the old key gets no
				// terminal record.
				val turnIterator = turnKeys.iterator();
				while (turnIterator.hasNext()) {
					if (turnIterator.next().value == current) turnIterator.remove();
				}
			}
			clock();
			// Shared across conversations: after two starts anywhere, the third start gets
			// sequence 3.
			val admittedSequence = ++generation;
			entriesByConversation[key.appConversationId] =
					PendingAction(key, admittedSequence);
			revision++;
			StartResult.STARTED
		};
		// The listener runs outside the lock, and only for STARTED.
		if (result == StartResult.STARTED) {
			stopListener?.let { listener ->
				runCatching { listener.invoke(key) }
			}
		}
		return result;
	}

	fun finishStopping(key: TaskTurnKey) {
		synchronized(lock) {
			stoppingKeys.remove(key);
		}
	}

	fun latestKey(): TaskTurnKey? =
			synchronized(lock) {
				// The most recently started current turn across all conversations; null when none
				// is registered.
				entriesByConversation.values.maxByOrNull(PendingAction::sequence)?.key
			}

	fun terminate(key: TaskTurnKey, kind: PendingKind) {
		val record = synchronized(lock) {
			recordTerminal(key, kind)
		} ?: return;
		terminalListener?.let { listener ->
			runCatching { listener.invoke(record) }
		}
	}

	/**
	 * The conversation's current turn terminates with the caller-supplied kind;
	 * the identity is reconstructed in full from the registry and the caller's
	 * [clientTurnUuid] must match that registered turn.
	 */
	fun terminateTurn(
			appConversationId: String,
			clientTurnUuid: String,
			kind: PendingKind,
	): Boolean {
		val record = synchronized(lock) {
			val pending =
					entriesByConversation[appConversationId]
							?.takeIf { it.key.clientTurnUuid == clientTurnUuid }
							?: return false
			recordTerminal(pending.key, kind)
		} ?: return false;
		terminalListener?.let { listener ->
			runCatching { listener.invoke(record) }
		}
		return true;
	}

	/**
	 * Callers must hold lock, since this does not take it. Returns null and changes nothing unless
	 * key is the conversation's current turn.
	 */
	fun recordTerminal(
			key: TaskTurnKey,
			outcome: PendingKind,
	): TerminalRecord? {
		val current = entriesByConversation[key.appConversationId]
		if (current == null || current.key != key) return null;
		val effectiveOutcome =
				if (stoppedKeys.remove(key))
					PendingKind.USER_STOPPED
				else
					outcome;
		entriesByConversation.remove(key.appConversationId);
		val turnIterator = turnKeys.iterator();
		while (turnIterator.hasNext()) {
			if (turnIterator.next().value == key) turnIterator.remove();
		}
		recentKeys.remove(key);
		// Both counters rise together: with revision 5 and sequence 2, the record carries revision
		// 6 and sequence 3.
		val offset = ++revision;
		val order = ++sequence;
		val record =
				TerminalRecord(
						key = key,
						outcome = effectiveOutcome,
						revision = offset,
						atMillis = clock(),
						sequence = order,
				)
		terminalRecords[key] = record;
		while (terminalRecords.size > 64)
			terminalRecords.remove(terminalRecords.entries.iterator().next().key);
		return record;
	}

	/** The terminal record of [key], while the registry still keeps it. */
	fun terminalRecord(key: TaskTurnKey): TerminalRecord? =
			synchronized(lock) { terminalRecords[key] }

	/**
	 * Waits up to [timeoutMillis] until no conversation's current turn carries
	 * [nativeInstanceToken]; true once none does.
	 */
	fun awaitTurnsEnded(nativeInstanceToken: String, timeoutMillis: Long): Boolean {
		val deadline = clock() + timeoutMillis;
		// The lock is held only per check, so turns can end while this sleeps. With timeoutMillis
		// 0, one failed check returns false.
		while (synchronized(lock) { entriesByConversation.values.any { it.key.nativeInstanceToken == nativeInstanceToken } }) {
			if (clock() >= deadline) return false;
			Thread.sleep(20);
		}
		return true;
	}

}

/*
 * Runs one of three background jobs for a managed child process, chosen by label: 0 waits for the
 * process to exit, 1 reads its stdout, and any other label reads its stderr. The waiter leaves a
 * breadcrumb and, unless the session is stopping, hands the exit code to the agent session.
 * Readers pass lines to the agent session's output record and, while stream diagnostics are open,
 * to its diagnostics; stdout lines can also end a task turn. Both readers count down readersDone
 * however they finish.
 */
package app.runtime;

import android.util.Log;

import app.diagnostics.DiagnosticsRecorder;
import app.galretec.util.ApsLocator;
import app.task.PendingKind;
import app.task.TaskTurnKey;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import kotlin.Pair;
import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.ArrayDeque;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class ProcessStreamTask implements Function0 {
	public final int label;
	public final ManagedProcessSession session;
	public final AgentSession processManager;

	public ProcessStreamTask(ManagedProcessSession managedProcessSession, AgentSession processManager, int i) {
		this.label = i;
		this.session = managedProcessSession;
		this.processManager = processManager;
	}

	@Override
	public final Object invoke() {
		final ManagedProcessSession session = this.session;
		final AgentSession processManager = this.processManager;
		try {
			switch (this.label) {
				case 0:
					Integer num = null;
					try {
						// If waitFor throws other than on interruption, num stays null and is
						// reported and passed on as a null exit code.
						num = session.process.waitFor();
					} catch (InterruptedException ex) {
						// the child may still be running; keep the interrupt and report no exit
						Thread.currentThread().interrupt();
						return Unit.INSTANCE;
					} catch (Exception ex) {
						// the exit code stays unknown
					}
					Regex crashLogger = DiagnosticsRecorder.PHASE_PATTERN;
					Pair[] pair2Arr = new Pair[3];
					pair2Arr[0] = new Pair("exitCode", num);
					pair2Arr[1] = new Pair("generation", Long.valueOf(session.generation));
					pair2Arr[2] = new Pair("stopping", Boolean.valueOf(session.stopping));
					DiagnosticsRecorder.leaveBreadcrumb("process_wait_returned", MapsKt.mapOf(pair2Arr));
					// A stopping session still leaves the breadcrumb but does not report the exit
					// to onProcessExited.
					if (!session.stopping) {
						processManager.onProcessExited(session, num);
					}
					return Unit.INSTANCE;
				case 1:
					try {
						try {
							BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(session.process.getInputStream()));
							try {
								while (true) {
									String readLine = bufferedReader.readLine();
									if (readLine == null) {
										break;
									}
									// Case-sensitive prefix check; such lines are logged at debug
									// level, cut to 120 characters, and skip parsing, output
									// recording and diagnostics.
									if (StringsKt.startsWith(readLine, "supervisor:", false)) {
										String preview = StringsKt.take(readLine, 120);
										Log.d("ProcessManager", "supervisor stdout: " + preview);
									} else {
										if (processManager.verboseLogging) {
											Log.i("ProcessManager", "stdout: ".concat(readLine));
										}
										Object outcome;
										try {
											// Parse errors are caught here so one bad line does
											// not end the reader.
											outcome = session.outcomeParser.parse(readLine);
										} catch (Throwable th2) {
											outcome = ApsLocator.wrapException(th2);
										}
										// A Result.Failure becomes null, so a line that fails to
										// parse ends no turn.
										PendingKind taskOutcome = (PendingKind) (outcome instanceof Result.Failure ? null : outcome);
										TaskTurnKey turnKey = session.taskTurnKey;
										if (taskOutcome != null && turnKey != null) {
											// SUCCEEDED passes through; every other non-null
											// outcome ends the turn as INCOMPLETE, and nothing
											// happens unless both an outcome and a turn key are
											// present.
											processManager.turnTracker.terminate(turnKey, taskOutcome == PendingKind.SUCCEEDED ? PendingKind.SUCCEEDED : PendingKind.INCOMPLETE);
										}
										processManager.recordOutputLine(session.generation, readLine);
										try {
											// The open flag is read while holding
											// streamDiagnosticsLock, and lines reach diagnostics
											// only while it reads true.
											synchronized (session.streamDiagnosticsLock) {
												if (session.streamDiagnosticsOpen.get()) {
													long generation = session.generation;
													processManager.reportStdout(generation, null, null, processManager.stdoutDiagnostics(generation).onLine(readLine));
												}
											}
										} catch (Throwable ignored) {
											// diagnostics failures must not stop the reader
										}
									}
								}
							} catch (Throwable th3) {
								// On an error in the loop the reader is closed with the original
								// throwable as context, then it is rethrown; an Exception is
								// logged below unless the session is stopping, while other
								// throwables escape to rethrow.
								try {
									throw th3;
								} catch (Throwable throwable) {
									kotlin.io.CloseableKt.closeFinally(bufferedReader, th3);
									throw throwable;
								}
							}
							// Reached after readLine returns null at end of stream.
							bufferedReader.close();
						} catch (Exception ex) {
							if (!session.stopping) {
								Log.w("ProcessManager", "stdout thread failed for generation " + session.generation + ": " + ex.getMessage());
							}
						}
						return Unit.INSTANCE;
					} finally {
						// Runs after both normal end and failure, so the latch advances once per
						// reader whatever the outcome.
						session.readersDone.countDown();
					}
				default:
					try {
						try {
							BufferedReader bufferedReader2 = new BufferedReader(new InputStreamReader(session.process.getErrorStream()));
							try {
								while (true) {
									String readLine2 = bufferedReader2.readLine();
									if (readLine2 == null) {
										break;
									}
									// keeps only the most recent 25 stderr lines
									ArrayDeque arrayDequeCompat = (ArrayDeque) session.stderrRing.target;
									synchronized (arrayDequeCompat) {
										ArrayDeque arrayDequeCompat2 = (ArrayDeque) session.stderrRing.target;
										if (arrayDequeCompat2.size() >= 25) {
											arrayDequeCompat2.removeFirst();
										}
										((ArrayDeque) session.stderrRing.target).addLast(readLine2);
									}
									if (processManager.verboseLogging) {
										Log.i("ProcessManager", "stderr: ".concat(readLine2));
									}
									// Every stderr line is recorded, with no supervisor filter and
									// no outcome parsing as on stdout.
									processManager.recordOutputLine(session.generation, readLine2);
									try {
										synchronized (session.streamDiagnosticsLock) {
											if (session.streamDiagnosticsOpen.get()) {
												long generation2 = session.generation;
												processManager.reportStderr(generation2, null, null, processManager.stderrDiagnostics(generation2).accumulate(readLine2));
											}
										}
									} catch (Throwable ignored) {
										// diagnostics failures must not stop the reader
									}
								}
							} catch (Throwable th4) {
								try {
									throw th4;
								} catch (Throwable throwable2) {
									kotlin.io.CloseableKt.closeFinally(bufferedReader2, th4);
									throw throwable2;
								}
							}
							bufferedReader2.close();
						} catch (Exception ex) {
							// a failed stderr stream ends the reader quietly
						}
						return Unit.INSTANCE;
					} finally {
						session.readersDone.countDown();
					}
			}
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	// rethrows any throwable unchanged without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
		// The cast to T is erased, so it never fails and the original throwable is thrown; the
		// RuntimeException return type only lets callers write throw rethrow(th).
		throw (T) th;
	}
}

/*
 * Function over an AgentSession whose kind selects one action. The actions are: reset the session
 * or its proxy environment, return the pending buffer or a runtime, rootfs/root, workspace or
 * cache directory, build proxy environment variables, read the active generation, or stop with a
 * 5000 ms limit. Any other kind runs a heartbeat. The heartbeat copies the active process's
 * generation and pid under the session lock. Outside the lock it checks liveness, logs state,
 * memory and a CPU-tick delta, then reposts the session's heartbeat runnable. Once the process is
 * gone or dead it logs one warning and posts nothing more.
 */
package app.runtime;

import app.diagnostics.DiagnosticsManager;
import app.diagnostics.DiagnosticsRecorder;
import app.galretec.result.Pair2;
import java.io.File;
import java.util.Map;
import kotlin.Unit;
import app.collections.MapOpsKt;
import kotlin.jvm.functions.Function0;

public final class RuntimeTask implements Function0 {

    public final int kind;
    public final AgentSession runtime;

    public RuntimeTask(AgentSession runtime, int kind) {
        this.kind = kind;
        this.runtime = runtime;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        AgentSession runtime = this.runtime;
        Long l = null;
        switch (kind) {
            case 0:
                runtime.reset();
                return Unit.INSTANCE;
            case 1:
                ProxyEnvironment.helper.load(runtime.context).reset();
                return Unit.INSTANCE;
            case 2:
                return runtime.pendingBuffer;
            // Kinds 3 and 6 return the same directory, as do kinds 4 and 7.
            case 3:
                return runtime.getRuntimeDir();
            case 4:
                return new File(runtime.getRuntimeDir(), "rootfs/root");
            case 5:
                return new File(runtime.getRuntimeDir(), "workspace");
            case 6:
                return runtime.getRuntimeDir();
            case 7:
                return new File(runtime.getRuntimeDir(), "rootfs/root");
            case 8:
                return runtime.getCacheDir();
            case 9:
                return ProxyEnvironment.buildProxyEnv(runtime.proxyEnvironment);
            case 10:
                // Reads under runtime.lock so the generation belongs to the activeProcess seen at
                // that moment; returns null when no process is active.
                synchronized (runtime.lock) {
                    ManagedProcessSession managedProcessSession = runtime.activeProcess;
                    if (managedProcessSession != null) {
                        l = managedProcessSession.generation;
                    }
                }
                return l;
            case 11:
                // Stops with a 5000 ms limit and a null second argument.
                runtime.stop(5000L, null);
                return Unit.INSTANCE;
            default:
                Long generation;
                Long claudePid;
                // Generation and pid are copied together under the lock so both come from the same
                // session, even if activeProcess changes right after.
                synchronized (runtime.lock) {
                    ManagedProcessSession managedProcessSession2 = runtime.activeProcess;
                    generation = managedProcessSession2 != null ? managedProcessSession2.generation : null;
                    claudePid = managedProcessSession2 != null ? managedProcessSession2.claudePid : null;
                }
                // The heartbeat continues only when both values exist and the pid is still alive.
                if (generation != null && claudePid != null && runtime.terminator.isAlive(claudePid.longValue())) {
                    AgentSession.recordSessionEvent(runtime, "alive", null, null, generation, null, null, claudePid, null, 182);
                    Map details = MapOpsKt.mutableMapOf(new Pair2("claudePid", claudePid), new Pair2("alive", Boolean.TRUE));
                    try {
                        // Any failure while reading process stats is swallowed. The heartbeat
                        // still logs whatever keys were added and still reschedules.
                        DiagnosticsManager.Companion.getInstance(runtime.context);
                        Map procStat = DiagnosticsManager.readProcStat((int) claudePid.longValue());
                        if (procStat != null) {
                            Object state = procStat.get("state");
                            if (state != null) {
                                details.put("processState", state);
                            }
                            Object rssKb = procStat.get("rssKb");
                            if (rssKb != null) {
                                details.put("rssKb", rssKb);
                            }
                            Object cpuTicksValue = procStat.get("cpuTicks");
                            // Only a Long cpuTicks value is used; a value of any other type adds
                            // no delta.
                            Long cpuTicks = cpuTicksValue instanceof Long ? (Long) cpuTicksValue : null;
                            if (cpuTicks != null) {
                                // lastCpuTicks holds the latest reading per generation, and put
                                // returns the previous one. For example, prior 1200 and current
                                // 1350 give cpuTicksDelta 150. A smaller current reading clamps to
                                // 0. The first heartbeat of a generation logs no delta.
                                Long previousTicks = (Long) runtime.lastCpuTicks.put(generation, cpuTicks);
                                if (previousTicks != null) {
                                    long delta = cpuTicks.longValue() - previousTicks.longValue();
                                    if (delta < 0) {
                                        delta = 0;
                                    }
                                    details.put("cpuTicksDelta", Long.valueOf(delta));
                                }
                            }
                        }
                    } catch (Throwable unused) {
                    }
                    AgentSession.logEvent(runtime, "info", "process_heartbeat", (int) generation.longValue(), null, (int) claudePid.longValue(), null, details, 336);
                    try {
                        // Posting is the only thing that keeps the heartbeat going. If it fails,
                        // the error is recorded and, unless fatal, the chain ends.
                        runtime.heartbeatHandler.postDelayed(runtime.heartbeatRunnable, runtime.heartbeatIntervalMs);
                    } catch (Throwable e) {
                        if (RuntimeSupport.isFatalError(e)) {
                            DiagnosticsRecorder.recordCrash(e, "process_heartbeat", null);
                            throw e;
                        }
                        DiagnosticsRecorder.recordCaught("process_heartbeat", e);
                    }
                } else if (generation != null) {
                    AgentSession.logEvent(runtime, "warn", "process_heartbeat_stopped", Integer.valueOf((int) generation.longValue()), null, claudePid != null ? Integer.valueOf((int) claudePid.longValue()) : null, null, MapOpsKt.mapOf(new Pair2("reason", claudePid == null ? "gone" : "dead"), new Pair2("claudePid", claudePid)), 336);
                }
                return Unit.INSTANCE;
        }
    }
}

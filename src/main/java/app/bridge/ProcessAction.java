/*
 * Bundles four unrelated actions behind Function0, chosen by kind. Kind 0 runs ssh-keygen for a
 * session and posts whether a key was made. Kind 1 asks an incident collector for data within the
 * time left. Kind 2 re-shows the phone-use setup notification if setup is still at the expected
 * step, and any other kind decides an error code for a phone-return check. holder, target and
 * generation are cast and read differently per kind, so the constructor caller must match them to
 * the kind.
 */
package app.bridge;

import app.core.SessionState;
import app.diagnostics.IncidentCaptureComponent;
import app.dispatch.TaggedDispatcher;
import app.phoneuse.ControllerStep;
import app.phoneuse.PhoneReturnCoordinator;
import app.phoneuse.PhoneUseCheckResult;
import app.phoneuse.PhoneUseSetupController;
import app.phoneuse.PhoneUseSetupProjection;
import app.phoneuse.PhoneUseSnapshot;
import app.phoneuse2.PhoneIpcHost;
import app.phoneuse2.PhoneIpcController;
import app.phoneuse2.CurrentGateStateKt;
import app.phoneuse2.Session;
import app.phoneuse2.PhoneUseAgentGateState;
import app.runtime.ProcessLauncher;
import app.runtime.AgentSession;
import app.runtime.RuntimeSupport;
import app.runtime.RuntimeTask;
import app.gate.ErrorCode;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class ProcessAction implements Function0 {
    public final int kind;
    public final Object target;
    public final Object holder;
    public final long generation;

    public ProcessAction(int kind, long generation, Object holder, Object target) {
        this.kind = kind;
        this.holder = holder;
        this.generation = generation;
        this.target = target;
    }

    /**
     * Fixes kind 3, which reaches the default checkReturnStatus branch.
     */
    public ProcessAction(PhoneUseCheckResult holder, PhoneReturnCoordinator target, long generation) {
        this.kind = 3;
        this.holder = holder;
        this.target = target;
        this.generation = generation;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return generateSshKey();
            case 1:
                return collect();
            case 2:
                return runSetupCallback();
            default:
                return checkReturnStatus();
        }
    }

    private Object generateSshKey() {
        SessionState holder = (SessionState) this.holder;
        long generation = this.generation;
        MethodChannel.Result context = (MethodChannel.Result) this.target;
        SessionState sessionState = ((AgentSession) holder.lock).getSessionState();
        // ssh-keygen is looked up inside the runtime's rootfs under rootDir; if it is missing, no
        // process is started and the result is false.
        File file = new File(((RuntimeTask) sessionState.keyHandle).runtime.rootDir(), "rootfs/usr/bin/ssh-keygen");
        boolean generated;
        if (file.exists()) {
            // Called before the run so the ssh directory exists for the -f path, and called again
            // after a zero exit.
            sessionState.setupSshDirectory();
            ProcessLauncher launcher = (ProcessLauncher) sessionState.primitiveSet;
            // Creates an ed25519 key commented "bririlor", written to id_bririlor in the ssh dir
            // with an empty passphrase.
            List arguments = CollectionsKt.listOf(new String[]{"-t", "ed25519", "-C", "bririlor", "-f",
                    new File(sessionState.getSshDir(), "id_bririlor").getAbsolutePath(), "-N", ""});
            Integer exitCode = null;
            // Runs with an empty environment map and passes generation through; the returned map
            // is expected to carry an Integer under "exitCode".
            Map map = launcher.getHost().getLauncher().runProcess(file, arguments, Collections.emptyMap(), generation, false, null);
            Object firstValue = map.get("exitCode");
            Integer firstExitCode;
            // Anything but an Integer, including a missing key or a numeric string, counts as no
            // exit code and leads to false.
            if (firstValue instanceof Integer) {
                firstExitCode = (Integer) firstValue;
            } else {
                firstExitCode = null;
            }
            if (firstExitCode != null && firstExitCode.intValue() == 0) {
                sessionState.setupSshDirectory();
            }
            // Read again for the final check: for example, {exitCode=0} with the .pub present
            // gives true, and {exitCode=1} gives false.
            Object secondValue = map.get("exitCode");
            if (secondValue instanceof Integer) {
                exitCode = (Integer) secondValue;
            }
            // Success needs both a zero exit and id_bririlor.pub to exist. A zero exit without the
            // public key still reports false.
            if (exitCode != null && (exitCode.intValue() == 0 && new File(sessionState.getSshDir(), "id_bririlor.pub").exists())) {
                generated = true;
            } else {
                generated = false;
            }
        } else {
            generated = false;
        }
        // The boolean is handed to RuntimeSupport.postToMain even when ssh-keygen was absent or
        // failed, so the caller gets false rather than an error.
        RuntimeSupport.postToMain("bririlor/process#generateSshKey", new ValueCallback(context, generated, 1));
        return Unit.INSTANCE;
    }

    private Object collect() {
        IncidentCaptureComponent component = (IncidentCaptureComponent) this.holder;
        long generation = this.generation;
        // The collector's result is cast to Map: a non-Map value throws ClassCastException, while
        // null passes through.
        TaggedDispatcher request = (TaggedDispatcher) this.target;
        // generation holds the capture deadline: the collector gets the time left until it.
        return (Map) component.collector.invoke(request.remainingBudget(generation));
    }

    private Object runSetupCallback() {
        PhoneUseSetupController controller = (PhoneUseSetupController) this.holder;
        long generation = this.generation;
        ControllerStep controllerStep = (ControllerStep) this.target;
        // Cleared first, so the pending callback is dropped even when the checks below decide to
        // show nothing.
        controller.setPendingCallback(null);
        PhoneUseSnapshot phoneUseSnapshot = (PhoneUseSnapshot) controller.snapshotProvider.invoke();
        PhoneUseSetupProjection phoneUseSetupProjection = phoneUseSnapshot.setup;
        // A snapshot from another generation means the state has moved on, and the step is dropped
        // silently.
        if (phoneUseSnapshot.generation == generation) {
            // The phase is compared by reference, so a null setup projection matches only a null
            // step.
            if ((phoneUseSetupProjection != null ? phoneUseSetupProjection.phase : null) == controllerStep && controller.getPreferences().getEnabled() && controller.getPreferences().isSetupInProgress()) {
                Long setupFlag;
                // startedAt is read while holding the session monitor and passed to show as it is.
                synchronized (controller.getSessionMonitor()) {
                    setupFlag = controller.startedAt();
                }
                controller.getNotifier().show(phoneUseSetupProjection, generation, setupFlag, true);
            }
        }
        return Unit.INSTANCE;
    }

    private Object checkReturnStatus() {
        PhoneUseCheckResult phoneUseCheckResult = (PhoneUseCheckResult) this.holder;
        PhoneReturnCoordinator phoneReturnCoordinator = (PhoneReturnCoordinator) this.target;
        long generation = this.generation;
        PhoneIpcController server = PhoneIpcHost.INSTANCE.getRuntime();
        Session task = server != null ? server.currentTask() : null;
        // No IPC runtime or no current task counts as not cancelled; any task state other than
        // ACTIVE counts as cancelled.
        boolean cancelled = task != null ? task.getState().get() != app.phoneuse2.SessionState.ACTIVE : false;
        // isCurrent must yield a non-null Boolean, since null fails on unboxing. It and the gate
        // state are evaluated even when the answer is already CANCELLED.
        boolean current = (Boolean) phoneUseCheckResult.isCurrent.invoke();
        PhoneUseAgentGateState gateState = CurrentGateStateKt.currentGateState();
        // Checks run in priority order: cancelled wins over stale, and only when neither applies
        // is the block reason taken from the gate state for this generation.
        return cancelled ? ErrorCode.CANCELLED : !current ? ErrorCode.STALE_GENERATION : PhoneIpcHost.blockReasonOf(gateState, generation);
    }
}

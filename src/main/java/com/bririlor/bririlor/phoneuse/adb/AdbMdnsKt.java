/*
 * Runs tasks on a scheduled executor. onRuntime wraps a task in a DispatchRunnable with id 1, and
 * on the worker that runnable calls runSafely, which invokes the task and drops its exceptions.
 */
package com.bririlor.bririlor.phoneuse.adb;

import java.util.concurrent.ScheduledExecutorService;

public final class AdbMdnsKt {

    public static void runSafely(kotlin.jvm.functions.Function0 task) {
        onRuntime$lambda$0(task);
    }

    static final void onRuntime(ScheduledExecutorService service, kotlin.jvm.functions.Function0<kotlin.Unit> task) {
        service.execute(new DispatchRunnable(task, 1));
    }

    // Runs the task, swallowing every failure except fatal VM errors and thread death.
    private static final void onRuntime$lambda$0(kotlin.jvm.functions.Function0 task) {
        try {
            task.invoke();
            return;
        } catch (Throwable th) {
            // Rethrowing these lets out-of-memory errors and thread stop requests spread, instead
            // of leaving the worker running after them.
            if ((th instanceof VirtualMachineError) || (th instanceof ThreadDeath)) {
                throw th;
            }
            return;
        }
    }
}

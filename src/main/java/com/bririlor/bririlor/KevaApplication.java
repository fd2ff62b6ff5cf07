/*
 * Sets up the process at start in three steps. First it installs a new default uncaught-exception
 * handler that wraps the previous one. Then it runs a startup task, and finally it hands a
 * dispatcher task to a fresh single-thread executor. Each step has its own try, so a failure in
 * one does not stop the next.
 */
package com.bririlor.bririlor;

import app.galretec.dispatch.TaskDispatcher;

import app.runtime.ThreadNameFactory;
import app.runtime.DelegatingUncaughtHandler;
import app.runtime.TaskInvoker;

import kotlin.ResultKt;

import android.app.Application;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class KevaApplication extends Application {
    public static final int DEFAULT_VALUE = 0;

    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();
        // The invoker is built here but invoked only after the handler swap, so the new handler is
        // already in place when its work runs.
        TaskInvoker startupInit = new TaskInvoker(this, 2);
        try {
            // The previous default is read first and passed to the wrapper together with this
            // application.
            Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new DelegatingUncaughtHandler(this, defaultHandler));
        } catch (Throwable e) {
            // The error becomes a Kotlin Result failure value that is then dropped, so the failure
            // is swallowed.
            ResultKt.createFailure(e);
        }
        try {
            startupInit.invoke();
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
        try {
            Executor executor = Executors.newSingleThreadExecutor(new ThreadNameFactory(0));
            // The dispatcher is given the executor it runs on.
            executor.execute(new TaskDispatcher(1, this, executor));
        } catch (Throwable e) {
            // A failure while recording the failure is caught again and also dropped.
            try {
                ResultKt.createFailure(e);
            } catch (Throwable reportError) {
                ResultKt.createFailure(reportError);
            }
        }
    }
}

/*
 * Runnable that carries an app update request and, when run, passes it to an AppUpdateInstaller
 * inside RuntimeSupport.runGuarded under the "app_update_install" tag, with an InstallErrorHandler
 * bound to the same channel result.
 */
package app.bridge;

import app.runtime.RuntimeSupport;
import app.runtime.InstallErrorHandler;
import io.flutter.plugin.common.MethodChannel;

public final class AppUpdateInstallTask implements Runnable {
    public final MethodChannel.Result callback;
    public final CrashReportSource context;
    public final long triggerTime;
    public final String sha256;
    public final long periodMs;

    /**
     * Argument order differs from field order: j is the trigger time and j2 the period.
     */
    public AppUpdateInstallTask(long j, long j2, CrashReportSource crashReportSource, String str, MethodChannel.Result methodResult) {
        this.callback = methodResult;
        this.context = crashReportSource;
        this.triggerTime = j;
        this.sha256 = str;
        this.periodMs = j2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        RuntimeSupport.runGuarded("app_update_install", new InstallErrorHandler(this.callback, 2), new AppUpdateInstaller(this.triggerTime, this.periodMs, this.context, this.sha256, this.callback));
    }
}

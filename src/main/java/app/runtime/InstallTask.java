/*
 * Runnable that uses its kind to start one of four guarded installs. Each install is labelled for
 * RuntimeSupport.runGuarded and pairs a failure handler with an InstallTask2 worker. The handler
 * and worker share the same installer and Flutter method-channel result.
 */
package app.runtime;

import io.flutter.plugin.common.MethodChannel;

public final class InstallTask implements Runnable {

    public final int kind;
    public final MethodChannel.Result environment;
    public final InstallManager installer;

    public InstallTask(InstallManager installer, MethodChannel.Result environment, int kind) {
        this.kind = kind;
        this.installer = installer;
        this.environment = environment;
    }

    @Override
    public final void run() {
        // The kind-to-worker mapping is not the identity: kind 0 uses worker 2, kind 1 uses 3,
        // kind 2 uses 0, and any other kind uses 1. The handler class and its flag also vary per
        // branch.
        switch (this.kind) {
            case 0:
                RuntimeSupport.runGuarded("install_codex_engine", new InstallFailureHandler(this.installer, this.environment, 1), new InstallTask2(this.installer, this.environment, 2));
                break;
            case 1:
                RuntimeSupport.runGuarded("install_rootfs", new InstallErrorHandler(this.installer, this.environment, 1), new InstallTask2(this.installer, this.environment, 3));
                break;
            case 2:
                RuntimeSupport.runGuarded("install_nodejs", new InstallErrorHandler(this.installer, this.environment, 0), new InstallTask2(this.installer, this.environment, 0));
                break;
            default:
                RuntimeSupport.runGuarded("install_claude_code", new InstallFailureHandler(this.installer, this.environment, 0), new InstallTask2(this.installer, this.environment, 1));
                break;
        }
    }
}

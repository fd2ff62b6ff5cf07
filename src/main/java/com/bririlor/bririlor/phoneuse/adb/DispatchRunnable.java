package com.bririlor.bririlor.phoneuse.adb;

public final class DispatchRunnable implements Runnable {
    public final int classId;
    public final Object target;

    public DispatchRunnable(Object target, int id) {
        this.classId = id;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                AdbMdns.Session.startExpiry((AdbMdns.Session) this.target);
                return;
            case 1:
                AdbMdnsKt.runSafely((kotlin.jvm.functions.Function0) this.target);
                return;
            case 2:
                AdbOperation.cancelOnTimeout((AdbOperation) this.target);
                return;
            default:
                AdbServiceStream.runStreamPump((AdbServiceStream) this.target);
                return;
        }
    }
}

package app.runtime;

/**
 * The volatile fields make writes visible across threads. cancel only sets the flag.
 */
public final class ProcessState {
    public volatile boolean cancelled;
    public volatile Process process;
    public volatile Long pid;

    public final void cancel() {
        this.cancelled = true;
    }

    public final void setProcess(Process process) {
        this.process = process;
    }

    public final void setPid(Long pid) {
        this.pid = pid;
    }
}

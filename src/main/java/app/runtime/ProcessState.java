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

    /**
     * Forgets the attached process and pid, after a failed start has reaped the process.
     */
    public final void clear() {
        this.process = null;
        this.pid = null;
    }
}

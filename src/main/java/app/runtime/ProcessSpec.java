/*
 * Immutable pairing of a TaskTurnKey with a working-directory path string.
 */
package app.runtime;

import app.task.TaskTurnKey;

public final class ProcessSpec {
    public final TaskTurnKey launcher;
    public final String workingDir;

    public ProcessSpec(TaskTurnKey launcher, String workingDir) {
        this.launcher = launcher;
        this.workingDir = workingDir;
    }
}

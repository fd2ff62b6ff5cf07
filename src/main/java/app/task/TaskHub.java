package app.task;

import app.phoneuse.PhoneUseCallbacks2;

public final class TaskHub {
    /**
     * Volatile, so a value set on one thread is seen by others; it is null until set.
     */
    public static volatile PhoneUseCallbacks2 sender = null;
    public static final TaskHub INSTANCE = new TaskHub();
}

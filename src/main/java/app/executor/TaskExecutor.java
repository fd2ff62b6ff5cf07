package app.executor;

import app.config.BuildConfig;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class TaskExecutor {

    public static final ThreadPoolExecutor executor;

    static {
        // Maximum pool size is two threads per processor plus one, e.g. 9 with 4 processors. The
        // queue is unbounded, so extra tasks wait rather than add threads.
        int ThreadPoolSize = Runtime.getRuntime().availableProcessors() * 2 + 1;
        executor = new ThreadPoolExecutor(1, ThreadPoolSize, 3, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(),
            // A task refused after shutdown is dropped rather than thrown back at the caller.
            new ThreadPoolExecutor.DiscardPolicy());
    }

    public static void execute(Runnable command) {
        // Under this condition the caller blocks until the command finishes, and its exceptions
        // reach the caller.
        if (BuildConfig.sdkInt == 8 && IodModelConfig.defaultValue == 1) {
            command.run(); // Run directly on the current thread for this condition
        } else {
            executor.execute(command); // Use the executor for all other cases
        }
    }
}

/*
 * Holds the shared task executors: a scheduler with a core pool of one thread and a fixed pool of
 * two worker threads. Each names its threads through ThreadNameFactory with its own argument.
 */
package app.task;

import app.runtime.ThreadNameFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Task 执行器
 */
public final class TaskExecutors implements SchedulerPort, ExecutorPort {
    /**
     * Both executors are static fields, so they are created when the class loads, not when
     * INSTANCE is first used.
     */
    public static final TaskExecutors INSTANCE = new TaskExecutors();

    /**
     * 单线程调度执行器
     */
    public static final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1,
        new ThreadNameFactory(22));

    /**
     * Worker thread pool.
     */
    public static final ExecutorService workers = Executors.newFixedThreadPool(2,
        new ThreadNameFactory(23));
}

/*
 * Fixed list of three topic name strings, exposed as a raw List.
 */
package app.task;

import kotlin.collections.ArraysKt;

import java.util.List;

public abstract class KeepAliveTopics {

    public static final List topics = ArraysKt.asList(new String[] {
            "bririlor_keep_alive",
            "task_attention",
            "task_result"
    });
}

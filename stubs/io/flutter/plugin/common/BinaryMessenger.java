// Stand-in for the Flutter embedding's BinaryMessenger (io.flutter.plugin.common), which no registry
// here serves. Messages are the channel's Java values themselves, not encoded bytes. Every handler
// runs on the main thread: a task queue is only a token that the three-argument form accepts.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, Object message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    default void send(String channel, Object message) {
        send(channel, message, null);
    }

    default void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue) {
        setMessageHandler(channel, handler);
    }

    default TaskQueue makeBackgroundTaskQueue(TaskQueueOptions options) {
        return new TaskQueue() {};
    }

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    interface TaskQueue {}

    class TaskQueueOptions {}
}

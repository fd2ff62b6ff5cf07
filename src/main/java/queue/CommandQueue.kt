package queue

import app.phoneuse2.PhoneIpcResponseWriter
import app.phoneuse2.TaskRecord

/**
 * Runs accepted phone commands one at a time, in the order they were queued. A command runs on
 * the thread that queues it, so its answer is written before that request's connection closes
 * and a finish's claim is released only after the finish ran.
 */
class CommandQueue(private val handler: (TaskRecord, PhoneIpcResponseWriter) -> Unit) {
    private val lock = Any()

    fun enqueue(record: TaskRecord, writer: PhoneIpcResponseWriter) {
        synchronized(lock) { handler(record, writer) }
    }
}

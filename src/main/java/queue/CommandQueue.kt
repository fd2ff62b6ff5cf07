package queue

import app.phoneuse2.PhoneIpcResponseWriter
import app.phoneuse2.TaskRecord
import java.util.concurrent.Executors

/** Runs accepted phone commands one at a time, in the order they were queued. */
class CommandQueue(private val handler: (TaskRecord, PhoneIpcResponseWriter) -> Unit) {
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "phone-command-queue").apply { isDaemon = true }
    }

    fun enqueue(record: TaskRecord, writer: PhoneIpcResponseWriter) {
        worker.execute { handler(record, writer) }
    }
}

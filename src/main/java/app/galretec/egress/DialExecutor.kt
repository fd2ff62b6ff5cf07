package app.galretec.egress

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * An executor chosen by kind. Kind 0 runs the egress proxy's dial attempts, each on a pooled
 * daemon thread, so the connects of one race block side by side; idle threads end after a minute.
 * Any other kind (kind 2 is the location tasks' shared dispatcher) runs the command at once on
 * the calling thread.
 */
class DialExecutor(val kind: Int) : Executor {
    private val pool: ExecutorService by lazy {
        val count = AtomicInteger(0)
        Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "bririlor-egress-dial-${count.incrementAndGet()}").apply { isDaemon = true }
        }
    }

    override fun execute(command: Runnable) {
        when (kind) {
            0 -> pool.execute(command)
            else -> command.run()
        }
    }
}

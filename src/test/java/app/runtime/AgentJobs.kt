package app.runtime

import com.bririlor.bririlor.AppHarness
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertTrue

/** What the agent job tests share: the runtime installed through the app's channel, and waiting for events. */
internal object AgentJobs {
    /** Installs the rootfs, Node and Claude Code and deploys the assets (the supervisor) as Dart does. */
    fun install(phone: AppHarness, claude: Boolean) {
        for (step in listOfNotNull("installRootfs", "installNodejs", "installClaudeCode".takeIf { claude }, "deployAssets")) {
            val reply = phone.call("bririlor/runtime", step)
            assertTrue("$step: $reply", reply.kind == "ok" && reply.value == null)
        }
    }

    /** Collects the events of an event channel. */
    fun events(phone: AppHarness, channel: String): MutableList<Any?> =
        CopyOnWriteArrayList<Any?>().also { list -> phone.listen(channel) { list.add(it) } }

    /** Runs the phone until [done] holds, failing after [timeoutMs]. */
    fun await(phone: AppHarness, what: String, timeoutMs: Long = 15_000L, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            phone.run(20)
        }
    }

    /** The `line` of each stdout-stream event. */
    fun lines(events: List<Any?>): List<String> = events.mapNotNull { (it as? Map<*, *>)?.get("line") as? String }

    /** The ledger's outcome of the turn of [conversationId], through the task status channel. */
    fun outcome(phone: AppHarness, conversationId: String): Any? {
        val snapshot = phone.call("bririlor/task_status", "snapshotSince", mapOf("sinceSequence" to 0)).value as Map<*, *>
        return (snapshot["entries"] as List<*>).map { it as Map<*, *> }
            .lastOrNull { (it["key"] as Map<*, *>)["appConversationId"] == conversationId }?.get("outcome")
    }
}

/*
 * Turns job events into JSON envelope messages, one line each, and stamps each message with a
 * rising sequence number. handleEvent picks the fields by event type and builds each envelope
 * through RequestCodec.buildEnvelope. write then hands the text to the optional sink, or else
 * appends it with a newline to the stream. fail and complete mark the writer finished before they
 * write.
 */
package app.transcode

import java.io.IOException
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean

class EventWriter(
    private val out: OutputStream,
    private val op: ContentType,
    private val sink: ((String) -> Any?)? = null,
) {
    /**
     * Last number handed out; it starts at 0, so the first message carries 1.
     */
    @Volatile private var sequence: Long = 0
    /**
     * fail and complete set this before writing their message, so it is already true even if that
     * write throws.
     */
    val finished = AtomicBoolean(false)

    @Throws(IOException::class)
    fun handleEvent(event: JobEvent) {
        when (event) {
            is JobAccepted -> {
                val message = RequestCodec.buildEnvelope(op, event.jobId, AccessDecision.ACCEPTED, nextSequence(), event.state)
                // The key is added only when the event carries a queue position; otherwise it is
                // absent rather than null.
                event.queuePosition?.let { queuePosition -> message["queuePosition"] = queuePosition.toJsonValue() }
                write(message)
            }

            is Progress -> write(
                RequestCodec.buildEnvelope(
                    op,
                    event.jobId,
                    AccessDecision.PROGRESS,
                    nextSequence(),
                    JobState.RUNNING,
                ).apply {
                    put("framesRead", event.framesRead.toJsonValue())
                    put("framesSubmitted", event.framesSubmitted.toJsonValue())
                    put("framesEncoded", event.framesEncoded.toJsonValue())
                    put("wallMs", event.wallMs.toJsonValue())
                },
            )

            is FramesProgress -> write(
                RequestCodec.buildEnvelope(
                    op,
                    event.jobId,
                    AccessDecision.PROGRESS,
                    nextSequence(),
                    JobState.RUNNING,
                ).apply {
                    // Frame-writing progress sends its own counters under the same PROGRESS
                    // decision and RUNNING state as Progress.
                    put("framesWritten", event.framesWritten.toJsonValue())
                    put("ptsMs", event.ptsMs.toJsonValue())
                    put("wallMs", event.wallMs.toJsonValue())
                },
            )

            is Terminal -> complete(event.jobId, event.state, event.payload, event.error)
        }
    }

    @Throws(IOException::class)
    fun fail(jobId: String, error: EncodeError) {
        // The state is always FAILED, whatever state the job was in before.
        val message = RequestCodec.buildEnvelope(op, jobId, AccessDecision.ERROR, nextSequence(), JobState.FAILED)
        message["error"] = error.toJson()
        finished.set(true)
        write(message)
    }

    @Synchronized
    fun nextSequence(): Long {
        sequence += 1
        return sequence
    }

    @Throws(IOException::class)
    fun complete(jobId: String, state: JobState, result: JsonObject, error: JsonObject?) {
        // A non-null error makes the decision ERROR, while the state is kept as the caller gave
        // it.
        val message = RequestCodec.buildEnvelope(
            op,
            jobId,
            if (error != null) AccessDecision.ERROR else AccessDecision.RESULT,
            nextSequence(),
            state,
        )
        // Result entries are copied after the envelope is built, so a result key that matches an
        // envelope key replaces it; error is put last and overrides any error entry in result.
        for ((key, value) in result) {
            message[key] = value
        }
        error?.let { message["error"] = it }
        finished.set(true)
        write(message)
    }

    @Throws(IOException::class)
    private fun write(value: JsonObject) {
        val builder = StringBuilder()
        writeJson(value, builder)
        val line = builder.toString()
        // With a sink, the line goes to it without a trailing newline and the stream is never
        // touched; the return leaves write itself because let is inline.
        sink?.let { consumer ->
            consumer(line)
            return
        }
        // Locking on the writer keeps each line and its flush together when events arrive from
        // several threads.
        synchronized(this) {
            out.write((line + "\n").toByteArray(StandardCharsets.UTF_8))
            out.flush()
        }
    }
}

typealias SetupState = EventWriter

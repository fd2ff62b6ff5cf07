package app.transcode

import android.graphics.BitmapFactory
import com.bririlor.bririlor.AppHarness
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaIpcJobTest {
    private lateinit var phone: AppHarness
    private lateinit var workspace: File

    /** One connection of the agent's media client: the reply lines as they come. */
    private inner class Client(request: String, body: File? = null) {
        val replies = CopyOnWriteArrayList<JSONObject>()
        @Volatile var ended = false

        init {
            phone.mediaIpc(request, body) { line ->
                if (line == null) ended = true else replies += runCatching { JSONObject(line) }.getOrElse { JSONObject().put("failure", line) }
            }
        }

        fun end(): JSONObject {
            val deadline = System.currentTimeMillis() + 20_000
            while (!ended && System.currentTimeMillis() < deadline) phone.run(20)
            return replies.last()
        }

        fun await(event: String): JSONObject {
            val deadline = System.currentTimeMillis() + 20_000
            while (replies.none { it.optString("event") == event } && System.currentTimeMillis() < deadline) phone.run(20)
            return replies.first { it.optString("event") == event }
        }
    }

    private fun raw(id: String, output: String, expect: Int? = null) =
        """{"protocolVersion":1,"op":"encode","jobId":"$id","input":{"mode":"raw","pixelFormat":"rgba","width":64,""" +
            """"height":48,"framing":"tag-length"},"output":{"path":"$workspace/$output"},"params":{"fps":{"num":10,"den":1}}""" +
            (expect?.let { ""","expectFrames":$it}""" } ?: "}")

    private fun y4m(id: String, output: String, input: String = "$workspace/clip.y4m") =
        """{"protocolVersion":1,"op":"encode","jobId":"$id","input":{"mode":"y4m","path":"$input"},"output":{"path":"$output"}}"""

    private fun frames(id: String, dir: String, params: String) =
        """{"protocolVersion":1,"op":"frames","jobId":"$id","input":{"path":"$workspace/clip.mp4"},"output":{"dir":"$workspace/$dir"},"params":$params}"""

    private fun control(op: String, id: String) = """{"protocolVersion":1,"op":"$op","jobId":"$id"}"""

    @Before
    fun start() {
        phone = AppHarness()
        workspace = File(phone.app.filesDir, "bririlor-runtime/workspace")
        // The agent's first stdin write starts the media jobs server.
        phone.call("bririlor/codex/process", "writeStdin", mapOf("line" to "hello"))
        // 20 frames of 64x48 4:2:0 at 10 fps, written by the agent into its workspace.
        workspace.mkdirs()
        File(workspace, "clip.y4m").outputStream().use { out ->
            out.write("YUV4MPEG2 W64 H48 F10:1 Ip A1:1 C420jpeg\n".toByteArray())
            repeat(20) { out.write("FRAME\n".toByteArray() + ByteArray(64 * 48) { 16 } + ByteArray(32 * 24 * 2) { -128 }) }
        }
    }

    /** [count] RGBA frames as the client streams them: tag 1 and a frame each, then tag 2 and the count. */
    private fun rawFrames(count: Int): File = File(phone.app.cacheDir, "frames.raw").also { file ->
        DataOutputStream(file.outputStream()).use { out ->
            repeat(count) { out.write(1); out.write(ByteArray(64 * 48 * 4) { i -> (i + it).toByte() }) }
            out.write(2)
            out.writeLong(count.toLong())
        }
    }

    @Test
    fun encodesRawAndY4mToPublishedMp4s() {
        val info = Client(control("info", "i1")).end()
        assertEquals("succeeded", info.getString("state"))
        assertFalse(info.getBoolean("busy"))
        assertTrue(info.getJSONObject("encoder").getBoolean("supportsSurfaceInput"))

        val raw = Client(raw("r1", "raw.mp4", expect = 10), rawFrames(10)).end()
        assertEquals("succeeded", raw.getString("state"))
        assertEquals(10, raw.getInt("framesEncoded"))
        assertTrue(raw.getBoolean("outputPublished"))
        val y4m = Client(y4m("y1", "$workspace/clip.mp4")).end()
        assertEquals(20, y4m.getInt("framesEncoded"))
        assertEquals(File(workspace, "clip.mp4").length(), y4m.getLong("outputBytes"))
        // Published by rename: only the inputs and the two videos are left in the workspace.
        assertEquals(listOf("clip.mp4", "clip.y4m", "raw.mp4"), workspace.list()!!.sorted())

        val status = Client(control("status", "r1")).end()
        assertEquals("succeeded", status.getString("state"))
        assertEquals(File(workspace, "raw.mp4").path, status.getJSONObject("result").getString("outputPath"))
    }

    @Test
    fun extractsKeyframesEveryNSecondsAndAtTimestamps() {
        Client(y4m("y1", "$workspace/clip.mp4")).end()

        val keys = Client(frames("f1", "keys", """{"keyframes":true}""")).end()
        assertEquals("succeeded", keys.getString("state"))
        val manifest = JSONObject(File(workspace, "keys/frames.json").readText()).getJSONArray("frames")
        assertEquals(listOf(0, 1000), (0 until manifest.length()).map { manifest.getJSONObject(it).getInt("ptsMs") })
        // The image shows the clip's frame: luma 16 as grey.
        val image = BitmapFactory.decodeFile(File(workspace, "keys/" + manifest.getJSONObject(1).getString("file")).path)
        assertEquals(0xff101010.toInt(), image.getPixel(10, 10))

        val every = Client(frames("f2", "every", """{"everySeconds":0.5,"format":"png"}""")).end()
        assertEquals(4, every.getInt("frameCount"))
        assertEquals(4, File(workspace, "every").list()!!.count { it.endsWith(".png") })

        // A timestamp past the end of the video is skipped with a note.
        val at = Client(frames("f3", "at", """{"timestampsSeconds":[0.3,1.25,9]}""")).end()
        assertEquals(2, at.getInt("frameCount"))
        assertTrue(at.getJSONArray("notes").toString().contains("past the end"))
    }

    @Test
    fun queuesFourCancelsTheRunningJobAndRefusesTheRest() {
        // A raw job whose frames have not come yet keeps the encoder busy.
        val live = Client(raw("live", "live.mp4"))
        assertEquals("running", live.await("accepted").getString("state"))
        val queued = (1..4).map { Client(y4m("q$it", "$workspace/q$it.mp4")).also { it.await("accepted") } }
        assertEquals((1..4).toList(), queued.map { it.await("accepted").getInt("queuePosition") })
        val fifth = Client(y4m("q5", "$workspace/q5.mp4")).end()
        assertEquals("BUSY", fifth.getJSONObject("error").getString("code"))

        assertTrue(Client(control("cancel", "live")).end().getBoolean("cancelAccepted"))
        assertEquals("cancelled", live.end().getString("state"))
        assertEquals(listOf("succeeded", "succeeded", "succeeded", "succeeded"), queued.map { it.end().getString("state") })
        assertFalse(File(workspace, "live.mp4").exists())

        val outside = Client(y4m("out", File(phone.app.cacheDir, "out.mp4").path)).end()
        assertEquals("PATH_REJECTED", outside.getJSONObject("error").getString("code"))
        // The client's own count disagrees with --expect-frames: nothing is published.
        val miscounted = Client(raw("bad", "bad.mp4", expect = 12), rawFrames(10)).end()
        assertEquals("INPUT_FORMAT", miscounted.getJSONObject("error").getString("code"))
        assertFalse(File(workspace, "bad.mp4").exists())
    }

    @Test
    fun numbersEventsFromTwoThreadsWithoutRepeats() {
        // Progress from the job thread and an event from another thread share one client's writer.
        val seqs = ConcurrentLinkedQueue<Int>()
        val writer = EventWriter(ByteArrayOutputStream(), ContentType.ENCODE) { line -> seqs += JSONObject(line).getInt("seq") }
        val threads = (1..2).map { Thread { repeat(20_000) { writer.handleEvent(Progress("r1", 1, 1, 1, 1)) } } }
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        assertEquals(40_000, seqs.distinct().size)
    }
}

package adb.filesync

import adbd.Adbd
import com.bririlor.bririlor.AppHarness
import com.bririlor.bririlor.phoneuse.adb.PairingJobTest.Companion.CHANNEL
import com.bririlor.bririlor.phoneuse.adb.PairingJobTest.Companion.await
import com.bririlor.bririlor.phoneuse.adb.PairingJobTest.Companion.enablePhoneUse
import com.bririlor.bririlor.phoneuse.adb.PairingJobTest.Companion.enterCode
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The agent lists, pulls and pushes the phone's files, each checked against the device's sha256. */
@RunWith(RobolectricTestRunner::class)
class FileSyncJobTest {
    @Test
    fun listsPullsAndPushesThePhonesFiles() {
        val phone = AppHarness()
        Adbd.start(phone.app, null).use { adbd ->
            val states = enablePhoneUse(phone)
            // The agent's first stdin write starts phone-v1.sock and the sandbox's file policy.
            phone.call("bririlor/process", "writeStdin", mapOf("text" to "hi"))
            enterCode(phone, states, adbd.pairingCode)
            phone.await(states, 90_000L) { it["helperStatus"] == "ready" }
            assertEquals(true, phone.call(CHANNEL, "approveCurrentNetwork").value)
            assertEquals("ok", phone.call(CHANNEL, "setFileAccessEnabled", mapOf("enabled" to true)).kind)
            val photo = ByteArray(100_000) { (it * 7).toByte() }
            adbd.device("/sdcard/DCIM/Camera/IMG_0001.jpg").writeBytes(photo)
            val workspace = File(phone.app.filesDir, "bririlor-runtime/workspace").apply { mkdirs() }
            fun ask(json: String) = JSONObject(phone.phoneIpc(json).last())
            val task = ask("""{"v":1,"op":"task-begin"}""").getString("taskId")

            val list = ask("""{"v":1,"op":"files-list","scope":"camera","taskId":"$task"}""").getJSONArray("entries")
            assertEquals("IMG_0001.jpg", list.getJSONObject(0).getString("name"))
            assertEquals(100_000, list.getJSONObject(0).getInt("size"))

            val pulled = File(workspace, "IMG_0001.jpg")
            val pull = ask("""{"v":1,"op":"files-pull","scope":"camera","path":"IMG_0001.jpg","destination":"${pulled.path}","taskId":"$task"}""")
            assertArrayEquals(photo, pulled.readBytes())
            assertEquals(sha256(photo), pull.getString("sha256"))

            val report = File(workspace, "report.txt").apply { writeText("the agent's report\n") }
            val push = ask("""{"v":1,"op":"files-push","scope":"keva-out","source":"${report.path}","taskId":"$task"}""")
            assertEquals("files/report.txt", push.getString("path"))
            assertEquals(report.readText(), adbd.device("/sdcard/Download/Keva/report.txt").readText())
            assertEquals(sha256(report.readBytes()), push.getString("sha256"))
            // Publishing leaves no partial file behind.
            assertEquals(listOf("report.txt"), adbd.device("/sdcard/Download/Keva").list()!!.toList())

            // A file the phone doesn't have is refused, and nothing lands in the sandbox.
            val missing = ask("""{"v":1,"op":"files-pull","scope":"camera","path":"IMG_0002.jpg","destination":"${workspace.path}","taskId":"$task"}""")
            assertEquals("E-PHONE-20", missing.getString("code"))
            assertEquals(false, File(workspace, "IMG_0002.jpg").exists())
        }
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

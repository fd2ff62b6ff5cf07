package app.storage

import android.os.Environment
import com.bririlor.bririlor.AppHarness
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageCleanJobTest {
    @Test
    fun measuresAndCleansTheRuntimeFoldersLeavingLinkedFilesAlone() {
        val phone = AppHarness()
        val runtime = File(phone.app.filesDir, "bririlor-runtime")
        File(runtime, "tmp/build").mkdirs()
        File(runtime, "tmp/build/out.o").writeBytes(ByteArray(1000))
        File(runtime, "workspace/demo/.attachments").mkdirs()
        File(runtime, "workspace/demo/main.c").writeBytes(ByteArray(300))
        File(runtime, "workspace/demo/.attachments/photo.jpg").writeBytes(ByteArray(200))
        // A link in the task folder to a file outside the app's data: neither counted nor deleted.
        val outside = File(Files.createTempDirectory("keva-outside").toFile(), "keep.bin").apply { writeBytes(ByteArray(5000)) }
        Files.createSymbolicLink(File(runtime, "tmp/outside").toPath(), outside.toPath())

        val sizes = phone.call(CHANNEL, "getSizes").value as Map<*, *>
        val bytes = (sizes["categories"] as List<*>).associate { (it as Map<*, *>)["id"] to it["bytes"] }
        assertEquals(1000L, bytes["task_tmp"])
        assertEquals(300L, bytes["workspace"])
        assertEquals(200L, bytes["uploaded_attachments"])

        // The whole runtime is not removable and an unknown id is refused; the others are emptied.
        val deleted = phone.call(CHANNEL, "deleteCategories", mapOf("categories" to listOf("task_tmp", "uploaded_attachments", "runtime", "photos")))
        val outcome = ((deleted.value as Map<*, *>)["categories"] as List<*>).associate { (it as Map<*, *>)["id"] to (it["freed"] to it["error"]) }
        assertEquals(mapOf("task_tmp" to (1000L to null), "uploaded_attachments" to (200L to null), "runtime" to (0L to "not_removable"), "photos" to (0L to "not_removable")), outcome)
        assertFalse(Files.exists(File(runtime, "tmp/outside").toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS))
        assertTrue(outside.isFile && outside.length() == 5000L)
        assertFalse(File(runtime, "workspace/demo/.attachments/photo.jpg").exists())
        assertTrue(File(runtime, "workspace/demo/main.c").exists())

        // The storage channel names the shared storage root.
        assertEquals(Environment.getExternalStorageDirectory().absolutePath, phone.call("bririlor/storage", "getExternalBaseDir").value)
    }

    private companion object {
        const val CHANNEL = "bririlor/storage_clean"
    }
}

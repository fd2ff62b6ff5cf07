package app.export

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.provider.Settings
import com.bririlor.bririlor.AppHarness
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExportJobTest {
    @Test
    fun exportsSharesAndOpensTheAgentsFiles() {
        val started = mutableListOf<String>()
        val phone = AppHarness { if (it.startsWith("activity started")) started += it.removePrefix("activity started ") }
        val downloads = File(Environment.getExternalStorageDirectory(), "Download/Keva")
        val project = File(phone.app.filesDir, "workspace/demo").apply { File(this, "src").mkdirs() }
        val notes = File(project, "notes.txt").apply { writeText("notes") }
        File(project, "src/data.bin").writeBytes(Random(7).nextBytes(16 shl 20))
        val progress = mutableListOf<Map<*, *>>()
        var cancelOnProgress = false
        phone.listen("bririlor/export/progress") { event ->
            progress += event as Map<*, *>
            // The user cancels as soon as the export shows progress.
            if (cancelOnProgress && event["done"] == false && event["processed"] != 0L) {
                cancelOnProgress = false
                MethodChannel(phone.dart, EXPORT).invokeMethod("cancelExport", null)
            }
        }

        // A file goes to Downloads/Keva/<project>/, a second copy under a new name; a missing file is refused.
        val save = mapOf("srcPath" to notes.path, "projectName" to "demo")
        assertEquals("Download/Keva/demo/notes.txt", (phone.call(EXPORT, "saveFileToDownloads", save).value as Map<*, *>)["path"])
        assertEquals("Download/Keva/demo/notes (1).txt", (phone.call(EXPORT, "saveFileToDownloads", save).value as Map<*, *>)["path"])
        assertEquals("notes", File(downloads, "demo/notes (1).txt").readText())
        assertEquals(mapOf("ok" to false, "error" to "file_not_found"), phone.call(EXPORT, "saveFileToDownloads", save + ("srcPath" to "$project/gone.txt")).value)

        // The project as a zip: cancelled on its first progress it leaves nothing; run through it holds every file.
        val zip = mapOf("projectPath" to project.path, "projectName" to "demo")
        cancelOnProgress = true
        assertEquals(mapOf("ok" to false, "canceled" to true), phone.call(EXPORT, "exportProjectZip", zip).value)
        assertFalse(File(downloads, "demo.zip").exists())
        progress.clear()
        val done = phone.call(EXPORT, "exportProjectZip", zip).value as Map<*, *>
        assertEquals("Download/Keva/demo.zip", done["path"])
        assertEquals(listOf("notes.txt", "src/data.bin"), ZipFile(File(downloads, "demo.zip")).use { z -> z.entries().toList().map { it.name }.sorted() })
        assertEquals(mapOf("processed" to 16L.shl(20) + 5, "done" to true), progress.last().filterKeys { it == "processed" || it == "done" })
        assertTrue(progress.size > 2)

        // Sharing and opening go through the FileProvider, which serves only the app's own folders.
        assertEquals(true, phone.call(EXPORT, "shareFile", mapOf("path" to notes.path)).value)
        assertEquals(false, phone.call(EXPORT, "shareFile", mapOf("path" to File(downloads, "demo.zip").path)).value)
        assertEquals(true, phone.call(EXPORT, "shareUri", mapOf("uri" to done["uri"], "mimeType" to "application/zip")).value)
        assertEquals(false, phone.call("bririlor/open_file", "openFile", mapOf("path" to notes.path)).value)
        val viewer = ComponentName("org.example.viewer", "org.example.viewer.View")
        shadowOf(phone.app.packageManager).apply {
            addActivityIfNotPresent(viewer)
            addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW, "text/plain").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        assertEquals(true, phone.call("bririlor/open_file", "openFile", mapOf("path" to notes.path)).value)

        // A vendor screen this phone lacks falls back to the app's details screen.
        shadowOf(phone.app).checkActivities(true)
        val details = ComponentName("com.android.settings", "com.android.settings.AppDetails")
        shadowOf(phone.app.packageManager).apply {
            addActivityIfNotPresent(details)
            addIntentFilterForActivity(details, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("package")
            })
        }
        assertEquals(true, phone.call("bririlor/settings", "openSettings", mapOf("action" to "miui.intent.action.OP_AUTO_START", "page" to null)).value)
        assertEquals(
            listOf(Intent.ACTION_CHOOSER, Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, Settings.ACTION_APPLICATION_DETAILS_SETTINGS),
            started,
        )
    }

    @Test
    fun exportsAProjectWhosePathPassesThroughALink() {
        val phone = AppHarness()
        val project = File(phone.app.filesDir, "workspace/demo").apply { File(this, "src").mkdirs() }
        File(project, "notes.txt").writeText("notes")
        File(project, "src/main.c").writeText("int main;")
        // As the app's data folder on a device (/data/user/0 links to /data/data), the project is reached through a link.
        val linked = File(phone.app.filesDir, "linked")
        Files.createSymbolicLink(linked.toPath(), File(phone.app.filesDir, "workspace").toPath())

        val zip = mapOf("projectPath" to File(linked, "demo").path, "projectName" to "demo")
        val done = phone.call(EXPORT, "exportProjectZip", zip).value as Map<*, *>
        assertEquals("Download/Keva/demo.zip", done["path"])
        val downloads = File(Environment.getExternalStorageDirectory(), "Download/Keva")
        assertEquals(listOf("notes.txt", "src/main.c"), ZipFile(File(downloads, "demo.zip")).use { z -> z.entries().toList().map { it.name }.sorted() })
    }

    private companion object {
        const val EXPORT = "bririlor/export"
    }
}

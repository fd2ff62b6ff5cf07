/*
 * Runs a single export and posts the reply map to the main thread: kind 0 copies one file under
 * Downloads, and any other kind zips a project directory. Each branch first claims the shared
 * FileExporter through tryStart with its own label. A failed claim replies {ok:false, busy:true}
 * and leaves the exporter alone. A successful claim always ends with reset in finally, whether
 * validation failed or exportFile ran.
 */
package app.bridge

import android.os.Environment
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import app.plugin.PluginHolder
import app.runtime.FileCopyTask
import app.runtime.FileExporter
import app.runtime.ResultCallback
import app.runtime.RuntimeSupport
import app.runtime.ZipArchiver
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * The two export tasks: kind 0 copies a file to Downloads, kind 1 exports a
 * project directory as a zip. If the exporter is already busy the reply is
 * {ok:false, busy:true}; otherwise the exporter is reset after the work,
 * whether it succeeded or threw. The reply is posted to the main thread.
 */
internal class ExportTask2(
  private val kind: Int,
  private val plugin: PluginHolder,
  private val path: String?,
  private val name: String?,
  private val result: MethodResult,
) : () -> Unit {
  override fun invoke() {
    when (kind) {
      0 -> {
        val exp = plugin.exporter as FileExporter
        val busyResult = mapOf("ok" to false, "busy" to true)
        // reset sits inside this try, so it runs only after tryStart has succeeded.
        val resp: Map<String, Any?> = if (!exp.tryStart("save")) {
          busyResult
        } else try {
          // A blank path is treated the same as a missing file.
          val src = path?.let { if (it.isBlank()) null else File(it) }
          if (src == null || !src.exists() || !src.isFile) {
            FileExporter.errorResult("file_not_found")
          } else {
            // A blank or null name becomes default; with the name demo, the subPath is
            // Download/Keva/demo/.
            val proj = if (name == null || name.isBlank()) "default" else name
            val subPath = "${Environment.DIRECTORY_DOWNLOADS}/Keva/$proj/"
            // The length is read once and given both to exportFile and to the copy task, so
            // progress and copy use the same total.
            val length = src.length()
            exp.exportFile(
              op = "save",
              targetName = src.name,
              exportPath = subPath,
              mimeType = FileExporter.mimeTypeOf(src),
              totalBytes = length,
              writer = FileCopyTask(src, exp, length),
            )
          }
        } finally {
          exp.reset()
        }
        RuntimeSupport.postToMain("bririlor/export#saveFileToDownloads",
          ResultCallbackTask(result, resp, 12))
      }
      else -> {
        val exp = plugin.exporter as FileExporter
        val busyResult = mapOf("ok" to false, "busy" to true)
        val resp: Map<String, Any?> = if (!exp.tryStart("zip")) {
          busyResult
        } else try {
          // A blank path counts as a missing directory.
          val root = path?.let { if (it.isBlank()) null else File(it) }
          if (root == null || !root.exists() || !root.isDirectory) {
            FileExporter.errorResult("project_not_found")
          } else {
            // If no name is given, the project directory's own name is used.
            val projectName = if (name == null || name.isBlank()) root.name else name
            // 遍历一次, 收集文件集和总字节数, 供压缩与进度共用。
            val files = ArrayList<File>()
            // The LongRef lets the visitor add up byte counts across callbacks, and the same ref
            // is passed on to ZipArchiver.
            val total = Ref.LongRef()
            val visitor = ResultCallback(0, files, total)
            FileExporter.walkFiles(root) { visitor(it) }
            val zipDisplay = "$projectName.zip"
            // The zip goes directly under Keva rather than into a folder for each project.
            exp.exportFile(
              op = "zip",
              targetName = zipDisplay,
              exportPath = "${Environment.DIRECTORY_DOWNLOADS}/Keva/",
              mimeType = "application/zip",
              totalBytes = total.element,
              writer = ZipArchiver(root, files, exp, zipDisplay, total),
            )
          }
        } finally {
          exp.reset()
        }
        // This reply uses its own tag and code 13, where the file copy uses code 12.
        RuntimeSupport.postToMain("bririlor/export#exportProjectZip",
          ResultCallbackTask(result, resp, 13))
      }
    }
  }
}

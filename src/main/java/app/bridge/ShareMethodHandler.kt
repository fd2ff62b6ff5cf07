/*
 * Dispatches the share and export method calls from Flutter; for kind 1 it instead installs the
 * event sink on the shared FileExporter. Share calls run on the calling thread and answer at once
 * with a boolean. Export calls start a new Thread running ExportTask and leave the reply to that
 * task. cancelExport only raises the exporter's cancelFlag. All branches use the same
 * plugin.exporter, so its context, activeOp, cancelFlag and sink are shared across calls.
 */
package app.bridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import app.plugin.PluginHolder
import app.runtime.FileExporter
import java.io.File

/**
 * Kind 0 handles the share and export method calls; each export runs on its own
 * Thread. Kind 1 stores the event sink on the exporter.
 */
internal class ShareMethodHandler(
  private val plugin: PluginHolder,
  private val kind: Int,
) : (Any?, Any?) -> Any? {
  override fun invoke(callArg: Any?, resultArg: Any?): Any? {
    when (kind) {
      0 -> {
        val call = callArg as MethodCall
        val result = resultArg as MethodResult
        when (call.method) {

          // ---------- 文件导出 / 分享 ----------
          "shareFile" -> {
            val path = call.argument<String>("path")
            val exporter = plugin.exporter as FileExporter
            val context = exporter.context as Context
            var ok = false
            if (!path.isNullOrBlank()) {
              val file = File(path)
              // Missing files and directories give false without any share being attempted.
              if (file.exists() && file.isFile) {
                val shared = runCatching {
                  // The authority is the package name plus .fileprovider; if getUriForFile throws,
                  // runCatching turns the failure into false.
                  val uri = FileProvider.getUriForFile(
                    context, context.applicationContext.packageName + ".fileprovider", file
                  )
                  val send = Intent(Intent.ACTION_SEND).apply {
                    type = FileExporter.mimeTypeOf(file)
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The read grant goes on both the send intent and the chooser, so the chosen
                    // app can open the URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                  }
                  val chooser = Intent.createChooser(send, file.name).apply {
                    // NEW_TASK is set because the exporter's context is not known to be an
                    // Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                  }
                  context.startActivity(chooser)
                  // true only means the chooser was started, not that the user finished sharing.
                  true
                }.getOrDefault(false)
                ok = shared
              }
            }
            // The call is answered even when ok is false, so every call gets a reply.
            result.success(ok)
          }
          // 分享已有的 URI, 不经 FileProvider。
          "shareUri" -> {
            val uriStr = call.argument<String>("uri")
            val mime = call.argument<String>("mimeType")
            val exporter = plugin.exporter as FileExporter
            var ok = false
            if (!uriStr.isNullOrBlank()) {
              val shared = runCatching {
                val uri = Uri.parse(uriStr)
                val send = Intent(Intent.ACTION_SEND).apply {
                  // If no mimeType is given, application/octet-stream is used.
                  type = mime ?: "application/octet-stream"
                  putExtra(Intent.EXTRA_STREAM, uri)
                  addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // A null title leaves the chooser without a custom heading.
                val chooser = Intent.createChooser(send, null).apply {
                  addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                  addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                (exporter.context as Context).startActivity(chooser)
                true
              }.getOrDefault(false)
              ok = shared
            }
            result.success(ok)
          }

          // ---------- 导出 ----------
          // 在后台线程执行, 结果由任务回传。
          "saveFileToDownloads" -> {
            val path = call.argument<String>("srcPath")
            val name = call.argument<String>("projectName")
            // This branch never calls result itself; the task posts the reply once the export
            // ends.
            Thread( ExportTask(0, plugin, path, name, result) ).start()
          }
          "exportProjectZip" -> {
            val path = call.argument<String>("projectPath")
            val name = call.argument<String>("projectName")
            Thread( ExportTask(1, plugin, path, name, result) ).start()
          }
          // 仅在有进行中的导出时置 cancelFlag; 总是返回 true。
          "cancelExport" -> {
            val exporter = plugin.exporter as FileExporter
            // Without an active operation the flag is left alone, so a later export does not start
            // out cancelled.
            if (exporter.activeOp != null) {
              exporter.cancelFlag.set(true)
            }
            result.success(true)
          }

          else -> result.notImplemented()
        }
      }
      else -> {
        // Whatever sink arrives is stored, including null.
        val sink = resultArg as EventSink?
        (plugin.exporter as FileExporter).sink = sink
      }
    }
    // Both kinds return Unit; the results go through result or the stored sink.
    return Unit
  }
}

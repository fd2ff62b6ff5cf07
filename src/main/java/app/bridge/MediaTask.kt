package app.bridge

import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import app.phoneuse.ForegroundStarter
import app.plugin.PluginHolder
import app.runtime.FileExporter
import app.runtime.RuntimeSupport
import app.task.TaskTurnKey
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Kind 0 builds a video thumbnail and posts it to the method result; a failure
 * posts null. Kind 1 asks the starter's notifier for a post when the predicate
 * allows it and stores the outcome in the given ref.
 */
internal class MediaTask private constructor(
  private val kind: Int,
  private val owner: Any?,
  private val label: String?,
  private val option: Any?,
  private val data: Any?,
  private val target: Any?,
) : () -> Unit {
  constructor(plugin: PluginHolder, label: String?, width: Int?, path: String?, result: MethodResult) :
    this(0, plugin, label, width, path, result)

  /**
   * Field mapping for this constructor: id goes to label, starter to option, postRef to data and
   * key to target.
   */
  constructor(shouldPost: () -> Boolean, postRef: Ref.ObjectRef<Any?>, starter: ForegroundStarter, id: String, key: TaskTurnKey) :
    this(1, shouldPost, id, starter, postRef, key)

  @Suppress("UNCHECKED_CAST")
  override fun invoke() {
    when (kind) {
      0 -> {
        val plugin = owner as PluginHolder
        val width = option as Int?
        val path = data as String?
        val result = target as MethodResult
        var resp: Map<String, Any?>? = null
        // A null path, width or label, or a wrong exporter type, throws inside this try. The
        // exception is swallowed and resp stays null.
        try {
          val helper = plugin.exporter as FileExporter
          val f = File(path!!)
          resp = helper.thumbnail(width!!, f, label!!)
        } catch (t: Exception) { }
        // The post always happens; on failure it carries a null map.
        RuntimeSupport.postToMain("bririlor/media#videoThumbnail", MapCallback(result, resp, 6))
      }
      else -> {
        val shouldPost = owner as () -> Boolean
        val postRef = data as Ref.ObjectRef<Any?>
        val starter = option as ForegroundStarter
        val key = target as TaskTurnKey
        // When the predicate is false, postRef keeps whatever value it already held.
        if (shouldPost()) {
          postRef.element = starter.notifier.call(label!!, key)
        }
      }
    }
  }
}

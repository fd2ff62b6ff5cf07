package app.phoneuse2

import adb.filesync.FrameResult as HostResult
import adb.filesync.ListResult
import adb.filesync.Transfer
import java.io.BufferedOutputStream

/**
 * Writes one JSON object per line, UTF-8 encoded, and flushes after every line so the peer can
 * read each event as soon as it is written.
 */
class PhoneIpcResponseWriter(private val output: BufferedOutputStream) {
fun writeEvent(op: ActionKind, fields: List<Pair<String, String>>) {
// Capacity is the caller's fields plus the three header fields added below.
val rendered = ArrayList<Pair<String, String>>(fields.size + 3)
            rendered.add("v" to "1")
            rendered.add("event" to toJsonString("result"))
            rendered.add("op" to toJsonString(op.wireName))
            rendered.addAll(fields)
            writeJson(rendered)
}
fun writeJson(fields: List<Pair<String, String>>) {
val line = buildString(256) {
append('{')
fields.forEachIndexed { index, (name, value) ->
if (index > 0) append(',')
append(toJsonString(name))
append(':')
// Values go in verbatim, so each must already be valid JSON: a quoted string, number, literal,
// array or object. Only names are quoted here.
append(value)
}
append('}').append('\n')
}
output.write(line.toByteArray(Charsets.UTF_8))
output.flush()
}
fun writeOk(op: ActionKind) {
writeJson(listOf(
"v" to "1",
"event" to toJsonString("result"),
"op" to toJsonString(op.wireName),
"ok" to "true",
))
}
fun writeDone(action: String) {
writeEvent(ActionKind.DONE, listOf("action" to toJsonString(action)))
}
fun writeTransferResult(op: ActionKind, result: HostResult) {
when (result) {
is Transfer -> writeEvent(op, listOf(
"path" to toJsonString(result.path),
"bytes" to result.bytes.toString(),
"sha256" to toJsonString(result.sha256),
"mediaStoreId" to (result.mediaStoreId?.toString() ?: "null"),
))
is ListResult -> writeEvent(op, listOf(
"count" to result.entries.size.toString(),
"truncated" to result.truncated.toString(),
"entries" to result.entries.joinToString(",", prefix = "[", postfix = "]") { entry ->
buildString(160) {
append('{')
append("\"name\":").append(toJsonString(entry.path.substringAfterLast('/')))
append(",\"kind\":").append(toJsonString(if (entry.directory) "dir" else "file"))
append(",\"size\":").append(entry.size.toString())
append(",\"path\":").append(toJsonString(entry.path))
append('}')
}
},
))
}
}
fun writeScreen(
callingPackage: String?,
nodes: Int,
generation: Long,
tree: String,
shot: String?,
truncated: Boolean,
) {
            // The tree is spliced in raw and must already be a JSON document.
            val fields = mutableListOf(
                "pkg" to (callingPackage?.let(::toJsonString) ?: "null"),
                "nodes" to nodes.toString(),
                "generation" to generation.toString(),
                "tree" to tree,
            )
            if (shot != null) fields.add("shot" to toJsonString(shot))
            // Truncated is only written when true, so an absent key means false.
            if (truncated) fields.add("truncated" to "true")
            writeEvent(ActionKind.SCREEN, fields)
}
companion object {
/**
 * Op is nullable so an error can be reported before any operation is known.
 */
fun writeError(
writer: PhoneIpcResponseWriter,
error: HttpStatus,
op: ActionKind?,
message: String,
helper: String? = null,
recovery: PhoneIpcErrorDetail? = null,
) {
            val fields = mutableListOf(
                "v" to "1",
                "event" to toJsonString("error"),
            )
            if (op != null) fields.add("op" to toJsonString(op.wireName))
            fields.add("code" to toJsonString(error.code))
            fields.add("message" to toJsonString(message))
            // An explicit helper replaces the helper in recovery, and recovery's other fields are
            // kept. With neither, no detail is written.
            val detail = when {
                recovery == null -> helper?.let { PhoneIpcErrorDetail(helper = it) }
                helper == null -> recovery
                else -> PhoneIpcErrorDetail(
                    helper = helper,
                    reason = recovery.reason,
                    userAction = recovery.userAction,
                    retry = recovery.retry,
                    generation = recovery.generation,
                    execution = recovery.execution,
                )
            }
            if (detail != null) {
                val detailFields = mutableListOf<String>()
                detail.helper?.let { detailFields.add("\"helper\":${toJsonString(it)}") }
                detail.reason?.let { detailFields.add("\"reason\":${toJsonString(it)}") }
                detail.userAction?.let { detailFields.add("\"userAction\":${toJsonString(it)}") }
                detail.retry?.let { detailFields.add("\"retry\":${toJsonString(it)}") }
                // Generation is numeric and written unquoted; the other detail values are JSON
                // strings.
                detail.generation?.let { detailFields.add("\"generation\":$it") }
                detail.execution?.let { detailFields.add("\"execution\":${toJsonString(it)}") }
                // An all-null detail is left out rather than written as an empty object.
                if (detailFields.isNotEmpty()) {
                    fields.add("detail" to detailFields.joinToString(",", prefix = "{", postfix = "}"))
                }
            }
            writer.writeJson(fields)
}
}
}

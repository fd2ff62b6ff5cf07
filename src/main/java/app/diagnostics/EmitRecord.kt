package app.diagnostics

/**
 * 진단 이벤트 한 건.
 *
 * - [event]: 이벤트명.
 * - [level]: 레벨.
 * - [fields]: 이벤트 필드 맵.
 * - [turnId]: 이벤트가 속한 턴 ID.
 */
data class EmitRecord(
  val event: String,
  val level: String,
  val fields: Map<String, Any?>,
  val turnId: String?,
) {
  /**
   * Gives the same text as StderrReadEmit for a process_stderr_read warn record.
   */
  override fun toString(): String = "Emit(event=$event, level=$level, fields=$fields, turnId=$turnId)"
}

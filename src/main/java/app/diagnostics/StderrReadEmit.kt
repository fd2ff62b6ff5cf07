package app.diagnostics

/** A warn-level `process_stderr_read` emit produced by [StderrAggregator]. */
data class StderrReadEmit(
  val fields: Map<String, Any?>,
  val turnId: String?
) {
  // The constant term stands for the fixed event and level.
  override fun hashCode(): Int = (fields.hashCode() + 361448189) * 31 + (turnId?.hashCode() ?: 0)

  /**
   * Same text as EmitRecord.toString, with the event and level fixed.
   */
  override fun toString(): String =
    "Emit(event=process_stderr_read, level=warn, fields=$fields, turnId=$turnId)"
}

package app.phoneuse2

import app.notice.Bounds

/**
 * The last progress report of a task: the generation it was made in, the bounds it reported,
 * the generation the run of reports started in and whether a previous round preceded it.
 */
class ProtobufUtils(
    val generation: Long,
    val bounds: Bounds?,
    val originGeneration: Long,
    val previousRound: Boolean,
)

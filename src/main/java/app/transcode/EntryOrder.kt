package app.transcode

import java.io.File
import java.util.Comparator

/** Orders [FrameEntry]s by their index. */
internal val ORDER_BY_INDEX: Comparator<FrameEntry> = Comparator { a, b -> compareValues(a.index, b.index) }

/** Orders pairs by their second value, largest first. */
internal val ORDER_BY_SECOND_DESCENDING: Comparator<Pair<*, Long>> =
    Comparator { a, b -> compareValues(b.second, a.second) }

/** Puts `frames.json` after every other file. */
internal val FRAMES_JSON_LAST: Comparator<File> = Comparator { a, b ->
    compareValues(if (a.name == "frames.json") 1 else 0, if (b.name == "frames.json") 1 else 0)
}

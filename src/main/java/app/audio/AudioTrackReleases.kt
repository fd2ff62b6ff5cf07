package app.audio

import java.util.concurrent.ExecutorService

/**
 * The player's audio-track releases in flight: [pendingCount] releases run on [executor]
 * ("ExoPlayer:AudioTrackReleaseThread"); the release that brings the count to zero shuts the
 * executor down. Read and written under [lock].
 */
object AudioTrackReleases {
    @JvmField val lock = Any()
    @JvmField var pendingCount = 0
    @JvmField var executor: ExecutorService? = null
}

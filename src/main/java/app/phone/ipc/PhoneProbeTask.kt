package app.phone.ipc

import adb.filesync.AdbTarget
import adb.filesync.DirectTarget
import app.adb.transport.HostState
import app.phoneuse.PhoneUseRepository
import app.transcode.MediaRequest
import java.util.UUID

/** Readings the phone's file transfer and tasks take when they run; [kind] picks one. */
class PhoneProbeTask(private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        // The agent sandbox's path policy; null until the media jobs server runs.
        1 -> MediaRequest.currentPolicy()
        // Whether "Allow access to photos and files" is on.
        2 -> PhoneUseRepository.instance?.preferences?.isFileAccessEnabled() == true
        // How the phone's files are reached: the helper host's direct route while it is active,
        // else the paired local adbd.
        3 -> PhoneUseRepository.instance?.let { repository ->
            val host = repository.host
            if (host != null && host.state() == HostState.ACTIVE) {
                DirectTarget(host)
            } else {
                repository.lastEndpoint?.let { AdbTarget(it, repository.identity()) }
            }
        }
        // The instance epoch of this process, which every native instance token starts with.
        16 -> processEpoch
        else -> throw IllegalArgumentException("kind $kind")
    }

    companion object {
        private val processEpoch: String by lazy { UUID.randomUUID().toString() }
    }
}

package adb.filesync

/**
 * Checks before each shell command that the operation may go on: both kinds run
 * [PhoneFileTransfer.checkAccess] with the stored cancel check and access flag.
 */
internal class AccessGate(
    val owner: PhoneFileTransfer,
    val keepGoing: () -> Any?,
    val requireAccess: Boolean,
    val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> owner.checkAccess(keepGoing, requireAccess)
            else -> owner.checkAccess(keepGoing, requireAccess)
        }
    }
}

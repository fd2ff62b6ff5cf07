/*
 * Runs one of two deferred jobs as a Function0, chosen by the kind set in the constructor. Kind 0
 * checks a repository URL and a project name, finds git inside the runtime's rootfs, and for ssh
 * remotes also finds an ssh command there. It then runs git clone into a direct child of the
 * workspace and posts the reply map together with the channel result. Kind 1 runs a CodexStartTask
 * and, only when that returns no error code, sets the flag and attaches the session as a swept
 * resource. Both constructors fill the same six untyped fields, so invoke casts each one back
 * according to kind.
 */
package app.bridge

import app.core.SessionState
import app.gate.ErrorCode
import app.phoneuse2.Callback
import app.phoneuse2.PhoneIpcController
import app.phoneuse2.Session
import app.runtime.AgentSession
import app.runtime.ProcessLauncher
import app.runtime.RuntimeSupport
import app.runtime.RuntimeTask
import java.io.File
import java.io.Serializable
import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.atomic.AtomicBoolean
import io.flutter.plugin.common.MethodChannel

class CloneTask : Function0<Any?> {
    /**
     * The six slots mean different things per kind. For kind 0, owner is the SessionState,
     * callbackResult the URL, state the project name and extra the MethodChannel.Result. For kind
     * 1 they hold the CodexStartTask, the AtomicBoolean, the PhoneIpcController and the Session.
     */
    @JvmField val kind: Int
    @JvmField val timeoutMs: Long
    @JvmField val owner: Any
    @JvmField val callbackResult: Serializable
    @JvmField val state: Any
    @JvmField val extra: Any

    constructor(
        timeoutMs: Long,
        owner: SessionState,
        repoUrl: String,
        projectName: String,
        result: MethodChannel.Result,
    ) {
        this.kind = 0
        this.timeoutMs = timeoutMs
        this.owner = owner
        this.callbackResult = repoUrl
        this.state = projectName
        this.extra = result
    }

    constructor(
        alert: CodexStartTask,
        unconfirmed: AtomicBoolean,
        server: PhoneIpcController,
        session: Session,
        timeoutMs: Long,
    ) {
        this.kind = 1
        this.timeoutMs = timeoutMs
        this.owner = alert
        this.callbackResult = unconfirmed
        this.state = server
        this.extra = session
    }

    override fun invoke(): Any? {
        return if (kind == 1) {
            // A non-null ErrorCode is returned as is and leaves both the flag and the swept
            // resource untouched.
            val errorCode = (owner as CodexStartTask).invoke() as ErrorCode?
            if (errorCode == null) {
                (callbackResult as AtomicBoolean).set(true)
                (state as PhoneIpcController).sessionState.attachSweptResource(extra as Session, timeoutMs, Callback.SENT_UNCONFIRMED)
            }
            errorCode
        } else {
            val repoUrl = callbackResult as String
            val projectName = state as String
            val result = extra as MethodChannel.Result
            // Collaborators are read out of the session state's slots: keyHandle gives the runtime
            // and stopSink the error reply. Later, configSink gives the workspace and replaySink
            // the launcher.
            val sessionState = ((owner as SessionState).agentSession as AgentSession).sessionState
            val runtime = (sessionState.keyHandle as RuntimeProvider).agentSession
            val errorResponder = sessionState.stopSink as ErrorResponder

            // A repository URL is https://, ssh:// or matches the pattern, and needs a non-empty path.
            val isValidUrl = if (!repoUrl.isBlank() && !repoUrl.startsWith("-")) {
                if (repoUrl.startsWith("https://")) {
                    val uri = try {
                        URI(repoUrl)
                    } catch (e: URISyntaxException) {
                        null
                    }
                    if (uri != null && uri.scheme == "https" && !uri.host.isNullOrBlank() &&
                        uri.query.isNullOrEmpty() && uri.fragment.isNullOrEmpty()
                    ) {
                        // Blank segments are dropped before the name check. For example, the path
                        // "/org//repo.git/" becomes ["org", "repo.git"].
                        SessionState.isValidNameList((uri.path ?: "").split('/').filter { !it.isBlank() })
                    } else {
                        false
                    }
                } else if (repoUrl.startsWith("ssh://")) {
                    val uri = try {
                        URI(repoUrl)
                    } catch (e: URISyntaxException) {
                        null
                    }
                    if (uri != null && uri.scheme == "ssh" && !uri.host.isNullOrBlank() &&
                        uri.query.isNullOrEmpty() && uri.fragment.isNullOrEmpty() &&
                        (uri.userInfo.isNullOrEmpty() || uri.userInfo == "")
                    ) {
                        SessionState.isValidNameList((uri.path ?: "").split('/').filter { !it.isBlank() })
                    } else {
                        false
                    }
                } else {
                    val match = Regex("").matchEntire(repoUrl)
                    if (match != null) {
                        SessionState.isValidNameList(match.groupValues[2].split('/').filter { !it.isBlank() })
                    } else {
                        false
                    }
                }
            } else {
                false
            }
            // For example, "demo" passes. ".git" fails the leading-dot rule, "my app" fails on
            // whitespace, "a/b" fails on the slash, and a 65-character name fails the length
            // limit.
            val isValidName = !projectName.isBlank() && projectName.length <= 64 &&
                !projectName.startsWith(".") && projectName != ".." &&
                !projectName.contains('/') && !projectName.contains('\\') &&
                projectName.none { it.isWhitespace() || it < ' ' || it == '\u007f' }

            // Checks run in a fixed order: URL, name, git, target and then ssh. The first failure
            // sends its message to the error reply and skips every later step, so the workspace is
            // not even created when the URL or name is rejected.
            val map: Map<*, *> = if (!isValidUrl) {
                errorResponder.invoke("Invalid repository URL") as Map<*, *>
            } else if (!isValidName) {
                errorResponder.invoke("Invalid project name") as Map<*, *>
            } else {
                val gitBin = File(runtime.filesDir(), "rootfs/usr/bin/git")
                if (!gitBin.exists()) {
                    errorResponder.invoke("Runtime is missing git") as Map<*, *>
                } else {
                    // The workspace is made canonical before it is compared, so the parent check
                    // below works on real paths.
                    val workspace = ((sessionState.configSink as RuntimeProvider).invoke() as File).canonicalFile
                    workspace.mkdirs()

                    // Only a direct child of the workspace is accepted as clone target.
                    val targetDir = File(workspace, projectName).canonicalFile
                    // canonicalFile resolves symlinks, so a name that passes the text rules can
                    // still be refused. For example, if workspace/demo is a symlink to /other/x,
                    // its canonical parent is /other, not the workspace, and the result is null.
                    val validTarget = if (targetDir.parentFile?.canonicalFile == workspace) targetDir else null

                    if (validTarget == null) {
                        errorResponder.invoke("Invalid workspace target") as Map<*, *>
                    } else {
                        // Stops git from asking for credentials on a terminal, so an
                        // authentication failure ends the command instead of waiting for input.
                        val environment = mutableMapOf("GIT_TERMINAL_PROMPT" to "0")
                        var sshMissing = false
                        if (repoUrl.startsWith("") || repoUrl.startsWith("ssh://")) {
                            var sshCommand: String? = null
                            // ssh is started through the rootfs dynamic linker with an explicit
                            // library path. This lets the rootfs binary load its libraries from
                            // the rootfs instead of the host system.
                            val linker = File(runtime.filesDir(), "rootfs/lib/ld-linux-aarch64.so.1")
                            val sshBin = File(runtime.filesDir(), "rootfs/usr/bin/ssh")
                            if (linker.exists() && sshBin.exists()) {
                                sessionState.setupSshDirectory()
                                val libPathParts = listOf(
                                    File(runtime.filesDir(), "rootfs/lib/aarch64-linux-gnu").absolutePath,
                                    File(runtime.filesDir(), "rootfs/usr/lib/aarch64-linux-gnu").absolutePath
                                )
                                val quotedLinker = SessionState.shellQuote(linker.absolutePath)
                                val quotedLibraryPath = SessionState.shellQuote(libPathParts.joinToString(":"))
                                val quotedSsh = SessionState.shellQuote(sshBin.absolutePath)
                                val quotedKnownHosts = SessionState.shellQuote(sessionState.knownHostsFile().absolutePath)
                                val quotedIdentity = SessionState.shellQuote(File(sessionState.sshDir(), "id_bririlor").absolutePath)
                                // The options ignore any ssh config file and allow only public-key
                                // login, with no prompts. accept-new stores unseen host keys in
                                // the session's known-hosts file but refuses a key that has
                                // changed. Git runs this command for ssh remotes through
                                // GIT_SSH_COMMAND.
                                sshCommand = "$quotedLinker --library-path $quotedLibraryPath $quotedSsh -F /dev/null -o BatchMode=yes -o IdentitiesOnly=yes -o PreferredAuthentications=publickey -o PasswordAuthentication=no -o KbdInteractiveAuthentication=no -o NumberOfPasswordPrompts=0 -o GlobalKnownHostsFile=/dev/null -o StrictHostKeyChecking=accept-new -o UserKnownHostsFile=$quotedKnownHosts" + " -i " + quotedIdentity
                            }
                            // sshCommand stays null only when this branch ran and either the
                            // linker or the ssh binary is absent.
                            if (sshCommand == null) {
                                sshMissing = true
                            } else {
                                environment["GIT_SSH_COMMAND"] = sshCommand
                            }
                        }

                        if (sshMissing) {
                            errorResponder.invoke("Runtime is missing ssh") as Map<*, *>
                        } else {
                            val launcher = sessionState.replaySink as ProcessLauncher
                            // The launcher's return value becomes the reply map for the clone.
                            launcher.host.launcher.runProcess(
                                gitBin,
                                listOf("clone", "--progress", repoUrl, validTarget.absolutePath),
                                environment,
                                timeoutMs,
                                true,
                                300_000L
                            )
                        }
                    }
                }
            }
            // Every outcome of kind 0, whether success or one of the error replies, leaves through
            // this single post with the same channel result.
            RuntimeSupport.postToMain("", MapCallback(result, map, 5))
            // Kind 0 always yields Unit; its outcome reaches the caller only through the posted
            // callback.
            Unit
        }
    }
}

/** The clone's names for the holder's slots: the runtime task, its manager and the error reply. */
private typealias RuntimeProvider = RuntimeTask
/**
 * The error reply takes a message, and its return value is cast to a Map to become the reply.
 */
private typealias ErrorResponder = (String) -> Any?

private val RuntimeTask.agentSession get() = runtime

/**
 * Every rootfs path used by the clone, including git, ssh, the linker and the libraries, is
 * resolved under this root directory.
 */
private fun AgentSession.filesDir() = rootDir()

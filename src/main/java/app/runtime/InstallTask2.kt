/*
 * When invoked, runs one install job chosen by taskId and answers the MethodChannel result. 0
 * unpacks the bundled node archive under runtimeDir, 1 installs and links the CLI package inside
 * that node tree, 2 unpacks the engine archive under filesDir, and every other id installs or
 * refreshes the root filesystem. Archives are staged in installManager.tmpDir and deleted after
 * use. Success goes out through InstallManager.postInstallStatus and non-fatal failures through
 * postInstallReply with the message. VirtualMachineError and ThreadDeath are recorded and rethrown
 * instead, so no reply is sent for them.
 */
package app.runtime

import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import app.diagnostics.DiagnosticsRecorder
import android.util.Log
import java.io.File

/**
 * Implements () -> Any? so it can be passed wherever such a task is accepted; ids outside 0 to 2,
 * negatives included, all take the root filesystem branch.
 */
internal class InstallTask2(
    private val installManager: InstallManager,
    private val continuation: MethodResult,
    private val taskId: Int,
) : () -> Any? {

    /**
     * Always returns Unit; the outcome travels only through the continuation.
     */
    override fun invoke(): Any? {
        when (taskId) {
            0 -> {
                try {
                    val nodeDir = File(installManager.runtimeDir, "node")
                    nodeDir.mkdirs()
                    installManager.tmpDir.mkdirs()

                    val nodeBin = File(nodeDir, "bin/node")
                    // Extraction is skipped when bin/node exists, so a rerun only refreshes
                    // wrappers and repeats the check below.
                    if (!nodeBin.exists()) {
                        val tmpArchive = File(installManager.tmpDir, "node.tar.xz")
                        installManager.copyAsset(tmpArchive, "runtime/node-v20.18.1-linux-arm64.tar.xz")
                        InstallManager.extractArchive(tmpArchive, nodeDir)
                        tmpArchive.delete()

                        // The archive unpacks into a "node-*" folder; move its contents up one level.
                        val extractedDir = nodeDir.listFiles()?.find { it.isDirectory && it.name.startsWith("node-") }
                        // Flattening turns node/node-x/bin/node into node/bin/node; without such a
                        // folder the extracted layout is kept as is.
                        if (extractedDir != null) {
                            extractedDir.listFiles()?.forEach { file ->
                                file.renameTo(File(nodeDir, file.name))
                            }
                            extractedDir.delete()
                        }
                    }

                    installManager.ensureNodeWrappers()

                    // Checked after flattening and wrappers, so an archive whose binary did not
                    // end up at node/bin/node is reported as a failure rather than a success.
                    if (!File(nodeDir, "bin/node").exists()) {
                        throw Exception("Node.js post-install verification failed: node binary missing")
                    }
                    InstallManager.postInstallStatus(continuation)
                } catch (e: Throwable) {
                    // Fatal JVM errors skip the failure reply and propagate once recorded; every
                    // other throwable, including the verification Exception above, becomes a
                    // reply.
                    if (e is VirtualMachineError || e is ThreadDeath) {
                        DiagnosticsRecorder.recordCrash(e, "install_nodejs", null)
                        throw e
                    }
                    InstallManager.postInstallReply("Failed to install Node.js: ${e.message}", continuation)
                }
            }
            1 -> {
                try {
                    // Fixed location of the CLI executable inside the node tree; linkClaudeBinary
                    // receives it whether or not an install was needed.
                    val elfBin = File(installManager.runtimeDir, "node/lib/node_modules/@anthropic-ai/claude-code/bin/claude.exe")
                    if (installManager.isClaudeCodeInstalled()) {
                        // Already installed
                        installManager.linkClaudeBinary(elfBin)
                        InstallManager.postInstallStatus(continuation)
                    } else {
                        installManager.installClaudeCode()
                        installManager.linkClaudeBinary(elfBin)
                        // The check that decides whether to install also verifies it, so an
                        // install call that returns normally but leaves nothing usable becomes a
                        // failure reply.
                        if (installManager.isClaudeCodeInstalled()) {
                            InstallManager.postInstallStatus(continuation)
                        } else {
                            throw Exception("Claude Code post-install verification failed")
                        }
                    }
                } catch (e: Throwable) {
                    if (e is VirtualMachineError || e is ThreadDeath) {
                        DiagnosticsRecorder.recordCrash(e, "install_claude_code", null)
                        throw e
                    }
                    InstallManager.postInstallReply("Failed to install Claude Code: ${e.message}", continuation)
                }
            }
            2 -> {
                try {
                    val engineDir = File(installManager.context.filesDir, "codex-engine")
                    // The engine lives under filesDir, apart from runtimeDir; an installed engine
                    // replies with success without touching tmpDir.
                    if (CodexEngineInstaller.isInstalled(engineDir)) {
                        InstallManager.postInstallStatus(continuation)
                    } else {
                        installManager.tmpDir.mkdirs()
                        val tmpArchive = File(installManager.tmpDir, "codex.tar.xz")
                        // The inner finally removes the staged archive whether the copy or install
                        // succeeds or throws; the outer catch still turns the failure into a
                        // reply.
                        try {
                            installManager.copyAsset(tmpArchive, "runtime/codex-0.170.0-linux-arm64.tar.xz")
                            val sink = MethodChannelDispatcher(installManager, 0)
                            CodexEngineInstaller.install(
                                installDir = engineDir,
                                archive = tmpArchive,
                                copier = sink,
                            )
                        } finally {
                            tmpArchive.delete()
                        }
                        InstallManager.postInstallStatus(continuation)
                    }
                } catch (e: Throwable) {
                    if (e is VirtualMachineError || e is ThreadDeath) {
                        DiagnosticsRecorder.recordCrash(e, "install_codex_engine", null)
                        throw e
                    }
                    InstallManager.postInstallReply("Failed to install Codex engine: ${e.message}", continuation)
                }
            }
            else -> {
                try {
                    installManager.tmpDir.mkdirs()
                    // A complete rootfs is kept and only its links and wrappers are rebuilt;
                    // otherwise any partial tree is replaced by a fresh extraction.
                    if (installManager.hasAllRequiredPaths()) {
                        installManager.backupClaudeCredentials()
                        installManager.setUpRootfsLinks()

                        // Regenerate the wrappers even when the rootfs is already installed.
                        installManager.generateWrappersForAllElfs()
                        installManager.ensureGccSubToolWrappers()
                        installManager.writeCompilerDriverWrappers()
                        installManager.writeAllWrappers()

                        InstallManager.postInstallStatus(continuation)
                    } else {
                        // Credentials are backed up before the old tree is deleted and restored
                        // only at the end, after extraction and wrappers succeed.
                        if (installManager.rootfsDir.exists()) {
                            installManager.backupClaudeCredentials()
                            installManager.rootfsDir.deleteRecursively()
                        }
                        installManager.rootfsDir.mkdirs()

                        val tmpArchive = File(installManager.tmpDir, "rootfs.tar.gz")
                        installManager.copyAsset(tmpArchive, "runtime/ubuntu-base-arm64.tgz")
                        val appleDoubleSkipped = InstallManager.extractMatchingEntries(tmpArchive, installManager.rootfsDir, null)
                        if (appleDoubleSkipped > 0) {
                            Log.i("InstallManager", "rootfs: skipped $appleDoubleSkipped AppleDouble entries")
                        }
                        tmpArchive.delete()

                        installManager.setUpRootfsLinks()

                        // Completeness is checked only after setUpRootfsLinks, so the check sees
                        // the tree with its links in place.
                        if (!installManager.hasAllRequiredPaths()) {
                            throw Exception("Rootfs extraction failed: missing critical runtime files")
                        }

                        installManager.generateWrappersForAllElfs()
                        installManager.writeGitCoreWrappers()
                        installManager.ensureGccSubToolWrappers()
                        installManager.writeCompilerDriverWrappers()
                        installManager.writeAllWrappers()
                        installManager.restoreClaudeCredentials()

                        InstallManager.postInstallStatus(continuation)
                    }
                } catch (e: Throwable) {
                    if (e is VirtualMachineError || e is ThreadDeath) {
                        DiagnosticsRecorder.recordCrash(e, "install_rootfs", null)
                        throw e
                    }
                    // Any non-fatal failure deletes the whole rootfs, including a complete one
                    // whose wrapper refresh failed, so the next call finds paths missing and
                    // extracts afresh.
                    installManager.rootfsDir.deleteRecursively()
                    InstallManager.postInstallReply("Failed to install rootfs: ${e.message}", continuation)
                }
            }
        }
        return Unit
    }
}

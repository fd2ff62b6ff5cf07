package app.transcode

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileInputStream
import java.nio.file.FileAlreadyExistsException
import java.security.SecureRandom

/** The canonical form of this path, or its absolute form when it cannot be canonicalized. */
private fun File.canonicalOrAbsolute(): File = runCatching { canonicalFile }.getOrElse { absoluteFile }

/** Confines a job's filesystem access to the declared workspace, tmp and additional roots.
 *  A single-file job writes to a partial file beside its output and publishes it with an
 *  atomic rename. A frames job stages its frame set in a private directory beside the
 *  caller-named output directory. When the output directory does not exist, or holds
 *  nothing but frame files and `frames.json`, the staged directory is published with one
 *  rename; otherwise the existing frame files and `frames.json` are moved into a rollback
 *  directory and the staged files are moved in one by one. Other entries of the output
 *  directory are left untouched. Paths must be absolute, stay inside a declared root and
 *  contain no symlink component below it. */
public class FrameOutputManager(public val workspaceRoot: File, public val tmpRoot: File,
                                public val fileSystem: FileOps, public val store: JobStore,
                                additionalAllowedRoots: List<File>)
{
    private val canonicalWorkspaceRoot: File = workspaceRoot.canonicalOrAbsolute()

    private val canonicalTmpRoot: File = tmpRoot.canonicalOrAbsolute()

    /** Every canonical root paired with each spelling that reaches it: its own path, its
     *  absolute path, every declared root that canonicalizes to it (as declared and
     *  canonical), and the `/data/data/` ↔ `/data/user/0/` alias of the same storage.
     *  Workspace and tmp roots come first. */
    private val allowedRoots: List<Pair<String, File>> = buildList {
        // Workspace and tmp roots come first in the list.
        for (root in listOf(canonicalWorkspaceRoot, canonicalTmpRoot) + additionalAllowedRoots.map { it.canonicalOrAbsolute() }) {
            for (spelling in buildList<String> {
                this += root.path
                this += root.absolutePath
                for (declared in listOf(workspaceRoot, tmpRoot) + additionalAllowedRoots)
                    if (declared.canonicalOrAbsolute() == root) this += declared.absoluteFile.path
                this += File(root.path).canonicalOrAbsolute().path
                for (declared in listOf(workspaceRoot, tmpRoot) + additionalAllowedRoots)
                    if (declared.canonicalOrAbsolute() == root) this += declared.canonicalOrAbsolute().path
                // `/data/data/<pkg>/...` and `/data/user/0/<pkg>/...` are the same storage.
                when {
                    // For example, a root at `/data/data/<pkg>/files` is also reachable as
                    // `/data/user/0/<pkg>/files`.
                    root.path.startsWith("/data/data/") -> this += "/data/user/0/" + root.path.removePrefix("/data/data/")
                    root.path.startsWith("/data/user/0/") -> this += "/data/data/" + root.path.removePrefix("/data/user/0/")
                }
            }.distinct()) {
                this += spelling to root
            }
        }
    }

    init {
        // A root that does not exist yet is accepted; only an existing non-directory is rejected.
        require(this.canonicalWorkspaceRoot.isDirectory || !this.canonicalWorkspaceRoot.exists()) {
            "workspace root is not a directory: ${this.canonicalWorkspaceRoot}"
        }
        require(this.canonicalTmpRoot.isDirectory || !this.canonicalTmpRoot.exists()) {
            "tmp root is not a directory: ${this.canonicalTmpRoot}"
        }
    }

    /** Removes the staging directory of an unpublished frames job, and its rollback
     *  directory unless that one was kept to preserve frames that could not be restored. */
    public fun discardPlan(spec: JobSpec)
    {
        // A published staging directory has already become, or been moved into, the output.
        if (spec.published) {
            return
        }
        deleteRecursively(spec.partialPath)
        // A preserved rollback directory holds frames that exist nowhere else.
        if (spec.preservedRollbackDir == null) spec.rollbackDir?.let { deleteRecursively(it) }
    }

    /** Releases a single-file transaction: closes its handles and removes the partial and
     *  the reserved output while they are still the files this transaction created. A
     *  committed transaction only closes its output handle. */
    public fun abortTransaction(transaction: JobFiles, ported: FileHandle?)
    {
        val fresh = transaction.outputHandle
        // After a commit the partial name no longer exists, and the output name holds the
        // published file.
        if (transaction.cleaned) {
            fresh?.close()
            return
        }
        // A failure closing this handle is ignored so that the reserved files are still removed.
        runCatching { ported?.close() }
        fresh?.close()
        removeIfReserved(transaction.partialFile, transaction.partialInode, transaction.partialDevice)
        removeIfReserved(transaction.outputFile, transaction.outputInode, transaction.outputDevice)
    }

    /** Validates the caller-named [outputDir] (no symlink, a directory if it exists, and
     *  without frames unless [overwrite] is set) and creates a private staging directory
     *  beside it; nothing is created under [outputDir]. */
    @Throws(EncodeException::class)
    public fun prepareStaging(outputDir: File, jobId: String, overwrite: Boolean): JobSpec
    {
            // The no-follow stat makes a symlink at the output name a rejection instead of a
            // directory that gets followed.
            val probed = fileSystem.statNoFollow(outputDir.path)
            when {
                probed == null -> Unit
                probed.isSymbolicLink -> throw EncodeException(
                    ErrorCode.PATH_REJECTED, "output dir is a symlink: ${outputDir.absolutePath}", emptyMap(),
                )
                !probed.isDirectory -> throw EncodeException(
                    ErrorCode.PATH_REJECTED, "output dir is not a directory: ${outputDir.absolutePath}", emptyMap(),
                )
                !overwrite && containsFrames(outputDir) -> throw EncodeException(
                    ErrorCode.PATH_REJECTED,
                    "output dir already contains frames; pass --overwrite to replace: ${outputDir.absolutePath}",
                    emptyMap(),
                )
            }
            val parent = outputDir.parentFile ?: throw EncodeException(
                ErrorCode.PATH_REJECTED, "output dir has no parent: ${outputDir.absolutePath}", emptyMap(),
            )
            // Staging sits in the same parent as the output, so publishing is a rename within one
            // directory.
            val staged = createUniqueDirectory(parent, sanitizeJobId(jobId), "frames.staging")
            return JobSpec(
                jobId = jobId, outputPath = outputDir,
                partialPath = staged, overwrite = overwrite, outputAbsent = probed == null,
            )
    }

    /** Reserves the destination of a single-file job: an absent name is created
     *  exclusively, so a name that already exists rejects the job; an existing name may
     *  only be replaced under `--overwrite`. A partial file with a fresh name is created
     *  beside it and the prepared publication is recorded in the [JobStore]. */
    @Throws(EncodeException::class)
    public fun reserveOutput(outputFile: File, jobId: String, overwrite: Boolean): Pair<JobFiles, FileHandle>
    {
        val ported = outputFile.parentFile
        val now = sanitizeJobId(jobId)
        var partialFile = File(ported, ".$now.partial")
        var attempt = 1
        // The partial must never share the output's name. For example, an output named
        // `.job1.partial` gets the partial `.job1.partial.1`.
        while (partialFile.name == outputFile.name) partialFile = File(outputFile.parentFile, ".$now.partial.${attempt++}")
        var handle: FileHandle? = null
        val outputInode: Long
        val outputDevice: Long
        if (overwrite) {
            val probed = fileSystem.statNoFollow(outputFile.path)
            if (probed != null && (probed.isSymbolicLink || !probed.isRegularFile)) throw EncodeException(
                ErrorCode.PATH_REJECTED, "overwrite target is not a regular file: ${outputFile.absolutePath}", emptyMap(),
            )
            // Nothing is reserved: a zero identity is never removed on abort.
            outputInode = 0L
            outputDevice = 0L
        } else {
            // This is an exclusive create. An existing name surfaces either as `EEXIST` from `Os`
            // or as `FileAlreadyExistsException`, and both are reported as a rejected path rather
            // than an I/O error.
            handle = runCatching { fileSystem.openNewForWrite(outputFile.path) }.getOrElse { cause ->
                val errno = (cause as? ErrnoException)?.errno
                if (errno == OsConstants.EEXIST || cause is FileAlreadyExistsException) throw EncodeException(
                    ErrorCode.PATH_REJECTED, "output already exists: ${outputFile.absolutePath}", emptyMap(),
                )
                else throw EncodeException(ErrorCode.IO, "cannot reserve output ${outputFile.absolutePath}: ${cause.message}", emptyMap())
            }
            // The inode and device identify the reservation, so abort and commit can tell whether
            // the name still points at the file created here.
            val reserved = handle!!.stat
            outputInode = reserved.inode
            outputDevice = reserved.device
        }
        val partialHandle = try {
            fileSystem.openNewForWrite(partialFile.path)
        } catch (cause: Throwable) {
            runCatching { handle?.close() }
            // Under overwrite the identity is zero, so this never removes the caller's existing
            // file.
            removeIfReserved(outputFile, outputInode, outputDevice)
            throw EncodeException(ErrorCode.IO, "cannot create output partial ${partialFile.absolutePath}: ${cause.message}", emptyMap())
        }
        val partialStat = partialHandle.stat
        val partial = JobFiles(
            jobId = jobId, outputFile = outputFile, partialFile = partialFile,
            overwrite = overwrite, outputHandle = handle,
            outputInode = outputInode, outputDevice = outputDevice,
            partialInode = partialStat.inode, partialDevice = partialStat.device,
        )
        try {
            store.writePrepared(PreparedPublication(
                jobId = jobId, outputPath = outputFile.absolutePath,
                outputInode = outputInode, outputDevice = outputDevice,
                partialPath = partialFile.absolutePath,
                partialInode = partialStat.inode, partialDevice = partialStat.device,
            ))
        } catch (cause: Throwable) {
            runCatching { partialHandle.close() }
            runCatching { handle?.close() }
            // Removal is by recorded identity, so a file someone else put at either name is left
            // alone.
            removeIfReserved(partialFile, partial.partialInode, partial.partialDevice)
            removeIfReserved(outputFile, partial.outputInode, partial.outputDevice)
            throw EncodeException(ErrorCode.IO, "cannot record the prepared publication for ${outputFile.absolutePath}: ${cause.message}", emptyMap())
        }
        return partial to partialHandle
    }

    /** Deletes [file], descending into directories but never following a symlink. */
    public fun deleteRecursively(file: File)
    {
        // A missing entry means there is nothing to delete.
        val stat = fileSystem.statNoFollow(file.path) ?: return
        // A symlink is removed itself and never descended into, so its target is untouched.
        if (!stat.isSymbolicLink && stat.isDirectory) {
            for (child in file.listFiles() ?: emptyArray()) deleteRecursively(child)
        }
        fileSystem.remove(file.path)
    }

    @Throws(EncodeException::class)
    public fun openInput(requested: String): Pair<File, FileInputStream> = openInputFile(requested)

    /** Resolves [requested] as an input file and opens it for reading. */
    @Throws(EncodeException::class)
    public fun openInputFile(requested: String): Pair<File, FileInputStream>
    {
        val file = resolveInputFile(requested)
        val stream = try {
            fileSystem.openInputStream(file.path)
        } catch (cause: Throwable) {
            throw EncodeException(ErrorCode.IO, "cannot open input $requested: ${cause.message}", emptyMap())
        }
        return file to stream
    }

    /** Moves every child of [source] into [destination] in name order, recording each
     *  moved name in [moved]. */
    @Throws(ErrnoException::class)
    public fun moveChildren(destination: File, source: File, moved: MutableList<String>)
    {
        // Name order makes the sequence deterministic. `moved` records progress so a caller can
        // undo a move that stopped partway.
        for (child in (source.listFiles() ?: emptyArray()).sortedBy { it.name })
        {
            // `rename` replaces an existing destination entry of the same name.
            Os.rename(child.path, File(destination, child.name).path)
            moved.add(child.name)
        }
    }

    /** Publishes a completed frames set staged under `spec.partialPath`.
     *
     *  Absent destination: one rename of the staged directory into place. Existing
     *  destination: its frame files and `frames.json` are moved into a rollback directory
     *  beside it; if nothing else is left, the emptied directory is replaced by one rename
     *  of the staged directory, otherwise the staged files are moved in one by one. On
     *  failure the files moved in are removed and the rollback set is restored by name;
     *  whatever cannot be restored stays in the rollback directory, whose path is reported. */
    @Throws(EncodeException::class)
    public fun publishFrames(spec: JobSpec)
    {
        val partial = spec.partialPath
        val output = spec.outputPath
        if (spec.outputAbsent) {
            // This relies on the destination still being absent. `rename` fails if a file or a
            // non-empty directory now sits at that name.
            runCatching { Os.rename(partial.path, output.path) }.onFailure { cause ->
                throw EncodeException(
                    ErrorCode.IO,
                    "atomic frames publish failed for ${output.absolutePath}: ${cause.message}",
                    emptyMap(),
                )
            }.onSuccess {
                spec.published = true
            }
            return
        }
        // The directory may have gained frames since `prepareStaging` checked it, so the overwrite
        // rule is applied again here.
        if (!spec.overwrite && containsFrames(output)) throw EncodeException(
            ErrorCode.PATH_REJECTED,
            "output dir already contains frames; pass --overwrite to replace: ${output.absolutePath}",
            emptyMap(),
        )
        // Entries other than frame files and `frames.json` are never touched.
        val foreign = output.listFiles()?.filter {
            !it.name.startsWith("frame_") && it.name != "frames.json"
        } ?: emptyList()
        val ported = output.parentFile ?: throw EncodeException(
            ErrorCode.PATH_REJECTED, "output dir has no parent: ${output.absolutePath}", emptyMap(),
        )
        val rollback = createUniqueDirectory(ported, sanitizeJobId(spec.jobId), "frames.rollback")
        spec.rollbackDir = rollback
        val set = mutableListOf<String>()
        val added = mutableListOf<String>()
        // Every successful path returns from inside this block, so only a thrown failure reaches
        // the recovery below, and it is kept as `failure`.
        val failure = try {
            for (existing in output.listFiles() ?: emptyArray())
                if (existing.name.startsWith("frame_") || existing.name == "frames.json") {
                    Os.rename(existing.path, File(rollback, existing.name).path)
                    set += existing.name
                }
            // The output directory is deleted only when no entries other than frames were listed
            // and nothing new appeared since, because `delete` fails on a non-empty directory.
            // Either case falls back to moving the staged files in one by one.
            if (foreign.isNotEmpty() || !output.delete()) {
                moveChildren(output, partial, added)
                // This is set only after every staged file has moved. If a move throws partway,
                // `added` lists the names already moved in, and recovery deletes those.
                spec.published = true
                runCatching { deleteRecursively(partial) }
                runCatching { deleteRecursively(rollback) }
                return
            }
            try {
                Os.rename(partial.path, output.path)
                spec.published = true
            } catch (cause: Throwable) {
                // The emptied destination was deleted above; bring it back before restoring.
                output.mkdirs()
                throw cause
            }
            runCatching { deleteRecursively(rollback) }
            return
        } catch (cause: Throwable) {
            cause
        }
        // Remove the staged files already moved in, then restore the displaced set by name.
        for (name in added) runCatching { deleteRecursively(File(output, name)) }
        val unrestored = mutableListOf<String>()
        // Each name is restored on its own, so one failed rename does not stop the rest; failed
        // names are collected rather than thrown.
        for (name in set) runCatching {
            Os.rename(File(rollback, name).path, File(output, name).path)
        }.onFailure {
            unrestored += name
        }
        runCatching { deleteRecursively(partial) }
        // The rollback directory is kept only while it still holds frames that could not be put
        // back. `discardPlan` leaves it in place once `preservedRollbackDir` is set.
        val preserved = if (unrestored.isEmpty()) {
            runCatching { deleteRecursively(rollback) }
            null
        } else {
            spec.preservedRollbackDir = rollback
            rollback
        }
        throw EncodeException(
            ErrorCode.IO,
            "frames publish failed for ${output.absolutePath}: ${failure.message}" +
                preserved?.let { "; the previous frames that could not be restored were preserved in ${it.absolutePath}" }.orEmpty(),
            emptyMap(),
        )
    }

    /** Publishes a single-file transaction: fsyncs and closes the partial, checks that the
     *  destination is still the reserved file (or, under `--overwrite`, a regular file or
     *  absent), renames the partial over it, fsyncs the parent directory and writes the
     *  job's `committed` marker. The directory fsync and the marker are best-effort. */
    @Throws(EncodeException::class)
    public fun commitTransaction(transaction: JobFiles, partialHandle: FileHandle)
    {
        val destinationHandle = transaction.outputHandle
        val outputFile = transaction.outputFile
        val partialFile = transaction.partialFile
        try {
            // The data is flushed before the rename, so the published name never points at
            // unflushed content.
            Os.fsync(partialHandle.fd)
        } catch (cause: Throwable) {
            val failure = EncodeException(ErrorCode.IO, "fsync failed for ${partialFile.absolutePath}: ${cause.message}", emptyMap())
            // The partial is left on disk; `abortTransaction` removes it by identity.
            partialHandle.close()
            throw failure
        }
        partialHandle.close()
        if (transaction.overwrite) {
            val current = fileSystem.statNoFollow(outputFile.path)
            if (current != null && (current.isSymbolicLink || !current.isRegularFile)) throw EncodeException(
                ErrorCode.PATH_REJECTED, "publish refused: overwrite target is not a regular file: ${outputFile.absolutePath}", emptyMap(),
            )
        } else {
            val current = fileSystem.statNoFollow(outputFile.path)
            // Without overwrite, the name must still be the exact file reserved earlier. A
            // replaced or removed reservation refuses the publish.
            if (current == null || current.inode != transaction.outputInode || current.device != transaction.outputDevice) throw EncodeException(
                ErrorCode.PATH_REJECTED, "publish refused: ${outputFile.absolutePath} is no longer our reservation", emptyMap(),
            )
        }
        try {
            Os.rename(partialFile.path, outputFile.path)
        } catch (cause: Throwable) {
            val failure = EncodeException(ErrorCode.IO, "atomic publish failed for ${outputFile.absolutePath}: ${cause.message}", emptyMap())
            destinationHandle?.close()
            throw failure
        }
        destinationHandle?.close()
        runCatching {
            // Syncing the parent directory makes the rename itself durable. A failure here does
            // not undo the publish.
            fileSystem.openForRead(outputFile.parentFile!!.path).use { Os.fsync(it.fd) }
        }
        try {
            val durable = transaction.jobId
            val directory = store.jobDirectory(durable)
            directory.mkdirs()
            JobStore.writeFileAtomically(File(directory, "committed"), "1\n")
        } catch (_: Throwable) {}
        // From here on, `abortTransaction` only closes the output handle, so nothing published can
        // be removed by a later abort.
        transaction.cleaned = true
    }

    @Throws(EncodeException::class)
    public fun resolveInputOrMissing(requested: String): File =
        try {
            resolveInputFile(requested)
        } catch (cause: EncodeException) {
            // Only I/O failures (missing or not a regular file) become `INPUT_MISSING`. Rejected
            // paths keep their code.
            if (cause.code == ErrorCode.IO) throw EncodeException(ErrorCode.INPUT_MISSING, "frames input is missing or unreadable: $requested (${cause.message})", emptyMap())
            else throw cause
        }

    @Throws(EncodeException::class)
    public fun resolveOutputDir(requested: String): File
    {
        val file = resolveWithinRoots(requested, "output dir")
            val stat = fileSystem.statNoFollow(file.path)
            when {
                // A missing output directory is allowed; staging creates it on publish.
                stat == null -> Unit
                stat.isSymbolicLink -> throw EncodeException(ErrorCode.PATH_REJECTED, "output dir is a symlink: $requested", emptyMap())
                !stat.isDirectory -> throw EncodeException(ErrorCode.PATH_REJECTED, "output dir is not a directory: $requested", emptyMap())
            }
            return file
    }

    @Throws(EncodeException::class)
    public fun resolveInputFile(requested: String): File
    {
        val file = resolveWithinRoots(requested, "input")
            val stat = fileSystem.statNoFollow(file.path)
            when {
                // A missing input is reported as `IO`, which `resolveInputOrMissing` turns into
                // `INPUT_MISSING`.
                stat == null -> throw EncodeException(ErrorCode.IO, "input file not found: $requested", emptyMap())
                stat.isSymbolicLink -> throw EncodeException(ErrorCode.PATH_REJECTED, "input path is a symlink: $requested", emptyMap())
                !stat.isRegularFile -> throw EncodeException(ErrorCode.IO, "input is not a regular file: $requested", emptyMap())
            }
            return file
    }

    /** Requires [requested] to be an absolute path that names a file inside a declared
     *  root — the workspace, the tmp root, or one of the additional roots — and walks it
     *  below the longest matching root: no component may be `.`, `..` or a symlink, every
     *  component but the last must be an existing directory, and only the last may be
     *  missing. */
    public fun resolveWithinRoots(requested: String, what: String): File
    {
            if (requested.isBlank()) throw EncodeException(ErrorCode.PATH_REJECTED, "$what path is empty", emptyMap())
            val separator = File.separatorChar
            // A trailing separator or a final `.` or `..` does not name a file.
            if (requested.endsWith(separator) || requested.endsWith('/') ||
                File(requested).name.let { it.isEmpty() || it == "." || it == ".." }
            ) throw EncodeException(ErrorCode.PATH_REJECTED, "$what path does not name a file: $requested", emptyMap())
            // The limit counts UTF-8 bytes, not characters, so a path made of 2-byte characters is
            // capped at 2048 characters.
            if (requested.toByteArray(Charsets.UTF_8).size > 4096) throw EncodeException(
                ErrorCode.PATH_REJECTED, "$what path exceeds 4096 bytes", emptyMap(),
            )
            if (!File(requested).isAbsolute) throw EncodeException(
                ErrorCode.PATH_REJECTED, "$what path must be absolute: $requested", emptyMap(),
            )
            val requestedPath = File(requested).path.trimEnd(separator)
            val matching = allowedRoots.filter {
                val spelling = it.first.trimEnd(File.separatorChar)
                // A match must end at a separator boundary, so a root `/ws` does not match
                // `/wsx/a`.
                requestedPath == spelling || requestedPath.startsWith("${spelling}${File.separator}")
            }
            // With nested roots the longest spelling wins. For example, with roots `/a` and
            // `/a/b`, the path `/a/b/c` is walked from `/a/b`.
            val insideRoot = if(matching.count() < 2) matching.firstOrNull() else matching.maxByOrNull { it.first.length }
            if (insideRoot == null) throw EncodeException(
                ErrorCode.PATH_REJECTED, "$what path is outside the workspace and tmp roots: $requested", emptyMap(),
            )
            val components = requestedPath.removePrefix(insideRoot.first.trimEnd(separator)).trimStart(separator)
                .split(separator).filter { it.isNotEmpty() }
            // The walk starts at the canonical root, not at the spelling that matched, so any
            // alias is resolved to the real root.
            var resolved = insideRoot.second
            for ((index, name) in components.withIndex()) {
                if (name == "." || name == "..") throw EncodeException(
                    ErrorCode.PATH_REJECTED, "$what path contains a relative component '$name': $requested", emptyMap(),
                )
                resolved = File(resolved, name)
                val probed = fileSystem.statNoFollow(resolved.path)
                val last = index == components.lastIndex
                when {
                    // A missing final component ends the walk and returns a path that does not
                    // exist yet.
                    probed == null -> {
                        // Only the final component may be missing.
                        if (!last) throw EncodeException(
                            ErrorCode.PATH_REJECTED, "$what path has a missing parent directory: $requested", emptyMap(),
                        )
                        return resolved
                    }
                    probed.isSymbolicLink -> throw EncodeException(
                        ErrorCode.PATH_REJECTED, "$what path contains a symlink component '$name': $requested", emptyMap(),
                    )
                    // The final component may be a file or a directory; only intermediate
                    // components must be directories.
                    !last && !probed.isDirectory -> throw EncodeException(
                        ErrorCode.PATH_REJECTED, "$what path component '$name' is not a directory: $requested", emptyMap(),
                    )
                }
            }
            return resolved
    }

    @Throws(EncodeException::class)
    public fun resolveOutputFile(requested: String, overwrite: Boolean): File
    {
        val file = resolveWithinRoots(requested, "output")
            val stat = fileSystem.statNoFollow(file.path)
            when {
                stat == null -> Unit
                // Without overwrite, any existing entry is rejected before its type is checked,
                // including a symlink.
                !overwrite -> throw EncodeException(ErrorCode.PATH_REJECTED, "output already exists: $requested", emptyMap())
                stat.isSymbolicLink -> throw EncodeException(ErrorCode.PATH_REJECTED, "output is a symlink: $requested", emptyMap())
                !stat.isRegularFile -> throw EncodeException(ErrorCode.PATH_REJECTED, "output is not a regular file: $requested", emptyMap())
            }
            val ported = file.parentFile ?: throw EncodeException(ErrorCode.PATH_REJECTED, "output has no parent directory: $requested", emptyMap())
            if (!ported.isDirectory) throw EncodeException(ErrorCode.PATH_REJECTED, "output directory does not exist: ${ported.absolutePath}", emptyMap())
            return file
    }

    /** Removes [file] if it is still the object with the given identity; a zero [inode]
     *  means nothing was reserved. */
    public fun removeIfReserved(file: File, inode: Long, device: Long)
    {
        // A zero inode marks an overwrite target that was never reserved, so nothing is removed.
        if (inode != 0L) {
            val stat = fileSystem.statNoFollow(file.path)
            // The identity check keeps a file that has since replaced the reservation from being
            // removed.
            if (stat != null && stat.inode == inode && stat.device == device) {
                runCatching { Os.remove(file.path) }
            }
        }
    }

    public companion object {
        /** Pattern of a valid job identifier. */
        @JvmField
        public val JOB_ID_PATTERN: Regex = Regex("^[A-Za-z0-9_-]{1,64}$")

        /** Whether [c] may stand in a job identifier: the characters [JOB_ID_PATTERN] allows. */
        @JvmStatic
        public fun isJobIdChar(c: Char): Boolean =
            c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '_' || c == '-'

        /** Replaces every character a job identifier may not contain with `_` — used
         *  wherever a caller-derived name flows into a filesystem path. */
        @JvmStatic
        public fun sanitizeJobId(jobId: String): String =
            jobId.map { if (isJobIdChar(it)) it else '_' }.joinToString("")

        /** Whether [directory] already holds frame output — a frame file or `frames.json`. */
        @JvmStatic
        public fun containsFrames(directory: File): Boolean =
            directory.listFiles()?.any { it.name.startsWith("frame_") || it.name == "frames.json" } == true

        /** Creates a fresh `.<jobId>.<random>.<kind>` directory directly under [parent] —
         *  used for the frames staging (`frames.staging`) and rollback (`frames.rollback`)
         *  sets, which never sit inside the caller-named output. */
        @JvmStatic
        @Throws(EncodeException::class)
        public fun createUniqueDirectory(parent: File, jobId: String, kind: String): File
        {
            // Each attempt draws 12 random bytes, which become 24 hex characters. `mkdir` fails on
            // any existing entry or a missing parent, and 16 failures in a row are reported as an
            // I/O error.
            repeat(16) {
                val bytes = ByteArray(12)
                SecureRandom().nextBytes(bytes)
                val random = bytes.joinToString("") { "%02x".format(it) }
                val candidate = File(parent, ".$jobId.$random.$kind")
                if (candidate.mkdir()) {
                    return candidate
                }
            }
            throw EncodeException(ErrorCode.IO, "cannot create a $kind directory under ${parent.absolutePath}", emptyMap())
        }
    }
}

typealias EncoderSession = FrameOutputManager

package app.phoneuse2

/** A file operation request. */
data class FilesRequest(
    /** Requested operation kind. */
    val action: FilesOperation,
    /** Scope key. */
    val scope: String,
    /** Scope-relative file or directory. */
    val path: String = "",
    /** Optional time filter. */
    val since: String? = null,
    /** Entry type filter. */
    val fileType: String = "any",
    /** Maximum number of entries. */
    val limit: Int = 200,
    /** Whether nested directories are included. */
    val recursive: Boolean = false,
    /** Sort order. */
    val sort: String = "name",
    /** Destination folder. */
    val destination: String? = null,
    /** Source name. */
    val source: String? = null,
    /** New file name. */
    val targetName: String? = null,
) : PhoneAction {
    /**
     * This when is exhaustive over FilesOperation, so a new action will not compile until it
     * maps to an ActionKind.
     */
    override val type: ActionKind
        get() = when (action) {
            FilesOperation.LIST -> ActionKind.FILES_LIST
            FilesOperation.PULL -> ActionKind.FILES_PULL
            FilesOperation.PUSH -> ActionKind.FILES_PUSH
        }

    /**
     * Every field is listed by hand, so a new property must be added here too.
     */
    override fun toString(): String =
        "Files(action=$action, scope=$scope, path=$path, since=$since, fileType=$fileType, limit=$limit, " +
            "recursive=$recursive, sort=$sort, destination=$destination, source=$source, targetName=$targetName)"
}

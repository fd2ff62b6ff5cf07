package app.runtime

/**
 * Storage categories reported by bririlor/storage_clean. The declaration order is the ordinal
 * order StorageCleaner.categoryDir and measureCategory switch on; [key] is the id sent over the
 * channel; [freeable] marks what the runtime can download or rebuild again and counts into
 * freeableBytes; only [removable] categories may be deleted. RUNTIME is not removable: deleting
 * it would also take the subtrees the other categories own.
 */
enum class StorageCategory(val key: String, val freeable: Boolean, val removable: Boolean) {
    TASK_TMP("task_tmp", true, true),
    CACHE("cache", true, true),
    DIAGNOSTICS("diagnostics", true, true),
    UPLOADED_ATTACHMENTS("uploaded_attachments", false, true),
    ROOTFS("rootfs", true, true),
    WORKSPACE("workspace", false, true),
    CODEX_ENGINE("codex_engine", true, true),
    CODEX_PROFILES("codex_profiles", false, true),
    ATTACHMENTS("attachments", false, true),
    DATABASE("database", false, true),
    ENGINE_PACKS("engine_packs", true, true),
    NODE("node", true, true),
    RUNTIME("runtime", false, false),
}

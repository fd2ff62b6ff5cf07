package app.runtime

import android.util.Log
import java.io.File

// Kind 0 opens the pack's asset; other kinds copy it to a temporary .tgz,
// extract it into the rootfs and delete the temporary file.
internal class AssetInstallTask(private val installer: InstallManager, private val spec: PackSpec, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        // The caller owns the opened asset stream and must close it.
        0 -> installer.context.assets.open(spec.assetPath)
        else -> {
            val assetPath = spec.assetPath
            val n = spec.name
            val tmp = File(installer.getTmpDir(), "$n.tgz")
            try {
                installer.copyAsset(tmp, assetPath)
                // Skipped entries are only logged; a nonzero count does not fail the install.
                val skipped = InstallManager.extractMatchingEntries(tmp, installer.getRootfsDir(), null)
                if (skipped > 0) {
                    Log.i("InstallManager", "pack $n: skipped $skipped AppleDouble entries")
                }
            } finally {
                // Runs even when the copy or extraction throws, so the temporary archive is always
                // removed.
                tmp.delete()
            }
            Unit
        }
    }
}

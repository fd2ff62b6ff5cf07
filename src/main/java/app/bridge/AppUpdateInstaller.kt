/*
 * Validates a downloaded update APK and hands it to the platform package installer, answering a
 * Flutter method call with null on commit or an error code. invoke runs argument checks and then
 * file checks to build a gate of ApkReady or ApkRejected. Only ApkReady reaches installReady,
 * which compares the archive with the installed package and streams it into a PackageInstaller
 * session. Either way the reply is posted to the main thread together with the method result. The
 * install outcome itself arrives later through the broadcast PendingIntent aimed at
 * AppUpdateInstallReceiver.
 */
package app.bridge

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.pm.PackageInfoCompat
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import app.runtime.ResultCallbackTask
import app.runtime.RuntimeSupport
import app.update.ApkInstallChecks
import app.update.ApkReady
import app.update.ApkRejected
import com.bririlor.bririlor.update.AppUpdateInstallReceiver
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption

/**
 * Checks a downloaded update APK in the app's `update` directory and installs it
 * through a [PackageInstaller] session. The reply posted back is null once the
 * session is committed, otherwise an error code.
 */
internal class AppUpdateInstaller(
  private val versionCode: Long,
  private val sizeBytes: Long,
  private val source: CrashReportSource,
  private val sha256: String,
  private val result: MethodResult,
) : () -> Unit {
  override fun invoke() {
    val ctx = source.context
    // Every candidate file lives directly under filesDir/update, and the outside_root check below
    // compares against this directory's canonical form.
    val root = File(ctx.filesDir, "update")
    // Argument checks first, then the file itself.
    val gate = when {
      // The hash is checked first because its first 8 characters become part of the file name.
      !ApkInstallChecks.sha256Pattern.matches(sha256) -> ApkRejected("bad_sha256")
      // Zero and negative values are rejected, so the size and version checks later never see a
      // non-positive number.
      versionCode <= 0L -> ApkRejected("bad_version_code")
      sizeBytes <= 0L -> ApkRejected("bad_size")
      else -> {
        // Regular files only: `<versionCode>-<first 8 chars of sha256>.apk`
        // inside the app's update root.
        val file = File(root, "$versionCode-${sha256.take(8)}.apk")
        when {
          // For versionCode 42 and a hash starting with abcdef12, the file looked up is
          // update/42-abcdef12.apk.
          !file.exists() -> ApkRejected("missing_file")
          // Canonical paths resolve links and relative segments, and the direct parent must equal
          // the root itself, so files in subdirectories or elsewhere are rejected.
          file.canonicalFile.parentFile != root.canonicalFile -> ApkRejected("outside_root")
          else -> {
            val nf = file.toPath()
            when {
              // The canonical check followed links, so a link whose target still sits in the root
              // would pass it; this check rejects the link itself.
              Files.isSymbolicLink(nf) -> ApkRejected("symlink")
              // With NOFOLLOW_LINKS, directories and other non-regular entries fail here.
              !Files.isRegularFile(nf, LinkOption.NOFOLLOW_LINKS) -> ApkRejected("not_regular_file")
              file.name.endsWith(".part") -> ApkRejected("part_file")
              // The size must match exactly, because the same sizeBytes later sizes the session
              // and bounds the copy.
              file.length() != sizeBytes -> ApkRejected("size_mismatch")
              else -> ApkReady(file)
            }
          }
        }
      }
    }
    val reply = when (gate) {
      is ApkReady -> installReady(ctx, gate.file, sha256, versionCode, sizeBytes)
      is ApkRejected -> gate.reason
    }
    RuntimeSupport.postToMain("app_update_install_reply", ResultCallbackTask(
      reply, result))
  }

  /**
   * Verifies the archive's package and version, then streams it into a new
   * install session as `base.apk` and commits it to [AppUpdateInstallReceiver].
   * Returns the rejection or error text, or null once the session committed.
   * A failed copy or commit abandons the session; the session is always closed.
   */
  private fun installReady(
    ctx: android.content.Context,
    file: File,
    sha256: String,
    versionCode: Long,
    sizeBytes: Long,
  ): String? {
    val pm = ctx.packageManager
    // A null result means the APK could not be parsed, which the archive_unparseable branch
    // handles.
    val archive = pm.getPackageArchiveInfo(file.absolutePath, 0)
    val installed = pm.getPackageInfo(ctx.packageName, 0)
    val archivePackage = archive?.packageName
    val archiveVersion = archive?.let { PackageInfoCompat.getLongVersionCode(it) }
    val installedVersion = PackageInfoCompat.getLongVersionCode(installed)
    // Package identity, then version.
    val rejection = when {
      archivePackage == null || archiveVersion == null -> {
        ApkRejected("archive_unparseable")
      }
      archivePackage != ctx.packageName -> ApkRejected("package_mismatch")
      archiveVersion != versionCode -> ApkRejected("version_mismatch")
      // Equal versions are rejected as well, so with 41 installed only 42 or higher passes.
      versionCode <= installedVersion -> ApkRejected("not_newer")
      else -> null
    }
    if (rejection != null) return rejection.reason
    // MODE_FULL_INSTALL installs the whole package, and setAppPackageName limits the session to
    // this app's own package.
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        .apply {
          setAppPackageName(ctx.packageName)
          setSize(sizeBytes)
        }
    // Nothing exists to clean up yet, so a failure here returns at once.
    val sessionId = try {
      pm.packageInstaller.createSession(params)
    } catch (error: IOException) {
      return "io_error: ${error.message}"
    } catch (error: SecurityException) {
      return "security_error: ${error.message}"
    }
    val session = try {
      // The session was already created, so it is abandoned before any error is returned.
      pm.packageInstaller.openSession(sessionId)
    } catch (error: IOException) {
      pm.packageInstaller.abandonSessionQuietly(sessionId)
      return "io_error: ${error.message}"
    } catch (error: SecurityException) {
      pm.packageInstaller.abandonSessionQuietly(sessionId)
      return "security_error: ${error.message}"
    }
    try {
      // A non-null result from copyVerified leaves the inner use early and skips fsync; otherwise
      // fsync flushes the written bytes before commit.
      val copyFailure = FileInputStream(file).use { input ->
        session.openWrite("base.apk", 0, sizeBytes).use { output ->
          ApkInstallChecks.copyVerified(input, output, sizeBytes, sha256)
            ?.also { return@use it }
          session.fsync(output)
          null
        }
      }
      if (copyFailure != null) {
        session.abandonQuietly()
        return copyFailure.reason
      }
      // The receiver gets the version, the hash and the session ID so it can match the install
      // result to this request.
      val intent = Intent(ctx, AppUpdateInstallReceiver::class.java).apply {
        putExtra("com.bririlor.bririlor.update.EXTRA_VERSION_CODE", versionCode)
        putExtra("com.bririlor.bririlor.update.EXTRA_SHA256", sha256)
        putExtra("com.bririlor.bririlor.update.EXTRA_SESSION_ID", sessionId.toLong())
      }
      // Using sessionId as the request code keeps each session's PendingIntent distinct, and
      // FLAG_MUTABLE lets the installer add its status extras.
      val pendingIntent = PendingIntent.getBroadcast(
        ctx,
        sessionId,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
      )
      // commit hands the session to the system; the install finishes asynchronously.
      session.commit(pendingIntent.intentSender)
    } catch (error: IOException) {
      session.abandonQuietly()
      return "io_error: ${error.message}"
    } catch (error: SecurityException) {
      session.abandonQuietly()
      return "security_error: ${error.message}"
    } finally {
      // The session is closed on every path, after either commit or abandon, and any error from
      // close is ignored.
      runCatching { session.close() }
    }
    return null
  }

  /**
   * Errors from abandon are swallowed so that cleanup never replaces the error code already being
   * returned.
   */
  private fun PackageInstaller.Session.abandonQuietly() {
    runCatching { abandon() }
  }

  private fun PackageInstaller.abandonSessionQuietly(sessionId: Int) {
    runCatching { abandonSession(sessionId) }
  }
}

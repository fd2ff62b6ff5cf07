/*
 * Runs receiver work as a no-argument task whose path depends on kind: kind 0 handles setup-action
 * and pairing-code intents, and kind 1 records a package install result. Each secondary
 * constructor fixes the kind, and neither stores its receiver argument. Kind 0 checks the action,
 * the component, the data URI and the ids before passing anything to the helper from
 * ForegroundHelperProvider, and it clears pairing extras on both the rejected and the accepted
 * pairing paths. Kind 1 first relaunches any pending confirmation, then writes the outcome to
 * SharedPreferences and hands the same map to the install reporter.
 */
package app.phoneuse3

import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Bundle
import app.galretec.util.ApsLocator
import com.bririlor.bririlor.phoneuse.notification.PhoneUsePairingInputReceiver
import com.bririlor.bririlor.update.AppUpdateInstallReceiver
import app.phoneuse.ForegroundHelperProvider
import app.phoneuse.FailureReason
import kotlin.jvm.functions.Function0 as Task

/**
 * Work run for [PhoneUsePairingInputReceiver] (kind 0) and [AppUpdateInstallReceiver] (kind 1).
 */
class ReceiverTask private constructor(
  val kind: Int,
  val intent: Intent?,
  val context: Context,
) : Task<Unit> {
  constructor(intent: Intent?, receiver: AppUpdateInstallReceiver, context: Context) : this(1, intent, context)

  constructor(receiver: PhoneUsePairingInputReceiver, context: Context, intent: Intent) : this(0, intent, context)

  override operator fun invoke() {
    when (kind) {
      0 -> {
        // The kind-0 constructor only accepts a non-null Intent, so this assertion holds for that
        // kind.
        val intent = this.intent!!
        if (intent.action == "com.bririlor.bririlor.PHONE_USE_SETUP_ACTION") {
          val setupAction = intent.getStringExtra("phone_use_setup_action")
          val setupToken = intent.getStringExtra("phone_use_setup_token")
          // A missing generation defaults to -1, which then fails the positive check below.
          val setupGeneration = intent.getLongExtra("phone_use_generation", -1L)
          if (
            intent.component?.className == PhoneUsePairingInputReceiver::class.java.name &&
              setupAction != null &&
              setupToken != null &&
              setupGeneration > 0L &&
              intent.data ==
                Uri.parse("bririlor://phone-use/setup-action/$setupGeneration/${Uri.encode(setupToken)}")
          ) {
            ForegroundHelperProvider
              .getHelper(context)
              .submitSetupAction(setupAction, setupToken)
          }
          // Setup-action intents return here whether or not they matched, so they never reach the
          // pairing logic.
          return
        }
        val attemptId = intent.getLongExtra("phone_use_attempt", -1L)
        val generation = intent.getLongExtra("phone_use_generation", -1L)
        val registry = ForegroundHelperProvider.getHelper(context)
        val isPairingInput =
          intent.action == "com.bririlor.bririlor.PHONE_USE_PAIRING_INPUT" &&
            intent.component?.className == PhoneUsePairingInputReceiver::class.java.name &&
            intent.data == Uri.parse("bririlor://phone-use/pair/$generation/$attemptId") &&
            attemptId > 0L &&
            generation > 0L &&
            registry.isCurrentAttempt(attemptId, generation)

        // No remote input has been read yet, so only the intent's extras are cleared.
        if (!isPairingInput) {
          PhoneUsePairingInputReceiver.clearPairingExtras(intent, null)
          return
        }

        // Any failure to read the remote input counts as no results: nothing is submitted, but the
        // extras are still cleared.
        val results: Bundle? =
          try {
            RemoteInput.getResultsFromIntent(intent)
          } catch (_: Exception) {
            null
          }
        // Declared outside the try so the catch block can wipe it.
        var validatedCode: CharArray? = null
        try {
          val code = results?.getCharSequence("phone_use_pairing_code")
          if (code != null) {
            // Only exactly six ASCII digits pass; "12345" or "12a456" fall to the wrong-code
            // branch, and a null code reports nothing.
            if (code.length == 6 && code.all { it in '0'..'9' }) {
              // Copied into a CharArray so the digits can be overwritten later.
              validatedCode = CharArray(6) { index -> code[index] }
              registry.completePairing(attemptId = attemptId, generation = generation, pairingCode = validatedCode)
            } else if (registry.isCurrentAttempt(attemptId, generation)) {
              // The attempt is rechecked, so a wrong code is reported only while this attempt is
              // still current.
              registry.finishPairing(
                generation = generation,
                attemptId = attemptId,
                failure = FailureReason.WRONG_CODE,
              )
            }
          }
        } catch (t: Throwable) {
          // Wipe the copied pairing code when completing the pairing fails.
          validatedCode?.fill('\u0000')
          // Rethrows the original throwable after the wipe; the finally block still clears the
          // extras.
          throw t
        } finally {
          PhoneUsePairingInputReceiver.clearPairingExtras(intent, results)
        }
      }
      else -> {
        // Final PackageInstaller outcome: a pending user action is relaunched so the confirmation UI appears,
        // then the result is recorded to app SharedPreferences and forwarded via the reporter.
        val status =
          intent?.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE) ?: Int.MIN_VALUE
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
          @Suppress("DEPRECATION") val confirm = intent?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
          if (confirm != null) {
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A launch failure goes to wrapException and is not rethrown, so the result below is
            // still recorded.
            runCatching { context.startActivity(confirm) }.onFailure { e -> ApsLocator.wrapException(e) }
          }
        }
        // A missing status stays Int.MIN_VALUE and maps to "unknown"; 0 maps to "success".
        val statusName =
          when (status) {
            -1 -> "pendingUserAction"
            0 -> "success"
            1 -> "failure"
            2 -> "blocked"
            3 -> "aborted"
            4 -> "invalid"
            5 -> "conflict"
            6 -> "storage"
            7 -> "incompatible"
            8 -> "timeout"
            else -> "unknown"
          }
        // With a null intent, the strings become null and the ids become -1.
        val event: Map<String, Any?> =
          mapOf(
            "status" to statusName,
            "statusMessage" to intent?.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
            "versionCode" to (intent?.getLongExtra("com.bririlor.bririlor.update.EXTRA_VERSION_CODE", -1L) ?: -1L),
            "sha256" to intent?.getStringExtra("com.bririlor.bririlor.update.EXTRA_SHA256"),
            "sessionId" to (intent?.getLongExtra("com.bririlor.bririlor.update.EXTRA_SESSION_ID", -1L) ?: -1L),
            "atMs" to System.currentTimeMillis(),
          )
        // Every install overwrites the same keys, so the preferences hold only the latest outcome.
        val editor = context.getSharedPreferences("app_update_install", Context.MODE_PRIVATE).edit()
        editor.putString("status", event["status"] as? String)
        editor.putString("statusMessage", event["statusMessage"] as? String)
        editor.putLong("versionCode", (event["versionCode"] as? Long) ?: -1L)
        editor.putString("sha256", event["sha256"] as? String)
        editor.putLong("sessionId", (event["sessionId"] as? Long) ?: -1L)
        editor.putLong("atMs", (event["atMs"] as? Long) ?: 0L)
        // apply writes in the background and does not report a write failure.
        editor.apply()
        // The reporter is optional and is skipped when null; it receives the full map, null values
        // included.
        ApsLocator.installReporter?.invoke(event)
      }
    }
  }
}

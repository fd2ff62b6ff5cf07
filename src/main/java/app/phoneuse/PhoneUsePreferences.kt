/*
 * Persists the phone-use controller's switches, pairing and trusted-network facts, self-test
 * record and an attempt counter in one private SharedPreferences file. Four flags are also cached
 * in volatile fields. These are loaded once at construction and rewritten only after a successful
 * commit, so their getters never touch storage. Every other value is read from storage on each
 * call. All writes use the synchronous commit while holding this instance's monitor, the same one
 * the synchronized getters take.
 */
package app.phoneuse

import android.content.Context
import android.content.SharedPreferences

internal class PhoneUsePreferences(context: Context) {
    /**
     * Exposed publicly, but writes made directly through it bypass the cached flags below, which
     * then lag storage.
     */
    val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("phone_use_controller", Context.MODE_PRIVATE)

    /**
     * This and the next two cached flags change only through copyWithState, and only after its
     * commit succeeds.
     */
    @Volatile var enabled: Boolean = prefs.getBoolean(KEY_ENABLED, false)
        private set
    @Volatile var privacyNoticeAccepted: Boolean = prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false)
        private set
    @Volatile var userStopped: Boolean = prefs.getBoolean(KEY_USER_STOPPED, false)
        private set
    /**
     * Private, with its own setter setFileAccessEnabled; callers read it through
     * isFileAccessEnabled.
     */
    @Volatile private var fileAccessEnabled: Boolean = prefs.getBoolean(KEY_FILE_ACCESS_ENABLED, false)

    @Synchronized
    fun isPaired(): Boolean = prefs.getBoolean(KEY_PAIRED, false)

    @Synchronized
    fun isIdentityRevoked(): Boolean = prefs.getBoolean(KEY_IDENTITY_REVOKED, false)

    /**
     * Reports true when the key was never written.
     */
    @Synchronized
    fun isDisableWirelessDebuggingOnStop(): Boolean = prefs.getBoolean(
        KEY_DISABLE_WIRELESS_DEBUGGING_ON_STOP, true
    )

    @Synchronized
    fun getTrustedBssid(): String? = prefs.getString(KEY_TRUSTED_BSSID, null)

    @Synchronized
    fun isSetupInProgress(): Boolean = prefs.getBoolean(KEY_SETUP_IN_PROGRESS, false)

    /** Set when phone use was turned off and its teardown must still run after a restart. */
    @Synchronized
    fun isStickyTeardownRequired(): Boolean = prefs.getBoolean(KEY_STICKY_TEARDOWN_REQUIRED, false)

    /**
     * Writes all nine controller values in one editor and one commit, and returns the commit
     * result. Each argument left out keeps the value read when the call is made. For example,
     * copyWithState(nextEnabled = false) rewrites the other eight values unchanged.
     */
    fun copyWithState(
        nextEnabled: Boolean = enabled,
        nextPrivacyAccepted: Boolean = privacyNoticeAccepted,
        nextPaired: Boolean = isPaired(),
        nextIdentityRevoked: Boolean = isIdentityRevoked(),
        nextUserStopped: Boolean = userStopped,
        nextDisableWirelessDebuggingOnStop: Boolean = isDisableWirelessDebuggingOnStop(),
        nextTrustedBssid: String? = getTrustedBssid(),
        nextSetupInProgress: Boolean = isSetupInProgress(),
        nextStickyTeardownRequired: Boolean = isStickyTeardownRequired(),
    ): Boolean {
        synchronized(this) {
            val editor = prefs.edit()
            val committed = editor.putBoolean(KEY_ENABLED, nextEnabled)
                .putBoolean(KEY_PRIVACY_ACCEPTED, nextPrivacyAccepted)
                .putBoolean(KEY_PAIRED, nextPaired)
                .putBoolean(KEY_IDENTITY_REVOKED, nextIdentityRevoked)
                .putBoolean(KEY_USER_STOPPED, nextUserStopped)
                .putBoolean(KEY_DISABLE_WIRELESS_DEBUGGING_ON_STOP, nextDisableWirelessDebuggingOnStop)
                .putBoolean(KEY_SETUP_IN_PROGRESS, nextSetupInProgress)
                .putBoolean(KEY_STICKY_TEARDOWN_REQUIRED, nextStickyTeardownRequired)
                .apply {
                    // A null BSSID removes the key rather than storing null, so getTrustedBssid
                    // then falls back to its null default.
                    if (nextTrustedBssid == null) remove(KEY_TRUSTED_BSSID)
                    else putString(KEY_TRUSTED_BSSID, nextTrustedBssid)
                }
                .commit()
            // The cached flags follow storage only on success; on failure the caller gets false
            // and the cache keeps its old values.
            if (committed) {
                enabled = nextEnabled
                privacyNoticeAccepted = nextPrivacyAccepted
                userStopped = nextUserStopped
            }
            return committed
        }
    }

    /**
     * Not synchronized: it reads the volatile cache, not storage.
     */
    fun isFileAccessEnabled(): Boolean = fileAccessEnabled

    /**
     * -1 means no self-test is recorded, which is also the case after invalidateSelfTest removes
     * the entry.
     */
    @Synchronized
    fun getSelfTestVersionCode(): Long = prefs.getLong(KEY_SELF_TEST_VERSION_CODE, -1L)

    @Synchronized
    fun getSelfTestApkSha256(): String? = prefs.getString(KEY_SELF_TEST_APK_SHA256, null)

    /**
     * Defaults to true, so a fresh self-test is required until recordSelfTest has committed once.
     */
    @Synchronized
    fun isRequireFreshSelfTest(): Boolean = prefs.getBoolean(KEY_REQUIRE_FRESH_SELF_TEST, true)

    @Synchronized
    fun recordSelfTest(versionCode: Long, apkSha256: String): Boolean {
        return prefs.edit()
            .putBoolean(KEY_REQUIRE_FRESH_SELF_TEST, false)
            .putLong(KEY_SELF_TEST_VERSION_CODE, versionCode)
            .putString(KEY_SELF_TEST_APK_SHA256, apkSha256)
            .commit()
    }

    @Synchronized
    fun invalidateSelfTest() {
        prefs.edit()
            .putBoolean(KEY_REQUIRE_FRESH_SELF_TEST, true)
            .remove(KEY_SELF_TEST_VERSION_CODE)
            .remove(KEY_SELF_TEST_APK_SHA256)
            .commit()
    }

    /**
     * Only raises the flag; the recorded version code and hash stay readable, unlike
     * invalidateSelfTest, which removes them.
     */
    @Synchronized
    fun requireFreshSelfTest() {
        prefs.edit().putBoolean(KEY_REQUIRE_FRESH_SELF_TEST, true).commit()
    }

    @Synchronized
    fun setFileAccessEnabled(nextEnabled: Boolean): Boolean {
        val committed = prefs.edit().putBoolean(KEY_FILE_ACCESS_ENABLED, nextEnabled).commit()
        if (committed) {
            fileAccessEnabled = nextEnabled
        }
        return committed
    }

    /**
     * Increments a stored counter under the monitor and returns the new value, so ids keep growing
     * across restarts. With nothing stored, the first call returns 1 and the next returns 2. If
     * the commit fails, check throws IllegalStateException and no id is returned.
     */
    fun nextAttemptId(): Long = synchronized(this) {
        val second = prefs.getLong(KEY_ATTEMPT_ID, 0L) + 1L
        check(prefs.edit().putLong(KEY_ATTEMPT_ID, second).commit())
        second
    }

    private companion object {
        const val KEY_ENABLED = "enabled"
        const val KEY_PRIVACY_ACCEPTED = "privacy_notice_accepted"
        const val KEY_USER_STOPPED = "user_stopped"
        const val KEY_FILE_ACCESS_ENABLED = "file_access_enabled"
        const val KEY_PAIRED = "paired"
        const val KEY_IDENTITY_REVOKED = "identity_revoked"
        const val KEY_DISABLE_WIRELESS_DEBUGGING_ON_STOP = "disable_wireless_debug_on_stop"
        const val KEY_TRUSTED_BSSID = "trusted_bssid"
        const val KEY_SETUP_IN_PROGRESS = "setup_in_progress"
        const val KEY_STICKY_TEARDOWN_REQUIRED = "sticky_teardown_required"

        const val KEY_SELF_TEST_VERSION_CODE = "self_test_version_code"
        const val KEY_SELF_TEST_APK_SHA256 = "self_test_apk_sha256"
        const val KEY_REQUIRE_FRESH_SELF_TEST = "require_fresh_self_test"
        const val KEY_ATTEMPT_ID = "attempt_id"
    }
}

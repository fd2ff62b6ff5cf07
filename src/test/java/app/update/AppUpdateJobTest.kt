package app.update

import com.bririlor.bririlor.AppHarness
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateJobTest {
    @Test
    fun installsTheNewerReleaseAndRefusesATamperedOrOlderOne() {
        val phone = AppHarness()
        val results = mutableListOf<Map<*, *>>()
        phone.receive(UPDATE) { if (it.method == "onInstallResult") results += it.arguments as Map<*, *> }
        // The newer release (version code 2, built by the build), where Dart's download leaves it.
        val apk = File("target/update-apk/keva-update.apk").readBytes()
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val file = File(phone.app.filesDir, "update/2-${sha.take(8)}.apk").apply { parentFile!!.mkdirs(); writeBytes(apk) }
        val install = mapOf("versionCode" to 2, "sizeBytes" to apk.size, "sha256" to sha)
        fun reply(args: Map<String, Any>) = phone.call(UPDATE, "installUpdate", args).value

        assertEquals(mapOf("ok" to false, "reason" to "size_mismatch"), reply(install + ("sizeBytes" to apk.size + 1)))
        assertEquals(mapOf("ok" to true), reply(install))
        phone.run(100)
        assertEquals(listOf(listOf("success", 2L, sha)), results.map { listOf(it["status"], it["versionCode"], it["sha256"]) })

        // A download whose bytes changed on the way no longer has the SHA-256 in its name.
        file.writeBytes(apk.copyOf().also { it[10] = (it[10] + 1).toByte() })
        assertEquals(mapOf("ok" to false, "reason" to "sha256_mismatch"), reply(install))
        // Once the phone runs version 2, the same release is not newer.
        file.writeBytes(apk)
        shadowOf(phone.app.packageManager).getInternalMutablePackageInfo(phone.app.packageName).longVersionCode = 2
        assertEquals(mapOf("ok" to false, "reason" to "not_newer"), reply(install))
        assertEquals(1, results.size)
    }

    private companion object {
        const val UPDATE = "bririlor/app_update"
    }
}

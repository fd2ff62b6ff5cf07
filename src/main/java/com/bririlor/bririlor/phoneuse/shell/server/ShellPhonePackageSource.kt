package com.bririlor.bririlor.phoneuse.shell.server

import android.content.pm.PackageInfo
import android.os.Build
import android.os.IBinder

/**
 * The shell-server [PhonePackageSource] — reads the device's installed packages and their facts:
 * package name, versionName/versionCode, update time, label, the system bit, the source path and
 * the split set.
 *
 * Two paths: the reflected IPackageManager read and a shell package-list fallback when that
 * reflection is closed on the device — which yields only the package names and uids, so a fallback
 * record carries empty metadata unless the package manager still answers for that package.
 */
internal class ShellPhonePackageSource(
    private val listPackages: () -> String? = ::shellPackageList,
) : PhonePackageSource {

    override fun packages(filter: String?): PhonePackageRead {
        val packageManager = packageManager()
        val reflected = if (packageManager != null) installedPackages(packageManager) else null
        return if (packageManager != null && reflected != null) {
            // Entries that factsOf cannot read, such as a non-PackageInfo or one with no name, are
            // dropped rather than failing the read.
            PhonePackageRead.Found(
                reflected
                    .filter { filter == null || (it as? PackageInfo)?.packageName == filter }
                    .mapNotNull(::factsOf),
            )
        } else {
            fallbackPackages(filter)
        }
    }

    /** The reflected IPackageManager interface, or `null` when either step is refused. */
    private fun packageManager(): Any? {
        // Either reflection step can be refused on a device. Both return null so packages() falls
        // back to the shell list.
        val binder = try {
            val getService = Class.forName("android.os.ServiceManager")
                .getMethod("getService", String::class.java)
            getService.invoke(null, "package") as? IBinder
        } catch (ignored: Exception) {
            null
        } ?: return null
        return try {
            val stub = Class.forName("android.content.pm.IPackageManager\$Stub")
            stub.getMethod("asInterface", IBinder::class.java).invoke(null, binder)
        } catch (ignored: Exception) {
            null
        }
    }

    private fun installedPackages(packageManager: Any): List<*>? {
        return try {
            val iPackageManager = Class.forName("android.content.pm.IPackageManager")
            // The method is matched by shape, not an exact signature, because the first
            // parameter's type differs across releases. The last parameter is always the int user
            // id.
            val method = iPackageManager.methods.firstOrNull { candidate ->
                candidate.name == "getInstalledPackages" && candidate.parameterTypes.size == 2 &&
                    candidate.parameterTypes[1] == Int::class.javaPrimitiveType
            } ?: return null
            // The boxed flag must match the declared primitive type, either Long or Integer, or
            // Method.invoke throws IllegalArgumentException.
            val flags: Any = if (method.parameterTypes[0] == Long::class.javaPrimitiveType) 0L else 0
            // The reply is either a plain List or a wrapper exposing getList(). unwrapList accepts
            // both.
            unwrapList(method.invoke(packageManager, flags, USER_SYSTEM))
        } catch (ignored: Exception) {
            null
        }
    }

    /** Shell fallback: package names and uids, each enriched from the package manager where it answers. */
    private fun fallbackPackages(filter: String?): PhonePackageRead {
        // A null from the shell means that read failed too, so no source answered.
        val output = listPackages() ?: return PhonePackageRead.Failed(
            "the package manager and the shell's package list both refused the read",
        )
        val entries = parsePackageList(output)
        // Output with no package: lines is reported as a failure, not as an empty Found.
        if (entries.isEmpty()) {
            return PhonePackageRead.Failed("the shell's package list held no package name")
        }
        val packageManager = packageManager()
        return PhonePackageRead.Found(
            entries
                .filter { filter == null || it.packageName == filter }
                .map { entry ->
                    val info = packageManager?.let { packageInfoOf(it, entry.packageName) }
                    // The package manager's answer wins. A package it cannot describe becomes a
                    // stub carrying only its name and uid-derived system bit.
                    factsOf(info) ?: minimalFacts(entry)
                },
        )
    }

    private fun packageInfoOf(packageManager: Any, packageName: String): Any? {
        return try {
            val iPackageManager = Class.forName("android.content.pm.IPackageManager")
            val method = iPackageManager.methods.firstOrNull { candidate ->
                candidate.name == "getPackageInfo" && candidate.parameterTypes.size == 3 &&
                    candidate.parameterTypes[0] == String::class.java &&
                    candidate.parameterTypes[2] == Int::class.javaPrimitiveType
            } ?: return null
            // In getPackageInfo the flags are the second parameter, so the type check looks at
            // index 1.
            val flags: Any = if (method.parameterTypes[1] == Long::class.javaPrimitiveType) 0L else 0
            method.invoke(packageManager, packageName, flags, USER_SYSTEM)
        } catch (ignored: Exception) {
            null
        }
    }

    private fun factsOf(info: Any?): PhonePackageFacts? {
        val packageInfo = info as? PackageInfo ?: return null
        val name = packageInfo.packageName?.takeIf { it.isNotEmpty() } ?: return null
        val application = packageInfo.applicationInfo
        val flags = application?.flags ?: 0
        // Updated system apps are counted as system too.
        return PhonePackageFacts(
            name,
            packageInfo.versionName.orEmpty(),
            longVersionCodeOf(packageInfo),
            (flags and (FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP)) != 0,
            packageInfo.lastUpdateTime,
            application?.labelRes ?: 0,
            application?.nonLocalizedLabel?.toString(),
            application?.sourceDir,
            application?.splitSourceDirs?.toList().orEmpty(),
        )
    }

    /**
     * versionCode is deprecated from P onward. longVersionCode carries the full value there.
     */
    @Suppress("DEPRECATION")
    private fun longVersionCodeOf(packageInfo: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }

    /** A record stub from the shell list alone — everything the list cannot say stays empty. */
    private fun minimalFacts(entry: ShellPackageEntry): PhonePackageFacts =
        PhonePackageFacts(
            entry.packageName,
            "",
            0L,
            entry.uid != null && entry.uid < FIRST_APPLICATION_UID,
            0L,
            0,
            null,
            null,
            emptyList(),
        )

    /** Parses the shell's `package:` lines into package names and optional uids; other lines are skipped. */
    internal fun parsePackageList(text: String): List<ShellPackageEntry> =
        text.lineSequence().mapNotNull { raw ->
            val line = raw.trim()
            when {
                !line.startsWith(PACKAGE_PREFIX) -> null
                else -> {
                    val rest = line.removePrefix(PACKAGE_PREFIX)
                    // The name ends at the first space. For example, "package:com.x uid:10123"
                    // gives "com.x" and uid 10123. A uid field without whitespace before it is not
                    // matched, so its uid stays null.
                    var name = rest.substringBefore(' ').trim()
                    if (name.isEmpty()) null
                    else ShellPackageEntry(
                        packageName = name,
                        uid = UID_FIELD.find(rest)?.groupValues?.getOrNull(1)?.toIntOrNull(),
                    )
                }
            }
        }.toList()

    /** The list a reply carries: a plain List, or an object whose `getList()` returns one. */
    internal fun unwrapList(reply: Any?): List<*>? = when (reply) {
        null -> null
        is List<*> -> reply
        else -> try {
            // A wrapper without a public getList(), or one returning a non-List, yields null.
            reply.javaClass.getMethod("getList").invoke(reply) as? List<*>
        } catch (ignored: Exception) {
            null
        }
    }

    data class ShellPackageEntry(val packageName: String, val uid: Int?)

    private companion object {
        const val USER_SYSTEM = 0
        const val FLAG_SYSTEM = 1
        const val FLAG_UPDATED_SYSTEM_APP = 128
        const val INSTALL_FLAGS = 0
        /**
         * Uids below this value belong to the system, so a shell-listed package with such a uid is
         * marked system.
         */
        const val FIRST_APPLICATION_UID = 10_000
        const val PACKAGE_PREFIX = "package:"
        val UID_FIELD = Regex("""\suid:(\d+)""")
    }
}

/**
 * The shell's package list, `package:<name> uid:<uid>` per line, from `pm list packages -U`;
 * null when the command fails.
 */
internal fun shellPackageList(): String? = try {
    val process = ProcessBuilder("/system/bin/pm", "list", "packages", "-U").redirectErrorStream(true).start()
    val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
    if (process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS) && process.exitValue() == 0) output else null
} catch (e: Exception) {
    null
}

/*
 * Works out the identity of the running build, but only when this process was started from the
 * given APK, which it checks by finding apkPath in CLASSPATH. The identity is a BuildInfo holding
 * two things: the installed version code of appPackage, read by reflection from the package
 * manager service, and a SHA-256 hex digest of the APK file. If any step fails, or is not
 * possible, the result is null.
 */
package com.bririlor.bririlor.phoneuse.shell.server

import android.os.IBinder
import app.adb.transport.BuildInfo
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

internal object PhoneServerIdentity {
    /**
     * Reaches the "package" service binder through the hidden ServiceManager and
     * IPackageManager.Stub classes. A null binder, interface or package info gives null, and any
     * exception, such as a missing class or method, is also caught as null.
     */
    private fun installedLongVersionCode(packageName: String): Long? = try {
        val serviceManager = Class.forName("android.os.ServiceManager")
        val getService = serviceManager.getMethod("getService", String::class.java)
        val binder = getService.invoke(null, "package") as? IBinder

        if (binder != null) {
            val pmStub = Class.forName("android.content.pm.IPackageManager\$Stub")
            val asInterface = pmStub.getMethod("asInterface", IBinder::class.java)
            val iPmService = asInterface.invoke(null, binder)

            if (iPmService != null) {
                val packageInfo =
                    getPackageInfo(iPmService, packageName)

                if (packageInfo != null) {
                    try {
                        // Prefers the long version code and falls back to the int versionCode
                        // field, widened to Long, where getLongVersionCode is absent.
                        packageInfo.javaClass.getMethod("getLongVersionCode")
                            .invoke(packageInfo) as Long
                    } catch (_: NoSuchMethodException) {
                        packageInfo.javaClass.getField("versionCode")
                            .getInt(packageInfo)
                            .toLong()
                    }
                } else {
                    null
                }
            } else {
                null
            }
        } else {
            null
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Looks up whichever of the two getPackageInfo signatures exists. Exceptions are not caught
     * here; they reach the caller's catch.
     */
    private fun getPackageInfo(iPmService: Any, packageName: String): Any? {
        val intType = Int::class.javaPrimitiveType!!
        val longType = Long::class.javaPrimitiveType!!
        val clazz = Class.forName("android.content.pm.IPackageManager")

        // Newer platforms take long flags; older ones take int flags.
        val method = try {
            clazz.getMethod(
                "getPackageInfo",
                String::class.java,
                longType,
                intType,
            )
        } catch (_: NoSuchMethodException) {
            clazz.getMethod(
                "getPackageInfo",
                String::class.java,
                intType,
                intType,
            )
        }

        // Index 1 is the flags slot, so a zero of the matching type is passed; the trailing int
        // argument is 0.
        val usesLongFlags = method.parameterTypes[1] == longType
        val flags: Any = if (usesLongFlags) 0L else 0

        return method.invoke(
            iPmService,
            packageName,
            flags,
            0,
        )
    }

    /**
     * apkPath must equal a whole colon-separated entry: "/a/base.apk:/b" matches "/a/base.apk" but
     * not "/a/base". A null version code or hash returns null from the whole function.
     */
    fun selfIdentity(apkPath: String, appPackage: String): BuildInfo? {
        val classpath = System.getenv("CLASSPATH") ?: return null
        if (classpath.split(':').none { it == apkPath }) return null

        return BuildInfo(
            installedLongVersionCode(appPackage) ?: return null,
            sha256OfFile(apkPath) ?: return null,
        )
    }

    internal fun sha256OfFile(path: String): String? {
        val file = File(path)
        // A missing path or a directory returns null before any digest is created.
        if (!file.isFile) return null

        val digest = MessageDigest.getInstance("SHA-256")

        try {
            // Reads in 256 KiB chunks so the file is never held in memory whole; any read error
            // returns null.
            FileInputStream(file).use { input ->
                val buffer = ByteArray(BUFFER_BYTES)

                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
        } catch (_: Exception) {
            return null
        }

        // Each byte becomes two lowercase hex digits, and negative bytes print unsigned, so -1
        // gives "ff"; a 32-byte digest yields 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * 256 * 1024 = 262144 bytes.
     */
    private const val BUFFER_BYTES = 256 * 1024
}

// Stand-in for the package manager's side of PackageInstaller.Session (Robolectric's session drops the
// written bytes and commits with no status): the bytes go to files in the app's cache, and commit
// reads each as an APK (PackageManager.getPackageArchiveInfo) and answers through the status receiver
// with EXTRA_STATUS, EXTRA_STATUS_MESSAGE, EXTRA_SESSION_ID and EXTRA_PACKAGE_NAME as the platform does.
// The rest stays with Robolectric's ShadowSession.
package standins;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class ShadowHostPackageInstallerSession extends ShadowPackageInstaller.ShadowSession {
    private File staged;

    private int sessionId() {
        return ReflectionHelpers.getField(this, "sessionId");
    }

    private File staged() throws IOException {
        if (staged == null) {
            staged = Files.createTempDirectory(RuntimeEnvironment.getApplication().getCacheDir().toPath(), "install-session").toFile();
        }
        return staged;
    }

    @Override
    @Implementation
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
        RandomAccessFile file = new RandomAccessFile(new File(staged(), name), "rw");
        file.seek(offsetBytes);
        return new FileOutputStream(file.getFD());
    }

    @Override
    @Implementation
    protected void fsync(OutputStream out) throws IOException {
        ((FileOutputStream) out).getFD().sync();
    }

    @Override
    @Implementation
    protected void commit(IntentSender statusReceiver) {
        Intent result = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId());
        String problem = null;
        String packageName = null;
        try {
            File[] files = staged().listFiles();
            if (files == null || files.length == 0) problem = "INSTALL_FAILED_INVALID_APK: no APK written";
            String wanted = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller()
                    .getSessionInfo(sessionId()).getAppPackageName();
            for (File file : files == null ? new File[0] : files) {
                PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
                if (info == null) {
                    problem = "INSTALL_FAILED_INVALID_APK: failed to parse " + file.getName();
                } else if (wanted != null && !wanted.equals(info.packageName)) {
                    problem = "INSTALL_FAILED_INVALID_APK: package " + info.packageName + " does not match " + wanted;
                }
                if (info != null) packageName = info.packageName;
            }
        } catch (IOException e) {
            problem = "INSTALL_FAILED_INTERNAL_ERROR: " + e.getMessage();
        }
        result.putExtra(PackageInstaller.EXTRA_STATUS, problem == null ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_INVALID)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, problem == null ? "INSTALL_SUCCEEDED" : problem)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName);
        try {
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }
}

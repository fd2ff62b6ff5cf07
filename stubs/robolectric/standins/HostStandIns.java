// Loads the host stand-ins that are not shadows (the shadows are listed in robolectric.properties):
// the AndroidKeyStore provider, the MediaStore provider, the video codecs' MediaCodecList entries and the
// link from the app's Android data path to its data folder on this machine. Tests and the driver call
// install(app) once the app exists.
package standins;

import android.app.Application;
import android.content.Context;
import android.provider.MediaStore;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.robolectric.Robolectric;

public final class HostStandIns {
    private HostStandIns() {}

    public static void install(Application app) {
        AndroidKeyStoreProvider.install(new File(app.getDataDir(), "android-keystore"));
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        linkDataDir(app);
        ShadowHostMediaCodec.install();
        // the installed app's extracted native libraries: the build's own (java.library.path), as
        // Robolectric leaves nativeLibraryDir null
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path").split(File.pathSeparator)[0];
    }

    /**
     * Points /data/data/<package> (the path that the runtime's scripts name) at this run's data folder,
     * replacing the link of an earlier run.
     */
    public static void linkDataDir(Context context) {
        Path link = Path.of("/data/data", context.getPackageName());
        try {
            Files.createDirectories(link.getParent());
            if (Files.isSymbolicLink(link)) Files.delete(link);
            Files.createSymbolicLink(link, context.getDataDir().toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

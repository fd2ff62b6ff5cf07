// Stand-in for a piece of the closed AMap location SDK (its asset copier and a merged holder: kind 16
// the engine's clock, kind 7 a registry by name), which no registry here serves.
package asset;

import android.content.Context;

import app.context.AppContextHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;

public final class AssetUtil {
    public final int kind;
    private final ConcurrentHashMap<String, Object> entries = new ConcurrentHashMap<>();

    public AssetUtil(int kind) {
        this.kind = kind;
    }

    /** The registered entry under name, or null. */
    public Object get(String name) {
        return entries.get(name);
    }

    public void put(String name, Object value) {
        entries.put(name, value);
    }

    /** The engine clock's wall-clock time (ms). */
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** Copies the app asset at assetPath to the file targetPath (folders made); false on failure. */
    public static boolean copyAssets(String assetPath, String targetPath) {
        Context context = AppContextHolder.applicationContext;
        if (context == null) {
            return false;
        }
        File target = new File(targetPath);
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try (InputStream in = context.getAssets().open(assetPath); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

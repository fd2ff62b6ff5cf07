// Stand-in for a piece of the closed AMap location SDK (its fence loader), which no registry here serves.
package worker;

import app.tasks.FenceLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads a fence file (fenceUrl + adcode + name) into the loader's dir and loads it. */
public class FenceTask implements Runnable {
    public final FenceLoader loader;
    public final String adcode;
    public final String name;
    public final int kind;

    public FenceTask(FenceLoader loader, String adcode, String name, int kind) {
        this.loader = loader;
        this.adcode = adcode;
        this.name = name;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (loader.fenceUrl == null || loader.fenceUrl.isEmpty() || loader.dir == null) {
            return;
        }
        File target = new File(loader.dir, adcode + name);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(loader.fenceUrl + adcode + name).openConnection();
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                connection.disconnect();
            }
            loader.fenceFile = target;
            loader.loadFence(target);
        } catch (Exception e) {
            loader.requested = false;
        }
    }
}

// Stand-in for a piece of the closed AMap location SDK (its fence loader), which no registry here serves.
package app.tasks;

import app.media.worker.WorkHandler;
import com.amap.location.support.bean.location.AmapLocation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the fence file kept in dir (named per adcode when useAdcode is set) once a first fix came,
 * and has it downloaded from fenceUrl once on its work handler.
 */
public class FenceLoader {
    public String taskTag;
    public File dir;
    public File fenceFile;
    public String fenceUrl;
    public boolean adcodeNames;
    public volatile AmapLocation firstLocation;
    public volatile boolean requested;
    public WorkHandler workHandler;
    public volatile List<String> fences = new ArrayList<>();

    public boolean useAdcode() {
        return adcodeNames;
    }

    /** The content of a file in dir, or null when it cannot be read. */
    public String readFile(String name) {
        File file = new File(dir, name);
        fenceFile = file;
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Keeps the fences of a fence file, one per line. */
    public void loadFence(File file) {
        try {
            fences = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            fences = new ArrayList<>();
        }
    }
}

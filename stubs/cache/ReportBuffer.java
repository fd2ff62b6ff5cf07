// Stand-in for a piece of the closed AMap location SDK (its report cache), which no registry here serves.
package cache;

import android.os.Handler;

import java.io.File;
import java.util.LinkedList;

/** Reports kept in memory and flushed, encrypted with key, to file every minute while open. */
public class ReportBuffer {
    public final LinkedList<CacheRecord> records = new LinkedList<>();
    public volatile boolean closed;
    public volatile boolean dirty;
    public String key;
    public File file;
    public Handler handler;
    public Runnable flushTask;
}

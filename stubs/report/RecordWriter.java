// Stand-in for a piece of the closed AMap location SDK (its track recorder), which no registry here serves.
package report;

import java.util.LinkedList;

/** Track points kept in memory and flushed to file every minute while open. */
public class RecordWriter {
    public final LinkedList points = new LinkedList();
    public volatile boolean closed;
    public volatile boolean dirty;
    public Object file;
    public Object handler;
    public Object flushTask;
}

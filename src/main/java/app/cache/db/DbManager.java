/*
 * Buffers records or report entries in memory and hands them off in batches, either writing them
 * to a database store through flush or passing them to an UploadPolicy through dispatch. start
 * builds a message session on the given looper and moves state from 0 to 1; post routes entries
 * onto that looper, and stop or cancel move state to 2, hand off the buffer or message the looper,
 * then drop the session. A read-write lock guards state and session; a batch closes at a size
 * threshold, otherwise one delayed message 2 is scheduled for it.
 */
package app.cache.db;



import app.dispatch.TaggedDispatcher;

import app.engine.TaggedHolder;

import app.json.JsonString;

import app.galretec.util.ApsLocator;

import logging.Logger;

import app.media.worker.LooperHolder;

import app.report.Entry;
import app.report.UploadPolicy;

import app.storage.StorageException;

import android.os.Looper;

import com.google.crypto.tink.shaded.protobuf.r0_2;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class DbManager {

    // 0 ready, 1 working, 2 closed
    public int state = 0;

    /**
     * Holds the UploadPolicy given to start; flush reads it as a TaggedDispatcher whose target
     * leads to the store.
     */
    public Object config;
    /**
     * A ReentrantReadWriteLock: state changes take the write lock, while readers of session take
     * the read lock.
     */
    public Object lock;
    /**
     * The TaggedHolder built in start; null before start and after stop or cancel, which makes
     * post drop entries.
     */
    public Object session;

    /**
     * State starts at 0, so start is allowed once; nothing in this class sets it back to 0 after
     * stop or cancel.
     */
    public DbManager() {
        state = 0;
        lock = new ReentrantReadWriteLock();
        pendingItems = new ArrayList<>();
    }

    // Leaves every field at its default value.
    public DbManager(int i) {}

    public void cancel() {
        ReentrantReadWriteLock lock = (ReentrantReadWriteLock) this.lock;
        lock.writeLock().lock();
        try {
            if (state != 1) return;
            state = 2;
            TaggedHolder holder = (TaggedHolder) session;
            holder.removeAllCallbacks();
            // On the looper thread the buffer is dispatched at once; from any other thread message
            // 3 is sent instead so the handoff runs on the looper.
            if (Looper.myLooper() == ((LooperHolder) holder.extra).looper) {
                dispatch(); config = null;
            }
            else holder.sendMessage(3);
            session = null;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /* ---------------------- 外部调用 ------------------------------- */

    public void post(Entry entry) {
        ReentrantReadWriteLock lock = (ReentrantReadWriteLock) this.lock;
        try {
            lock.readLock().lock();
            // Entries posted before start or after stop or cancel are silently dropped.
            if (session == null) return;
            TaggedHolder holder = (TaggedHolder) session;
            if (Looper.myLooper() == ((LooperHolder) holder.extra).looper) addEntry(entry);
            else holder.sendMessageWithObject(1, entry);
        } finally {
            lock.readLock().unlock();
        }
    }

    public void start(UploadPolicy business, LooperHolder looper) {
        // Only looper is checked; a null business passes and fails later when a cast config is
        // used.
        if (looper == null) throw new RuntimeException("business 和 looper 都不能为 null");
        ReentrantReadWriteLock lock = (ReentrantReadWriteLock) this.lock;
        try {
            lock.writeLock().lock();
            // A second start, or one after stop or cancel, returns without touching the session.
            if (state != 0) return ;
            config = business; session = r0_2.c.a(looper, new JsonString(this, 6));
            // Message 4 is sent only when the caller is not already on the session's looper.
            if (Looper.myLooper() != looper.looper) ((TaggedHolder) session).sendMessage(4);
            state = 1;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void stop() {
        ReentrantReadWriteLock lock = (ReentrantReadWriteLock) this.lock;
        lock.writeLock().lock();
        try {
            if (state != 1) return;
            state = 2;
            TaggedHolder holder = (TaggedHolder) session;
            holder.removeAllCallbacks();
            // Unlike cancel, stop writes pending records to the store; entries batched under an
            // UploadPolicy are dispatched instead.
            if (Looper.myLooper() == ((LooperHolder) holder.extra).looper) {
                // The config type decides the path: an UploadPolicy goes through dispatch,
                // anything else through flush.
                if (config instanceof UploadPolicy) dispatch();
                else flush();
            }
            else holder.sendMessage(3);
            session = null;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /* ---------------------- 直接存盘 ----------------------------- */

    public boolean flushScheduled; //是否已计划过卸载
    public long pendingBytes; //当前占用内存大小
    public Object pendingItems; //当前存储的记录

    // 加入待储存数据
    public void addItem(Record item) {
        ReentrantReadWriteLock lock = (ReentrantReadWriteLock) this.lock;
        ((ArrayList) pendingItems).add(item);
        byte[] data = item.data;
        // Each record costs its payload length plus 17, or 17 when the payload is null; a 100-byte
        // record raises 0 to 117.
        long bytes = pendingBytes + (data == null ? 17L : data.length + 17);
        // At 10240 bytes or more the pending delayed message 2 is removed and the batch is written
        // now; below that only the first item of a batch schedules message 2 after 60000 ms, and
        // flushScheduled stops further schedules.
        if ((pendingBytes = bytes) >= 10240L) {
            ApsLocator.sendStatsEvent(100802);
            try {
                lock.readLock().lock();
                TaggedHolder holder = (TaggedHolder) session;
                if (holder != null) holder.removeMessages(2);
            } finally {
                lock.readLock().unlock();
            }
            flush();
        } else if (!flushScheduled) {
            try {
                lock.readLock().lock();
                TaggedHolder holder = (TaggedHolder) session;
                if (holder != null) {
                    holder.sendDelayedMessage(2, 60000L);
                }
            } finally {
                lock.readLock().unlock();
            }
            flushScheduled = true;
        }
    }

    public void addEntry(Entry item) {
        ReentrantReadWriteLock lock = (ReentrantReadWriteLock) this.lock;
        ((ArrayList) pendingItems).add(item);
        // Same batching as addItem, except that the size of each entry, the threshold and the
        // delay all come from the UploadPolicy.
        if ((pendingBytes += item.size()) >= ((UploadPolicy) config).maxCacheSize()) {
            try {
                lock.readLock().lock();
                TaggedHolder holder = (TaggedHolder) session;
                if (holder != null) holder.removeMessages(2);
            } finally {
                lock.readLock().unlock();
            }
            //查看时机是否成熟
            dispatch();
        } else if (!flushScheduled) {
            try {
                lock.readLock().lock();
                TaggedHolder holder = (TaggedHolder) session;
                if (holder != null) {
                    holder.sendDelayedMessage(2, ((UploadPolicy) config).maxCacheDelay());
                }
            } finally {
                lock.readLock().unlock();
            }
            flushScheduled = true;
        }
    }

    public void flush() {
        flushScheduled = false;
        TaggedDispatcher dispatcher = (TaggedDispatcher) config;
        long bytes = pendingBytes;
        DbConnection ch = (DbConnection) dispatcher.target;
        SessionTask holder = (SessionTask) ch.task;
        // Free space in the store first when the write would make it too large
        if (bytes >= 4611686018427387903L || holder.primaryBytes + holder.secondaryBytes + bytes >= 10485760L) {
            // At least 204800 bytes are freed; a first evict with false runs, and only a shortfall
            // goes to a second evict with true, e.g. 150000 freed leaves 54800.
            long max = Math.max(204800, bytes);
            try {
                long freed = holder.evict(max, false);
                if (freed < max) holder.evict(max - freed, true);
            } catch (Exception ex) {
                Logger.error("DbManager", ex);
                ((ArrayList) pendingItems).clear(); pendingBytes = 0;
                return;
            }
        }
        TaggedDispatcher cmd = (TaggedDispatcher) config;
        ArrayList items = (ArrayList) pendingItems;
        if (items != null && items.size() != 0) {
            ch = (DbConnection) cmd.target;
            holder = (SessionTask) ch.task;
            try {
                System.currentTimeMillis();
                ArrayList<RecordSize> list = new ArrayList();
                long bytes0 = 0, bytes1 = 0;
                for (Object entry : items) {
                    RecordSize size = new RecordSize(0);
                    Record item = (Record) entry;
                    byte[] data = item.data;
                    size.size = data == null ? 17L : data.length + 17;
                    list.add(size);
                    // Type 0 records count toward primaryBytes and all other types toward
                    // secondaryBytes, and those totals feed the eviction check in the next flush.
                    if (item.type == 0) bytes0 += size.size;
                    else bytes1 += size.size;
                }
                holder.database.insertAll("base", list);
                holder.primaryBytes += bytes0;
                holder.secondaryBytes += bytes1;
            } catch (StorageException ex) {
                // A StorageException triggers recover; other exceptions are only logged, and the
                // batch is cleared in both cases.
                holder.recover();
            } catch (Exception ex) {
                Logger.warn("DbManager", Logger.describe(ex));
            }
        }
        ((ArrayList) pendingItems).clear(); pendingBytes = 0;
    }

    public void dispatch() {
        flushScheduled = false;
        ArrayList items = (ArrayList) pendingItems;
        UploadPolicy policy = (UploadPolicy) config;
        // When isReady rejects the pending size, the entries are cleared without being uploaded.
        if (policy.isReady(pendingBytes)) policy.upload(items);
        items.clear(); pendingBytes = 0;
    }
}

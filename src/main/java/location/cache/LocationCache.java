/*
 * Process-wide synchronized list of cached locations with the newest first, plus a separately held
 * last location whose a equals "gps". Plain add goes through offerLocation, which copies only
 * CachedAmapLocation values whose j() is 4 into a new CachedAmapLocation and passes the copy to
 * pushLocation. pushLocation drops a repeat of the last accepted position and anything arriving
 * within 4000 ms of the previous insert, then trims the list to maxSize. takeUpTo drains entries
 * from the front, and takeFreshGpsLocation hands out a copy of the held gps location once and
 * clears it.
 */
package location.cache;

import com.amap.location.support.bean.location.AmapLocation;
import app.location.cached.CachedAmapLocation;

import java.util.ArrayList;

public final class LocationCache extends ArrayList<AmapLocation> {
    public static LocationCache instance;
    /**
     * Starts at creation time, so a push within 4000 ms of the first getInstance call is dropped.
     */
    public long lastAddTime;
    /**
     * getInstance sets this to 5; pushLocation trims the list to this many entries, and a negative
     * value turns trimming off.
     */
    public int maxSize;
    /**
     * Its scaled position is what pushLocation compares against to drop repeats.
     */
    public CachedAmapLocation lastAccepted;
    /**
     * Replaced by each non-cached location whose a equals "gps", and cleared when
     * takeFreshGpsLocation hands it out.
     */
    public AmapLocation gpsLocation;

    public final synchronized boolean offerLocation(AmapLocation amapLocation) {
        if (amapLocation instanceof CachedAmapLocation) {
            // For any other j() value nothing is stored and the method returns false.
            if (((CachedAmapLocation) amapLocation).j() == 4) {
                CachedAmapLocation cachedAmapLocation = new CachedAmapLocation();
                cachedAmapLocation.a = amapLocation.a;
                cachedAmapLocation.d = amapLocation.d;
                cachedAmapLocation.r(amapLocation.g);
                cachedAmapLocation.q(amapLocation.f);
                cachedAmapLocation.k = amapLocation.k;
                // The copy is a new object, so later changes to the incoming location's fields do
                // not reach the cache.
                cachedAmapLocation.B = "1";
                try {
                    cachedAmapLocation.c = Integer.parseInt("1");
                } catch (Exception unused) {
                }
                return pushLocation(cachedAmapLocation);
            }
        } else if (amapLocation != null) {
            // A gps location is held apart and never added to the list, so this path always
            // returns false.
            if ("gps".equals(amapLocation.a)) {
                this.gpsLocation = amapLocation;
                return false;
            }
        }
        return false;
    }

    /**
     * Removes and returns up to i entries from the front, newest first. An i of 0 or less, or an
     * empty cache, gives an empty list; for example, with 5 entries and i = 3, the three newest
     * are returned and two remain.
     */
    public final synchronized ArrayList takeUpTo(int i) {
        ArrayList arrayList = new ArrayList();
        for (int i2 = 0; size() > 0 && (i2 < i); i2++) {
            AmapLocation amapLocation = (AmapLocation) get(0);
            if (i2 >= i) {
                break;
            }
            arrayList.add(amapLocation);
            remove(amapLocation);
        }
        return arrayList;
    }

    public LocationCache(int i) {
        super(i);
    }

    /**
     * Lazily creates the single instance with capacity and maxSize 5. Synchronizing on the class
     * means concurrent first calls get the same instance.
     */
    public static synchronized LocationCache getInstance() {
        if (instance == null) {
            LocationCache locationCache = new LocationCache(5);
            locationCache.maxSize = 5;
            locationCache.lastAccepted = null;
            locationCache.lastAddTime = System.currentTimeMillis();
            instance = locationCache;
        }
        return instance;
    }

    /**
     * Not synchronized itself; offerLocation calls it while holding this object's lock.
     */
    public final boolean pushLocation(CachedAmapLocation cachedAmapLocation) {
        AmapLocation amapLocation = this.lastAccepted;
        if (amapLocation != null) {
            // Positions are compared after multiplying f and g by 1e7 and truncating to int, so
            // values that differ only past the seventh decimal place count as a repeat. For
            // example, 39.12345671 and 39.12345679 both give 391234567.
            int i = (int) (amapLocation.f * 1.0E7d);
            int i2 = (int) (amapLocation.g * 1.0E7d);
            int i3 = (int) (cachedAmapLocation.f * 1.0E7d);
            int i4 = (int) (cachedAmapLocation.g * 1.0E7d);
            if (i == i3 && i2 == i4) {
                return false;
            }
        }
        long now = System.currentTimeMillis();
        // When the call is rejected here, lastAddTime stays unchanged, so the 4000 ms window still
        // counts from the last accepted insert.
        if (now - this.lastAddTime >= 4000) {
            this.lastAddTime = now;
            // Inserts at the head through ArrayList's own add(int, E), which is not overridden, so
            // it does not loop back into offerLocation.
            add(0, cachedAmapLocation);
            int max = this.maxSize;
            synchronized (this) {
                if (max >= 0) {
                    int size = size();
                    if (size > max) {
                        // Removes entries from the tail until size equals max; for example, with
                        // max 5 and size 6 it removes index 5, the oldest entry.
                        for (int index = size - 1; index >= 0 && index > max - 1; index--) {
                            remove(index);
                        }
                    }
                }
            }
            this.lastAccepted = cachedAmapLocation;
            return true;
        }
        return false;
    }

    public final synchronized AmapLocation takeFreshGpsLocation() {
        // Each failed check below returns null and leaves the held location in place.
        if (!AmapLocation.h(this.gpsLocation)) {
            return null;
        }
        if (System.currentTimeMillis() - this.gpsLocation.d > 3000) {
            return null;
        }
        if (this.gpsLocation.i * 3.6f > 50.0f) {
            return null;
        }
        if (this.gpsLocation.k > 20.0f) {
            return null;
        }
        // A copy is returned and the field is cleared, so each held gps location is handed out at
        // most once.
        AmapLocation amapLocation = new AmapLocation(this.gpsLocation);
        this.gpsLocation = null;
        return amapLocation;
    }

    @Override // java.util.ArrayList
    public final boolean add(AmapLocation amapLocation) {
        return offerLocation(amapLocation);
    }
}

/*
 * Classifies where a fix came from and records statistics events when one fix replaces another.
 * sourceType maps a fix to a code from 1 to 6, or 0 when unknown; recordJump turns a pair of codes
 * into an event, adds events for large f0_2.a values between the two fixes, and keeps the times of
 * the last ten jumps in frequencyWindow to flag bursts. isTimeJump and isStraightLine are
 * stateless checks on two and three fixes.
 */
package app.gnss3;

import android.os.SystemClock;

import app.galretec.util.ApsLocator;
import app.location.cached.CachedAmapLocation;
import logging.Logger;
import app.math.MathUtil;

import com.amap.location.support.bean.location.AmapLocation;
import com.google.crypto.tink.shaded.protobuf.f0_2;

import java.util.LinkedList;

public final class LocationJumpDetector {
    public static final Object lock = new Object();
    public AmapLocation lastLocation;
    public AmapLocation previousLocation;
    public SharedInstance frequencyWindow;
    public static volatile LocationJumpDetector instance;

    /**
     * Codes: indoor 6, gps 5, network with source new 1, mem 3, file or wifioff 4; 2 is never
     * returned, and a network fix must be a CachedAmapLocation.
     */
    public static int sourceType(AmapLocation location) {
        if (location == null) {
            return 0;
        }
        String type = location.a;
        if ("indoor".equals(type)) {
            return 6;
        }
        if ("gps".equals(type)) {
            return 5;
        }
        if (!"network".equals(type)) {
            Logger.error("locJumpStatisticsUtil", "unknow type " + type);
            return 0;
        }
        String source = ((CachedAmapLocation) location).source;
        if ("new".equals(source)) {
            return 1;
        }
        if ("mem".equals(source)) {
            return 3;
        }
        if ("file".equals(source) || "wifioff".equals(source)) {
            return 4;
        }
        return 0;
    }

    public void recordJump(AmapLocation location0, AmapLocation location1) {
        int source0 = sourceType(location0);
        int source1 = sourceType(location1);
        // Pairs with an unknown side send nothing. Example: gps then new gives
        // (1-1)+(5-1)*6+100120 = 100144; codes 1 to 6 span 100120 to 100155.
        if (source0 != 0 && source1 != 0) {
            long statId = (source1 - 1) + (source0 - 1) * 6 + 100120;
            ApsLocator.sendStatsEvent((int) statId);
            double distance = f0_2.a(location0.g, location0.f, location1.g, location1.f);
            if (distance > 50000.0) {
                ApsLocator.sendStatsEvent(100701);
            } else if (distance > 5000.0) {
                ApsLocator.sendStatsEvent(100700);
            }
            SharedInstance sharedInstance = frequencyWindow;
            // The window holds at most ten times; the oldest is dropped before adding.
            if (((LinkedList) sharedInstance.listener).size() == 10) {
                ((LinkedList) sharedInstance.listener).removeFirst();
            }
            long now = SystemClock.elapsedRealtime();
            ((LinkedList) sharedInstance.listener).add(Long.valueOf(now));
            // Ten jumps within 60000 ms of elapsed time flag a burst.
            if (((LinkedList) sharedInstance.listener).size() == 10 && now - (Long) ((LinkedList) sharedInstance.listener).get(0) < 60000L) {
                Logger.info("locJumpStatisticsUtil", "jump frequently");
                ApsLocator.sendStatsEvent(100702);
            }
        }
    }

    public static boolean isTimeJump(AmapLocation previous, AmapLocation current) {
        long previousTime = previous.e("jumpTime", -1L);
        // Seconds between the jumpTime extras, by integer division; only 1 to 15 are checked, e.g.
        // 10000 and 15000 give 5.
        long elapsed = (current.e("jumpTime", -1L) - previousTime) / 1000L;
        if (elapsed > 15 || elapsed <= 0) {
            return false;
        }
        double distanceMeters = f0_2.a(previous.g, previous.f, current.g, current.f) * 3.6;
        // True when f0_2.a times 3.6 per second reaches 1200; a value of 2000 over 5 seconds gives
        // 1440, so true.
        return !(distanceMeters / (double) elapsed < 1200.0);
    }

    public static boolean isStraightLine(AmapLocation location0, AmapLocation location1, AmapLocation location2) {
        // Both legs need an f0_2.a value of at least 1000.
        if (f0_2.a(location0.g, location0.f, location1.g, location1.f) < 1000.0
                || f0_2.a(location1.g, location1.f, location2.g, location2.f) < 1000.0) {
            return false;
        }
        double px = Math.toRadians(location0.g);
        double py = MathUtil.project(Math.toRadians(location0.f));
        double qx = Math.toRadians(location1.g);
        double qy = MathUtil.project(Math.toRadians(location1.f));
        double rx = Math.toRadians(location2.g);
        double ry = MathUtil.project(Math.toRadians(location2.f));
        double abx = px - qx;
        double aby = py - qy;
        double cbx = rx - qx;
        double cby = ry - qy;
        // Angle at the middle fix between the legs to the first and third fix, using radians of g
        // and projected f; the cosine is clamped to [-1, 1] before acos.
        double dotProduct = abx * cbx + aby * cby;
        double magnitude = Math.sqrt(abx * abx + aby * aby) * Math.sqrt(cbx * cbx + cby * cby);
        double cosValue = dotProduct / magnitude;
        double angle = cosValue > 1.0 ? 0.0 : cosValue < -1.0 ? Math.PI : Math.acos(cosValue);
        angle = Math.toDegrees(angle);
        if (angle > 180.0) {
            angle = 360.0 - angle;
        }
        // True when that angle is at most 10 degrees, so the third fix heads back along the first
        // leg.
        return !(angle > 10.0);
    }
}

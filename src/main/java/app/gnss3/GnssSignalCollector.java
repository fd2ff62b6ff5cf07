/*
 * Packs each GNSS clock callback, together with its satellite list, into a FlatBuffers table,
 * compresses it, Base64-encodes it and hands the bytes to ApsLocator under event 100713. The field
 * kind, fixed by the chosen constructor, decides between doing this (kind 1) and ignoring the
 * callback (kind 0), and status changes are always ignored.
 */
package app.gnss3;

import android.os.SystemClock;

import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.google.flatbuffers.FlatBufferBuilder;

import java.util.List;

import serialization.GnssBuilderUtils;
import logging.Logger;
import app.device.AppUtils;
import app.executor.StringUtils;
import app.galretec.util.ApsLocator;
import app.location2.GnssListener;
import versions.GnssVersion;

/**
 * Serializes GNSS clock callbacks into a flat buffer and logs them;
 * the no-argument instance ignores the callbacks.
 */
public final class GnssSignalCollector implements GnssListener {
    /**
     * 0 from the no-argument constructor and 1 from the one-argument constructor; any value other
     * than 0 takes the serializing branch in onClockChanged.
     */
    public final int kind;

    public GnssSignalCollector() {
        kind = 0;
    }

    public GnssSignalCollector(GnssBuilderUtils builderUtils) {
        kind = 1;
    }

    @Override
    public void onClockChanged(List satellites, AmapGnssClock clock) {
        switch (kind) {
            case 0:
                break;
            default:
                try {
                    FlatBufferBuilder builder = new FlatBufferBuilder();
                    int satellitesVec = GnssBuilderUtils.buildSatelliteList(builder, satellites);
                    int clockOffset = GnssBuilderUtils.buildClock(builder, clock);
                    int version = GnssVersion.version;
                    // Four slots: 0 wall-clock ms, 1 elapsed realtime ms, 2 satellite vector, 3
                    // clock; an offset is added only when its builder returned a positive value,
                    // so a missing part leaves its slot at the default.
                    builder.startTable(4);
                    builder.addLong(0, System.currentTimeMillis(), 0L);
                    builder.addLong(1, SystemClock.elapsedRealtime(), 0L);
                    if (satellitesVec > 0) {
                        builder.addOffset(2, satellitesVec, 0);
                    }
                    if (clockOffset > 0) {
                        builder.addOffset(3, clockOffset, 0);
                    }
                    int endOffset = builder.endTable();
                    builder.finish(endOffset);
                    byte[] bs = builder.sizedByteArray();

                    byte[] bytes = StringUtils.compress(bs);
                    String encoded = AppUtils.encodeToBase64String(bytes);
                    // A blank encoding is not sent to the sink.
                    if (!StringUtils.isBlank(encoded)) {
                        ApsLocator.logBytesToSink(100713, encoded.getBytes());
                    }
                } catch (Exception e) {
                    // Any failure while building or encoding is logged, and nothing reaches the
                    // sink for that update.
                    Logger.error("GnssSignalCollector", e);
                }
                break;
        }
    }

    @Override
    public void onStatusChanged(int status) {
    }
}

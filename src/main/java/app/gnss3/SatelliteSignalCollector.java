/*
 * Packs each satellite-status callback into a three-slot FlatBuffers table, compresses and
 * Base64-encodes it and hands the bytes to ApsLocator under event 100712. kind, fixed by the
 * constructor, decides between doing this (kind 1) and ignoring the callback (kind 0), while
 * first-fix, start and stop callbacks are always ignored.
 */
package app.gnss3;

import android.os.SystemClock;

import com.google.flatbuffers.FlatBufferBuilder;

import java.util.List;

import versions.GnssVersion;
import serialization.GnssBuilderUtils;
import logging.Logger;
import app.device.AppUtils;
import app.executor.StringUtils;
import app.galretec.util.ApsLocator;
import app.location2.SatelliteListener;

/**
 * Serializes satellite callbacks into a flat buffer and logs them;
 * the no-argument instance ignores the callbacks.
 */
public final class SatelliteSignalCollector implements SatelliteListener {
    /**
     * 0 from the no-argument constructor and 1 from the other; any nonzero value serializes.
     */
    public final int kind;

    public SatelliteSignalCollector() {
        kind = 0;
    }

    public SatelliteSignalCollector(GnssBuilderUtils builderUtils) {
        kind = 1;
    }

    @Override
    public void onFirstFix(int timeToFirstFix) {
    }

    @Override
    public void onSatelliteChanged(int flags, float value, List satellites) {
        switch (kind) {
            case 0:
                break;
            default:
                // A null or empty list is dropped before any buffer is built, so nothing is logged
                // for it.
                if (satellites != null && satellites.size() > 0) {
                    try {
                        FlatBufferBuilder builder = new FlatBufferBuilder();
                        int satellitesVec = GnssBuilderUtils.buildSatelliteInfo(builder, satellites);
                        int version = GnssVersion.version;
                        // Slots: 0 wall-clock ms, 1 elapsed realtime ms, 2 satellite vector, the
                        // last added only when buildSatelliteInfo returns a positive offset.
                        builder.startTable(3);
                        builder.addLong(0, System.currentTimeMillis(), 0L);
                        builder.addLong(1, SystemClock.elapsedRealtime(), 0L);
                        if (satellitesVec > 0) {
                            builder.addOffset(2, satellitesVec, 0);
                        }
                        int endOffset = builder.endTable();
                        builder.finish(endOffset);
                        byte[] bs = builder.sizedByteArray();
                        // The buffer is compressed and then Base64-encoded, so the sink receives
                        // text bytes; a blank result is skipped.
                        byte[] bytes = StringUtils.compress(bs);
                        String encoded = AppUtils.encodeToBase64String(bytes);
                        if (!StringUtils.isBlank(encoded)) {
                            ApsLocator.logBytesToSink(100712, encoded.getBytes());
                        }
                    } catch (Exception e) {
                        // Failures are logged and the callback returns without sending anything.
                        Logger.error("GnssSignalCollector", e);
                    }
                }
                break;
        }
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onStopped() {
    }
}

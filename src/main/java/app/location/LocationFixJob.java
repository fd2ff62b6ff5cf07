/*
 * Runs one step of a location request as a no-argument task, with mode choosing the step. The
 * deadline step ends an unfinished request as "timeout". The guarded step runs a commit step,
 * records anything it throws, and rethrows only fatal errors. The commit step takes the request's
 * pending fix and checks three things: the request's generation still matches the requester's, the
 * checker's function returns true, and a location permission is granted. It then writes a snapshot
 * map to the store and finishes the request with a status that appears in LocationStatus.STATUSES.
 */
package app.location;

import app.diagnostics.DiagnosticsRecorder;
import app.engine.TaggedHolder;
import app.runtime.LocationSnapshotStore;
import app.runtime.RuntimeSupport;

import android.content.Context;

import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

public final class LocationFixJob implements Function0 {

    // 0: deadline reached, 1: guarded commit, otherwise: commit the pending fix
    public final int mode;

    /**
     * Supplies the current generation, the permission checker, the snapshot store and finish().
     */
    public final LocationRequester requester;

    /**
     * The request this job acts on; the commit step reads its fix and then clears it.
     */
    public final LocationRequest request;

    public LocationFixJob(LocationRequester requester, LocationRequest request, int mode) {
        this.mode = mode;
        this.requester = requester;
        this.request = request;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        Unit u = Unit.INSTANCE;
        switch (mode) {
            case 0: {
                LocationRequester requester = this.requester;
                LocationRequest request = this.request;
                try {
                    // Only an unfinished request is ended as a timeout; once finished is set, the
                    // deadline does nothing.
                    if (!request.finished) {
                        requester.finish(request, "timeout", null, null, null, true);
                    }
                } catch (Throwable e) {
                    // Fatal errors are recorded as crashes and rethrown; any other throwable is
                    // only recorded, and the job still returns Unit.
                    if (RuntimeSupport.INSTANCE.isFatalError(e)) {
                        DiagnosticsRecorder.recordCrash(e, "location#deadline", null);
                        throw e;
                    }
                    DiagnosticsRecorder.recordCaught("location#deadline", e);
                }
                return u;
            }
            case 1: {
                // The commit runs as a separate mode-2 job so that any throwable from it goes
                // through the same record-and-rethrow-if-fatal handling as the deadline.
                Function0 commit = new LocationFixJob(this.requester, this.request, 2);
                try {
                    commit.invoke();
                } catch (Throwable e) {
                    if (RuntimeSupport.INSTANCE.isFatalError(e)) {
                        DiagnosticsRecorder.recordCrash(e, "location#commit", null);
                        throw e;
                    }
                    DiagnosticsRecorder.recordCaught("location#commit", e);
                }
                return u;
            }
            default: {
                LocationRequester locationRequester = this.requester;
                TaggedHolder checker = locationRequester.permissionChecker;
                // The checker pairs a Context, used for the permission checks, with a function
                // that returns a Boolean.
                Context context = (Context) checker.first;
                LocationRequest request = this.request;
                LocationFix fix = request.fix;
                if (fix != null) {
                    double accuracy = fix.accuracyMeters;
                    // The fix is cleared before the generation check, so each pending fix is
                    // consumed once, even when it is stale and dropped.
                    request.fix = null;
                    // a fix from an older generation is dropped silently
                    if (request.generation == locationRequester.generation) {
                        boolean foreground = false;
                        try {
                            // If the function throws, foreground stays false and the request ends
                            // as "cancelled".
                            foreground = (Boolean) ((Function0) checker.second).invoke();
                        } catch (Throwable th) {
                        }
                        if (!foreground) {
                            locationRequester.finish(request, "cancelled", null, null, null, true);
                        } else {
                            boolean permitted = false;
                            try {
                                // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the
                                // permission is granted; a throw counts as denied.
                                permitted = context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0;
                            } catch (Throwable th2) {
                            }
                            if (!permitted) {
                                try {
                                    // Coarse permission is checked only when fine is not granted;
                                    // either one lets the commit go on.
                                    permitted = context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0;
                                } catch (Throwable th3) {
                                }
                            }
                            if (!permitted) {
                                locationRequester.finish(request, "permission", null, null, null, true);
                            } else {
                                boolean precisePermission = false;
                                try {
                                    // Fine permission is checked again to label the snapshot. For
                                    // example, with only coarse granted, permitted becomes true
                                    // from the second check and the precision is "coarse".
                                    precisePermission = context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0;
                                } catch (Throwable th4) {
                                }
                                Long ttlSec = request.ttlSec;
                                // Speed is always written as 0.0, and ttlSec comes from the
                                // request, not from the fix.
                                Map snapshot = MapsKt.mapOf(new Pair[]{
                                        new Pair("latitudeWgs84", fix.latitude),
                                        new Pair("longitudeWgs84", fix.longitude),
                                        new Pair("accuracyMeters", Double.valueOf(accuracy)),
                                        new Pair("speedMetersPerSecond", Double.valueOf(0.0d)),
                                        new Pair("capturedAtMs", fix.timeMs),
                                        new Pair("ttlSec", ttlSec),
                                        new Pair("permissionPrecision", precisePermission ? "precise" : "coarse")});
                                try {
                                    ((LocationSnapshotStore) locationRequester.scheduler.target).write(snapshot);
                                } catch (Throwable th5) {
                                    // A store that throws ends the request as "write_failed" but
                                    // still reports the fix's error code, type and accuracy, then
                                    // returns before the "ok" finish.
                                    locationRequester.finish(request, "write_failed", fix.errorCode, fix.locationType, accuracy, true);
                                    return u;
                                }
                                locationRequester.finish(request, "ok", fix.errorCode, fix.locationType, accuracy, true);
                            }
                        }
                    }
                }
                // A missing fix or an older generation reaches here without calling finish.
                return u;
            }
        }
    }
}

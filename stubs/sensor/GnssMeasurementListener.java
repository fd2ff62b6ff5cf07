// Stand-in for a piece of the closed AMap location SDK (the raw measurement collector's callback),
// which no registry here serves.
package sensor;

import android.location.GnssMeasurementsEvent;

import app.gnss.CollectionController;

/** Keeps the newest measurement epoch while its controller runs a full collection. */
public final class GnssMeasurementListener extends GnssMeasurementsEvent.Callback {
    public final CollectionController controller;
    public volatile GnssMeasurementsEvent lastEvent;

    public GnssMeasurementListener(CollectionController controller) {
        this.controller = controller;
    }

    @Override
    public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
        if (controller.started && !controller.paused && controller.fullCollect) {
            lastEvent = event;
        }
    }
}

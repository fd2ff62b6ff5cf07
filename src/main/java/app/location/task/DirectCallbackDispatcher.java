package app.location.task;

import app.engine.RequestOp;

public final class DirectCallbackDispatcher implements TaskDispatcher {
    public final IodSatelliteListener callback;

    public DirectCallbackDispatcher(IodSatelliteListener callback) {
        this.callback = callback;
    }

    /**
     * Op 17 runs synchronously on the calling thread, with no executor involved.
     */
    @Override
    public final void dispatch(IodSatelliteListener task) {
        new RequestOp(17, this, task, false).run();
    }
}

// Stand-in for a piece of the closed AMap location SDK (the host of its main thread: what the engine
// hands its listeners and session to), which no registry here serves.
package app.locator;

import android.os.Handler;

import app.plugin.PluginHolder;
import app.storage.LocationParams;
import session.SessionTask;

/**
 * The engine's host. LocationThread fills it on the "alocmain" thread: its handler, the collector
 * hub's holder, the session, and started once all is set up; params is the listener of the app's
 * fixes and satelliteListener the listener of the start.
 */
public final class CodecFormat {
    public volatile Handler handler;
    public volatile PluginHolder pluginHolder;
    public volatile SessionTask session;
    public LocationParams params;
    public volatile boolean started;
    public IodSatelliteListener satelliteListener;
}

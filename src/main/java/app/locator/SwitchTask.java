/*
 * Applies one runtime switch, chosen by the type given at construction. Type 0 sets a location
 * scene. It reports the scene and stores it as a byte in the hub's SyncState. It also retunes
 * GNSS, sensor and request settings when the scene moves into or out of the navigation group,
 * which it tracks in r0_2.l. Type 1 forwards arg to JsonNull.handleEvent. Any other type sets the
 * SensorController mode to arg.
 */
package app.locator;

import app.gnss.SyncState;
import app.location.client.OnlineLocationClient;
import app.sensor2.SensorController;

import com.google.crypto.tink.shaded.protobuf.r0_2;

import command.CommandConfig;

import app.config.BuildConfig;

import gnss.location.GnssLocationProvider;

import nlp.JsonNull;

import location.service.LocationHub;

import logging.Logger;

import media.settings.PeriodicTask;

import org.json.JSONObject;

import request.NetworkRequestManager;

import sensor.SensorDefaults;

import service.ServiceHolder;

import tracking.IodTracker;

public final class SwitchTask implements Runnable
{
	
	public final Object instance;
	public final int arg;
	public final int type;
	
	public SwitchTask(
		Object obj,int arg,int type
	){
		this.type=type;
		this.instance=obj;
		this.arg=arg;
	}
	
	@Override
	public final void run() {
		switch(this.type){
			case 0:
				int scene=this.arg;
				CommandConfig.report("loc_scene", scene, 0);
				try {
					JSONObject json = new JSONObject();
					json.put("loc_scene", scene);
					LocationHub hub = ServiceHolder.instance().hub;
					if(hub!=null){
						// The scene goes through JSON as a string, and parseByte rejects values
						// outside -128..127. For example, 200 is logged as an error and the state
						// is left unchanged.
						String optString = json.optString("loc_scene", "0");
						SyncState syncState = (SyncState)((LocationHub)hub.second).second;
						if (optString != null && !optString.equals("")) {
							try {
								syncState.state = Byte.parseByte(optString);
							} catch (Exception e) {
								Logger.error("colconfig", e);
							}
						}
					}
				} catch (Exception e) {
				}
				int i = this.arg;
				// Scenes 5, 6, 7 and 11 count as navigation.
				boolean naviFlag=i==5||i==11||i==6||i==7;
				// The XOR is true only when the navigation state changes. For example, moving from
				// scene 5 to 6 keeps it true and skips retuning.
				if(naviFlag^r0_2.l){
					OnlineLocationClient client=((CodecFormat)this.instance).session.client;
					GnssLocationProvider gnssLocationProvider=client.locator;
					boolean naviMode=naviFlag;
					// Navigation uses a 5000 ms interval and 1200 minimum distance; other scenes
					// use 10000 and 10000.
					gnssLocationProvider.gpsIntervalMs=naviMode?5000:10000;
					gnssLocationProvider.gpsMinDistanceMs=naviMode?1200:10000;
					gnssLocationProvider.locationAlgo.enabled=naviMode;
					// This gives 900 in navigation and 4500 otherwise.
					SensorDefaults.scaleFactor=(naviMode?1000:5000)*0.9f;
					NetworkRequestManager requestManager = client.requestManager;
					requestManager.requested = naviMode;
					if(BuildConfig.isFeatureEnabled()){
						((IodTracker)requestManager.tracker.target).scenesEnabled=naviMode;
						PeriodicTask periodicTask = requestManager.resultHandler;
						// The timeout follows CommandConfig.naviEnabled, not the scene: 3000 when
						// that flag is set, otherwise 10000.
						periodicTask.timeoutMs = CommandConfig.naviEnabled ? 3000 : 10000;
					}
					CommandConfig.report("cmdnavi", naviMode?1:0, 0);
				}
				// Stored every time, so the next call compares against this scene.
				r0_2.l = naviFlag;
				break;
			case 1:
				((JsonNull)this.instance).handleEvent(this.arg);
				break;
			default:
				SensorController.setMode((SensorController)this.instance, this.arg);
				break;
		}
	}
}

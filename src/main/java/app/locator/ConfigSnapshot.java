/*
 * Plain holder for the identifiers, settings objects and lite flag that LocationThread reads once
 * on its looper thread to fill the global configuration.
 */
package app.locator;

import com.loc.m_2;
import com.loc.n;

public final class ConfigSnapshot
{
	public String adiu;
	public String license;
	public String tid;
	public String oaid;
	public String appkey;
	public m_2 mLocationSettings;
	public n networkConfig;
	public boolean lite;
	
	/**
	 * Shallow copy: the two settings objects are shared by reference, so changes made inside them
	 * show through both snapshots.
	 */
	@Override
	public final ConfigSnapshot clone() {
		ConfigSnapshot configSnapshot = new ConfigSnapshot();
		configSnapshot.adiu = this.adiu;
		configSnapshot.license = this.license;
		configSnapshot.tid = this.tid;
		configSnapshot.oaid = this.oaid;
		configSnapshot.appkey = this.appkey;
		configSnapshot.mLocationSettings = this.mLocationSettings;
		configSnapshot.networkConfig = this.networkConfig;
		configSnapshot.lite = this.lite;
		return configSnapshot;
	}
}

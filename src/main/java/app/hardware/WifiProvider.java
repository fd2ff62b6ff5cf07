/*
 * Wraps `WifiManager` for the `WifiSource` interface. Each query catches its own exceptions, logs
 * them under "syswifiprd", and returns a fallback of 0, false, or null. In the scan flow,
 * `registerScanReceiver` stores the callback and registers `receiver` for scan-result broadcasts
 * on the Context held in `r0_2.k`. `startWifiScan` requests a scan, `getScanResults2` reads and
 * converts results while reporting timing stats, and `unregisterScanReceiver` detaches the
 * receiver.
 */
package app.hardware;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.google.crypto.tink.shaded.protobuf.r0_2;

import logging.Logger;
import app.galretec.util.ApsLocator;
import app.media.worker.LooperHolder;
import app.receivers.NetworkCallback;
import app.system.SystemServices;
import wifisource.ScanCallback;
import wifisource.WifiSource;
import wifidata.WifiInfoData;

import java.util.ArrayList;
import java.util.List;

public final class WifiProvider implements WifiSource {

	/**
	 * The same instance is registered and unregistered, so replacing it between those calls leaves
	 * the old one registered.
	 */
	public NetworkCallback receiver;
	/**
	 * Overwritten on each registration; unregistering does not clear it.
	 */
	public ScanCallback callback;

	@Override
	public  int getWifiStandard()
	{
		try{
			// `getWifiStandard` exists from API 30; older devices get 0.
			if(Build.VERSION.SDK_INT>=30)
			{
				WifiInfo connectionInfo=SystemServices.getWifiManager().getConnectionInfo();
				if(connectionInfo!=null) return connectionInfo.getWifiStandard();
			}
		}
		catch(Exception E){
			Logger.logException(E,"syswifiprd","");
		}
		return 0;
	}
	@Override
	public boolean registerScanReceiver(ScanCallback scanCallback,LooperHolder looperHolder)
	{
		callback=scanCallback;
		try{
			// From API 34 a runtime receiver must declare its export flag when registered.
			if(Build.VERSION.SDK_INT>=34)
				((Context) r0_2.k).registerReceiver(receiver,new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),Context.RECEIVER_EXPORTED);
			else
				((Context) r0_2.k).registerReceiver(receiver,new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			// True means only that registration did not throw.
			return true;
		}
		catch(Throwable E){
			Logger.logException(E,"syswifiprd","");
		}
		return false;
	}
	@Override
	public boolean isWifiEnabled2()
	{
		try{

			return SystemServices.getWifiManager().isWifiEnabled();
		}
		catch(Exception E){
			Logger.logException(E,"syswifiprd","");
		}
		return false;
	}
	@Override
	public WifiInfoData getWifiInfo()
	{
		try{
			return SystemServices.toWifiInfoData(SystemServices.getWifiManager().getConnectionInfo());
		}
		catch(Exception E){
			Logger.logException(E,"syswifiprd","");
		}
		return null;
	}
	@Override
	public List getScanResults2()
	{

		// No permission yields an empty list. A failure yields null, so callers can tell the two
		// apart.
		if(!SystemServices.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)){

			if(Logger.logConfig!=null){
				Logger.logConfig.warn("syswifiprd","getScanResults: no loc permission");
			}
			return new ArrayList();
		}
		try{
			final long startTime=System.currentTimeMillis();
			final List scanResults= SystemServices.getWifiManager().getScanResults();
			final long fetchedTime=System.currentTimeMillis();
			final ArrayList converted=SystemServices.convertScanResults(scanResults);
			final long convertedTime=System.currentTimeMillis();
			// report whether fetching and converting the scan results were slow
			if(fetchedTime-startTime>300l){
				ApsLocator.sendStatsEvent(110161);
			}else{
				ApsLocator.sendStatsEvent(110162);	
			}
			if(convertedTime-fetchedTime>100l){
				ApsLocator.sendStatsEvent(110163);
			}else{
				ApsLocator.sendStatsEvent(110164);	
			}

			return converted;
		}
		catch(Exception E){
			Logger.logException(E,"syswifiprd","");
		}
		return null;
	}
	@Override
	public boolean unregisterScanReceiver(ScanCallback scanCallback)
	{
		try{
			((Context) r0_2.k).unregisterReceiver(receiver);
		}
		catch(Throwable E){
			Logger.logException(E,"syswifiprd","");
		}
		// Always true, even when unregistering threw (e.g. the receiver was never registered).
		return true;
	}
	@Override
	public boolean isScanAlwaysAvailable2()
	{
		try
		{
			return SystemServices.getWifiManager().isScanAlwaysAvailable();
		}
		catch(Exception E){
			Logger.logException(E,"syswifiprd","");
		}
		return false;
	}
	@Override
	public boolean startWifiScan()
	{
		// Without `CHANGE_WIFI_STATE` the scan is never requested and false is returned.
		if(!SystemServices.hasPermission(Manifest.permission.CHANGE_WIFI_STATE)){
			if(Logger.logConfig!=null){
				Logger.logConfig.warn("syswifiprd","startScan: no loc permission");
			}
			return false;
		}
		try{
			return SystemServices.getWifiManager().startScan();
		}
		catch(Exception E){
			Logger.logException(E,"syswifiprd","");
		}
		return false;
	}
}

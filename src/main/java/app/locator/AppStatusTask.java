/*
 * Runs one of two background jobs, chosen by the type given at construction. Type 0 handles an app
 * foreground or background change. It touches each lazy singleton held by the shared
 * SignatureManager in r0_2.d and reports the new state. In the foreground it may reload fences. It
 * then sends one stats event chosen from the foreground and dim state. Any other type takes the
 * current Wi-Fi scan results from a provider and hands them to its callback.
 */
package app.locator;

import app.hardware.WifiProvider;
import app.galretec.util.ApsLocator;
import app.sensor.LocationDimHolder;

import com.google.crypto.tink.shaded.protobuf.r0_2;

import command.CommandConfig;

import component.BaseLocationComponent;

import fence.FenceRegistry;

import java.util.List;

import logging.Logger;

import state.SystemStateProvider;

import app.receivers.NetworkCallback;

import notifier.ScanNotifier;

import wifisource.ScanCallback;

import app.sensor.LazySingleton;

import session.SessionTask;

import signature.SignatureManager;

public final class AppStatusTask implements Runnable
{
	/**
	 * Its runtime type depends on the task type: it is cast to CodecFormat for type 0 and to
	 * NetworkCallback for every other type.
	 */
	public final Object instance;
	public final int type;
	public final boolean isForeground;
	
	public AppStatusTask(Object obj,boolean isForeground,int type){
		this.type=type;
		this.instance=obj;
		this.isForeground=isForeground;
	}
	
	@Override
	public final void run(){
		long currentTimeMillis;
		int i;
		switch(this.type){
			case 0:
				SignatureManager signatureManager = r0_2.d;
				signatureManager.getClass();
				// Every instance(s) getInstance call forces the lazy singleton to be created now,
				// so later work on this thread finds it ready.
				Logger.info("sigmgr", "retry start");
				((LazySingleton)signatureManager.d()).getInstance();
				((LazySingleton)signatureManager.e()).getInstance();
				((LazySingleton)signatureManager.getLocationService()).getInstance();
				((LazySingleton)signatureManager.c()).getInstance();
				((LazySingleton)signatureManager.f()).getInstance();
				((SystemStateProvider) r0_2.d.c()).getClass();
				LocationDimHolder dimHolder=LocationDimHolder.INSTANCE;
				if(dimHolder.isLocationDim()){
					ApsLocator.sendStatsEvent(100710);
				}
				CommandConfig.report("cmdappstatus", this.isForeground?1:0, 0);
				SessionTask session=((CodecFormat)this.instance).session;
				if(this.isForeground){
					codec.CodecFormat fence=session.client.fenceManager;
					if(fence!=null){
						r0_2.f.getClass();
						currentTimeMillis=System.currentTimeMillis();
						long lastLoadMs=fence.lastLoadMs;
						// Fences reload only when the last load is more than 20000 ms old. For
						// example, a load 15000 ms ago is skipped and one 25000 ms ago is redone.
						if(currentTimeMillis-lastLoadMs>20000){
							Logger.info("SpecificFenceManager", "foregroud notice load fence");
							fence.loader.load();
						}
						BaseLocationComponent component=(BaseLocationComponent)FenceRegistry.fences.get("2");
						// The component registered under "2" is loaded only once: it is skipped if
						// it is missing, already loaded or inactive.
						if(component!=null&&!component.loaded&&component.isActive()){
							component.load();
						}
					}
					ApsLocator.sendStatsEvent(100757);
					((SystemStateProvider) r0_2.d.c()).getClass();
					// The event code is picked by state: dim ready gives 100759, otherwise dim
					// visible gives 100760, and anything else gives 100761. The background branch
					// gives 100758.
					if(dimHolder.isDimReady()){
						i=100759;
					}else{
						((SystemStateProvider) r0_2.d.c()).getClass();
						i=dimHolder.isDimVisible()?100760:100761;
					}
				}else{
					session.getClass();
					i=100758;
				}
				ApsLocator.sendStatsEvent(i);
				return;
			default:
				boolean foreground=this.isForeground;
				WifiProvider provider = (WifiProvider)((NetworkCallback)this.instance).provider;
				List results=provider.getScanResults2();
				// A null or empty result list skips both the callback and the notifier flush.
				if(results!=null&&results.size()>0){
					ScanCallback callback=provider.callback;
					if(callback!=null){
						callback.onWifiScanResults(results,foreground);
						ScanNotifier.flush();
					}
				}
				return;
		}
	}
}

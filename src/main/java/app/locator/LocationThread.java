/*
 * HandlerThread that performs all location startup wiring on its own looper. onLooperPrepared
 * gives the host a Handler bound to this thread. It copies the ConfigSnapshot into static
 * BuildConfig fields and creates the shared objects stored in r0_2 fields. It then builds the
 * location hub with its EncoderHandler and builds the host's SessionTask with an
 * OnlineLocationClient. That client gets a request JSON filled from config and reflective lookups.
 * Later steps read statics set by earlier ones, so the order matters. The host is marked started
 * and its satellite listener is notified only at the end.
 */
package app.locator;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import app.context.AppContextHolder;
import app.device.AppUtils;
import app.dispatch.TaggedDispatcher;
import app.engine.TaggedHolder;
import app.executor.Encryptor;
import app.executor.StringUtils;
import app.gnss.TaskHandler;
import app.galretec.util.ApsLocator;
import app.location.client.OnlineLocationClient;
import app.media.worker.LooperHolder;
import app.media.worker.WorkerFactory;
import app.sensor2.GyroListener;
import app.sensor2.SensorController;

import asset.AssetUtil;

import app.tasks.BackgroundTask;

import com.google.crypto.tink.shaded.protobuf.r0_2;

import command.CommandConfig;

import app.config.BuildConfig;

import events.DelayedTask;
import events.EventBus;

import filter.LocationFilter;

import exitreason.ExitReasonHelper;

import holder.SpecificHolder;

import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import location.service.LocationHub;

import logging.Logger;

import media.encoder.EncoderConfig;
import media.encoder.EncoderHandler;

import org.json.JSONObject;

import pairing.PairingKeyFactory;

import app.plugin.PluginHolder;

import app.gnss.GnssEngine;

import receiver.AgeConfigListener;
import receiver.AgeMonitor;
import app.observe.ReceiverBinding;

import service.ServiceHolder;

import session.SessionCallback;
import session.SessionTask;

import signature.SignatureManager;

import app.storage.LocationParams;
import app.storage.MaintenanceTask;

public final class LocationThread extends HandlerThread
{
	public final Context context;
	/**
	 * Read only on the looper thread; ConfigSnapshot.clone gives the caller a copy whose field
	 * references are separate from the original's.
	 */
	public final ConfigSnapshot config;
	public final CodecFormat host;
	
	public LocationThread(CodecFormat host,Context context,ConfigSnapshot config){
		super("alocmain");
		this.host=host;
		this.context=context;
		this.config=config;
	}
	
	/**
	 * Runs once on the new "alocmain" thread before its message loop starts. Every object bound to
	 * a looper here targets this thread.
	 */
	@Override
	public final void onLooperPrepared() {
		long elapsedRealtime=SystemClock.elapsedRealtime();
		// The host's Handler is set first, so the host can post work to this thread right away.
		this.host.handler=new Handler(this.getLooper());
		Context context=this.context;
		ConfigSnapshot configSnapshot=this.config;
		Looper looper=this.getLooper();
		CopyOnWriteArraySet copyOnWriteArraySet=CommandConfig.listeners;
		if(context!=null){
			AppContextHolder.applicationContext=context.getApplicationContext();
		}
		r0_2.k = context;
		r0_2.c=new WorkerFactory();
		String path="";
		// The internal path is assigned before the external-storage call. It is therefore kept
		// even if getExternalFilesDir fails, and the external path itself is discarded.
		try{
			path=context.getFilesDir().getAbsolutePath();
			context.getExternalFilesDir(null).getAbsolutePath();
		}catch(Exception e){
		}
		StringUtils.dataDir=path;
		BuildConfig.versionName="15.20.00.126";
		String packageName=context.getPackageName();
		if(packageName!=null){
			BuildConfig.packageName=packageName;
		}
		BuildConfig.channelTag="v75";
		BuildConfig.mode=6;
		// Lite mode replaces the default mode 6 with 12.
		if(configSnapshot.lite){
			BuildConfig.mode=12;
		}
		BuildConfig.buildType="STANDARD";
		BuildConfig.setAdiu(configSnapshot.adiu);
		BuildConfig.setTid(configSnapshot.tid);
		String oaid=configSnapshot.oaid;
		// The oaid is written only when it is present and differs from the stored one. The
		// encrypted write happens only if BuildConfig.pluginHolder already existed before this
		// call, and errors from it are swallowed. BuildConfig.oaid is updated in either case.
		if(!BuildConfig.isMissing(oaid)&&!oaid.equals(BuildConfig.oaid)){
			if(BuildConfig.pluginHolder!=null&&!StringUtils.isEmpty(oaid)){
				try{
					PluginHolder.getInstance().put("oaid", Encryptor.encrypt(oaid));
					PluginHolder.getInstance().apply();
				}catch(Exception e){
				}
			}
			BuildConfig.oaid=oaid;
		}
		String license=configSnapshot.license;
		if(license!=null){
			BuildConfig.adiu=license;
		}
		BuildConfig.tid=configSnapshot.appkey;
		String appkey=configSnapshot.appkey;
		if(appkey!=null){
			BuildConfig.deviceId=appkey;
		}
		// The shared r0_2 objects are created here. AppStatusTask later reads r0_2.d and r0_2.f,
		// so they must exist before such tasks run.
		r0_2.f=new AssetUtil(16);
		new ConcurrentHashMap<>();
		PluginHolder pluginHolder=new PluginHolder(25, false);
		pluginHolder.slot=new ExitReasonHelper(12);
		BuildConfig.pluginHolder=pluginHolder;
		r0_2.e=new GnssEngine();
		r0_2.b=new ExitReasonHelper(17);
		r0_2.h=new LocationFilter();
		r0_2.g=new ExitReasonHelper(29);
		r0_2.d=new SignatureManager();
		Logger.logConfig = new TaggedDispatcher(configSnapshot.mLocationSettings, 22);
		r0_2.j=new LooperHolder(looper);
		r0_2.d.getClass();
		ApsLocator.gatewayHolder=new PluginHolder(28);
		r0_2.a=new TaggedHolder(configSnapshot.networkConfig, null);
		ReceiverBinding receiverBinding = ReceiverBinding.getInstance();
		// The initialized flag is checked and set under the binding's lock, so the age monitors
		// are created and started once per process even if this thread is rebuilt. Both monitors
		// share one handle made on r0_2.j's looper.
		synchronized(receiverBinding){
			if(!receiverBinding.initialized){
				TaggedHolder handle=r0_2.c.a(r0_2.j, null);
				receiverBinding.handle=handle;
				receiverBinding.cellAge=new AgeMonitor("cellage", handle, 0);
				receiverBinding.wifiAge=new AgeMonitor("wifiage", (TaggedHolder)receiverBinding.handle, 1);
				((AgeMonitor)receiverBinding.cellAge).start();
				((AgeMonitor)receiverBinding.wifiAge).start();
				EventBus.instance.post(new AgeConfigListener(receiverBinding), r0_2.j);
				receiverBinding.initialized=true;
			}
		}
		ApsLocator.sendStatsEvent(100228);
		CodecFormat owner=this.host;
		Looper looper2=this.getLooper();
		// Builds the location hub. Its EncoderHandler and MaintenanceTask run on this thread's
		// looper.
		PluginHolder hubHolder=new PluginHolder(22, false);
		LocationHub hub=new LocationHub(13, false);
		EncoderConfig encoderConfig=new EncoderConfig();
		// All seven encoder config fields start at -1.
		encoderConfig.first=-1;
		encoderConfig.second=-1;
		encoderConfig.third=-1;
		encoderConfig.fourth=-1;
		encoderConfig.fifth=-1;
		encoderConfig.sixth=-1;
		encoderConfig.seventh=-1;
		hub.first=encoderConfig;
		hub.second=null;
		hub.third=new TaskHandler(hub,5);
		LooperHolder looperHolder = new LooperHolder(looper2);
		EncoderHandler encoderHandler = new EncoderHandler(hub, looper2, looperHolder);
		// hub.second stays null until the handler exists, because the EncoderHandler constructor
		// receives the hub.
		hub.second=encoderHandler;
		encoderHandler.post(new MaintenanceTask(2));
		hubHolder.slot=hub;
		// ExitTask later reaches the hub handler through owner.pluginHolder.slot, so this
		// assignment must precede any exit.
		owner.pluginHolder=hubHolder;
		EncoderHandler hubHandler = (EncoderHandler) ((LocationHub)this.host.pluginHolder.slot).second;
		// Message 1 is sent here at startup; ExitTask sends message 2 on exit.
		hubHandler.sendEmptyMessage(1);
		StringBuilder sb=new StringBuilder();
		sb.append("basic cloud: ");
		sb.append(EventBus.instance.toString());
		// getBytes uses the platform default charset.
		ApsLocator.forwardToUploadLog(110126, sb.toString().getBytes());
		CodecFormat sessionHost=this.host;
		LocationParams hostParams=sessionHost.params;
		LooperHolder sessionLooper=r0_2.c.currentHolder();
		// The new session starts disabled and unlocked, with errorCode -1, and is flagged ready
		// before its client is attached.
		SessionTask session = new SessionTask();
		session.kind = 0;
		session.enabled = false;
		session.errorCode = -1;
		session.locked = false;
		session.params = new LocationParams(session);
		session.onSuccess = new SessionCallback(session,0);
		session.onFailure = new SessionCallback(session,1);
		// The executor is bound to the looper holder current on this thread.
		session.executor = r0_2.c.a(sessionLooper, null);
		session.ready=true;
		session.locationParams=hostParams;
		String emptyValue="";
		// Each fallback is tried only when the value is still empty. A reflective failure or a
		// null result stores an empty string.
		if(StringUtils.isEmpty(BuildConfig.getAdiu())){
			Object obj;
			try{
				obj=StringUtils.invokeStatic("com.amap.bundle.network.request.param.NetworkParam", "getAdiu");
			}catch(Exception e){
				obj=null;
			}
			BuildConfig.setAdiu(obj==null?"":String.valueOf(obj));
		}
		if(StringUtils.isEmpty(BuildConfig.getTid())){
			Object obj;
			try{
				obj=StringUtils.invokeStatic("com.amap.bundle.network.request.param.NetworkParam", "getTaobaoID");
			}catch(Exception e){
				obj=null;
			}
			BuildConfig.setTid(obj==null?"":String.valueOf(obj));
		}
		// The JSON starts empty, so every optString check finds "" and every has check is false.
		// Each key therefore receives its fallback or looked-up value.
		JSONObject json = new JSONObject();
		try{
			if(StringUtils.isEmpty(json.optString("adiu", ""))){
				json.put("adiu", BuildConfig.getAdiu());
			}
			if(StringUtils.isEmpty(json.optString("diu", ""))){
				json.put("diu", "");
			}
			if(StringUtils.isEmpty(json.optString("tid", ""))){
				json.put("tid", BuildConfig.getTid());
			}
			if(StringUtils.isEmpty(json.optString("channel", ""))){
				Object obj;
				try{
					obj=StringUtils.invokeStatic("com.autonavi.server.aos.serverkey","getAosChannel");
				}catch(Exception e){
					obj=null;
				}
				// If the reflective channel lookup fails or returns null, the value "amap7a" is
				// used.
				json.put("channel", obj==null?"amap7a":String.valueOf(obj));
			}
			if(StringUtils.isEmpty(json.optString("dip", ""))){
				Object obj;
				try{
					obj=StringUtils.invokeStatic("com.amap.bundle.network.request.param.NetworkParam", "getDip");
				}catch(Exception e){
					obj=null;
				}
				// Values are URL-encoded as UTF-8. For example, "a b" is stored as "a+b", and a
				// missing value becomes "".
				json.put("dip", URLEncoder.encode(obj==null?"":String.valueOf(obj),"UTF-8"));
			}
			if(StringUtils.isEmpty(json.optString("div", ""))){
				Object obj;
				try{
					obj=StringUtils.invokeStatic("com.amap.bundle.network.request.param.NetworkParam", "getDiv");
				}catch(Exception e){
					obj=null;
				}
				json.put("div", URLEncoder.encode(obj==null?"":String.valueOf(obj),"UTF-8"));
			}
			if(StringUtils.isEmpty(json.optString("dibv", ""))){
				Object obj;
				try{
					obj=StringUtils.invokeStatic("com.amap.bundle.network.request.param.NetworkParam", "getDibv");
				}catch(Exception e){
					obj=null;
				}
				json.put("dibv", URLEncoder.encode(obj==null?"":String.valueOf(obj),"UTF-8"));
			}
			if(StringUtils.isEmpty(json.optString("dic", ""))){
				Object obj;
				try{
					obj=StringUtils.invokeStatic("com.amap.bundle.network.request.param.NetworkParam", "getDic");
				}catch(Exception e){
					obj=null;
				}
				json.put("dic", URLEncoder.encode(obj==null?"":String.valueOf(obj),"UTF-8"));
			}
			if(StringUtils.isEmpty(json.optString("diu2", ""))){
				Object obj;
				try{
					obj=StringUtils.invokeStatic("com.amap.bundle.network.request.param.NetworkParam", "getMac");
				}catch(Exception e){
					obj=null;
				}
				json.put("diu2", URLEncoder.encode(obj==null?"":String.valueOf(obj),"UTF-8"));
			}
			if(StringUtils.isEmpty(json.optString("diu3", ""))){
				Object obj;
				try{
					obj=StringUtils.invokeStatic("com.amap.bundle.network.request.param.NetworkParam", "getIsn");
				}catch(Exception e){
					obj=null;
				}
				json.put("diu3", URLEncoder.encode(obj==null?"":String.valueOf(obj),"UTF-8"));
			}
			if(StringUtils.isEmpty(json.optString("cifa", ""))){
				Object obj;
				try{
					obj=StringUtils.invokeStatic("com.amap.bundle.network.request.param.NetworkParam", "getCifa");
				}catch(Exception e){
					obj=null;
				}
				json.put("cifa", obj!=null?String.valueOf(obj):emptyValue);
			}
			if(!json.has("die")){
				json.put("die", "Unknown");
			}
			if(!json.has("did")){
				json.put("did", "Unknown");
			}
			if(!json.has("from")){
				json.put("from", "Unknown");
			}
			// These keys, plus upcolmobile and enablegetreq below, are written unconditionally.
			json.put("netloc", "0");
			json.put("gpsstatus", "0");
			json.put("nbssid", "0");
			if(!json.has("reversegeo")){
				json.put("reversegeo", "0");
			}
			if(!json.has("wait1stwifi")){
				json.put("wait1stwifi", "0");
			}
			if(!json.has("autoup")){
				json.put("autoup", "1");
			}
			if(!json.has("fetchoffdatamobile")){
				json.put("fetchoffdatamobile", "1");
			}
			if(!json.has("enableofflineloc")){
				json.put("enableofflineloc", "1");
			}
			json.put("upcolmobile", 1);
			json.put("enablegetreq", 1);
			if(!json.has("loc_scene")){
				json.put("loc_scene", "0");
			}
		}catch(Exception e){
		}
		session.client=new OnlineLocationClient(session.params,json,sessionLooper);
		SensorController sensorController = SensorController.INSTANCE;
		// The sensor proxy thread is created and started at most once. The null check and the
		// assignment share the controller's lock.
		synchronized(sensorController){
			if(sensorController.provider==null){
				sensorController.provider = r0_2.c.createThread("sensorpxy", 0, new GyroListener(sensorController));
				sensorController.provider.start();
			}
		}
		// The background task runs 1000 ms after startup on the session executor.
		session.executor.postDelayed(new BackgroundTask(sessionLooper, 26),1000L);
		// The session is published to the host only after its client is attached.
		sessionHost.session=session;
		this.host.session.getClass();
		ServiceHolder serviceHolder = ServiceHolder.instance();
		LooperHolder serviceLooper=r0_2.c.currentHolder();
		serviceHolder.getClass();
		// The mode set earlier in this method is 6 or 12, so here the service is enabled.
		boolean enabled = BuildConfig.mode != 3;
		serviceHolder.enabled = enabled;
		if (enabled) {
			LocationHub collectorHub = serviceHolder.hub;
			// The collector starts and SpecificHolder.handler is set only when the service already
			// has a hub.
			if (collectorHub != null) {
				collectorHub.startCollector();
				LocationHub handlerHub=serviceHolder.hub;
				handlerHub.getClass();
				SpecificHolder.handler=new PluginHolder(handlerHub,27);
			}
		}
		EventBus.instance.post(serviceHolder.task,serviceLooper);
		LooperHolder cacheLooper=r0_2.c.currentHolder();
		// The location cache is created once. Its task is posted to run after 2500 ms, and
		// ExitTask cancels it under the same lock.
		if (AppUtils.locationCache == null) {
			AppUtils.locationCache = new DelayedTask(cacheLooper);
			DelayedTask locationCache = AppUtils.locationCache;
			synchronized (locationCache) {
				if (!locationCache.running) {
					locationCache.running = true;
					if (locationCache.running) {
						locationCache.executor.removeCallbacks(locationCache.task);
						locationCache.executor.postDelayed(locationCache.task, 2500L);
					}
				}
			}
		}
		// Set only after every step above, so it marks completed initialization.
		this.host.started=true;
		// The log shows the elapsed startup milliseconds and the adiu, but masks the appkey and
		// license.
		Logger.debug("alocmain", "init and consume\uff1a" + (SystemClock.elapsedRealtime() - elapsedRealtime) +
			",uuid:" + config.adiu +
			",appkey:***" +
			",license:***"
		);
		IodSatelliteListener satelliteListener = this.host.satelliteListener;
		// The listener is notified last, once the session and hub exist, and is also stored in
		// PairingKeyFactory.
		if (satelliteListener != null) {
			satelliteListener.onConnected();
			PairingKeyFactory.listener=satelliteListener;
		}
	}
}

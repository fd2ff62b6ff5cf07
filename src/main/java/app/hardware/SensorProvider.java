/*
 * Adapts Android's `SensorManager` to the `SensorSource` interface. It looks up a sensor by type,
 * copies its properties into `SensorData`, and computes azimuth from gravity and magnetic
 * readings. `listeners` maps each consumer to one `SensorListener`. `startListening` creates or
 * reuses that listener and registers it on a `WorkHandler`. `stopSensorListener` detaches it from
 * one sensor but keeps the entry, while `stopListening` detaches it from all sensors and removes
 * the entry.
 */
package app.hardware;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.device.AppUtils;
import app.engine.TaggedHolder;
import app.executor.StringUtils;
import app.media.worker.WorkHandler;
import app.system.SystemServices;
import sensordata.SensorData;

import java.util.HashMap;

public final class SensorProvider implements sensorsource.SensorSource {

	/**
	 * Keyed by consumer; each value is the `SensorListener` reused across `startListening` calls.
	 */
	public HashMap listeners;
	/**
	 * Returns null when no matching sensor exists, since `getDefaultSensor` returns null then.
	 */
	public static Sensor findSensor(int type)
	{
		// prefer a sensor whose string type mentions TEMP over the default temperature sensor
		if(type==Sensor.TYPE_TEMPERATURE){
			// Returns the first sensor whose string type contains "TEMP" case-insensitively, e.g.
			// "android.sensor.ambient_temperature".
			for(Sensor s:SystemServices.getSensorManager().getSensorList(Sensor.TYPE_ALL)){
				String t=s.getStringType();
				if(!StringUtils.isEmpty(t)&&t.toUpperCase().indexOf("TEMP")>=0){
					return s;
				}
			}
		}

		return SystemServices.getSensorManager().getDefaultSensor(type);
	}
	public static SensorData convertSensor(Sensor sensor) {
		SensorData data=new SensorData();
		data.name=sensor.getName();
		data.vendor=sensor.getVendor();
		data.type=sensor.getType();
		data.stringType=sensor.getStringType();
		data.fifoMaxEventCount=sensor.getFifoMaxEventCount();
		data.fifoReservedEventCount=sensor.getFifoReservedEventCount();
		data.id=sensor.getId();
		data.maxDelay=sensor.getMaxDelay();
		data.minDelay=sensor.getMinDelay();
		data.power=sensor.getPower();
		data.version=sensor.getVersion();
		data.maximumRange=sensor.getMaximumRange();
		data.resolution=sensor.getResolution();
		return data;
	}
	@Override
	public void stopSensorListener(AppUtils consumer, int type) {
		// Only a consumer that has a listener is unregistered. The map entry stays, so a later
		// start reuses the same listener.
		if(listeners.containsKey(consumer)){
			try{
				SystemServices.getSensorManager().unregisterListener((SensorEventListener) listeners.get(consumer), findSensor(type));
			}
			catch(Exception E){
				logging.Logger.logError("syssenorprd",E);
			}
		}
	}

	@Override
	public SensorData getSensorInfo(int type) {
		try{
			Sensor sensor=findSensor(type);
			if(sensor!=null)
			{

				return convertSensor(sensor);
			}

		}
		catch(Throwable E){
			logging.Logger.logError("syssenorprd",E);
		}
		// Null covers both "no such sensor" and a failed lookup or conversion.
		return null;
	}

	@Override
	public void stopListening(AppUtils consumer) {
		if(listeners.containsKey(consumer)){
			try{
				SystemServices.getSensorManager().unregisterListener((SensorEventListener) listeners.get(consumer));
			}
			catch(Exception E){
				logging.Logger.logError("syssenorprd",E);
			}
			// Removed even if unregistering threw, so the consumer gets a fresh listener next
			// time.
			listeners.remove(consumer);
		}
	}

	@Override
	public float getAzimuth(float[] gravity,float[] geomagnetic) {
		float[] orientation = new float[3];
		float[] rotationMatrix = new float[9];


		SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
		SensorManager.getOrientation(rotationMatrix, orientation);
		// `orientation[0]` is azimuth in radians in -π..π, so the result is -180..180 degrees. For
		// example, π/2 gives 90.
		float azimuth = (float) Math.toDegrees(orientation[0]);

		return azimuth;
	}

	@Override
	public boolean startListening(AppUtils consumer, int type, int samplingPeriod, TaggedHolder holder) {
		if(holder==null) return false;
		WorkHandler handler=(WorkHandler) holder.value;
		if(handler==null) return false;
		try{
			SensorManager manager=SystemServices.getSensorManager();
			SensorListener listen;
			if(listeners.containsKey(consumer))
			{
				listen=(SensorListener) listeners.get(consumer);
			}
			else{listen=new SensorListener();listen.callback=consumer;listeners.put(consumer,listen);}

			// A max report latency of 0 asks for events without batching, delivered on `handler`.
			// A consumer already in the map keeps its listener, which gains this sensor.
			return manager.registerListener(listen, findSensor(type), samplingPeriod,0, handler);}
		catch(Exception E){
			logging.Logger.logError("syssenorprd",E);
		}
		return false;
	}


}

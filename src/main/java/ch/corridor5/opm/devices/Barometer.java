/*
 * Keeps one shared listener on the device's first pressure sensor. It is registered while at least
 * one client listener is added, and unregistered when the last one leaves or close is called. Each
 * pressure reading is turned into an altitude from the calibrated altitude and pressure in
 * Settings. That altitude is written into the event in place of the pressure and passed to every
 * client, while the raw pressure is kept for getCurrentPressure.
 */
package ch.corridor5.opm.devices;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for listening to the barometer and for correction of the
 * barometric altitude to the absolute altitude.
 */
public class Barometer implements SensorEventListener {
	
	private static class SingletonHolder {
		private final static Barometer instance = new Barometer();
	}
	
	public static Barometer getInstance() {
		return SingletonHolder.instance;
	}	

	private List<SensorEventListener> listeners = null;
	
	/**
	 * Raw pressure in hPa of the latest pressure event; stays NaN until the first one arrives.
	 */
	private float latestPressure = Float.NaN;
	
	private Barometer() {
		listeners = new ArrayList<SensorEventListener>();			
	}
	
	public boolean isOpen() {
		return listeners.size() > 0;
	}
	
	public boolean isAvailable() {
		SensorManager sensorManager = (SensorManager) OutdoorAtlasApp.getContext().getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> barometer = sensorManager.getSensorList(Sensor.TYPE_PRESSURE);
		return barometer.size() > 0;		
	}
	
	public void addListener(SensorEventListener aListener) {
		if (! listeners.contains(aListener) && aListener != null) {
			listeners.add(aListener);
			if (listeners.size() > 0) {
				SensorManager sensorManager = (SensorManager) OutdoorAtlasApp.getContext().getSystemService(Context.SENSOR_SERVICE);
				List<Sensor> barometer = sensorManager.getSensorList(Sensor.TYPE_PRESSURE);
				if (barometer.size() > 0) {
					// Only the first sensor of the pressure list is used; on a device without one
					// the client is still stored but receives no events.
					sensorManager.registerListener(this, barometer.get(0), SensorManager.SENSOR_DELAY_NORMAL);
				}
			}
			Log.i(this, "Barometer addListener: " + aListener + ", we have now " + listeners.size());
		}
	}
	
	public void removeListener(SensorEventListener aListener) {
		listeners.remove(aListener);
		if (listeners.size() == 0) {
			close();
		}
		Log.i(this, "DigitalCompass removeListener: " + aListener + ", we have now " + listeners.size());
	}
	
	/**
	 * Drops every client and unregisters this object from all its sensors, so a later addListener
	 * has to register again.
	 */
	public void close() {
		listeners.clear();
		SensorManager sensorManager = (SensorManager) OutdoorAtlasApp.getContext().getSystemService(Context.SENSOR_SERVICE);
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// ignored
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// calculate the altitude based on barometer:
		float currentPressure = event.values[0];  // in hPa
		
		// Adds the height difference between the calibrated pressure and the current one to the
		// calibrated altitude; when both pressures are equal the difference is 0 and the result is
		// exactly the calibrated altitude.
		float altitude = Settings.calibratedAltitude
                + SensorManager.getAltitude(Settings.calibratedPressure,
                		currentPressure);

		for (SensorEventListener listener : listeners) {
			if (listener != null) {
				if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
					// Clients receive the altitude in values[0] instead of the pressure; the event
					// object is shared, so every client sees the same altered array.
					event.values[0] = altitude;
					latestPressure = currentPressure;
				}
				listener.onSensorChanged(event);
			}			
		}
	}
	
	/**
	 * @return The current pressure in hPa.
	 */
	public float getCurrentPressure() {
		return latestPressure;
	}
	
}

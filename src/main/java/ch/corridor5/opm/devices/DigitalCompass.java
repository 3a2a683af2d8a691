/*
 * Combines accelerometer and magnetometer readings into a compass heading and hands it, with pitch
 * and roll, to registered CompassEventListener clients. Adding the first listener registers this
 * object for both sensors, and removing the last one unregisters it. Between events the singleton
 * holds the latest reading of each sensor. Each heading is shifted by the screen rotation, passed
 * through a CompassFilter, corrected by the declination from Settings and wrapped into radians
 * from 0 to 2π. Accuracy changes raise warning and recovery Toasts and are forwarded to clients.
 */
package ch.corridor5.opm.devices;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.devices.kalman.CompassFilter;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.toasts.CompassRecalibratedToast;
import ch.corridor5.opm.view.toasts.UnreliableCompassToast;

import java.util.ArrayList;
import java.util.List;

public class DigitalCompass implements SensorEventListener {
	
	/**
	 * Time of the last unreliable-accuracy Toast in milliseconds, or 0 when no warning is
	 * outstanding.
	 */
	private long latestCalibrationWarning = 0l;

	public interface CompassEventListener {
		public void onCompassChanged(float azimuth, float pitch, float roll);
		public void onCompassAccuracyChanged(Sensor sensor, int accuracy);
	}
	
	private static class SingletonHolder {
		private final static DigitalCompass instance = new DigitalCompass();
	}
	
	public static DigitalCompass getInstance() {
		return SingletonHolder.instance;
	}
	
	/**
	 * Latest accelerometer and magnetometer values; no heading is computed until both have been
	 * received at least once.
	 */
	private float[] mGravity;
	private float[] mGeomagnetic;

	private List<CompassEventListener> listeners = null;
	
	private CompassFilter compassFilter = null;

	private DigitalCompass() {
		listeners = new ArrayList<CompassEventListener>();
		compassFilter = new CompassFilter();
	}

	public boolean isOpen() {
		return listeners.size() > 0;
	}	
	
	public boolean hasCompass() {
		SensorManager sensorManager = (SensorManager) OutdoorAtlasApp.getContext().getSystemService(Context.SENSOR_SERVICE);

		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		if (accelerometer != null && magneticField != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Nothing is added on a device lacking either sensor, so isOpen stays false there; both
	 * sensors report at UI rate.
	 */
	public void addListener(CompassEventListener aListener) {
		if (
				getInstance().hasCompass() 
				&& !listeners.contains(aListener) 
				&& aListener != null) {
			listeners.add(aListener);
			if (listeners.size() > 0) {
				SensorManager sensorManager = (SensorManager) OutdoorAtlasApp.getContext().getSystemService(Context.SENSOR_SERVICE);
				Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);				
				sensorManager.registerListener(this, accelerometer,
						SensorManager.SENSOR_DELAY_UI);
				sensorManager.registerListener(this, magneticField,
						SensorManager.SENSOR_DELAY_UI);
			}
			Log.i(this, "DigitalCompass addListener: " + aListener + ", we have now " + listeners.size());
		}
	}
	
	public void removeListener(CompassEventListener aListener) {
		if ( getInstance().hasCompass()) {
			listeners.remove(aListener);
			if (listeners.size() == 0) {
				close();
			}
			Log.i(this, "DigitalCompass removeListener: " + aListener + ", we have now " + listeners.size());
		}
	}
			
	public void close() {
		listeners.clear();
		SensorManager sensorManager = (SensorManager) OutdoorAtlasApp.getContext().getSystemService(Context.SENSOR_SERVICE);				
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD 
				|| sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Accuracy 0 shows a warning at most once per 120000 ms. Once a warning is
			// outstanding, a later non-zero report more than two minutes after it shows the
			// recalibrated Toast and clears the time.
			if (accuracy == 0 
					&& System.currentTimeMillis() - latestCalibrationWarning > 2l * 60l * 1000l) {
				new UnreliableCompassToast().show();
				latestCalibrationWarning = System.currentTimeMillis();
			} else if (latestCalibrationWarning > 0 
					&& System.currentTimeMillis() - latestCalibrationWarning > 2l * 60l * 1000l) {
				latestCalibrationWarning = 0;
				new CompassRecalibratedToast().show();
			}
		}
		
		for (CompassEventListener listener : listeners) {
			if (listener != null) {
				listener.onCompassAccuracyChanged(sensor, accuracy);
			}
		}
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			mGravity = event.values.clone();
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mGeomagnetic = event.values.clone();
		}

		if (mGravity != null && mGeomagnetic != null) {
			float R[] = new float[9];
			boolean isSuccess = SensorManager.getRotationMatrix(R, null,
					mGravity, mGeomagnetic);

			if (isSuccess) { // could be that one of the matrices is all-zeros.
				float orientation[] = new float[3];
				SensorManager.getOrientation(R, orientation);

				// correct and filter orientation[0]:
				if (orientation[0] < 0) {
					orientation[0] = (float) (orientation[0] + 2 * Math.PI);
				}
				
				// Correct by device's rotation
				Display display = OutdoorAtlasApp.getMainActivity().getWindowManager().getDefaultDisplay();			
				// Adds a quarter turn per step of display rotation, so a heading of 3π/2 on a
				// screen rotated by 90° becomes 2π before filtering.
				switch (display.getRotation()) {
					case Surface.ROTATION_90:
						orientation[0] += (float) (Math.PI / 2);
						break;
					case Surface.ROTATION_180:
						orientation[0] += (float) Math.PI;
						break;
					case Surface.ROTATION_270:
						orientation[0] += (float) (Math.PI * 1.5);
						break;
					case Surface.ROTATION_0:
					default:
						break;
				}
				// Correct by orientation and declination
				orientation[0] = (float) Math.toRadians(compassFilter.filter((float) Math.toDegrees(orientation[0])));
				
				// Declination is in degrees (east positive) and is added after filtering. The result
				// is wrapped back, e.g. 10° + -15° = -5° becomes 355°.
				orientation[0] += (float) Math.toRadians(Settings.declination);
				if (orientation[0] < 0) {
					orientation[0] = (float) (orientation[0] + 2 * Math.PI);
				}
				if (orientation[0] > 2 * Math.PI) {
					orientation[0] = orientation[0] % (float) (2 * Math.PI);
				}
				
				// Inform all listeners
				for (CompassEventListener listener : listeners) {
					if (listener != null) {
						// Pitch and roll are passed on unchanged from getOrientation, in radians.
						listener.onCompassChanged(orientation[0], orientation[1], orientation[2]);
					}
				}
				
			}
		}
	}

}

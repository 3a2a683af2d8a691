/*
 * Receives fixes from the Android location manager and keeps only those that beat the current best
 * fix. It smooths their coordinates, bearing and speed through a Kalman filter, can replace the
 * altitude with the latest barometer reading, and then forwards the fix to the registered
 * listeners. The first listener added starts location and GPS-status updates, and the barometer if
 * enabled. Removing the last listener stops those updates via close and detaches from the
 * barometer. The best fix is static, and a newly added listener receives it at once; satellite
 * status events refill a list exposed by getGpsStatus.
 */
package ch.corridor5.opm.devices;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.devices.kalman.KalmanGPSFilter;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Location updater that filters the positions of the location providers and
 * forwards them to the registered listeners.
 */
public class GPS implements android.location.LocationListener,
		SensorEventListener, android.location.GpsStatus.Listener {
	public final static String EXTRAS_SATS = "satellites";
	/**
	 * 30 000 ms, so getCurrentBestLocation returns null once the best fix is more than 30 s older
	 * than the wall clock.
	 */
	private static final long GPS_TIME_THRESHOLD = 30000; // Threshold of when to discard an old GPS position
	/**
	 * Last fix accepted by onLocationChanged, already smoothed; isBetterLocation compares every
	 * incoming fix against it.
	 */
	private static Location currentBestLocation = null;
	/**
	 * Copy-on-write, so each loop over listeners walks a snapshot and a listener may add or remove
	 * itself inside a callback without a ConcurrentModificationException.
	 */
	private List<LocationListener> listeners = new CopyOnWriteArrayList<LocationListener>();
	/**
	 * Only the newest barometer event is kept; onLocationChanged uses its values[0] as altitude
	 * when it arrived within 10 s of the fix time.
	 */
	private SensorEvent latestBarometerEvent = null;
	private long latestBarometerTime = 0;
	/**
	 * NaN whenever the last accepted fix had no altitude or an accuracy worse than 50 m.
	 */
	private double currentGpsAltitude = Double.NaN;
	private KalmanGPSFilter gpsFilter = null;
	/**
	 * Cleared and refilled on each satellite status event; getGpsStatus returns this same list, so
	 * callers see its contents change.
	 */
	private List<GpsSatellite> satelliteList = new ArrayList<GpsSatellite>();

	/**
	 * The holder class is loaded on the first call, so the instance is created lazily, and JVM
	 * class initialisation guarantees it is created only once even across threads.
	 */
	public static GPS getInstance() {
		return SingletonHolder.instance;
	}

	private static class SingletonHolder {
		private static final GPS instance = new GPS();
	}

	private GPS() {
		gpsFilter = new KalmanGPSFilter(1.0);
	}

	public boolean isOpen() {
		return listeners.size() > 0;
	}

	/**
	 * Lists every provider name the manager knows, enabled or not; returns an empty array when the
	 * location service is unavailable.
	 */
	public CharSequence[] getLocationProviders() {
		LocationManager locationManager = (LocationManager) OutdoorAtlasApp
				.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			List<String> providers = locationManager.getAllProviders();
			CharSequence[] csProviders = new CharSequence[providers.size()];
			int i = 0;
			for (String locProvider : providers) {
				csProviders[i++] = locProvider;
			}
			return csProviders;
		} else {
			return new CharSequence[0];
		}
	}

	public void addListener(LocationListener listener) {
		// Null and already registered listeners are ignored.
		if (!listeners.contains(listener) && listener != null) {
			listeners.add(listener);
			LocationManager locationManager = (LocationManager) OutdoorAtlasApp
					.getContext().getSystemService(Context.LOCATION_SERVICE);
			// Only the first listener starts the updates; later ones share the running
			// subscription.
			if (listeners.size() == 1) {
				if (locationManager != null) {
					// Any failure to subscribe is swallowed, so a listener can be registered and
					// still never receive fixes.
					try {
						locationManager.requestLocationUpdates(
								Settings.locationProvider,
								Settings.gpsMinTime, Settings.gpsMinDistance,
								this);
						locationManager.addGpsStatusListener(this);
					} catch (Exception e) {
					}
					// just to be safe add the network one also
					if (LocationManager.GPS_PROVIDER
							.equals(Settings.locationProvider)) {
						// With GPS selected, network fixes are requested too; they compete through
						// isBetterLocation, while the provider and status callbacks for the
						// network provider are not forwarded.
						try {
							locationManager
									.requestLocationUpdates(
											LocationManager.NETWORK_PROVIDER,
											Settings.gpsMinTime,
											Settings.gpsMinDistance, this);
						} catch (Exception e) {
						}
					}

					// The barometer is subscribed only if it exists and the setting asks for
					// barometric altitude.
					if (Barometer.getInstance().isAvailable()
							&& Settings.useBarometerInsteadGPS) {
						Barometer.getInstance().addListener(this);
					}
				}
			}
			// A late listener gets the stored fix immediately, even when it is older than the 30 s
			// threshold.
			if (currentBestLocation != null) {
				listener.onLocationChanged(currentBestLocation);
			}
			Log.i(this, "GPS addListener: " + listener
					+ ", we have now " + listeners.size());
		}
	}

	/**
	 * Refresh the location listener if the current location provider has been
	 * changed.
	 * 
	 */
	public void refreshLocationProvider() {
		if (listeners.size() > 0) {
			LocationManager locationManager = (LocationManager) OutdoorAtlasApp
					.getContext().getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				// This drops every subscription, including the network one, before re-subscribing
				// with the current Settings.
				locationManager.removeUpdates(this);
				if (currentBestLocation != null) {
					onLocationChanged(currentBestLocation);
				} else {
					// A last known fix goes through onLocationChanged, so it is compared and
					// filtered like any other fix.
					Location lastLocation = locationManager
							.getLastKnownLocation(Settings.locationProvider);
					if (lastLocation != null) {
						onLocationChanged(lastLocation);
					}
				}
				try {
					locationManager.requestLocationUpdates(
							Settings.locationProvider, Settings.gpsMinTime,
							Settings.gpsMinDistance, this);
				} catch (Exception e) {
					// A failed subscription is reported to every listener as the selected provider
					// being disabled.
					Log.w(this, "Could not request location updates:", e);
					for (LocationListener listener : listeners) {
						listener.onProviderDisabled(Settings.locationProvider);
					}
				}
				try {
					locationManager.addGpsStatusListener(this);
				} catch (Exception e) {
				}
				// just to be safe add the network one also
				if (LocationManager.GPS_PROVIDER
						.equals(Settings.locationProvider)) {
					try {
						locationManager.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER,
								Settings.gpsMinTime, Settings.gpsMinDistance,
								this);
					} catch (Exception e) {
					}
				}
			}
		}
	}

	public void removeListener(LocationListener listener) {
		listeners.remove(listener);
		if (listeners.size() == 0) {
			close();
			// Detaches from the barometer whenever it is available, whether or not it was
			// attached.
			if (Barometer.getInstance().isAvailable()) {
				Barometer.getInstance().removeListener(this);
			}
		}

		if (Log.isDebugEnabled()) {
			for (LocationListener tmpListener : listeners) {
				Log.d(this, "Remaining GPS listeners: " + tmpListener);
			}
		}
		Log.i(this, "GPS removeListener: " + listener + ", we have now "
				+ listeners.size());
	}

	public void close() {
		LocationManager locationManager = (LocationManager) OutdoorAtlasApp
				.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			try {
				locationManager.removeGpsStatusListener(this);
			} catch (Exception e) {
			}
		}

		// Clearing here means a direct call to close also drops all listeners without notifying
		// them.
		listeners.clear();
	}

	public Location getCurrentBestLocation() {
		// For example, a fix stamped 40 s before the current time yields null.
		return currentBestLocation != null
				&& System.currentTimeMillis() - currentBestLocation.getTime() < GPS_TIME_THRESHOLD ? currentBestLocation
				: null;
	}

	public double getCurrentGPSAltitude() {
		return currentGpsAltitude;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Rejected fixes are dropped entirely, and no listener hears of them.
		if (isBetterLocation(location, currentBestLocation)) {

			double secondsSinceLastLocation = 0;
			if (currentBestLocation != null) {
				// Zero for the first fix, and clamped at zero for an accepted older fix; fixes
				// stamped 10 000 ms and 12 500 ms give a 2.5 s step.
				secondsSinceLastLocation = Math.max(0, (location.getTime() - currentBestLocation
						.getTime()) / 1000.0);
			}

			// The filter sees the raw coordinates, and its estimates then overwrite this same
			// Location object, which listeners receive and which becomes the best fix.
			gpsFilter.updateVelocity2D(location.getLatitude(),
					location.getLongitude(), secondsSinceLastLocation);

			location.setLatitude(gpsFilter.getLatLong()[0]);
			location.setLongitude(gpsFilter.getLatLong()[1]);
			location.setBearing((float) gpsFilter.getBearing());
			// A reported GPS speed is passed through filterGPSSpeed; otherwise the speed is
			// derived from the filter's velocity in mph and converted to m/s.
			if (location.hasSpeed()) {
				location.setSpeed(gpsFilter.filterGPSSpeed(location.getSpeed()));
			} else {
				location.setSpeed(HelperFunctions
						.getMeterPerSecForMilesPerHour((float) gpsFilter
								.getMPH()));
			}
			// Speeds at or below 0.3 are forced to zero so a standing device does not appear to
			// creep.
			if (location.getSpeed() <= KalmanGPSFilter.MIN_SPEED) {
				location.setSpeed(0);
			}

			// Remember the GPS altitude only if the fix is accurate enough
			if (location.hasAltitude() && location.getAccuracy() <= 50) {
				currentGpsAltitude = location.getAltitude();
			} else {
				currentGpsAltitude = Double.NaN;
			}
			// Altitude from fixes worse than 50 m is hidden from listeners.
			if (location.hasAccuracy() && location.hasAltitude()
					&& location.getAccuracy() > 50) {
				location.removeAltitude();
			}
			// Correct altitude with barometer
			if (latestBarometerEvent != null && Settings.useBarometerInsteadGPS
					&& Math.abs(location.getTime() - latestBarometerTime) < 10000) {
				// This can set an altitude even on a fix whose GPS altitude was just removed.
				location.setAltitude(latestBarometerEvent.values[0]);
			}
			// An exception in one listener is logged and skipped so the remaining listeners still
			// receive the fix.
			for (LocationListener listener : listeners) {
				try {
					listener.onLocationChanged(location);
				} catch (Exception e) {
					Log.w(this, "Exception during onLocationChange:", e);
				}
			}
			// Stored only after dispatch, so getCurrentBestLocation still returns the previous fix
			// while listeners run.
			currentBestLocation = location;

			// Check if we need to update compass declination
			if (DeclinationRetriever
					.isUpdateRequired(new MapPosition(location))) {
				// Checked on every accepted fix; the retrieval starts only when isUpdateRequired
				// reports it is needed.
				DeclinationRetriever retriever = new DeclinationRetriever(new MapPosition(location));
				retriever.execute();
			}
			Log.i(this, "GPS onLocationChanged: we have " + listeners.size() + " location:" + location);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Network-provider events are not forwarded, so listeners only hear about the other
		// providers.
		if (!LocationManager.NETWORK_PROVIDER.equals(provider)) {
			for (LocationListener listener : listeners) {
				listener.onProviderDisabled(provider);
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (!LocationManager.NETWORK_PROVIDER.equals(provider)) {
			for (LocationListener listener : listeners) {
				listener.onProviderEnabled(provider);
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (!LocationManager.NETWORK_PROVIDER.equals(provider)) {
			for (LocationListener listener : listeners) {
				listener.onStatusChanged(provider, status, extras);
			}
		}
	}

	public List<GpsSatellite> getGpsStatus() {
		return satelliteList;
	}

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	private boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean result;
		// Despite the name, this is 30 000 ms, which is 30 s.
		final int TWO_MINUTES = 1000 * 30;
		final int FIFTY_METERS = 50;
		if (currentBestLocation == null) {
			// A new location is always better than no location
			result = true;
		} else {
			// Counts as moving when the best fix had any speed or the new one exceeds 2 m/s; the
			// window then shrinks to 7 500 ms and the tolerated accuracy loss grows to 200 m.
			if ((currentBestLocation.hasSpeed() && currentBestLocation
					.getSpeed() > 0)
					|| (location.hasSpeed() && location.getSpeed() > 2)) {
				// if we are moving then consider locations stale sooner
				// and accept less accurate positions
				final int GOOD_TIME = TWO_MINUTES / 4;
				final int GOOD_ACCURACY = FIFTY_METERS * 4;

				// Check whether the new location fix is newer or older
				long timeDelta = location.getTime()
						- currentBestLocation.getTime();
				// When moving, a fix 8 s newer is accepted without looking at accuracy.
				boolean isSignificantlyNewer = timeDelta > GOOD_TIME;
				boolean isSignificantlyOlder = timeDelta < -GOOD_TIME;
				boolean isNewer = timeDelta > 0;

				if (isSignificantlyNewer) {
					result = true;
				} else if (isSignificantlyOlder) {
					result = false;
				} else {
					// The int cast truncates, so new 12.7 m against old 12.2 m gives 0 and counts
					// as neither more nor less accurate.
					int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
							.getAccuracy());
					boolean isLessAccurate = accuracyDelta > 0;
					boolean isMoreAccurate = accuracyDelta < 0;
					// && binds tighter than ||, so a fix is accepted if it is more accurate, newer
					// and not less accurate, or newer, within the tolerance and from the same
					// provider.
					boolean isSignificantlyLessAccurate = accuracyDelta > GOOD_ACCURACY;

					// Check if the new and old location are from the same
					// provider
					boolean isFromSameProvider = isSameProvider(
							location.getProvider(),
							currentBestLocation.getProvider());

					// Determine location quality using a combination of time,
					// and accuracy
					result = isMoreAccurate
							|| isNewer
							&& !isLessAccurate
							|| isNewer
							&& !isSignificantlyLessAccurate
							&& isFromSameProvider;
				}
			} else {
				// Check whether the new location fix is newer or older
				long timeDelta = location.getTime()
						- currentBestLocation.getTime();
				boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
				boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
				boolean isNewer = timeDelta > 0;

				// If the current location is older than the threshold,
				// use the new location
				if (isSignificantlyNewer) {
					result = true;
					// If the new location is older than the threshold, it
					// must be worse
				} else if (isSignificantlyOlder) {
					result = false;
				} else {
					int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
							.getAccuracy());
					boolean isLessAccurate = accuracyDelta > 0;
					boolean isMoreAccurate = accuracyDelta < 0;
					// While stationary, a fix 3 s newer and 40 m less accurate is accepted from
					// the same provider but rejected from another; 60 m worse is rejected either
					// way.
					boolean isSignificantlyLessAccurate = accuracyDelta > FIFTY_METERS;

					// Check if the new and old location are from the same
					// provider
					boolean isFromSameProvider = isSameProvider(
							location.getProvider(),
							currentBestLocation.getProvider());

					// Determine location quality using a combination of time,
					// and
					// accuracy
					result = isMoreAccurate
							|| isNewer
							&& !isLessAccurate
							|| isNewer
							&& !isSignificantlyLessAccurate
							&& isFromSameProvider;
				}
			}
		}
		return result;
	}

	/**
	 * Checks whether two providers are the same
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same provider.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		latestBarometerEvent = event;
		// Stamped with wall-clock time, not the event timestamp, so it can be compared with
		// Location.getTime().
		latestBarometerTime = System.currentTimeMillis();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			LocationManager locMan = (LocationManager) OutdoorAtlasApp
					.getContext().getSystemService(Context.LOCATION_SERVICE);

			// Passing null makes the manager allocate a new GpsStatus on each event.
			GpsStatus gpsStatus = locMan.getGpsStatus(null);

			// copy the satellites into the list
			satelliteList.clear();
			Iterator<GpsSatellite> it = gpsStatus.getSatellites().iterator();
			while (it.hasNext()) {
				satelliteList.add(it.next());
			}

			break;
		default:
			break;
		}

	}
}

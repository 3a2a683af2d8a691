package ch.corridor5.opm.tracker;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.devices.DigitalCompass;
import ch.corridor5.opm.devices.GPS;
import ch.corridor5.opm.intents.bundles.ActionBundle;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.notifications.NotifyGotoWaypoint;
import ch.corridor5.opm.view.notifications.NotifyWaypointApproximation;

/**
 * Service using the Digital Compass to determine latest values
 */
public class GotoWaypointService extends Service implements DigitalCompass.CompassEventListener, LocationListener, ServiceInterface {

	//--- Constants -----------------------------------------------------------------
	
	public static final String BUNDLENAME_WAYPOINTID = "waypointid";
	/**
	 * Extra holding the client's start time in milliseconds, set on every start.
	 */
	public static final String START_DATE = "startDate";

	//--- Variables -----------------------------------------------------------------

	private boolean isActive = false;
	/**
	 * Bound clients reach this instance through getService().
	 */
	private final IBinder binder = new GotoWaypointBinder();
	private PowerManager.WakeLock wakeLock = null;			// Insomnia settings
	private DbObject waypointDbObject = null;	// Waypoint for goto
	private Location latestLocation = null;

	//--- Implement BinderInterface ---------------------------------------------------------
	
	// The binder interface is necessary for communication to the calling activity
    public class GotoWaypointBinder extends Binder implements ServiceBinderInterface<GotoWaypointService> {
        @Override
        public GotoWaypointService getService() {
            return GotoWaypointService.this;
        }
    }
	
	//--- Implement ServiceInterface ---------------------------------------------------------
	
    /**
     * isActive() is used to avoid concurrent access to the service according to ServiceInterface
     * @return true if the service is actually active.
     */
	@Override
	public boolean isActive() {
		return isActive;
	}
	
	//--- Methods -------------------------------------------------------------------	
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check parameters
		if ((intent == null) || (intent.getExtras() == null)) {
			// Java runtime may restart the service without the intent
			stopSelf(startId);
			// Without extras no waypoint can be named, so this start request ends instead of
			// running empty.
			return Service.START_NOT_STICKY;
		}
		Log.d(this,"onStartCommand() called with intent:"+intent.toString());

		try {
			// A missing id becomes -1 and is passed to the factory as is.
			Long waypointId = intent.getExtras().getLong(BUNDLENAME_WAYPOINTID, -1); 
			DbObject waypoint = DbObjectFactory.getInstance().getDbObject(waypointId);
			if (waypoint != null) {
				if (waypoint.getType() != DbObject.ObjectType.Waypoint) {
					// Only waypoints allowed 
					stopSelf(startId);
					// Any other object type ends the request before any resource is allocated.
					return Service.START_NOT_STICKY;
				}
				else {
					waypointDbObject = waypoint;
				}
			}
			else {
				// re-launch last task
				ActionBundle.executeActionBundle(null, this, intent);
				// An unknown id hands the intent to ActionBundle; isActive stays false and nothing
				// is allocated.
				return Service.START_NOT_STICKY;
			}
			
			// Now here the resources needed are allocated
			
			// Launch service in the foreground as long as it will be running
			Notification notification = NotifyGotoWaypoint.createNotification(this);
			// Foreground with its notification for as long as the goto runs.
			startForeground(NotifyGotoWaypoint.NOTIFY_GOTOWPT_ID, notification);
	
			// Insomnia settings
			acquireWakeLock();
			
			// Create the notification view
			NotifyGotoWaypoint.setTitleText(this, getString(R.string.gotowpt_waiting));

			// Get hardware
			GPS.getInstance().addListener(this);
			// Listeners are registered only after waypointDbObject is set, since both callbacks
			// read it.
			DigitalCompass.getInstance().addListener(this);
			
			// Turns true only once every resource is in place; any failure above leaves it false.
			isActive = true;
		} catch (DbObjectException e) {
			Log.e(this, "Could not load DbObject for goto service:", e);
			waypointDbObject = null;
			stopSelf(startId);
			return Service.START_NOT_STICKY;
		}
		// A system restart redelivers the same intent and so the same waypoint.
		return Service.START_REDELIVER_INTENT;
	}

	/*
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Log.d(this,"onDestroy() called");
		// The resources are freed
		// Stop listening to GPS and sensor
		GPS.getInstance().removeListener(this);	
		DigitalCompass.getInstance().removeListener(this);
		// Remove the notification
		NotifyGotoWaypoint.dismissNotification(this); 
		isActive = false;
		waypointDbObject = null;
		releaseWakeLock();
	}

	@Override
	public void onLowMemory() {
		Log.d(this,"onLowMemory() called");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder ;
	}
	
	/**
	 * Check if the compass is currently pointing to a specific waypoint
	 * @param waypoint waypoint to check
	 * @return true if the compass is pointing to this waypoint
	 */
	public boolean isGotoThisWaypoint(DbObject waypoint) {
		// False if either waypoint is null or the service is inactive; waypoints are matched by id
		// only.
		return ((waypoint != null) && (waypointDbObject != null) && isActive() && (waypoint.getId() == waypointDbObject.getId()));
	}
	
	/**
	 * Get the current waypoint
	 * @return the current waypoint
	 */
	public DbObject getWaypoint() {
		return waypointDbObject;
	}
	
	// --- Implement LocationListener ---------------------------------------------------

	@Override
	public void onLocationChanged(Location location) {
		Log.d(this,"onLocationChanged() called:"+location.toString());
		try {
			MapPosition locationPosition = null;
			if (! location.hasAltitude()) {
				// Altitude is passed only when the fix has one; longitude comes before latitude.
				locationPosition = new MapPosition(MapPosition.CoordinateSystem.WGS84, location.getLongitude(), location.getLatitude());
			}
			else {
				locationPosition = new MapPosition(MapPosition.CoordinateSystem.WGS84, location.getLongitude(), location.getLatitude(), location.getAltitude());
			}
			
			if ((waypointDbObject.getPoints() != null) && (waypointDbObject.getPoints().size() > 0)) {
				// Only the waypoint's first point is used as target.
				double distance = MapPosition.distance(locationPosition, waypointDbObject.getPoints().get(0));
				// Update the distance
				NotifyGotoWaypoint.setDistance(this, distance);
				// Kept only when a target exists; onCompassChanged needs it for the bearing.
				latestLocation = location;
				// Stop service if arrived
				if (distance < Settings.proximityDistance) {
					// Closer than Settings.proximityDistance counts as arrived: the approximation
					// notice is shown and the service stops.
					NotifyWaypointApproximation.createNotification(this);
					stopSelf();
				}
			}
			else {
				// no waypoint! Stop service
				NotifyWaypointApproximation.dismissNotification(this); 
				stopSelf();
			}
			
			// Get the accuracy of the location
			if (location.getAccuracy() < 30.0f) {
				// Android reports accuracy in meters; below 30 counts as a good fix.
				NotifyGotoWaypoint.setTitleText(this, getString(R.string.gotowpt_good));
			}
			else {
				NotifyGotoWaypoint.setTitleText(this, getString(R.string.gotowpt_bad));				
			}
		}
		catch (Exception e){
			Log.e(this, "onLocationChanged() threw exception:", e);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(this,"onProviderDisabled() called:"+provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(this,"onProviderEnabled() called:"+provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(this,"onStatusChanged() called provider="+provider+", status="+status+", extras="+extras.toString());
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			// Only these two states change the title; other states wait for the next fix.
			NotifyGotoWaypoint.setTitleText(this, getString(R.string.gotowpt_off));
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			NotifyGotoWaypoint.setTitleText(this, getString(R.string.gotowpt_nosignal));
			break;
		}
	}

	/**
	 * Switch on Insomnia (keep device running)
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			Log.i(this,"Insomnia Wake lock activated");
			PowerManager powerManager = (PowerManager)OutdoorAtlasApp.getContext().getSystemService(POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			// A partial wake lock keeps the CPU running while the screen may turn off; it is
			// created once per instance.
			wakeLock.acquire();
		}
	}

	/**
	 * Switch off Insomnia (free the device for sleeping)
	 */
	private void releaseWakeLock() {
		if (wakeLock != null) {
			Log.i(this,"Insomnia Wake lock released");
			wakeLock.release();
		}
	}

	@Override
	public void onCompassAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public void onCompassChanged(float azimut, float pitch, float roll) {
		try {
			if ((latestLocation != null) && (waypointDbObject.getPoints() != null) && (waypointDbObject.getPoints().size() > 0)) {
				// Always work with angles relative to north!
				double bearing = Math.toDegrees(azimut);
				MapPosition currentPosition = new MapPosition(latestLocation);
				double targetBearing = MapPosition.bearing(currentPosition, waypointDbObject.getPoints().get(0));
				targetBearing = Math.toDegrees(targetBearing);
				double direction = targetBearing - bearing;
				// Example: target 10, heading 350 gives -340, wrapped to 20.
				if (direction < -180) { direction += 360; }
				else if (direction > 180) { direction -= 360; }
				// Update the directions
				NotifyGotoWaypoint.setDirections(this, direction, targetBearing, bearing);
			}
		}
		catch (Exception e){
			Log.e(this, "onCompassChanged() threw exception:", e);
		}
	}
	
}

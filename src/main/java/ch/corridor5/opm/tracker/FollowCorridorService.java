/*
 * Android service that follows one track log or route. onStartCommand loads the object whose id is
 * in the intent, enters the foreground with a notification, holds a partial wake lock and
 * registers with GPS. Each onLocationChanged fix becomes a MapPosition, and DbObjectHelper
 * supplies the distance still to go, the distance done and the nearest track point. These feed the
 * follow notification and an outside-corridor alarm, and onDestroy undoes the listener,
 * notification and wake lock. Bound clients reach the running instance through
 * FollowCorridorBinder to read its state.
 */
package ch.corridor5.opm.tracker;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.devices.GPS;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.notifications.NotifyFollowCorridor;
import ch.corridor5.opm.view.notifications.NotifyOutsideCorridor;

public class FollowCorridorService extends Service implements LocationListener, ServiceInterface {

	/**
	 * Intent extra keys for the direction flag and for the id of the DbObject to follow, both read
	 * in onStartCommand.
	 */
	public static final String ARG_ISFORWARD = "isforward";
	public static final String BUNDLENAME_ROUTEID = "routeid";
	
	/**
	 * Direction along the track used for the remaining length; it is set only from the start
	 * intent.
	 */
	private boolean isForward = true;
	private boolean isRunning = false;
	private DbObject followedTrack = null;
	private final IBinder binder = new FollowCorridorBinder();
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Becomes true once the outside-corridor notification has been created, so later fixes outside
	 * only update it; it is cleared when a fix falls back inside.
	 */
	private boolean followAlarmDismissed = false;
	
	public class FollowCorridorBinder extends Binder implements ServiceBinderInterface<FollowCorridorService> {
		@Override
		public FollowCorridorService getService() {
			return FollowCorridorService.this;
		};
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, an object of another type or a load failure stops this start request and
		// asks not to be restarted.
		if (intent != null) {
			Log.d(this, "onStartCommand() called with intent:" + intent.toString());
			try {
				// The id extra must be a Long stored as a Serializable.
				long dbObjectId = (Long) intent.getExtras().getSerializable(BUNDLENAME_ROUTEID);
				DbObject trackDbObject = DbObjectFactory.getInstance().getDbObject(dbObjectId);
				if (trackDbObject != null && (trackDbObject.getType() == DbObject.ObjectType.TrackLog || trackDbObject.getType() == DbObject.ObjectType.Route)) {
					followedTrack = trackDbObject;
					this.isForward = intent.getBooleanExtra(ARG_ISFORWARD, true);
					Notification notification = NotifyFollowCorridor.createNotification(this);
					// The title shows the waiting text until status changes replace it.
					NotifyFollowCorridor.setTitleText(this, this.getString(R.string.followmode_waiting));
					startForeground(NotifyFollowCorridor.NOTIFY_FOLLOWMODE_ID, notification);
					acquireWakeLock();
					GPS.getInstance().addListener(this);
					isRunning = true;
					// If the process is killed, Android redelivers this intent, so the track is
					// loaded again by id.
					return START_REDELIVER_INTENT;
				}
			}
			catch (DbObjectException dbException) {
				Log.e(this, "Could not load DbObject for follow service:", dbException);
				followedTrack = null;
			} 
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Log.d(this, "onDestroy() called");
		GPS.getInstance().removeListener(this);
		NotifyFollowCorridor.dismissNotification(this);
		isRunning = false;
		followedTrack = null;
		releaseWakeLock();
	}
	
	@Override
	public void onLowMemory() {
		Log.d(this, "onLowMemory() called");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public boolean isActive() {
		return isRunning;
	}
	
	public boolean isForward() {
		return isForward;
	}
	
	public DbObject getFollowedTrack() {
		return followedTrack;
	}
	
	public boolean isFollowingThisPath(DbObject path) {
		// Matches by id rather than by object identity, and only while the service is running.
		return (path != null && followedTrack != null && isActive() && path.getId() == followedTrack.getId());
	}
	
	@Override
	public void onLocationChanged(Location location) {
		Log.d(this, "onLocationChanged() called:" + location.toString());
		try {
			MapPosition position;
			if (!location.hasAltitude()) {
				position = new MapPosition(MapPosition.CoordinateSystem.WGS84, location.getLongitude(), location.getLatitude());
			}
			else {
				position = new MapPosition(MapPosition.CoordinateSystem.WGS84, location.getLongitude(), location.getLatitude(), location.getAltitude());
			}
			// remainingDistance includes the gap from position to the track, so goneDistance is
			// the track length minus that sum.
			double remainingDistance = DbObjectHelper.getRemainingLength(followedTrack, position, isForward);
			double goneDistance = DbObjectHelper.getLength(followedTrack) - remainingDistance;
			
			NotifyFollowCorridor.setDistanceToGo(this, remainingDistance);
			NotifyFollowCorridor.setDistance(this, goneDistance);
			
			MapPosition closestPosition = DbObjectHelper.getNearestPositionOnTrack(followedTrack, position);
			
			// A fix farther from the track than Settings.followRouteCorridorMeters raises the
			// alarm, and a fix back inside removes it.
			if (closestPosition != null) {
				double distance = MapPosition.distance(closestPosition, position);
				if (distance > Settings.followRouteCorridorMeters) {
					if (!this.followAlarmDismissed) {
						NotifyOutsideCorridor.createNotification(this, location);
						this.followAlarmDismissed = true;	
					}
					else {
						NotifyOutsideCorridor.updateNotification(this, location);
					}
				}
				else {
					this.followAlarmDismissed = false;
					NotifyOutsideCorridor.dismissNotification(this);
				}
			}
		}
		catch (Exception e) {
			Log.e(this, "onLocationChanged() threw exception:", e);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(this, "onProviderDisabled() called:" + provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(this, "onProviderEnabled() called:" + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(this, "onStatusChanged() called provider=" + provider + ", status=" + status + ", extras=" + extras.toString());
		// AVAILABLE leaves the title as it is; the other two states replace it with a status text.
		switch (status) {
			case LocationProvider.AVAILABLE:
				break;
			case LocationProvider.OUT_OF_SERVICE:
				NotifyFollowCorridor.setTitleText(this, this.getString(R.string.gotowpt_off));
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				NotifyFollowCorridor.setTitleText(this, this.getString(R.string.gotowpt_nosignal));
				break;
		}
	}
	
	/**
	 * PARTIAL_WAKE_LOCK keeps the CPU running with the screen off so fixes keep arriving; a call
	 * while a lock is already held does nothing.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			Log.i(this, "Insomnia Wake lock activated");
			PowerManager powerManager = (PowerManager) OutdoorAtlasApp.getContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			wakeLock.acquire();
		}
	}
	
	private void releaseWakeLock() {
		if(wakeLock != null) {
			Log.i(this, "Insomnia Wake lock released");
			wakeLock.release();
		}
	}

}

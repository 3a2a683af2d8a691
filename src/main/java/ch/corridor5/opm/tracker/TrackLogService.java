/*
 * Runs as a foreground Android service that records GPS fixes into the track log database object
 * whose id arrives in the start intent. onStartCommand loads that track, shows the recording
 * notification, takes a partial wake lock and registers with the GPS singleton. onLocationChanged
 * then appends accurate fixes and persists them at most once per SAVE_INTERVAL. Pause, resume and
 * provider outages may open a new segment, and onDestroy stamps end dates, simplifies each child's
 * points and saves the whole tree. The isActive and isPaused flags are shared by all these paths
 * and decide whether the listener and the wake lock are currently held.
 */
package ch.corridor5.opm.tracker;

import android.annotation.SuppressLint;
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
import ch.corridor5.opm.intents.bundles.ActionBundle;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.PolygonSimplifier;
import ch.corridor5.opm.view.notifications.NotifyRecordingTrack;

import java.util.List;

public class TrackLogService extends Service implements LocationListener, ServiceInterface {
	public static final String BUNDLENAME_TRACKLOGID = "tracklogid";
	/**
	 * Fixes whose reported accuracy is 50 m or worse are not recorded; they only switch the
	 * notification title to the bad-signal text.
	 */
	public static final int BAD_ACCURACY_THRESHOLD = 50; // meters
	/**
	 * newSegment splits the track only if the last fix is older than this; for example, losing the
	 * signal 10 s after a fix keeps the current segment.
	 */
	public static final long NEWSEGMENT_TIMEOUT = 30000L; // milliseconds
	/**
	 * addTrackLogPoint gets true (save) at most once per 15 s window and false otherwise.
	 */
	public static final long SAVE_INTERVAL = 15000L; // milliseconds
	
	private boolean isPaused = false;
	private boolean isActive = false;
	
	private DbObject recordedTrack = null;
	
	private final IBinder binder = new TrackLogBinder();
	private PowerManager.WakeLock wakeLock = null;
    /**
     * Set on every fix, good or bad, and compared with NEWSEGMENT_TIMEOUT in newSegment; while it
     * is still 0 the timeout always counts as elapsed.
     */
    private long lastLocationTimestamp = 0;

    /**
     * Reset to 0 on start so the first accurate fix is always written with saving enabled.
     */
    private long lastTrackLogSave = 0; // timestamp
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public class TrackLogBinder extends Binder implements ServiceBinderInterface<TrackLogService> {
		@Override
		public TrackLogService getService() {
	      return TrackLogService.this;
	    }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Without extras there is neither a track id nor an action bundle to run, so only this
		// start request is stopped.
		if (intent == null || intent.getExtras() == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		Log.d(this, "onStartCommand() called with intent:" + intent.toString());
		long tracklogId = intent.getExtras().getLong(BUNDLENAME_TRACKLOGID);
		// Bundle.getLong returns 0 for a missing key, so an intent without a track id is treated
		// as an action bundle.
		if (tracklogId == 0) {
			// No track log id: the intent carries an action bundle
			ActionBundle.executeActionBundle(null, this, intent);
			return START_NOT_STICKY;
		}

		try {
			recordedTrack = DbObjectFactory.getInstance().getDbObject(tracklogId);
			
			Notification notification = NotifyRecordingTrack.createNotification(this);
			startForeground(NotifyRecordingTrack.NOTIFY_RECORDING_ID, notification);
			
			acquireWakeLock();
			GPS.getInstance().addListener(this);
			NotifyRecordingTrack.setComment(this, recordedTrack);	
			NotifyRecordingTrack.setTitleText(this, getString(R.string.recordtracklog_waiting));
			
			isActive = true;
			isPaused = false;
			lastTrackLogSave = 0;
			// START_REDELIVER_INTENT makes the system redeliver this same intent if the process is
			// killed, so recording restarts on the same track id.
			return Service.START_REDELIVER_INTENT;

		} catch (Exception e) {
			Log.e(this, "Could not load DbObject for tracklog recording:", e);
			recordedTrack = null;
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Log.d(this, "onDestroy() called");
		// While paused, doPause has already removed the listener and released the wake lock, so
		// both are only undone here when not paused.
		if (!isPaused) GPS.getInstance().removeListener(this);
		NotifyRecordingTrack.dismissNotification(this);
		isActive = false;
		
		// Stop writing to the Track Log and finalize it:
		try {
			recordedTrack.setAttribute(DbObject.Attribute.EndDate, System.currentTimeMillis());
			
			// finalize the most recent trackSegment - if any:
			List<DbObject> segmentDbObjectList = recordedTrack.getSegments();
			// Only the last segment is still open; earlier ones got their EndDate when newSegment
			// split them.
			if (!segmentDbObjectList.isEmpty()) {
				DbObject segmentObject = segmentDbObjectList.get(segmentDbObjectList.size()-1);
				segmentObject.setAttribute(DbObject.Attribute.EndDate, System.currentTimeMillis());
			}
			
			// simplify all point lists and save
			for (DbObject segment: recordedTrack.getChildren()) {
				List<Location> locList = segment.getTrackLogPoints();
				PolygonSimplifier.simplifyLocations(locList);
				segment.setPoints(locList);
			}
			recordedTrack.saveAllWithChildren();
			Log.d(this, "TrackLog wrote #" + recordedTrack.getTrackLogPoints().size() + " points.");
			
		} catch (Exception e) {
			Log.e(this, "Exception in onDestroy.", e);
		}
		
		// Mirrors the listener check above: a paused service no longer holds the wake lock.
		if (!isPaused) releaseWakeLock();
		isPaused = false;
		recordedTrack = null;
	}

	@Override
	public void onLowMemory() {
		Log.d(this, "onLowMemory() called");
	}

	public void doPause() {
		// Ignores pause before recording has started and makes repeated pause calls no-ops.
		if (isActive && !isPaused) {
			isPaused = true;
			GPS.getInstance().removeListener(this);
			NotifyRecordingTrack.setTitleText(this, getString(R.string.recordtracklog_waiting));
			releaseWakeLock();
		}		
	}
	
	public void doResume() {
		if (isActive && isPaused) {
			isPaused = false;
			// Runs before the listener is re-added, while lastLocationTimestamp still holds the
			// pre-pause fix, so a pause longer than 30 s opens a new segment.
			newSegment();
			acquireWakeLock();
			GPS.getInstance().addListener(this);
			NotifyRecordingTrack.setTitleText(this, getString(R.string.recordtracklog_waiting));
		}
	}

	@Override
	public boolean isActive() {
		return isActive;
	}
	public boolean isPaused() {
		return isPaused;
	}
	
	public DbObject getTrackLog() {
		return recordedTrack;
	}
	
	public boolean isRecordingThisTrackLog(long dbObjectId) {
		return (recordedTrack != null &&
				isActive() &&
				dbObjectId == recordedTrack.getId()
				);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		Log.d(this, "onLocationChanged() called:" + location.toString());
		try {
			// Stamped before the accuracy check, so even inaccurate fixes count as signal and
			// prevent segment splits.
			lastLocationTimestamp = System.currentTimeMillis();
			// write out locations and update notification comment/title
			if (location.getAccuracy() < BAD_ACCURACY_THRESHOLD) {
				// Example: with lastTrackLogSave at 0 the first good fix saves, a fix 10 s later
				// is only added, and one 16 s after the save saves again.
				if (System.currentTimeMillis() - lastTrackLogSave > SAVE_INTERVAL) {
					recordedTrack.addTrackLogPoint(location, true);
					lastTrackLogSave = System.currentTimeMillis();
				} else {
					recordedTrack.addTrackLogPoint(location, false);					
				}
				NotifyRecordingTrack.setComment(this, recordedTrack);	
				NotifyRecordingTrack.setTitleText(this, getString(R.string.recordtracklog_good));
			} else {
				NotifyRecordingTrack.setTitleText(this, getString(R.string.recordtracklog_bad));
			}
		} catch (Exception e) {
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
		Log.d(this, "onStatusChanged() called" +
				" provider="+provider+
				", status="+status+
				", extras="+extras.toString()
				);
        // Other statuses, such as AVAILABLE, are only logged; the next good fix restores the
        // title.
        switch (status) {
        case LocationProvider.OUT_OF_SERVICE:
        	NotifyRecordingTrack.setTitleText(this, getString(R.string.recordtracklog_off));
    		newSegment();
            break;
        case LocationProvider.TEMPORARILY_UNAVAILABLE:
        	NotifyRecordingTrack.setTitleText(this, getString(R.string.recordtracklog_nosignal));
    		newSegment();
            break;
        }
	}

	@SuppressLint("Wakelock")
	private void acquireWakeLock() {
		// The null check keeps at most one wake lock held, so a single releaseWakeLock call frees
		// it.
		if (wakeLock == null)  {
			PowerManager powerManager = (PowerManager) OutdoorAtlasApp.getContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
			wakeLock.acquire();
			Log.i(this, "Insomnia Wake lock activated");
		}
	}
	
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
			Log.i(this, "Insomnia Wake lock released");
		}
	}
	
	/**
	 * Splits only if the track has a segment, the last fix is older than NEWSEGMENT_TIMEOUT and
	 * the open segment already has points; otherwise fixes keep going into the open segment.
	 */
	private void newSegment() {
		try {
			List<DbObject> segmentDbObjectList = recordedTrack.getSegments();
			if (!segmentDbObjectList.isEmpty()) {
				if (System.currentTimeMillis() - lastLocationTimestamp > NEWSEGMENT_TIMEOUT) {
					// Only start a new segment if the current segment has track log points.
					// If the current segment is empty, re-use it
		    		DbObject currentSegment = segmentDbObjectList.get(segmentDbObjectList.size()-1);
		    		List<Location> locList = currentSegment.getTrackLogPoints();
		    		if (!locList.isEmpty()) {
			    		DbObject newSegment = new DbObject(DbObject.ObjectType.Segment);
						// The new segment is added to the track before it is saved, so it becomes
						// the last entry of getSegments and receives the following fixes.
						recordedTrack.addChild(newSegment);
			    		newSegment.setAttribute(DbObject.Attribute.StartDate, System.currentTimeMillis());			
			    		newSegment.saveAll();
			    		// Closes the previous segment with the same kind of timestamp that starts
			    		// the new one.
			    		currentSegment.setAttribute(DbObject.Attribute.EndDate, System.currentTimeMillis());			
			    		currentSegment.saveAttributes();
		    		}
				}
			}
		} catch (DbObjectException e) {
			Log.w(this, "Could not create new segment.", e);
		}
	}
}

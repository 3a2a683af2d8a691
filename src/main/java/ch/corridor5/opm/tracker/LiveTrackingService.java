package ch.corridor5.opm.tracker;

import android.app.Notification;
import android.app.Service;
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
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.notifications.NotifyLiveTracking;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Service implementing the Live Tracking feature.
 * Good locations are submitted to Gpsies, at most once per update interval.
 * The connection data for using the webservice are retrieved from Settings.
 */
public class LiveTrackingService extends Service implements LocationListener, ServiceInterface {

	//--- Constants -----------------------------------------------------------------
	
	public static final String INTENT_ACTION = "intentaction";

	/**
	 * Placeholders in order: user name, pin, latitude, longitude, UTC seconds.
	 */
	public static final String LIVETRACKING_URL = "https://www.gpsies.com/liveTracking.do?username=%s&pin=%s&latitude=%f&longitude=%f&requestTimestamp=%d";
	/**
	 * Minimum gap between successful submissions: 10 * 1000 ms = 10 s.
	 */
	public static final long LIVEUPDATE_INTERVAL = 10*1000;	// Supply GPS updates every 10 seconds
	/**
	 * Accuracy in meters; fixes at 50 or worse are not sent.
	 */
	public static final int BAD_ACCURACY_THRESHOLD = 50; 	// Accuracy better is below 50 meters.
	
	//--- Variables -----------------------------------------------------------------

	private boolean isActive = false;
	private final IBinder binder = new LiveTrackingBinder();
	private PowerManager.WakeLock wakeLock = null;			// Insomnia settings
	/**
	 * Time of the last successful submission in ms; 0 lets the first good fix pass the interval
	 * check.
	 */
	private volatile long lastUpdate = 0;
	private volatile long sentUpdates = 0;
	private volatile boolean isSending = false;

	//--- Implement BinderInterface ---------------------------------------------------------
	
	// The binder interface is necessary for communication to the calling activity
    public class LiveTrackingBinder extends Binder implements ServiceBinderInterface<LiveTrackingService> {
        @Override
        public LiveTrackingService getService() {
            return LiveTrackingService.this;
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
		if (intent != null){
			Log.d(this,"onStartCommand() called with intent:"+intent.toString());

			// Only an intent without extras starts tracking; an intent with extras falls through
			// to stopSelf.
			if (intent.getExtras() == null) {
				try {
					// Now here the resources are allocated
					
					// Launch service in the foreground as long as it will be running
					Notification notification = NotifyLiveTracking.createNotification(this);
					startForeground(NotifyLiveTracking.NOTIFY_LIVETRACKING_ID, notification);
			
					// Insomnia settings
					acquireWakeLock();
					
					// Get hardware
					GPS.getInstance().addListener(this);
					
					// Create the notification view
					NotifyLiveTracking.setComment(this, sentUpdates, lastUpdate);
					NotifyLiveTracking.setTitleText(this, getString(R.string.recordtracklog_waiting));
	
					isActive = true;
					// A restart redelivers the same extras-free intent, which passes this check
					// again.
					return Service.START_REDELIVER_INTENT;
				} catch (Exception e) {
					Log.e(this, "Could start live tracking:", e);
				}
			}
		}
		// Reached for a null intent, an intent with extras, or a failed start.
		stopSelf(startId);
		return Service.START_NOT_STICKY;
	}

	/*
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Log.d(this,"onDestroy() called");

		// Here the resources are freed
		// Stop listening to GPS
		GPS.getInstance().removeListener(this);	
		// Remove the notification
		NotifyLiveTracking.dismissNotification(this); 
		isActive = false;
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
	
	// --- Implement LocationListener -------------------------------------------------

	@Override
	public void onLocationChanged(final Location location) {
		Log.d(this,"onLocationChanged() called:"+location.toString());
		try {
			if (location.getAccuracy() < BAD_ACCURACY_THRESHOLD) { 
				// lastUpdate moves only on success, so after a failed send the next good fix tries
				// again.
				if ((System.currentTimeMillis() - lastUpdate > LIVEUPDATE_INTERVAL) && !isSending) {
					// Network I/O runs on a new thread per send, off the thread delivering
					// location updates.
					isSending = true;
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (sendPosition(location)){
								NotifyLiveTracking.setComment(LiveTrackingService.this, sentUpdates, lastUpdate);
								NotifyLiveTracking.setTitleText(LiveTrackingService.this, getString(R.string.MENU_LIVETRACKING));
							}
							else {
								// -1 is passed instead of lastUpdate when the submission failed.
								NotifyLiveTracking.setComment(LiveTrackingService.this, sentUpdates, -1);
								NotifyLiveTracking.setTitleText(LiveTrackingService.this, getString(R.string.MENU_LIVETRACKING));
							}
							isSending = false;
						}
					}, "LiveTrackingService Thread").start();
				}
			}
			else {
				NotifyLiveTracking.setTitleText(this, getString(R.string.recordtracklog_bad));				
			}
		} catch (Exception e){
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
			NotifyLiveTracking.setTitleText(this, getString(R.string.recordtracklog_off));
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			NotifyLiveTracking.setTitleText(this, getString(R.string.recordtracklog_nosignal));
			break;
		}
	}

	/**
	 * Low level routine to send the location to gpsies.com
	 * @param location GPS location to send
	 * @return true if sending was successful
	 */
	private boolean sendPosition(Location location) {
        try {
			Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Locale.US keeps a dot as decimal separator in the coordinates
			String request = String.format(Locale.US, LIVETRACKING_URL, URLEncoder.encode(Settings.liveTrackingID, "UTF-8"), Settings.liveTrackingPwd, 
					location.getLatitude(), location.getLongitude(), timestamp.getTimeInMillis() / 1000);
			if (location.hasAccuracy()) {
				// Accuracy and elevation are appended only when the fix has them.
				request += "&accuracy="+location.getAccuracy();
			}
			if (location.hasAltitude()) {
				request += "&ele="+location.getAltitude();
			}
			HttpGet httpRequest = new HttpGet(request);
			
    		HttpResponse httpResponse = HttpConnectionPool.getInstance().getHttpClient().execute(httpRequest);
			String httpResponseData = HelperFunctions.convertResponseToString(httpResponse);
	        // Success needs HTTP 200 and a JSON body whose "success" is true; a missing key counts
	        // as false.
	        if (httpResponse.getStatusLine().getStatusCode() == 200) {
	    		JSONObject jsonObj = new JSONObject(httpResponseData);			
	    		if (jsonObj.optBoolean("success")) {
	    			sentUpdates += 1;
	    			// Remember last update time
		    		lastUpdate = System.currentTimeMillis();
	    			return true;
	    		}
	        }	    		
		} 
        catch (IOException e) { 
    		// I/O failures are logged at info level, other errors as warnings; both return false.
    		Log.i(this,"Could not submit live tracking location:", e);
        }
        catch (Exception e) { 
    		Log.w(this,"Could not submit live tracking location:", e);
        }
        return false;
	}
	
	/**
	 * Switch on Insomnia (keep device running)
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager)OutdoorAtlasApp.getContext().getSystemService(POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			wakeLock.acquire();
			Log.i(this,"Insomnia Wake lock activated");
		}
	}

	/**
	 * Switch off Insomnia (free the device for sleeping)
	 */
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			// Reset so a later acquireWakeLock creates a new lock.
			wakeLock = null;
			Log.i(this,"Insomnia Wake lock released");
		}
	}

}

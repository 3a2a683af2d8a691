package ch.corridor5.opm.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ch.corridor5.opm.GoogleAnalyticsTracker;
import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.utilities.Settings;

/**
 * A wrapper class for the service. 
 * Use this class in your Activity to connect to the service.
 */
public class LiveTrackingServiceClient extends AbstractServiceClient<LiveTrackingService, LiveTrackingService.LiveTrackingBinder> {

	/**
	 * Constructor: sets the context of the caller.
	 * @param contextParam Context
	 */
	public LiveTrackingServiceClient(Activity contextParam) {
		super(contextParam);
	}

	/**
	 * Start live tracking.
	 * Creation of the intent happens automatically.
	 * @param context Context which starts the service.
	 */
	public void start(Context context) {
		// Start intent
		if (!isActive()) {
			// Statistics to Google Analytics
			((OutdoorAtlasApp)(OutdoorAtlasApp.getMainActivity().getApplication())).getTracker().event(GoogleAnalyticsTracker.Category.BKG_TASK, GoogleAnalyticsTracker.Action.LIVETRACK, "");
			
			// Start service
			prepareServiceIntent();
			// Reached only when inactive, so a repeat start neither restarts the service nor sends
			// another analytics event.
			super.start();
		}
	}

	/**
	 * Stop the running live tracking.
	 * @param context Context which stops the service.
	 */
	public void stop(Context context) {
		if (isActive()) {
			super.stop();
		}
	}

	public boolean isSetUp() {
		// Both ID and password must hold non-blank text; values of only whitespace count as not
		// set.
		return 	(Settings.liveTrackingID != null) && (Settings.liveTrackingID.trim().length() > 0) &&
				(Settings.liveTrackingPwd != null) && (Settings.liveTrackingPwd.trim().length() > 0);
	}
	
	/*
	 * Prepare the serviceIntent
	 */
	@Override
	protected void prepareServiceIntent() {
		// Start parameters
		serviceIntent = new Intent(OutdoorAtlasApp.getContext(), LiveTrackingService.class);
	}
}

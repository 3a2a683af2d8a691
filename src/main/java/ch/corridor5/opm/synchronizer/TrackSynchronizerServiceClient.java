/*
 * Client that starts and stops TrackSynchronizerService through AbstractServiceClient. start only
 * acts when the service is not active: it records an analytics event naming the sync portal,
 * points the service intent at TrackSynchronizerService, and then starts it. stop only acts while
 * the service is active.
 */
package ch.corridor5.opm.synchronizer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ch.corridor5.opm.GoogleAnalyticsTracker;
import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.tracker.AbstractServiceClient;
import ch.corridor5.opm.utilities.Settings;

public class TrackSynchronizerServiceClient extends AbstractServiceClient<TrackSynchronizerService, TrackSynchronizerService.TrackSynchronizerBinder> {

	public TrackSynchronizerServiceClient(Activity activity) {
		super(activity);
	}
	
    public void start(Context context) {
    	if (!isActive()) {
        	// Start synchronizer-service
    		OutdoorAtlasApp app = ((OutdoorAtlasApp)OutdoorAtlasApp.getMainActivity().getApplication());
    		app.getTracker().event(GoogleAnalyticsTracker.Category.BKG_TASK, GoogleAnalyticsTracker.Action.SYNC, Settings.syncPortal);
    		prepareServiceIntent();
            start();
        }
    }
    
    public void stop(Context context) {
    	if (isActive()) {
    		stop();
    	}
    }
    
	protected void prepareServiceIntent() {
		// Must run before the inherited start(), which uses serviceIntent.
		serviceIntent = new Intent(OutdoorAtlasApp.getContext(), TrackSynchronizerService.class);
	}
}

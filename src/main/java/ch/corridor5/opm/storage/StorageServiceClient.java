/*
 * Starts and stops StorageService for an activity. start only acts when the service is not active:
 * it records an analytics event, builds an intent that carries the serialized job, and launches
 * the service through the base class. stop likewise does nothing unless the service is active.
 */
package ch.corridor5.opm.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ch.corridor5.opm.GoogleAnalyticsTracker;
import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.tracker.AbstractServiceClient;
import ch.corridor5.opm.utilities.Log;

/**
 * Wrapper class to handle the interaction between an Activity and
 * the storage service.
 *
 */
public class StorageServiceClient extends AbstractServiceClient<StorageService, StorageService.TrackLogBinder> {
	
	public StorageServiceClient(Activity activity) {
		super(activity);
	}
	
	/**
	 * Start the StorageService if not yet running
	 */
    public void start(Context context, StorageServiceJob storageServiceJob) {
        if (!isActive()) {
			try {
				((OutdoorAtlasApp) OutdoorAtlasApp.getMainActivity().getApplication()).getTracker().event(
				    GoogleAnalyticsTracker.Category.BKG_TASK,
				    GoogleAnalyticsTracker.Action.STORAGE, storageServiceJob.toString());
				
				// The job must be in the intent before start, because the service reads it from
				// the extras to choose its command.
				prepareServiceIntent(storageServiceJob);
				start();
			} catch (Exception e) {
				Log.e(this, "Could not start storage service:", e);
			}
        }
    }
    
    public void stop(Context context) {
    	if (isActive())
    		stop();
	}
	
	@Override
	protected void prepareServiceIntent() {
		prepareServiceIntent(null);
	}
		
	/**
	 * A given job always replaces the intent. With null, an existing intent is kept, so the last
	 * job's extras stay attached; a bare intent is made only if none exists.
	 */
	public void prepareServiceIntent(final StorageServiceJob storageServiceJob) {
		
		if (storageServiceJob != null) {
	        serviceIntent = new Intent(OutdoorAtlasApp.getContext(), StorageService.class);
	        final Bundle extras = new Bundle();
	        extras.putSerializable(StorageService.EXTRAS_JOB, storageServiceJob);
	        serviceIntent.putExtras(extras);
		}
		else if (serviceIntent == null){
	        serviceIntent = new Intent(OutdoorAtlasApp.getContext(), StorageService.class);
		}
	}
}

/*
 * Starts, stops and queries TrackLogService from an activity. start creates and saves a new track
 * log record, logs an analytics event, and starts the service with the record's id in the intent
 * extras. All other commands and queries first check isActive(), so without a running service they
 * do nothing or return false or null.
 */
package ch.corridor5.opm.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ch.corridor5.opm.GoogleAnalyticsTracker;
import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.utilities.Log;

public class TrackLogServiceClient extends AbstractServiceClient<TrackLogService, TrackLogService.TrackLogBinder> {
	
	public TrackLogServiceClient(Activity activity) {
		super(activity);
	}
	
	public void start(Context context, String trackName) {
		// A second start while a recording is active is ignored, so no extra track record is
		// created.
		if (isActive()) return;
		try {
			DbObject dbObject = new DbObject(DbObject.ObjectType.TrackLog);
			dbObject.setName(trackName);
			dbObject.setAttribute(DbObject.Attribute.StartDate, System.currentTimeMillis());			
			// The record is saved before its id goes into the intent, because the service loads
			// the track by that id.
			dbObject.saveAll();

			// Record track log recording event in analytics:
			((OutdoorAtlasApp) OutdoorAtlasApp.getMainActivity().getApplication())
				.getTracker().event(GoogleAnalyticsTracker.Category.BKG_TASK,
						GoogleAnalyticsTracker.Action.RECORD,
						trackName);

			prepareServiceIntent(dbObject);
			start();
		} catch (DbObjectException e) {
			Log.e(this, "Could not create tracklog.", e);
			// On failure no intent is prepared and the service is not started.
			e.showToast(OutdoorAtlasApp.getContext(), OutdoorAtlasApp.getContext().getString(R.string.clearaccesskey_desc3));
		}
	}
	
	public void stop(Context context) {
		if (!isActive()) return;
		stop();
	}
	
	public void doPause(Context context) {
		if (!isActive()) return;
		mService.doPause();
	}
	
	public void doResume(Context context) {
		if (!isActive()) return;
		mService.doResume();
	}
	
	public boolean isPaused() {
		return isActive() ? mService.isPaused() : false;
	}
	
	public boolean isRecordingThisTrackLog(long dbObjectId) {
		return isActive() ? mService.isRecordingThisTrackLog(dbObjectId) : false;
	}
	
	public DbObject getRecordingTrackLog() {
		return isActive() ? mService.getTrackLog() : null;
	}
	
	@Override
	protected void prepareServiceIntent() {
		// Reuses an existing intent and only creates one without extras if none exists; the
		// service stops itself when it receives an intent without extras.
		prepareServiceIntent(null);
	}
	
	private void prepareServiceIntent(DbObject dbObject) {
		if (dbObject != null) {
			serviceIntent = new Intent(OutdoorAtlasApp.getContext(), TrackLogService.class);
			Bundle extras = new Bundle();
			extras.putLong(TrackLogService.BUNDLENAME_TRACKLOGID, dbObject.getId());
			serviceIntent.putExtras(extras);
		} else if (serviceIntent == null) {
			serviceIntent = new Intent(OutdoorAtlasApp.getContext(), TrackLogService.class);
		}

	}

}

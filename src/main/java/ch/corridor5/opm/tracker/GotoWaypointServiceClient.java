package ch.corridor5.opm.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ch.corridor5.opm.GoogleAnalyticsTracker;
import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.view.shapes.MyShapeLayer;
import ch.corridor5.opm.view.shapes.ShapeBase;
import ch.corridor5.opm.view.shapes.ShapeWaypoint;

/**
 * A wrapper class for the service. 
 * Use this class in your Activity to connect to the service.
 */
public class GotoWaypointServiceClient extends AbstractServiceClient<GotoWaypointService, GotoWaypointService.GotoWaypointBinder> {

	// --- Construction ----------------------------------------------------------------
	
	/**
	 * Constructor: sets the context of the caller.
	 * @param contextParam Context
	 */
	public GotoWaypointServiceClient(Activity contextParam) {
		super(contextParam);
	}

	// --- Methods ----------------------------------------------------------------------
	
	/**
	 * Start the goto waypoint service.
	 * Creation of the intent happens automatically.
	 * @param context Context which starts the service.
	 * @param waypointDbObject DbObject of waypoint for goto.
	 */
	public void start(Context context, DbObject waypointDbObject) {
		// Start intent
		if (isActive()) {
			// internal cleanup of currently running goto
			stop(context);
		}
		// Remember waypoint to go to
		ShapeBase shape = OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().getShapeController()
				.getShapeForDbObjectId(Long.toString(waypointDbObject.getId()));
		if (shape != null) {
			((ShapeWaypoint)shape).setGotoThisWaypoint(true);
			OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().postInvalidate();
		}
		// Statistics to Google Analytics
		((OutdoorAtlasApp)(OutdoorAtlasApp.getMainActivity().getApplication())).getTracker().event(GoogleAnalyticsTracker.Category.BKG_TASK, GoogleAnalyticsTracker.Action.GOTO, waypointDbObject.getName());
		
		// Start service
		prepareServiceIntent(waypointDbObject);
		super.start();
		
		// Force redraw to show the current shape
		MyShapeLayer.forceRedraw(OutdoorAtlasApp.getMainActivity().getPanelController().getPanel());
	
	}

	/**
	 * Stop the goto waypoint service.
	 * @param context Context which stops the service.
	 */
	public void stop(Context context) {
		if (isActive()) {
			DbObject waypoint = mService.getWaypoint();
			super.stop();
			
			if (waypoint != null) {
				ShapeWaypoint shape = OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().getShapeController()
						.getGotoWaypoint();
				if (shape != null) {
					shape.setGotoThisWaypoint(false);
				}
				OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().postInvalidate();
			}
		}
	}

	/**
	 * Check if the compass is currently pointing to a specific waypoint
	 * @param waypoint waypoint to check
	 * @return true if the compass is pointing to this waypoint
	 */
	public boolean isGotoThisWaypoint(DbObject waypoint) {
		return isActive() ? mService.isGotoThisWaypoint(waypoint) : false;
	}

	/**
	 * Get the ID of the currently pointing waypoint
	 * @return waypoint ID
	 */
	public long getWaypointId() {
		return isActive() ? mService.getWaypoint().getId() : -1;
	}
	
	/*
	 * Prepare the serviceIntent
	 */
	@Override
	protected void prepareServiceIntent() {
		// This method must not be used
		// Please use start()
		prepareServiceIntent(null);
	}
	
	/*
	 * Prepare the serviceIntent
	 */
	protected void prepareServiceIntent(DbObject waypointDbObject) {
		if (waypointDbObject != null) {
			// Start parameters
			serviceIntent = new Intent(OutdoorAtlasApp.getContext(), GotoWaypointService.class);
			Bundle extras = new Bundle();                
			extras.putLong(GotoWaypointService.BUNDLENAME_WAYPOINTID,waypointDbObject.getId());
			serviceIntent.putExtras(extras);
			serviceIntent.putExtra(GotoWaypointService.START_DATE, System.currentTimeMillis());
		}
		else {
			if (serviceIntent == null) {
				serviceIntent = new Intent(OutdoorAtlasApp.getContext(), GotoWaypointService.class);
			}
		}
	}
}

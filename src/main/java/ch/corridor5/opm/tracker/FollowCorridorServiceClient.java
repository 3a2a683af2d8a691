package ch.corridor5.opm.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ch.corridor5.opm.GoogleAnalyticsTracker;
import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.view.shapes.ShapeBase;
import ch.corridor5.opm.view.shapes.ShapeTrack;

/**
 * A wrapper class for the service. 
 * Use this class in your Activity to connect to the service.
 */
public class FollowCorridorServiceClient extends AbstractServiceClient<FollowCorridorService, FollowCorridorService.FollowCorridorBinder> {

	/**
	 * Constructor: sets the context of the caller.
	 * @param contextParam Context
	 */
	public FollowCorridorServiceClient(Activity contextParam) {
		// Stores the caller activity through the base client, which owns the service binding.
		super(contextParam);
	}

	/**
	 * Start following a corridor.
	 * Creation of the intent happens automatically.
	 * @param context Context which starts the service.
	 * @param routeDbObject DbObject of corridor to follow.
	 * @param forward true if the track needs to be followed forward
	 */
	public void start(Context context, DbObject routeDbObject, boolean forward) {
		// Start intent
		if (isActive()) {
			// internal cleanup of currently running following
			stop(context);
		}
		// Remember corridor to follow
		ShapeBase shape = OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().getShapeController()
				.getShapeForDbObjectId(Long.toString(routeDbObject.getId()));
		// The corridor may not be drawn on the current panel; then no shape is marked but the
		// service still starts.
		if (shape != null) {
			((ShapeTrack)shape).setFollowing(true);
			OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().postInvalidate();
		}
		// Statistics to Google Analytics
		((OutdoorAtlasApp)(OutdoorAtlasApp.getMainActivity().getApplication())).getTracker().event(GoogleAnalyticsTracker.Category.BKG_TASK, GoogleAnalyticsTracker.Action.FOLLOW, routeDbObject.getName());
		
		// Start service
		prepareServiceIntent(routeDbObject, forward);
		// Must run after prepareServiceIntent so the service intent carries this route's id and
		// direction.
		super.start();
	}

	/**
	 * Stop following the corridor.
	 * @param context Context which stops the service.
	 */
	public void stop(Context context) {
		if (isActive()) {
			// Read before super.stop(), while the running service still holds the followed route.
			DbObject route = mService.getFollowedTrack();
			super.stop();
			
			if (route != null) {
				// Cleared through the controller's follow track rather than by route id, so
				// whichever track is marked loses its mark.
				ShapeTrack shape = OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().getShapeController()
						.getFollowTrack();
				if (shape != null) {
					shape.setFollowing(false);
				}
				OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().postInvalidate();
			}
		}
	}

	/**
	 * Returns true if the service is active and following the given track.
	 * @param routeId DbObject ID of the map track to be checked.
	 * @return true if the currently running service follows the given DbObject.
	 */
	public boolean isFollowingThisPath(long routeId) {
		// getFollowedTrack() is reached only when the service is active.
		return isActive() && (routeId == mService.getFollowedTrack().getId());
	}
	
	/**
	 * Returns the DbObject ID of the followed track.
	 * @return DbObject ID of the followed track.
	 */
	public long getFollowedTrackId() {
		if (isActive()) {
			return mService.getFollowedTrack().getId();
		}
		// -1 means nothing is being followed.
		return -1;
	}
	
	/**
	 * Returns the direction of the current following.
	 * @return forward for true, backward for false.
	 */
	public boolean isFollowingForward() {
		if (isActive()) {
			return mService.isForward();
		}
		// Defaults to forward when no following is active.
		return true;
	}
		
	/*
	 * Prepare the serviceIntent
	 */
	@Override
	protected void prepareServiceIntent() {
		// This method must not be used
		// Please use start()
		prepareServiceIntent(null, true);
	}
	
	/*
	 * Prepare the serviceIntent
	 */
	protected void prepareServiceIntent(DbObject routeDbObject, boolean forward) {
		// A null route keeps any existing serviceIntent with its route and direction extras; a
		// bare intent is made only when none exists.
		if (routeDbObject != null) {
			// Start parameters
			serviceIntent = new Intent(OutdoorAtlasApp.getContext(), FollowCorridorService.class);		 
			Bundle extras = new Bundle();  
			// Stored as a Serializable under "routeid"; the reader must use the same key and type.
			extras.putSerializable("routeid", routeDbObject.getId());
			extras.putBoolean("isforward", forward);
			serviceIntent.putExtras(extras);
		}
		else {
			if (serviceIntent == null) {
				serviceIntent = new Intent(OutdoorAtlasApp.getContext(), FollowCorridorService.class);		 
			}
		}
	}

}

/*
 * Action that starts guidance to a stored waypoint through the goto-waypoint service client. Only
 * the waypoint id is written to the Bundle; execute starts the service only when the id resolves
 * to an object of type Waypoint.
 */
package ch.corridor5.opm.intents.bundles;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Bundle;

import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.tracker.GotoWaypointServiceClient;
import ch.corridor5.opm.utilities.Log;

public class GotoActionBundle implements AbstractActionBundle {

	private static final String ACTIONBUNDLEKEY_WAYPOINTID = "waypointId";
	
	private long waypointId = 0;
	/**
	 * Not written to the Bundle. An instance rebuilt from one uses the main activity's client.
	 */
	private GotoWaypointServiceClient gotoWaypointServiceClient = null;
	
	/**
	 * A missing key reads as 0; the client stays null, so execute falls back to the main
	 * activity's client.
	 */
	public GotoActionBundle(Bundle bundle) {
		super();
		waypointId = bundle.getLong(GotoActionBundle.ACTIONBUNDLEKEY_WAYPOINTID);
		
	}
	
	public GotoActionBundle(GotoWaypointServiceClient client, long waypointId) {
		super();
		this.waypointId = waypointId; 
		this.gotoWaypointServiceClient = client;
	}

	@Override
	public void execute(Activity ctx, Service svc, SwissOnAndroid mainActivity, MapPanelController panelController) {
		try {
			DbObject wpObj = DbObjectFactory.getInstance().getDbObject(waypointId);
			if((wpObj != null) && (wpObj.getType() == DbObject.ObjectType.Waypoint)) {
				(gotoWaypointServiceClient != null ? gotoWaypointServiceClient : mainActivity.getGotoWaypointServiceClient())
						.start(getContext(ctx, svc), wpObj);
			}
		} catch(Exception e) {
			Log.e(this, "Could not initiate goto waypoint service.", e);
		}
	}

	/**
	 * The activity is preferred; the service is used only when no activity is given.
	 */
	private static Context getContext(Activity act, Service svc) {
		return (act == null ? svc : act);
	}
	
	public Bundle getActionBundle() {
		Bundle bundle = new Bundle();
		// The class name lets ActionBundle recreate this class through its Bundle constructor.
		bundle.putString(ACTIONBUNDLEKEY_CLASSNAME, getClass().getName());
		bundle.putLong(GotoActionBundle.ACTIONBUNDLEKEY_WAYPOINTID, waypointId);
		return bundle;
	}
}

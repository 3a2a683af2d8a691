/*
 * Action that starts following a stored route, forwards or backwards, through the follow-corridor
 * service client. Only the route id and the direction are written to the Bundle, and execute
 * starts the service only when the id resolves to an object of type Route.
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
import ch.corridor5.opm.tracker.FollowCorridorServiceClient;
import ch.corridor5.opm.utilities.Log;

public class FollowActionBundle implements AbstractActionBundle {

	private static final String ACTIONBUNDLEKEY_ROUTEID = "routeId";
	private static final String ACTIONBUNDLEKEY_FORWARD = "isForward";
	
	private boolean isForward = false;
	private long routeId = 0;
	/**
	 * Not written to the Bundle. An instance rebuilt from one uses the main activity's client.
	 */
	private FollowCorridorServiceClient followCorridorServiceClient = null;
	
	/**
	 * Missing keys give the Bundle defaults 0 and false; the client stays null, so execute falls
	 * back to the main activity's client.
	 */
	public FollowActionBundle(Bundle bundle) {
		super();
		routeId = bundle.getLong(FollowActionBundle.ACTIONBUNDLEKEY_ROUTEID);
		isForward = bundle.getBoolean(FollowActionBundle.ACTIONBUNDLEKEY_FORWARD);
	}
	
	public FollowActionBundle(FollowCorridorServiceClient client, long routeId, boolean isForward) {
		super();
		this.routeId = routeId; 
		this.isForward = isForward;
		this.followCorridorServiceClient = client;
	}
	
	/**
	 * Any exception, including one from a null main activity when no client was given, is caught
	 * and logged and not passed to the caller.
	 */
	public void execute(Activity ctx, Service svc, SwissOnAndroid mainActivity, MapPanelController panelController) {
		try {
			DbObject routeObj = DbObjectFactory.getInstance().getDbObject(routeId);
			if((routeObj != null) && (routeObj.getType() == DbObject.ObjectType.Route)) {
				(followCorridorServiceClient != null ? followCorridorServiceClient : mainActivity.getFollowCorridorServiceClient())
						.start(getContext(ctx, svc), routeObj, isForward);
			}
		} catch(Exception e) {
			Log.e(this, "Could not initiate follow corridor service.", e);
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
		bundle.putLong(FollowActionBundle.ACTIONBUNDLEKEY_ROUTEID, routeId);
		bundle.putBoolean(FollowActionBundle.ACTIONBUNDLEKEY_FORWARD, isForward);
		return bundle;
	}
}

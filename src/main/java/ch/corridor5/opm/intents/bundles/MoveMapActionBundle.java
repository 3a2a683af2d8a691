/*
 * Action that moves the map to a position, carried through the Bundle as WGS84 longitude and
 * latitude.
 */
package ch.corridor5.opm.intents.bundles;

import android.app.Activity;
import android.app.Service;
import android.os.Bundle;

import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.model.MapPosition;

public class MoveMapActionBundle implements AbstractActionBundle {

	private static final String ACTIONBUNDLEKEY_LATITUDE = "lat";
	private static final String ACTIONBUNDLEKEY_LONGITUDE = "lon";
	
	private MapPosition position = null;
	
	/**
	 * Missing keys read as 0.0, so the position is rebuilt at longitude 0, latitude 0.
	 */
	public MoveMapActionBundle(Bundle bundle) {
		super();
		double longitude = bundle.getDouble(ACTIONBUNDLEKEY_LONGITUDE);
		double latitude = bundle.getDouble(ACTIONBUNDLEKEY_LATITUDE);
		position = new MapPosition(MapPosition.CoordinateSystem.WGS84, longitude, latitude);
	}
	
	public MoveMapActionBundle(MapPosition position) {
		super();
		this.position = position;
	}
	
	@Override
	public void execute(Activity activity, Service service, SwissOnAndroid mainActivity, MapPanelController panelController) {
		// Skipped when there is no panel controller, as happens when no main activity exists.
		if(panelController != null) {
			panelController.moveMapTo(position);
		}
	}

	@Override
	public Bundle getActionBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(ACTIONBUNDLEKEY_CLASSNAME, getClass().getName());
		// Converted to WGS84 here, so any coordinate system given to the other constructor comes
		// back as WGS84.
		bundle.putDouble(ACTIONBUNDLEKEY_LONGITUDE, position.getWGS84Longitude());
		bundle.putDouble(ACTIONBUNDLEKEY_LATITUDE, position.getWGS84Latitude());
		return bundle;
	}

}

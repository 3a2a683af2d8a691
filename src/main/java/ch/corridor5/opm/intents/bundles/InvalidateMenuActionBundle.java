/*
 * Action that makes the main activity rebuild its options menu, doing nothing when there is no
 * main activity.
 */
package ch.corridor5.opm.intents.bundles;

import android.app.Activity;
import android.app.Service;
import android.os.Bundle;

import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.controller.MapPanelController;

public class InvalidateMenuActionBundle implements AbstractActionBundle {

	public InvalidateMenuActionBundle() {
		super();
	}
	
	/**
	 * Bundle constructor needed by ActionBundle's reflective rebuild; this action has no state to
	 * read.
	 */
	public InvalidateMenuActionBundle(Bundle bundle) {
		super();
	}
	
	@Override
	public void execute(Activity act, Service svc, SwissOnAndroid mainActivity, MapPanelController panelController) {
		if(mainActivity != null) {
			mainActivity.invalidateOptionsMenu();
		}
	}

	@Override
	public Bundle getActionBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(ACTIONBUNDLEKEY_CLASSNAME, getClass().getName());
		return bundle;
	}
}

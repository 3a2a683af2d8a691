/*
 * Action that forces the shape layer of the main map panel to redraw, doing nothing when no panel
 * controller is available.
 */
package ch.corridor5.opm.intents.bundles;

import android.app.Activity;
import android.app.Service;
import android.os.Bundle;

import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.view.shapes.MyShapeLayer;

public class RefreshShapesActionBundle implements AbstractActionBundle {

	public RefreshShapesActionBundle() {
		super();
	}
	
	public RefreshShapesActionBundle(Bundle bundle) {
		super();
	}
	
	@Override
	public void execute(Activity act, Service svc, SwissOnAndroid mainActivity, MapPanelController panelController) {
		// The controller is null whenever there is no main activity, so the redraw is skipped
		// then.
		if(panelController != null) {
			MyShapeLayer.forceRedraw(panelController.getPanel());
		}
	}

	@Override
	public Bundle getActionBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(ACTIONBUNDLEKEY_CLASSNAME, getClass().getName());
		return bundle;
	}
}

/*
 * Action that reloads the stored settings and applies them to a running map: it rebuilds the map
 * panel, switches fullscreen on or off and refreshes the GPS location provider.
 */
package ch.corridor5.opm.intents.bundles;

import android.app.Activity;
import android.app.Service;
import android.os.Bundle;
import android.view.WindowManager;

import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.devices.GPS;
import ch.corridor5.opm.model.MapConfiguratorFactory;
import ch.corridor5.opm.utilities.Settings;

public class RefreshSettingsActionBundle implements AbstractActionBundle {

	public RefreshSettingsActionBundle() {
		super();
	}
	
	public RefreshSettingsActionBundle(Bundle bundle) {
		super();
	}
	
	@Override
	public void execute(Activity act, Service svc, SwissOnAndroid mainActivity, MapPanelController panelController) {
		// Loaded first so the map, scale and fullscreen values read below are current.
		Settings.loadSettings();

		// Without a panel controller only the settings reload happens, with no fullscreen or GPS
		// update.
		if(panelController != null) {
			// The panel is closed and rebuilt with the map configuration for Settings.lastMap,
			// keeping its current centre but taking Settings.lastScale.
			panelController.getPanel().close();
			System.gc();
			panelController.getPanel().initialize(MapConfiguratorFactory.getInstance().getMapConfig(mainActivity, null, Settings.lastMap, true), panelController.getPanel().getCenter(), (float)Settings.lastScale);
	
			if(Settings.isFullscreen) {
				mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
	
			GPS.getInstance().refreshLocationProvider();
		}
	}

	@Override
	public Bundle getActionBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(ACTIONBUNDLEKEY_CLASSNAME, getClass().getName());
		return bundle;
	}

}

/*
 * Actions that can be written into an Android Bundle and later executed against the activity or
 * service receiving them, the main activity and its map panel controller.
 */
package ch.corridor5.opm.intents.bundles;

import android.app.Activity;
import android.app.Service;
import android.os.Bundle;

import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.controller.MapPanelController;

public interface AbstractActionBundle {

	public static final String ACTIONBUNDLEKEY_CLASSNAME = "ActionClassName";

	public abstract void execute(Activity activity, Service service, SwissOnAndroid mainActivity, MapPanelController panelController);
	public abstract Bundle getActionBundle();
}

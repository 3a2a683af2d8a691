/*
 * Wraps a plugin search as an action that can travel as a Bundle. execute hands the work to the
 * PluginManager singleton, and the Bundle carries only the class name because the action has no
 * parameters.
 */
package ch.corridor5.opm.intents.bundles;

import android.app.Activity;
import android.app.Service;
import android.os.Bundle;

import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.plugins.PluginManager;

/**
 * Search plugins
 *
 */
public class SearchPluginsActionBundle implements AbstractActionBundle {

    public SearchPluginsActionBundle() {
    }

    /**
     * The extras are ignored because getActionBundle writes nothing except the class name.
     */
    public SearchPluginsActionBundle(Bundle extras) {
    }

    @Override
    public void execute(Activity runningActivity, Service runningService,
            SwissOnAndroid mainActivity, MapPanelController panelController) {
        PluginManager.getInstance().searchPlugins();
    }

    @Override
    public Bundle getActionBundle() {
        Bundle extras = new Bundle();
        extras.putString("ActionClassName", getClass().getName());
        return extras;
    }

}

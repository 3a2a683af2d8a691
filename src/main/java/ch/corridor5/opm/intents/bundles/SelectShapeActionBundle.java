/*
 * Carries a shape id between a Bundle and the map so that execute can mark that shape as selected.
 * The id is read and written under the same "shapeId" key, so a round trip through getActionBundle
 * and the Bundle constructor keeps it unchanged.
 */
package ch.corridor5.opm.intents.bundles;

import android.app.Activity;
import android.app.Service;
import android.os.Bundle;

import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.controller.MapPanelController;

/**
 * Select a shape on the map
 *
 */
public class SelectShapeActionBundle implements AbstractActionBundle {
    private static final String ACTIONBUNDLEKEY_SHAPEID = "shapeId";

    private String shapeId = null;

    public SelectShapeActionBundle(Bundle extras) {
        // A missing key yields null here, and that null is passed on unchanged to
        // setSelectedShapeId.
        shapeId = extras.getString(ACTIONBUNDLEKEY_SHAPEID);
    }

    public SelectShapeActionBundle(String shapeId) {
        this.shapeId = shapeId;
    }

    @Override
    public void execute(Activity runningActivity, Service runningService,
            SwissOnAndroid mainActivity, MapPanelController panelController) {
        // Without a panel controller there is no shape controller to update, so the action does
        // nothing instead of failing.
        if (panelController != null) {
            panelController.getPanel().getShapeController().setSelectedShapeId(shapeId);
        }
    }

    @Override
    public Bundle getActionBundle() {
        Bundle extras = new Bundle();
        extras.putString("ActionClassName", getClass().getName());
        extras.putString(ACTIONBUNDLEKEY_SHAPEID, shapeId);
        return extras;
    }

}

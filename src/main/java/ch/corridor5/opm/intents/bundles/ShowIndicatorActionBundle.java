/*
 * Places a temporary, labelled indicator shape on the map at a given position. The Bundle
 * constructor rebuilds the position from WGS84 longitude and latitude, and getActionBundle writes
 * those two numbers and the label back under the same keys. execute creates a fresh IndicatorShape
 * on each call and adds it to the panel's shape controller.
 */
package ch.corridor5.opm.intents.bundles;

import android.app.Activity;
import android.app.Service;
import android.os.Bundle;

import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.view.shapes.IndicatorShape;
import ch.corridor5.opm.view.shapes.ShapeBase;

/**
 * Show Indicator
 *
 */
public class ShowIndicatorActionBundle implements AbstractActionBundle {
    private static final String ACTIONBUNDLEKEY_LONGITUDE = "lon";
    private static final String ACTIONBUNDLEKEY_LATITUDE = "lat";
    private static final String ACTIONBUNDLEKEY_LABEL = "label";

    private MapPosition position = null;
    private String name = null;
    /**
     * Lifetime of the indicator in seconds. Only the three-argument constructor changes it, so an
     * action rebuilt from a Bundle uses 30.
     */
    private int durationInSeconds = 30;

    public ShowIndicatorActionBundle(Bundle extras) {
        // getDouble returns 0.0 for a missing key, so absent coordinates give a position at
        // longitude 0, latitude 0 rather than an error.
        double longitude = extras.getDouble(ACTIONBUNDLEKEY_LONGITUDE);
        double latitude = extras.getDouble(ACTIONBUNDLEKEY_LATITUDE);
        name = extras.getString(ACTIONBUNDLEKEY_LABEL);
        position = new MapPosition(MapPosition.CoordinateSystem.WGS84, longitude, latitude);
    }

    public ShowIndicatorActionBundle(MapPosition position, String name, int durationInSeconds) {
        this.position = position;
        this.name = name;
        this.durationInSeconds = durationInSeconds;
    }

    @Override
    public void execute(Activity runningActivity, Service runningService,
            SwissOnAndroid mainActivity, MapPanelController panelController) {
        if (panelController != null) {
            // The id is made distinct per call from the current millisecond count, giving
            // "indicator-" followed by that number. Two calls in the same millisecond would share
            // an id.
            ShapeBase shape = new IndicatorShape(position, "indicator-" + System.currentTimeMillis(), durationInSeconds);
            shape.setName(name);
            panelController.getPanel().getShapeController().addMapShape(shape);
        }
    }

    @Override
    public Bundle getActionBundle() {
        Bundle extras = new Bundle();
        extras.putString("ActionClassName", getClass().getName());
        // Coordinates are converted to WGS84 here to match what the Bundle constructor reads back.
        // position must be non-null at this point.
        extras.putDouble(ACTIONBUNDLEKEY_LONGITUDE, position.getWGS84Longitude());
        extras.putDouble(ACTIONBUNDLEKEY_LATITUDE, position.getWGS84Latitude());
        extras.putString(ACTIONBUNDLEKEY_LABEL, name);
        return extras;
    }

}

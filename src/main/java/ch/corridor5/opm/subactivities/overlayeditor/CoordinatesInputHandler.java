/*
 * Contract for a coordinate-entry panel that supplies a layout id, binds and prefills a view, then
 * validates and returns a MapPosition.
 */
package ch.corridor5.opm.subactivities.overlayeditor;

import android.view.View;

import ch.corridor5.opm.model.MapPosition;

public abstract interface CoordinatesInputHandler {

	int getViewId();
	
	void initializeView(View v, MapPosition mp, boolean enabled);
	boolean validate();
	void close();
	
	MapPosition getValue();
	
}

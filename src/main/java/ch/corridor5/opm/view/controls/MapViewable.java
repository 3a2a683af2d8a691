/*
 * Gives map drawing code a view's size, map configuration and scaling state, and a way to ask for
 * a redraw.
 */
package ch.corridor5.opm.view.controls;

import ch.corridor5.opm.model.MapConfigurator;

public interface MapViewable {
	public int getHeight();
	public int getWidth();
	public MapConfigurator getMapConfig();
	public boolean isInScaling();
	public void postInvalidate();
}

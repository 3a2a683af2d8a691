package ch.corridor5.opm.shapelayers;

import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

/**
 * A ShapeLayer must implement this interface.
 * The ShapeController calls these functions.
 */
public interface ShapeLayer {
	
	public void update(MapPosition pos);
	/**
	 * DefaultRegistrator passes the same SimpleMapPanel type to each layer's constructor.
	 */
	public void onMapChanged(SimpleMapPanel mapPanel);
	
	public void clearShapes();

	/**
	 * Closes the layer. This allows a shape layer to clean up e.g. save data before it gets disposed.
	 */
	public void close();
	
	public String getName();
	
	public int getId();

}

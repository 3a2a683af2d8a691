package ch.corridor5.opm.mapoverlay;

import android.graphics.Canvas;

import ch.corridor5.opm.view.controls.SimpleMapPanel;

/**
 * Interface that must be implemented by contextual overlay objects
 * (layers) that shall be registered in the MapOverlayManager. Just register
 * an implementation of MapOverlayRegistrator in your configuration.
 * 
 */
public interface MapOverlay
{
  /**
   * Clean-up before removal from layer stack.
   */
  public void close();
  
  /**
   * Draw itself.
   * 
   * @param canvas canvas to draw on
   */
  public void draw(Canvas canvas);

  
  /**
   * Inform this overlay that the displayed map has changed.
   * 
   * @param simpleMapPanel     The map.
   */
  public void onMapChanged(SimpleMapPanel simpleMapPanel);  
  
  /**
   * Inform this overlay that the scale of the map has changed.
   * 
   * @param simpleMapPanel     The map.
   */
  public void onScaleChanged(SimpleMapPanel simpleMapPanel);
  
  /**
   * Returns the unique Id of this implementation.
   * 
   * @return unique identification
   */
  public int getId();
  
  /**
   * Returns the readable name of this implementation.
   * 
   * @return readable name of implementation
   */
  public String getName();

}

package ch.corridor5.opm.mapoverlay;

import android.content.Context;
import android.graphics.drawable.Drawable;

import ch.corridor5.opm.model.MapConfigurator;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

import com.actionbarsherlock.view.SubMenu;

/**
 * Interface that must be implemented by contextual overlay objects that
 * will be displayed in the map as a layer, which shall be registered in the  
 * MapOverlayManager. Just register an implementation of MapOverlayRegistrator 
 * in your configuration.
 * 
 */
public interface MapOverlayRegistrator
{
  /**
   * Returns the unique Id of this implementation.
   * 
   * @return unique identification
   */
  public int getLayerId();
  
  /**
   * Returns the readable name of this implementation.
   * 
   * @return readable name of implementation
   */
  public String getLayerName();

  /**
   * Returns the icon drawable to be used in the menu.
   * 
   * @return icon drawable
   */
  public Drawable getLayerIcon();
  
  /**
   * Returns the class of this implementation. A class is needed
   * to have the platform create new instances.
   * 
   * @return Class
   */
  public Class<? extends MapOverlay> getMapOverlayClass();

  /**
   * Returns a shape layer instance to display.
   * 
   * @param mapPanel     The map on which the layer shall be created.
   * @return the layer instance
   */
  public MapOverlay createLayer(SimpleMapPanel mapPanel);
  
  /**
   * Configure context layer specific menu items to download and 
   * select layers specifically offered by your implementation. 
   * 
   * @param mapPanel     The map on which the menu shall display results.
   * @param menu         The pre-menu.
   * @param groupId      The group ID, please add to it sequentially.
   */
  public void getMenu(SimpleMapPanel mapPanel, SubMenu menu, int groupId);

  /**
   * Returns the configurator of this overlay.
   * 
   * @param context    Context for configurator implementation.
   * @return MapConfigurator, null if no configuration is supported.
   */
  public MapConfigurator getMapConfig(Context context);

}

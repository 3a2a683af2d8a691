/*
 * Registers one map overlay type: it holds its id, display name, overlay class and an optional
 * icon. createLayer builds overlays from that class by reflection, and getMenu adds a checkable
 * menu entry for the overlay. Layer creation passes this registrator into each new overlay, so the
 * overlay can reach the same id and name. No configurator is offered.
 */
package ch.corridor5.opm.mapoverlay;

import android.content.Context;
import android.graphics.drawable.Drawable;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.model.MapConfigurator;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.lang.reflect.Constructor;

/**
 * Implementation of MapOverlayRegistrator to register any kind of MapOverlay.
 * The standard menu configuration uses a checkbox.
 * 
 */
public class DefaultMapOverlayRegistrator implements MapOverlayRegistrator
{
  private int layerId = 0;
  private String layerName = null;
  private Class layerClass = null;
  private Drawable layerIcon = null;

  public DefaultMapOverlayRegistrator(int layerId, String layerName, Class layerClass)
  {
    this(layerId, layerName, layerClass, null);
  }

  public DefaultMapOverlayRegistrator(int layerId, String layerName, Class layerClass, Drawable layerIcon)
  {
    this.layerId = layerId;
    this.layerName = layerName;
    this.layerClass = layerClass;
    this.layerIcon = layerIcon;
  }

  public String getLayerName()
  {
    return layerName;
  }

  public int getLayerId()
  {
    return layerId;
  }

  public Class<? extends MapOverlay> getMapOverlayClass()
  {
    return layerClass;
  }

  public Drawable getLayerIcon()
  {
    // Without an icon from the constructor, the shared tables drawable is loaded from resources on
    // every call.
    if (layerIcon == null)
    {
      return OutdoorAtlasApp.getContext().getResources().getDrawable(R.drawable.tables);
    } else
    {
      return layerIcon;
    }
  }

  public MapOverlay createLayer(SimpleMapPanel mapPanel)
  {
    if (layerClass != null)
    {
      try
      {
        // The overlay class must declare a constructor taking exactly (SimpleMapPanel,
        // MapOverlayRegistrator). A missing constructor, an exception inside it, or a class that
        // is not a MapOverlay is caught below, logged, and turned into a null result.
        Constructor<?> c = layerClass.getDeclaredConstructor(SimpleMapPanel.class, MapOverlayRegistrator.class);
        MapOverlay mapOverlay = (MapOverlay) c.newInstance(mapPanel, this);
        return mapOverlay;
      } catch (Exception ex)
      {
        Log.w(this, "Creation of ShapeLayer failed:", ex);
      }
    }
    return null;
  }

  public void getMenu(SimpleMapPanel mapPanel, SubMenu menu, int groupId)
  {
    // The menu item id is the layer id. Its checked state mirrors whether the panel already shows
    // an overlay under this layer's name, so two registrators sharing a name show the same state.
    MenuItem item = menu.add(groupId, getLayerId(), 0, getLayerName()).setCheckable(true);
    if (mapPanel.hasMapOverlay(getLayerName()))
    {
      item.setChecked(true);
    } else
    {
      item.setChecked(false);
    }
    item.setIcon(getLayerIcon());
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  public MapConfigurator getMapConfig(Context context)
  {
    // No configurator supported
    return null;
  }
}

package ch.corridor5.opm.mapoverlay;

import ch.corridor5.opm.plugins.Plugin;
import ch.corridor5.opm.utilities.Log;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * Dealing with all Layer implementations for menu creation.
 * 
 */
public class MapOverlayManager
{
  /**
   * This map is keyed by layer id, so registering an id that already exists replaces the earlier
   * registrator.
   */
  private Hashtable<Integer, MapOverlayRegistrator> mapOverlayRegistrators = new Hashtable<Integer, MapOverlayRegistrator>();

  // GetHandle
  public static MapOverlayManager getInstance()
  {
    // The holder class builds the instance on the first getInstance call. Class initialization
    // makes that creation thread-safe.
    return SingletonHolder.instance;
  }

  // Singleton implementation
  private static class SingletonHolder
  {
    private static final MapOverlayManager instance = new MapOverlayManager();
  }

  /**
   * Register map overlay implementations of a Plugin.
   * 
   * @param plugin Plugin
   */
  public void registerPlugin(Plugin plugin)
  {
    // Throwable is caught so that a plugin failing with an error, not only an exception, does not
    // stop the caller. The failure is only logged.
    try
    {
      plugin.registerMapOverlay();
    } catch (Throwable th)
    {
      Log.w(this, "MapOverlay registration failed for plugin " + plugin.getConfig("app.name"), th);
    }
  }

  /**
   * Register map overlay implementation.
   * 
   * @param shapeLayerRegistrator registrator
   */
  public void addRegistrar(MapOverlayRegistrator shapeLayerRegistrator)
  {
    mapOverlayRegistrators.put(shapeLayerRegistrator.getLayerId(), shapeLayerRegistrator);
  }

  /**
   * Gets the map overlay implementation by id.
   * 
   * @param id registration id
   * @return registered implementation, null if not found
   */
  public MapOverlayRegistrator getRegistrar(int id)
  {
    return mapOverlayRegistrators.get(id);
  }

  /**
   * Gets the map overlay implementation by name.
   * 
   * @param name layer name
   * @return registered implementation, null if not found
   */
  public MapOverlayRegistrator getRegistrar(String name)
  {
    // This is a linear search. If names repeat, the match depends on Hashtable iteration order,
    // which is unspecified. A registrator with a null name throws here.
    for (int id : mapOverlayRegistrators.keySet())
    {
      MapOverlayRegistrator mapOverlayRegistrator = mapOverlayRegistrators.get(id);
      if (mapOverlayRegistrator.getLayerName().equals(name))
      {
        return mapOverlayRegistrator;
      }
    }
    return null;
  }

  /**
   * Gets the map overlay implementations in alphabetic order.
   * 
   * @return array of registered implementations
   */
  public MapOverlayRegistrator[] getRegistrars()
  {
    // The registrators are sorted by name, e.g. "Relief", "Hiking" gives
    // [Hiking, Relief]. If two registrators share a name, both are kept.
    List<MapOverlayRegistrator> mapOverlayRegistratorList = new ArrayList<MapOverlayRegistrator>(mapOverlayRegistrators.values());
    final StringComparator stringComparator = new StringComparator();
    Collections.sort(mapOverlayRegistratorList, new Comparator<MapOverlayRegistrator>()
    {
      public int compare(MapOverlayRegistrator lhs, MapOverlayRegistrator rhs)
      {
        return stringComparator.compare(lhs.getLayerName(), rhs.getLayerName());
      }
    });
    return mapOverlayRegistratorList.toArray(new MapOverlayRegistrator[mapOverlayRegistratorList.size()]);
  }

  /**
   * Remove all registrations.
   */
  public void clear()
  {
    mapOverlayRegistrators.clear();
  }

  /**
   * Comparator definitions for strings.
   */
  class StringComparator implements Comparator<String>
  {
    private Collator collator = null;

    /**
     * Usual constructor.
     */
    public StringComparator()
    {
      // This uses the default-locale collator. SECONDARY strength ignores case but keeps accents,
      // so "relief" ties with "Relief" while "é" still differs from "e".
      this.collator = Collator.getInstance();
      collator.setStrength(Collator.SECONDARY);
    }

    /**
     * Compare operator for required string format.
     * 
     * @param lhs Left hand side operator.
     * @param rhs Right hand side operator.
     */
    public int compare(String lhs, String rhs)
    {
      return this.collator.compare(lhs.toString(), rhs.toString());
    }

    /**
     * Equal predicate
     */
    public boolean equals(Object that)
    {
      // The Comparator contract allows equals to report no equality with other comparators, and
      // sorting does not use it.
      return false;
    }
  }

  
  // ID constants for native MapLayers
  public final static int LAYERID_GRADIENT = 10000;
  /**
   * Fixed ids for built-in layers. A plugin that reuses one replaces the built-in registration.
   */
  public final static int LAYERID_GRADIENTCH = 10001;
}

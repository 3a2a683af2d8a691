/*
 * Keeps one process-wide registry that maps each displayable map name, a localized string
 * resource, to its MapConfigurator class, its scale names and its icon, and builds configurators
 * from those names. The constructor registers four base maps without any check, then init() adds
 * or removes five more according to purchase state, and refreshMapTables() reruns that check
 * later. Plugins add entries by writing straight into the same three tables. Callers usually
 * resolve a scale name to its map name, then get a configurator instantiated reflectively through
 * a (Context) constructor; getMapConfig reuses an existing configurator when it already serves the
 * requested scale.
 */
package ch.corridor5.opm.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.billing.LicenseManager;
import ch.corridor5.opm.model.france.FranceMapConfigurator;
import ch.corridor5.opm.model.openstreetmap.OpenStreetMapConfigurator;
import ch.corridor5.opm.model.ordnancesurvey.OrdnanceSurveyMapConfigurator;
import ch.corridor5.opm.model.swisstopo.SwisstopoMapConfigurator;
import ch.corridor5.opm.outdooractive.maplayer.OutdoorActiveMapATConfigurator;
import ch.corridor5.opm.outdooractive.maplayer.OutdoorActiveMapCHConfigurator;
import ch.corridor5.opm.outdooractive.maplayer.OutdoorActiveMapDEConfigurator;
import ch.corridor5.opm.outdooractive.maplayer.OutdoorActiveMapITConfigurator;
import ch.corridor5.opm.outdooractive.maplayer.OutdoorActiveMapMJConfigurator;
import ch.corridor5.opm.plugins.Plugin;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

public class MapConfiguratorFactory {
 
	/**
	 * All three tables share the same key, the localized map name; Hashtable synchronizes single
	 * calls but not the multi-table updates done in init().
	 */
	private Hashtable<String, Class<? extends MapConfigurator>>mapNameTable;
	private Hashtable<String, String[]>scaleNameTable;
	private Hashtable<String, Drawable>iconTable;
	
	/**
	 * Lazy holder idiom: the JVM builds the instance once, thread-safely, when getInstance() first
	 * touches this class, so OutdoorAtlasApp.getContext() must already return a usable context by
	 * then.
	 */
	private static class SingletonHolder {
		private static final MapConfiguratorFactory instance = new MapConfiguratorFactory();
	}
	
	private MapConfiguratorFactory() {
		mapNameTable = new Hashtable<String, Class<? extends MapConfigurator>>();
		scaleNameTable = new Hashtable<String, String[]>();
		iconTable = new Hashtable<String, Drawable>();
		
 		// Each map needs the same key in all three tables, because every lookup below reads one
 		// table only.
 		mapNameTable.put(
 			OutdoorAtlasApp.getContext().getString(R.string.OSM_OPENSTREET_MAPNAME), OpenStreetMapConfigurator.class);
 		scaleNameTable.put(
 			OutdoorAtlasApp.getContext().getString(R.string.OSM_OPENSTREET_MAPNAME), OpenStreetMapConfigurator.SCALENAMES);
 		iconTable.put(
 				OutdoorAtlasApp.getContext().getString(R.string.OSM_OPENSTREET_MAPNAME),
 			    OutdoorAtlasApp.getContext().getResources().getDrawable(R.drawable.osm));

		mapNameTable.put(
			OutdoorAtlasApp.getContext().getString(R.string.swisstopo_mapname), SwisstopoMapConfigurator.class);
 		scaleNameTable.put(
 			OutdoorAtlasApp.getContext().getString(R.string.swisstopo_mapname), SwisstopoMapConfigurator.SCALENAMES);
 		iconTable.put(
 				OutdoorAtlasApp.getContext().getString(R.string.swisstopo_mapname), 
 					OutdoorAtlasApp.getContext().getResources().getDrawable(R.drawable.swisstopo));

		mapNameTable.put(
			OutdoorAtlasApp.getContext().getString(R.string.france_mapname), FranceMapConfigurator.class);
 		scaleNameTable.put(
 			OutdoorAtlasApp.getContext().getString(R.string.france_mapname), FranceMapConfigurator.SCALENAMES);
 		iconTable.put(
 				OutdoorAtlasApp.getContext().getString(R.string.france_mapname),
 			    OutdoorAtlasApp.getContext().getResources().getDrawable(R.drawable.france));
 		
 		mapNameTable.put(
				OutdoorAtlasApp.getContext().getString(R.string.greatbritain_mapname), OrdnanceSurveyMapConfigurator.class);
		scaleNameTable.put(
			OutdoorAtlasApp.getContext().getString(R.string.greatbritain_mapname), OrdnanceSurveyMapConfigurator.SCALENAMES);
		iconTable.put(
				OutdoorAtlasApp.getContext().getString(R.string.greatbritain_mapname),
			    OutdoorAtlasApp.getContext().getResources().getDrawable(R.drawable.greatbritain));

		// Runs last so purchased maps are added on top of the base entries.
		init();
	}

	public static MapConfiguratorFactory getInstance() {
		return SingletonHolder.instance;
	}
	
	/**
	 * For each of five purchasable maps, a purchase puts its class, scale names and icon;
	 * otherwise its class and scale names are removed, which drops the map from getMapNames() and
	 * from scale-name lookups. Only those two tables are touched on removal.
	 */
	private void init() {
		if (LicenseManager.getInstance().isProductPurchased("ch.corridor5.opm.inapp.germany")) {
			mapNameTable.put(
				OutdoorAtlasApp.getContext().getString(R.string.germany_mapname), OutdoorActiveMapDEConfigurator.class);
	 		scaleNameTable.put(
	 			OutdoorAtlasApp.getContext().getString(R.string.germany_mapname), OutdoorActiveMapDEConfigurator.SCALENAMES);
	 		iconTable.put(
	 				OutdoorAtlasApp.getContext().getString(R.string.germany_mapname), 
	 				OutdoorAtlasApp.getContext().getResources().getDrawable(R.drawable.germany));
	 		
		} else {
	 		mapNameTable.remove(
		 		OutdoorAtlasApp.getContext().getString(R.string.germany_mapname));
	 		scaleNameTable.remove(
	 			OutdoorAtlasApp.getContext().getString(R.string.germany_mapname));
		}
		
		if (LicenseManager.getInstance().isProductPurchased("ch.corridor5.opm.inapp.austria")) {
	 		mapNameTable.put(
			 		OutdoorAtlasApp.getContext().getString(R.string.austria_mapname), OutdoorActiveMapATConfigurator.class);
	 		scaleNameTable.put(
	 			OutdoorAtlasApp.getContext().getString(R.string.austria_mapname), OutdoorActiveMapATConfigurator.SCALENAMES);
	 		iconTable.put(
	 				OutdoorAtlasApp.getContext().getString(R.string.austria_mapname),
	 				OutdoorAtlasApp.getContext().getResources().getDrawable(R.drawable.austria));	

		} else {
	 		mapNameTable.remove(OutdoorAtlasApp.getContext().getString(R.string.austria_mapname));
	 		scaleNameTable.remove(OutdoorAtlasApp.getContext().getString(R.string.austria_mapname));
		}
	 		
		if (LicenseManager.getInstance().isProductPurchased("ch.corridor5.opm.inapp.stirol")) {
	 		mapNameTable.put(
			 		OutdoorAtlasApp.getContext().getString(R.string.stirol_mapname), OutdoorActiveMapITConfigurator.class);
	 		scaleNameTable.put(
	 			OutdoorAtlasApp.getContext().getString(R.string.stirol_mapname), OutdoorActiveMapITConfigurator.SCALENAMES);
	 		iconTable.put(
	 				OutdoorAtlasApp.getContext().getString(R.string.stirol_mapname),
	 				OutdoorAtlasApp.getContext().getResources().getDrawable(R.drawable.italy));	

		} else {
	 		mapNameTable.remove(OutdoorAtlasApp.getContext().getString(R.string.stirol_mapname));
	 		scaleNameTable.remove(OutdoorAtlasApp.getContext().getString(R.string.stirol_mapname));
		}

		if (LicenseManager.getInstance().isProductPurchased("ch.corridor5.opm.inapp.majorca")) {
	 		mapNameTable.put(
			 		OutdoorAtlasApp.getContext().getString(R.string.mallorca_mapname), OutdoorActiveMapMJConfigurator.class);
	 		scaleNameTable.put(
	 			OutdoorAtlasApp.getContext().getString(R.string.mallorca_mapname), OutdoorActiveMapMJConfigurator.SCALENAMES);
	 		iconTable.put(
	 				OutdoorAtlasApp.getContext().getString(R.string.mallorca_mapname),
	 				OutdoorAtlasApp.getContext().getResources().getDrawable(R.drawable.mallorca));	

		} else {
	 		mapNameTable.remove(OutdoorAtlasApp.getContext().getString(R.string.mallorca_mapname));
	 		scaleNameTable.remove(OutdoorAtlasApp.getContext().getString(R.string.mallorca_mapname));
		}
		
		if (LicenseManager.getInstance().isProductPurchased("ch.corridor5.opm.inapp.switzerland")) {
	 		mapNameTable.put(
			 		OutdoorAtlasApp.getContext().getString(R.string.switzerland_mapname), OutdoorActiveMapCHConfigurator.class);
	 		scaleNameTable.put(
	 			OutdoorAtlasApp.getContext().getString(R.string.switzerland_mapname), OutdoorActiveMapCHConfigurator.SCALENAMES);
	 		iconTable.put(
	 				OutdoorAtlasApp.getContext().getString(R.string.switzerland_mapname),
	 				OutdoorAtlasApp.getContext().getResources().getDrawable(R.drawable.switzerland));	

		} else {
	 		mapNameTable.remove(OutdoorAtlasApp.getContext().getString(R.string.switzerland_mapname));
	 		scaleNameTable.remove(OutdoorAtlasApp.getContext().getString(R.string.switzerland_mapname));
		}
	}

	/**
	 * Re-evaluates purchases; base maps and plugin entries stay as they are unless they share a
	 * key with a purchasable map.
	 */
	public void refreshMapTables() {
		init();
	}
	
	/**
	 * The plugin receives the live tables and may add or overwrite entries; any Throwable from
	 * plugin code is logged and not passed to the caller, and entries written before the failure
	 * remain.
	 */
	public void registerPlugin(Plugin plugin) {
		try {
			plugin.registerMapConfigurators(mapNameTable, scaleNameTable, iconTable);
		} catch (Throwable e) {
			Log.e(this, "Error during plugin registration", e);
		}
	}
	
	/**
	 * Copies the keys out of the Hashtable and sorts them in natural String order, so the result
	 * does not depend on hash iteration order; for example keys {"b", "A", "a"} come back as {"A",
	 * "a", "b"} because uppercase sorts first.
	 */
	public String[] getMapNames() {
		ArrayList<String> mapNameList = new ArrayList<String>();

		for (Enumeration<String> mapEnum = mapNameTable.keys(); mapEnum.hasMoreElements(); ) {
			mapNameList.add(mapEnum.nextElement());
		}
		String[] mapNameArray = mapNameList.toArray(new String[mapNameList.size()]);

		Arrays.sort(mapNameArray);

		return mapNameArray;
	}

	/**
	 * Returns null for a name that is not registered.
	 */
	public String[] getMapScaleNamesForMapName(String mapName) {
		return scaleNameTable.get(mapName);
	}

	/**
	 * Returns null for a name that is not registered, which createMapConfiguratorForMapType treats
	 * as failure.
	 */
	public Class<? extends MapConfigurator> getClassForMapName(String mapName) {
		return mapNameTable.get(mapName);
	}

	/**
	 * Names without an icon entry, such as plugin maps that registered none, get the generic
	 * location-map icon.
	 */
	public Drawable getIconForMapName(String mapName) {
		Drawable drawable = iconTable.get(mapName);
		if (drawable == null) {
			drawable = OutdoorAtlasApp.getContext().getResources().getDrawable(R.drawable.locationmap);
		}
		return drawable;
	}
	
	/**
	 * Linear search in sorted map-name order, so if two maps share a scale name the alphabetically
	 * first map wins. Returns null when nothing matches, including a null argument, since
	 * equals(null) is false.
	 */
	public String getMapNameForMapScaleName(String mapScaleName) {
		for (String mapName : getMapNames()) {
			// the given name may be a map name itself or one of its scale names
			if (mapName.equals(mapScaleName)) {
				return mapName;
			}
			for (String scaleName : getMapScaleNamesForMapName(mapName)) {
				if (scaleName.equals(mapScaleName)) {
					return mapName;
				}
			}
		}
		return null;
	}
	
	/**
	 * Instantiates the registered class through its (Context) constructor by reflection, so each
	 * registered class needs one; a missing or inaccessible constructor, or one that throws, ends
	 * in the catch. Returns null for a null or unregistered name or on any such exception.
	 */
	public MapConfigurator createMapConfiguratorForMapType(Context context, String mapName, String mapScaleName) {

		if (mapName != null) {
			Class<?> mapConfigClass = mapNameTable.get(mapName);

			if (mapConfigClass != null) {
				try {
					Constructor<?> constructor = mapConfigClass.getDeclaredConstructor(Context.class);
					MapConfigurator configurator = (MapConfigurator) constructor.newInstance(context);
					// An unknown scale name leaves the configurator on whatever map its
					// constructor selected.
					if (configurator.hasMap(mapScaleName)) {
						configurator.setCurrentMap(mapScaleName);
					}
					return configurator;
				} catch(Exception e) {
					Log.w(this, "Creation of MapConfigurator '" + mapName + "/" + mapScaleName + "' failed:", e);
				}
			}
		}
		// Reached for a null or unregistered map name and also after the catch above.
		Log.w(this, "Creation of MapConfigurator '" + mapName + "/" + mapScaleName + "' failed:");
		return null;
	}
	
	/**
	 * Builds a throwaway configurator for the scale's map, asks whether the area between the two
	 * corner positions is covered, then destroys it; false when the scale name is unknown or
	 * construction fails.
	 */
	public boolean isLocationAvailable(Context context, String mapScaleName, MapPosition topLeftPos, MapPosition bottomRightPos) {
		boolean result = false;
		String mapName = getMapNameForMapScaleName(mapScaleName);
		if (mapName != null) {
			MapConfigurator mapConfig = createMapConfiguratorForMapType(context, mapName, mapScaleName);
			if (mapConfig != null) {
				result = mapConfig.isLocationAvailable(topLeftPos, bottomRightPos);
				mapConfig.destroy();
			}
		}
		return result;
	}

	/**
	 * True when the argument is a registered map name or one of its scale names; after
	 * refreshMapTables() drops an unpurchased map, its scales report false.
	 */
	public boolean isMapAvailable(String mapScaleName) {
		return (getMapNameForMapScaleName(mapScaleName) != null);
	}

	/*
	 * Factory methods...
	 */
	public MapConfigurator getMapConfig(Context context, MapConfigurator mapConfig, String mapScaleName, boolean isActivate) {
		// Uses the default map if nothing is found for mapScaleName.
		return getMapConfig(context, mapConfig, mapScaleName, isActivate, true);
	}
	
	/**
	 * Takes over the passed mapConfig: it is either reused and returned or destroyed, so callers
	 * must not keep using it unless it is the returned instance.
	 */
	public MapConfigurator getMapConfig(Context context, MapConfigurator mapConfig, String mapScaleName, boolean isActivate, boolean isUseDefaultIfNotFound) {
		MapConfigurator newMapConfig = null;
	
		// check if we can recycle the current MapConfigurator instance => avoids costly map destruction/recreation
		if (mapConfig !=null && mapConfig.hasMap(mapScaleName)) {
			newMapConfig = mapConfig;
			newMapConfig.setCurrentMap(mapScaleName);
			// Clearing the local keeps the destroy() below from tearing down the instance that is
			// being returned.
			mapConfig = null;
		} else {
			// An unknown scale name gives a null mapName, so creation returns null and the default
			// fall-back below decides.
			String mapName = getMapNameForMapScaleName(mapScaleName); // figure out map name
			newMapConfig = createMapConfiguratorForMapType(context, mapName, mapScaleName);
		}
		if (mapConfig != null) {
			mapConfig.destroy();
		}
		
		// Built with the default map's first scale name; this can itself return null, which is
		// then returned as is.
		if (newMapConfig == null && isUseDefaultIfNotFound) {
			// fall-back to default map...
			String mapName = OutdoorAtlasApp.getContext().getString(R.string.OSM_OPENSTREET_MAPNAME);
			newMapConfig = createMapConfiguratorForMapType(context, mapName, OpenStreetMapConfigurator.SCALENAMES[0]);
		}

		// The global coordinate system changes only when activating; a configurator built just for
		// inspection leaves Settings untouched.
		if (isActivate && newMapConfig != null) {
			// use the coordinate system of the new map
			Settings.mapCoordSystem = newMapConfig.getMapCoordinateSystem();
		}
		return newMapConfig;
	}
}

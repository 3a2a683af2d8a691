package ch.corridor5.opm.plugins;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import ch.corridor5.opm.model.MapConfigurator;
import ch.corridor5.opm.utilities.poisearch.POISearchable;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Map;

/**
 * Contract a plugin implements for the host app. The register methods return nothing; plugins add
 * their entries to the maps or menu the caller passes in.
 */
public interface Plugin {
	/**
	 * Every side that reads or writes this key must use the same literal, so changing it breaks
	 * the pairing silently.
	 */
	public static final String TAG_APP_PLUGINBUNDLE = "app.pluginbundle";
	/**
	 * Fully qualified class name held as a plain string, so the compiler does not check it; moving
	 * or renaming that activity class must update this value.
	 */
	public static final String ACTIVITY_WEBCONTENT = "ch.corridor5.opm.plugins.webcontent.PluginWebContentActivity";

	Context getPluginContext();

	Bitmap getCachedBitmap(int resid);

	Bitmap getBitmap(int resid);

	String getConfig(String file);

	/**
	 * Set the plugin configuration.
	 * 
	 * @param config
	 *            The plugin configuration
	 */
	void setPluginConfig(Bundle config) throws Exception;

	/**
	 * Create an intent to start the plugins activity
	 * 
	 * @return Return the requested intent
	 */
	Intent createIntent(String action);

	/**
	 * Show the setup activity
	 */
	void showSetup();

	/**
	 * Show the result of the installation activity
	 * 
	 * @param res
	 *            The intent bundle
	 */
	void showInstallationResult(Bundle res);

	/**
	 * Register any map configurators
	 * 
	 * @param configMap
	 *            Map of display name -> mapconfigurator class
	 * @param configOptionMap
	 *            Map of display name -> list of configurator options
	 * @param optionIconMap
	 *            Map of display name -> display icon
	 */
	void registerMapConfigurators(Map<String, Class<? extends MapConfigurator>> configMap, Map<String, String[]> configOptionMap,
			Map<String, Drawable> optionIconMap);

	/**
	 * Register POI search definitions
	 * 
	 * @param poiSearchMap
	 *            Map of name -> POI search class
	 */
	void registerPOISearch(Map<String, Class<? extends POISearchable>> poiSearchMap);

	/**
	 * Register shape layer
	 */
	void registerShapeLayers();

	/**
	 * Register a menu for the plugin's main menu
	 * 
	 * @param menu
	 *            A menu instance that the plugin may populate
	 */
	void registerMainMenu(Menu menu);

	/**
	 * Register the plugin's map overlay
	 */
	void registerMapOverlay();

	/**
	 * An item has been clicked in the main menu
	 * 
	 * @param item
	 *            The clicked menu item
	 * @return true if the click was handled
	 */
	boolean onMainMenu(MenuItem item);

	/**
	 * Convenience method to load a string from string table
	 * 
	 * @param id
	 *            String id
	 * @return The string loaded
	 */
	String getString(int id);
}

/*
 * Stand-in for a plugin app of the Outdoor Atlas (package ch.corridor5.opm.plugins.newzealand, "New Zealand maps"),
 * installed beside the app and signed with its certificate. As a plugin does (plugins/PluginManager, plugins/Plugin),
 * its receiver answers the app's ordered broadcasts: CHECKPLUGIN with its description, INITPLUGIN (for this plugin)
 * with the outcome of its set-up. Its plugin class (NewZealandPlugin), which the app loads from the plugin's jar,
 * registers a map (drawn from OpenStreetMap's tiles), a place search, a shape layer and a map overlay, the last three
 * small ones of its own.
 * Its jar holds no dex: under Robolectric the app's DexClassLoader finds the plugin class through its parent class
 * loader (the test class path).
 */
package standin.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;

import ch.corridor5.opm.model.MapConfigurator;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.model.openstreetmap.OpenStreetMapConfigurator;
import ch.corridor5.opm.mapoverlay.DefaultMapOverlayRegistrator;
import ch.corridor5.opm.mapoverlay.MapOverlay;
import ch.corridor5.opm.mapoverlay.MapOverlayManager;
import ch.corridor5.opm.mapoverlay.MapOverlayRegistrator;
import ch.corridor5.opm.plugins.Plugin;
import ch.corridor5.opm.plugins.PluginManager;
import ch.corridor5.opm.shapelayers.ShapeLayer;
import ch.corridor5.opm.shapelayers.ShapeLayerManager;
import ch.corridor5.opm.shapelayers.ShapeLayerRegistrator;
import ch.corridor5.opm.utilities.poisearch.OnRetrieverListener;
import ch.corridor5.opm.utilities.poisearch.POISearchable;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Shadows;

public class PluginAppStandIn extends BroadcastReceiver {

	public static final String PACKAGE = "ch.corridor5.opm.plugins.newzealand";
	public static final String NAME = "New Zealand";
	public static final String VERSION = "2.1.0.0";
	public static final String MAP = "Topo NZ", SEARCH = "NZ huts search", LAYER = "NZ huts", OVERLAY = "NZ grid";
	public static final int LAYER_ID = 5100, OVERLAY_ID = 10100;

	/** What the app last showed through the plugin after its installation (showInstallationResult). */
	public static Bundle shownInstallationResult = null;

	private final File jar;

	private PluginAppStandIn(File jar) {
		this.jar = jar;
	}

	/**
	 * Installs the plugin app, signed with the app's own certificate as its maker's plugins are: its jar in its own
	 * folder and its receiver for the app's two broadcasts.
	 */
	public static void install(Context context) throws Exception {
		File folder = new File(context.getFilesDir().getParentFile(), PACKAGE);
		folder.mkdirs();
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = PACKAGE;
		plugin.signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
		plugin.applicationInfo = new ApplicationInfo();
		plugin.applicationInfo.packageName = PACKAGE;
		plugin.applicationInfo.dataDir = folder.getAbsolutePath();
		Shadows.shadowOf(context.getPackageManager()).installPackage(plugin);
		File jar = new File(folder, "plugin.jar");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			out.write("Manifest-Version: 1.0\n".getBytes("UTF-8"));
		}
		IntentFilter filter = new IntentFilter(PluginManager.BROADCASTINTENT_CHECKPLUGINS);
		filter.addAction(PluginManager.BROADCASTINTENT_INITPLUGIN);
		context.registerReceiver(new PluginAppStandIn(jar), filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = getResultExtras(true);
		// its set-up (INITPLUGIN, for this plugin) always succeeds
		if (PluginManager.BROADCASTINTENT_INITPLUGIN.equals(intent.getAction())
				&& !NAME.equals(extras.getString(PluginManager.TAG_APP_TARGETPLUGIN)))
			return;
		Bundle plugin = new Bundle();
		plugin.putString(PluginManager.TAG_PLUGIN_NAME, NAME);
		plugin.putString(PluginManager.TAG_PLUGIN_VERSION, VERSION);
		plugin.putString(PluginManager.TAG_PLUGIN_STATUS, PluginManager.PluginResult.OK.name());
		plugin.putString(PluginManager.TAG_PLUGIN_BASEPKG, PACKAGE);
		plugin.putString(PluginManager.TAG_PLUGIN_JAR, jar.getAbsolutePath());
		plugin.putString(PluginManager.TAG_PLUGIN_CLASS, NewZealandPlugin.class.getName());
		plugin.putString(PluginManager.TAG_PLUGIN_DATADIR, jar.getParent());
		plugin.putString(PluginManager.TAG_PLUGIN_TIMESTAMP, Long.toString(jar.lastModified()));
		extras.putBundle(PACKAGE, plugin);
		setResultExtras(extras);
	}

	/** The plugin class the app loads. */
	public static class NewZealandPlugin implements Plugin {

		private Bundle config = new Bundle();

		public NewZealandPlugin() {
		}

		@Override
		public void setPluginConfig(Bundle config) throws Exception {
			this.config = config;
		}

		@Override
		public String getConfig(String key) {
			return config.getString(key);
		}

		@Override
		public void registerMapConfigurators(Map<String, Class<? extends MapConfigurator>> configMap, Map<String, String[]> configOptionMap,
				Map<String, Drawable> optionIconMap) {
			// its map is drawn from OpenStreetMap's tiles
			configMap.put(MAP, OpenStreetMapConfigurator.class);
			configOptionMap.put(MAP, OpenStreetMapConfigurator.SCALENAMES);
		}

		@Override
		public void registerPOISearch(Map<String, Class<? extends POISearchable>> poiSearchMap) {
			poiSearchMap.put(SEARCH, HutSearch.class);
		}

		@Override
		public void registerShapeLayers() {
			ShapeLayerManager.getInstance().addRegistrar(new ShapeLayerManager.DefaultRegistrator(LAYER_ID, LAYER, HutLayer.class));
		}

		@Override
		public void registerMapOverlay() {
			MapOverlayManager.getInstance().addRegistrar(new DefaultMapOverlayRegistrator(OVERLAY_ID, OVERLAY, GridOverlay.class));
		}

		@Override
		public void showInstallationResult(Bundle result) {
			shownInstallationResult = result;
		}

		@Override
		public void showSetup() {
		}

		@Override
		public Context getPluginContext() {
			return null;
		}

		@Override
		public Bitmap getCachedBitmap(int resid) {
			return null;
		}

		@Override
		public Bitmap getBitmap(int resid) {
			return null;
		}

		@Override
		public Intent createIntent(String action) {
			return null;
		}

		@Override
		public void registerMainMenu(com.actionbarsherlock.view.Menu menu) {
		}

		@Override
		public boolean onMainMenu(com.actionbarsherlock.view.MenuItem item) {
			return false;
		}

		@Override
		public String getString(int id) {
			return null;
		}
	}

	/** The plugin's place search: its one hut, when its name starts with the text. */
	public static class HutSearch implements POISearchable {

		private final OnRetrieverListener listener;
		private String filter = "";

		public HutSearch(OnRetrieverListener listener) {
			this.listener = listener;
		}

		@Override
		public void setStringFilter(String filter) {
			this.filter = filter;
		}

		@Override
		public void execute() {
			List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
			if ("Mueller Hut".toLowerCase().startsWith(filter.toLowerCase())) {
				Map<String, Object> hut = new HashMap<String, Object>();
				hut.put(RESULT_NAME, "Mueller Hut");
				hut.put(RESULT_POSITION, new MapPosition(MapPosition.CoordinateSystem.WGS84, 170.07, -43.72));
				results.add(hut);
			}
			listener.onRetrieve(results);
		}

		@Override
		public void setSearchWordPart(boolean selected) {
		}

		@Override
		public void setTypeFlagGroups(boolean[] typeSelectArray) {
		}

		@Override
		public void setTypeValueGroups(String[] typeSelected) {
		}

		@Override
		public boolean implementsSearchWordPart() {
			return false;
		}

		@Override
		public boolean implementsTypeGroups() {
			return false;
		}

		@Override
		public boolean cancel(boolean retVal) {
			return false;
		}

		@Override
		public void onCreateContextMenu(ContextMenu contextMenu, Map<String, Object> poiItem) {
		}

		@Override
		public boolean onContextItemSelected(Context context, MenuItem item) {
			return false;
		}
	}

	/** The plugin's shape layer (its huts; none in the map's area here). */
	public static class HutLayer implements ShapeLayer {

		private final ShapeLayerRegistrator registrator;

		public HutLayer(SimpleMapPanel mapPanel, ShapeLayerRegistrator registrator) {
			this.registrator = registrator;
		}

		@Override
		public void update(MapPosition pos) {
		}

		@Override
		public void onMapChanged(SimpleMapPanel mapPanel) {
		}

		@Override
		public void clearShapes() {
		}

		@Override
		public void close() {
		}

		@Override
		public String getName() {
			return registrator.getLayerName();
		}

		@Override
		public int getId() {
			return registrator.getLayerId();
		}
	}

	/** The plugin's map overlay (a grid, drawn as nothing here). */
	public static class GridOverlay implements MapOverlay {

		private final MapOverlayRegistrator registrator;

		public GridOverlay(SimpleMapPanel mapPanel, MapOverlayRegistrator registrator) {
			this.registrator = registrator;
		}

		@Override
		public void close() {
		}

		@Override
		public void draw(Canvas canvas) {
		}

		@Override
		public void onMapChanged(SimpleMapPanel simpleMapPanel) {
		}

		@Override
		public void onScaleChanged(SimpleMapPanel simpleMapPanel) {
		}

		@Override
		public int getId() {
			return registrator.getLayerId();
		}

		@Override
		public String getName() {
			return registrator.getLayerName();
		}
	}
}

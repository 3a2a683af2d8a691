/*
 * Finds, installs and loads plugin packages that answer ordered broadcasts, then registers each
 * loaded plugin with the POI search, shape layer, map configurator and map overlay managers.
 * searchPlugins sends a check broadcast with this singleton as the final receiver. onReceive reads
 * one result bundle per plugin, activates the plugins already installed at their recorded version
 * and queues the rest in pendingInstallations. The queue is worked one name at a time:
 * triggerInstallation sends an init broadcast for the head, and the init reply removes it and
 * starts the next. checkAuthentication and checkCompatibility gate each bundle, and the plugin
 * class is loaded from its jar through a DexClassLoader cached per jar path.
 */
package ch.corridor5.opm.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ch.corridor5.opm.MessageService;
import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.billing.LicenseDbFactory;
import ch.corridor5.opm.billing.LicenseManager;
import ch.corridor5.opm.fragmentdlg.MessageDlg;
import ch.corridor5.opm.mapoverlay.MapOverlayManager;
import ch.corridor5.opm.model.MapConfiguratorFactory;
import ch.corridor5.opm.shapelayers.ShapeLayerManager;
import ch.corridor5.opm.utilities.AppConfiguration;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.utilities.poisearch.POISearchManager;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A single instance is both the query API for loaded plugins and the final result receiver of the
 * ordered broadcasts it sends, so getResultExtras in onReceive reads the extras after every plugin
 * receiver has added to them.
 */
public class PluginManager extends BroadcastReceiver {

	/**
	 * Result-extra keys starting with this prefix are treated as plugin bundles in onReceive; all
	 * other keys are ignored.
	 */
	public static final String PLUGIN_BASE_PACKAGE = "ch.corridor5.opm.plugins";
	
	/**
	 * Action of the per-plugin installation broadcast sent by triggerInstallation.
	 */
	public static final String BROADCASTINTENT_INITPLUGIN = "ch.corridor5.opm.INITPLUGIN";
	/**
	 * Action of the discovery broadcast sent by searchPlugins.
	 */
	public static final String BROADCASTINTENT_CHECKPLUGINS = "ch.corridor5.opm.CHECKPLUGIN";
	
	/**
	 * Keys the app writes into the initial extras of both broadcasts.
	 */
	public static final String TAG_APP_NAME = "app.name";
	public static final String TAG_APP_VERSION = "app.version";
	public static final String TAG_APP_TIMESTAMP = "app.timestamp";
	public static final String TAG_APP_DATADIR = "app.datadir";
	public static final String TAG_APP_TARGETPLUGIN = "app.plugin";

	/**
	 * Keys read from each plugin's bundle in the result extras and, through getConfig, from a
	 * loaded plugin's configuration.
	 */
	public static final String TAG_PLUGIN_BASEPKG = "plugin.package";
	public static final String TAG_PLUGIN_JAR = "plugin.pluginjar";
	public static final String TAG_PLUGIN_CLASS = "plugin.pluginclass";
	public static final String TAG_PLUGIN_NAME = "plugin.name";
	public static final String TAG_PLUGIN_VERSION = "plugin.version";
	public static final String TAG_PLUGIN_DATADIR = "plugin.datadir";
	public static final String TAG_PLUGIN_TIMESTAMP = "plugin.timestamp";
	public static final String TAG_PLUGIN_STATUS = "plugin.status";
	public static final String TAG_PLUGIN_ERRORCODE = "plugin.errorcode";
	
	/**
	 * Error codes go into a plugin bundle as decimal strings under TAG_PLUGIN_ERRORCODE; onReceive
	 * sets ERRORCODE_OLDVERSION when checkCompatibility rejects a freshly installed plugin.
	 */
	public static final int ERRORCODE_UNKNOWNERROR = 1;
	public static final int ERRORCODE_OLDVERSION = 2;
	
	private static PluginManager instance = null;
	/**
	 * FIFO queue of plugin names awaiting installation; index 0 is the plugin whose init broadcast
	 * is in flight, and onReceive accepts an init reply only for that name.
	 */
	private List<String> pendingInstallations = new ArrayList<>();
	/**
	 * Loaded plugin instances keyed by plugin name; a second put for the same name replaces the
	 * earlier instance.
	 */
	private HashMap<String,Plugin> pluginTable = new HashMap<String,Plugin>();
	/**
	 * Static, so destroy() does not empty it and a new instance reuses the loaders; keyed by jar
	 * path, so plugins in one jar share a loader and its classes.
	 */
	private static HashMap<String,ClassLoader> classLoaderTable = new HashMap<String,ClassLoader>();
	
	/**
	 * Collects the names of incompatible plugins during one check pass as HTML-style lines; null
	 * means nothing to report.
	 */
	private String incompatibilityMsg = null;
	private ProgressDialog progressDlg = null;
	
	/**
	 * Created with the instance, so it is bound to the Looper of the thread that first calls
	 * getInstance().
	 */
	private final MyHandler viewUpdateHandler = new MyHandler(this);
	
	private PluginManager() {
		// Force use of getInstance()
	}
	
	/**
	 * Lazily creates the instance on the first call; after destroy() a later call builds a fresh
	 * one with an empty plugin table and a new handler.
	 */
	public static PluginManager getInstance() {
		if (instance == null) {
			instance = new PluginManager();
		}
		return instance;
	}
	
	public boolean hasPlugin(String pluginName) {
		return pluginTable.containsKey(pluginName);
	}
	
	public Plugin getPlugin(String pluginName) {
		return pluginTable.get(pluginName);
	}
	
	public boolean hasPlugins() {
		return (pluginTable.size() > 0);
	}
	
	/**
	 * Products whose id starts with the checked prefix count as available only while the pro
	 * version is not active; any other product counts as available until LicenseManager reports it
	 * purchased. A null id throws NullPointerException at startsWith.
	 */
	public boolean isInAppProductAvailable(String inappProductId) {
		boolean result = false;
		
		if (inappProductId.startsWith("ch.corridor5.opm.inapp.pro.1year.")) {
			if (! LicenseManager.getInstance().isProVersionActive()) {
				// OK only when PRO is not active
				result = true; 
			}
		}
		else {
			if (! LicenseManager.getInstance().isProductPurchased(inappProductId)) {
				// OK when in app product not purchased/subscribed/active
				result = true; 
			}
		}
		
		return result;
	}
	
	/**
	 * Order follows HashMap iteration and is unspecified; the array is empty when no plugin is
	 * loaded.
	 */
	public Plugin[] getPlugins() {
		Plugin pluginList[] = new Plugin[pluginTable.size()];
		int index = 0;
		
		for (String key : pluginTable.keySet()) {
			pluginList[index++] = pluginTable.get(key);
		}
		return pluginList;
	}
	
	/**
	 * Returns one configured class name per loaded plugin, in unspecified order.
	 */
	public List<String> getPluginClassnames() {
		List <String> classnames = new ArrayList<String>();
		
		for (String key : pluginTable.keySet()) {
			classnames.add(pluginTable.get(key).getConfig(TAG_PLUGIN_CLASS));
		}
		
		return classnames;
	}
	
	/**
	 * Derives each plugin's package by cutting the configured class name at its last dot, e.g.
	 * a.b.c.Main gives a.b.c. It returns the first plugin whose package is a prefix of the given
	 * class's name, so a class in a.b.c.util also matches. The configured name must contain a dot,
	 * or substring throws.
	 */
	public Plugin getPluginForClass(Class<?> pluginClass) {
		for (String key : pluginTable.keySet()) {
			Plugin plugin = pluginTable.get(key);
			String pluginClassName = plugin.getConfig(TAG_PLUGIN_CLASS);
			
			pluginClassName = pluginClassName.substring(0,pluginClassName.lastIndexOf("."));
			if (pluginClass.getName().startsWith(pluginClassName)) {
				return plugin;
			}
		}
		return null;
	}
	
	/**
	 * Uses the same prefix match as getPluginForClass but returns the derived package, which the
	 * preference methods below open as a package context.
	 */
	public String getPluginPackageForClass(Class<?> pluginClass) {
		for (String key : pluginTable.keySet()) {
			String pluginClassName = pluginTable.get(key).getConfig(TAG_PLUGIN_CLASS);
			
			pluginClassName = pluginClassName.substring(0,pluginClassName.lastIndexOf("."));
			if (pluginClass.getName().startsWith(pluginClassName)) {
				return pluginClassName;
			}
		}
		return null;
	}
	
	/**
	 * Opens the plugin package's context and reads its default preference file, named package plus
	 * "_preferences". When the object's class belongs to no loaded plugin, or any step throws, the
	 * caller's default comes back unchanged.
	 */
	public String getPreferenceFromPluginAsString(Object pluginObject, String key, String defaultValue) {
		try {
			String pkgName = getPluginPackageForClass(pluginObject.getClass());
			
			if (pkgName != null) {
				Context context = OutdoorAtlasApp.getContext().getApplicationContext().createPackageContext(pkgName, 0);
		
				SharedPreferences pref = context.getSharedPreferences(pkgName + "_preferences", Context.MODE_MULTI_PROCESS);
		
				defaultValue = pref.getString(key, defaultValue);
			}
		} catch (Exception e) {
			Log.e(this, "Could not read plugin preference " + key, e);
		}
		return defaultValue;
	}
	
	/**
	 * Writes synchronously with commit(). When no loaded plugin matches the object's class nothing
	 * is written, and failures are only logged.
	 */
	public void setPreferenceFromPluginAsBoolean(Object pluginObject, String key, boolean value) {
		try {
			String pkgName = getPluginPackageForClass(pluginObject.getClass());
		
			if (pkgName != null) {
				Context context = OutdoorAtlasApp.getContext().getApplicationContext().createPackageContext(pkgName, 0);
				SharedPreferences pref = context.getSharedPreferences(pkgName + "_preferences", Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = pref.edit();
			    editor.putBoolean(key, value);
		
			    editor.commit();
			}
		} catch (Exception e) {
			Log.e(this, "Could not read plugin preference " + key, e);
		}
	}
	
	/**
	 * String counterpart of setPreferenceFromPluginAsBoolean, with the same package lookup and
	 * failure handling.
	 */
	public void setPreferenceFromPluginAsString(Object pluginObject, String key, String value) {
		try {
			String pkgName = getPluginPackageForClass(pluginObject.getClass());
			
			if (pkgName != null) {
				Context context = OutdoorAtlasApp.getContext().getApplicationContext().createPackageContext(pkgName, 0);
				SharedPreferences pref = context.getSharedPreferences(pkgName + "_preferences", Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = pref.edit();
			    editor.putString(key, value);
		
			    editor.commit();
			}
		} catch (Exception e) {
			Log.e(this, "Could not read plugin preference " + key, e);
		}
	}
	
	/**
	 * Boolean counterpart of getPreferenceFromPluginAsString; a stored value of another type makes
	 * getBoolean throw ClassCastException, which is caught so the default is returned.
	 */
	public boolean getPreferenceFromPluginAsBoolean(Object pluginObject, String key, boolean defaultValue) {
		try {
			String pkgName = getPluginPackageForClass(pluginObject.getClass());
			
			if (pkgName != null) {
				Context context = OutdoorAtlasApp.getContext().getApplicationContext().createPackageContext(pkgName, 0);
		
				SharedPreferences pref = context.getSharedPreferences(pkgName + "_preferences", Context.MODE_MULTI_PROCESS);
		
				defaultValue = pref.getBoolean(key, defaultValue);
			}
		} catch (Exception e) {
			Log.e(this, "Could not read plugin preference " + key, e);
		}
		return defaultValue;
	}
	
	/**
	 * Int counterpart with the same package lookup and default rules.
	 */
	public int getPreferenceFromPluginAsInt(Object pluginObject, String key, int defaultValue) {
		try {
			String pkgName = getPluginPackageForClass(pluginObject.getClass());
			
			if (pkgName != null) {
				Context context = OutdoorAtlasApp.getContext().getApplicationContext().createPackageContext(pkgName, 0);
		
				SharedPreferences pref = context.getSharedPreferences(pkgName + "_preferences", Context.MODE_MULTI_PROCESS);
		
				defaultValue = pref.getInt(key, defaultValue);
			}
		} catch (Exception e) {
			Log.e(this, "Could not read plugin preference " + key, e);
		}
		return defaultValue;
	}
	
	/**
	 * Trigger plugin search.
	 */
	public void searchPlugins() {
		try {
			// Show the progress bar while searching
			showProgressBar(null);
			
			// Starting a new search drops any queue left over from an earlier pass.
			pendingInstallations.clear();
			
			Intent intent = new Intent(BROADCASTINTENT_CHECKPLUGINS);
	
			// These extras become the initial result extras of the ordered broadcast, so plugin
			// receivers see them and add their own bundles, which onReceive then reads.
			Bundle paramBundle = new Bundle();
			paramBundle.putString(TAG_APP_NAME, OutdoorAtlasApp.getContext().getString(R.string.app_name));
			paramBundle.putString(TAG_APP_VERSION, OutdoorAtlasApp.getContext().getPackageManager().getPackageInfo(OutdoorAtlasApp.getContext().getApplicationInfo().packageName, 0).versionName);
			paramBundle.putString(TAG_APP_TIMESTAMP, Long.toString(System.currentTimeMillis()));
	
			Log.d(this, "Sending check broadcast to plugins:" + intent);
			// Passing this as the result receiver makes onReceive run once, after all plugin
			// receivers, with the check action.
			OutdoorAtlasApp.getContext().sendOrderedBroadcast(intent, null, this, null, Activity.RESULT_OK, null, paramBundle);
		} catch (Exception e) {
			Log.e(this, "Could not initialize plugins:", e);
		}
	}
	
	/**
	 * BroadcastReceiver interface : onReceive
	 * @param context application context
	 * @param returningIntent The intent to handle.
	 */
	@Override
	public void onReceive(Context context, Intent returningIntent) {
		// getResultExtras(true) creates an empty bundle when none exists, so only a null intent
		// stops processing; the second call then returns that same bundle without creating one.
		if (returningIntent != null && getResultExtras(true) != null) {
			Bundle extras = getResultExtras(false);
	
			if (BROADCASTINTENT_INITPLUGIN.equals(returningIntent.getAction())) {
				// Every plugin bundle is scanned, but only the one naming the queue head and
				// passing authentication is acted on; replies for other names are ignored.
				for (String key : extras.keySet()) {
					if (key.startsWith(PLUGIN_BASE_PACKAGE)) {
						Bundle pluginBundle = extras.getBundle(key);
						
						String pluginName = pluginBundle.getString(TAG_PLUGIN_NAME);
						String pluginStatus = pluginBundle.getString(TAG_PLUGIN_STATUS);
						String pluginVersion = pluginBundle.getString(TAG_PLUGIN_VERSION);
						
						boolean valid = checkAuthentication(pluginBundle);
						
						// Requiring the name to match index 0 keeps installations strictly one at
						// a time and in queue order.
						if (pendingInstallations.size() > 0 && pendingInstallations.get(0).equals(pluginName) && valid) {
							// Remove pending order before executing next step
							pendingInstallations.remove(0);
							
							// PluginResult.valueOf throws for a status that is null or not one of
							// OK, NOK and QUIT. On OK the reported version is stored first, so the
							// next search treats the plugin as installed even if compatibility or
							// activation then fails.
							if (PluginResult.valueOf(pluginStatus) == PluginResult.OK) {
								// Plugin succesfully installed
								
								// Update version number of plugin
								setPluginVersion(pluginName,pluginVersion);
								
								// Check compatibility (version and application)
								if (checkCompatibility(pluginBundle)) {
									// Try to activate plugin
									if (activatePlugin(pluginName, pluginBundle)) {
										// activatePlugin returns true without loading a class when
										// the license database already holds the plugin, so this
										// lookup finds an entry only if the plugin was loaded
										// earlier or just now.
										Plugin plugin = getPlugin(pluginName);
										
										// Show and store result
										plugin.showInstallationResult(pluginBundle);
										Log.i(this,"Plugin " + pluginName + " installation successful.");
									}
									else {
										Log.w(this,"Plugin " + pluginName + " activation failed.");
									}
								}
								else {
									// Incompatible version installed
									Plugin plugin = getPlugin(pluginName);
									
									if (plugin != null) {
										// The error code is stored as a decimal string, here "2".
										pluginBundle.putString(TAG_PLUGIN_ERRORCODE, Integer.toString(ERRORCODE_OLDVERSION));
										plugin.showInstallationResult(pluginBundle);
									}
									Log.w(this,"Plugin " + pluginName + " activation failed - incompatible version!");
								}
							}
							else {
								if (PluginResult.valueOf(pluginStatus) == PluginResult.QUIT) {
									// Plugin says that it has handled the quit of the APP, so we now quit here !
									setPluginVersion(pluginName,pluginVersion);
									Log.i(this, "Plugin requests quit...exiting");
									// Returning right after finish() skips the queue advance
									// below, so remaining entries are not installed in this pass.
									OutdoorAtlasApp.getMainActivity().finish();
									return;
								}
								else if (PluginResult.valueOf(pluginStatus) != PluginResult.NOK) {
									// Plugin failure
									setPluginVersion(pluginName,"");
									Log.i(this,"Plugin " + pluginName + " installation failed.");
									OutdoorAtlasApp.getMainActivity().finish();
									return;
								}
								else {
									// NOK so try alternative result handler
									Intent intent = new Intent(Intent.ACTION_MAIN);
									
									// The plugin's own activity receives the whole bundle under
									// this extra; its class name is the plugin's base package plus
									// ".InstallationResultPluginActivity".
									intent.putExtra("app.pluginbundle", pluginBundle);
									intent.setClassName(pluginBundle.getString(TAG_PLUGIN_BASEPKG), pluginBundle.getString(TAG_PLUGIN_BASEPKG) + ".InstallationResultPluginActivity");
									// FLAG_ACTIVITY_NEW_TASK is required because the receiver's
									// context is not an Activity.
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(intent);
								}
							}
							
							// Move forward in the stack
							if (pendingInstallations.size() > 0) {
								// Advancing only after a reply is handled keeps a single init
								// broadcast in flight; the last reply hides the progress dialog
								// and shows any incompatibility message.
								triggerInstallation(pendingInstallations.get(0));
							}
							else {
								Log.i(this,"Plugin request completed.");
								dismissProgressBar();
								triggerMessageDialog();
							}
						}
					}
				}
			}
			else if (BROADCASTINTENT_CHECKPLUGINS.equals(returningIntent.getAction())) {
				// Each authenticated bundle ends in one of three outcomes: activated now, queued
				// for installation, or listed as incompatible. Bundles that fail authentication
				// are dropped without a message.
				for (String key : extras.keySet()) {
					if (key.startsWith(PLUGIN_BASE_PACKAGE)) {
						Bundle pluginBundle = extras.getBundle(key);
	
						String pluginName = pluginBundle.getString(TAG_PLUGIN_NAME);
						String pluginStatus = pluginBundle.getString(TAG_PLUGIN_STATUS);
						String pluginVersion = pluginBundle.getString(TAG_PLUGIN_VERSION);
						
						boolean valid = checkAuthentication(pluginBundle);
						if (valid) {
							// A plugin counts as installed only when it reports OK and the same
							// version stored by setPluginVersion; getPluginVersion yields "" when
							// nothing is stored, so a plugin seen for the first time with a
							// non-empty version is queued.
							if (PluginResult.OK.name().equals(pluginStatus) && pluginVersion.equals(getPluginVersion(pluginName))) {
								if (checkCompatibility(pluginBundle)) {
									if (activatePlugin(pluginName, pluginBundle)) {
										Log.d(this,"Plugin activated: " + pluginName);
									}
									else {
										// A failed activation is retried through an install round,
										// which calls activatePlugin again after the plugin
										// answers.
										pendingInstallations.add(pluginName);
										// Show progress while installations are pending
										showProgressBar(pendingInstallations.get(0));	
									}
								}
								else {
									if (incompatibilityMsg == null) {
										incompatibilityMsg = OutdoorAtlasApp.getContext().getString(R.string.incompatibleplugin_msg);
									}
									// Each incompatible name adds one bullet line, e.g. plugins A
									// and B give the resource text followed by <br/>• A<br/>• B.
									incompatibilityMsg += "<br/>\u2022 " + pluginName;
								}
							}
							else {
								// A status other than OK, or a changed version, queues the plugin;
								// the dialog always shows the queue head, so the name shown stays
								// on the first queued plugin.
								pendingInstallations.add(pluginName);
								// Show progress while installations are pending
								showProgressBar(pendingInstallations.get(0));
							}
						}
					}
				}
	
				// Trigger installation of plugins if needed
				if (pendingInstallations.size() > 0) {
					// Only the head is started here; onReceive with the init action starts each
					// following entry.
					triggerInstallation(pendingInstallations.get(0));
				}
				else {
					Log.d(this,"Plugin initialization completed.");
					dismissProgressBar();
					triggerMessageDialog();
				}
			}
		}
	}

	/**
	 * Hands the accumulated message to MessageService and resets it to null, so the next search
	 * starts with an empty list.
	 */
	private void triggerMessageDialog() {
		if (incompatibilityMsg != null) {
			AlertDialog dlgMessage = MessageDlg.getAsDialog(OutdoorAtlasApp.getMainActivity(),
															OutdoorAtlasApp.getContext().getString(R.string.pluginsinstalled_title), 
															incompatibilityMsg, 
															null);
			MessageService.getInstance().enqueueMessage(dlgMessage);
			incompatibilityMsg = null;
		}
	}
	
	/**
	 * Builds the same initial extras as searchPlugins plus the data directory and the target
	 * plugin name, which tells plugin receivers which one should install; the reply returns to
	 * onReceive with the init action.
	 */
	private void triggerInstallation(String pluginName) {
		try {
			Intent intent = new Intent(BROADCASTINTENT_INITPLUGIN);

			Bundle paramBundle = new Bundle();
			paramBundle.putString(TAG_APP_NAME, OutdoorAtlasApp.getContext().getString(R.string.app_name));
			paramBundle.putString(TAG_APP_VERSION, OutdoorAtlasApp.getContext().getPackageManager().getPackageInfo(OutdoorAtlasApp.getContext().getApplicationInfo().packageName, 0).versionName);
			paramBundle.putString(TAG_APP_TIMESTAMP, Long.toString(System.currentTimeMillis()));
			paramBundle.putString(TAG_APP_DATADIR, Settings.dataDirectory);
			
			paramBundle.putString(TAG_APP_TARGETPLUGIN, pluginName);

			Log.d(this, "Sending init broadcast to plugin:" + pluginName);
			OutdoorAtlasApp.getContext().sendOrderedBroadcast(intent, null, this, null, Activity.RESULT_OK, null, paramBundle);
		} catch (Exception e) {
			Log.e(this, "Could not trigger plugin initialization:", e);
		}
	}

	/**
	 * When the license database has no record for the name, loads the class named in the bundle
	 * from its jar, instantiates it, stores it and registers it with the four managers. Unless
	 * something throws, the database record is then updated from the bundle and true is returned;
	 * any exception, including a class that is not a Plugin, yields false and skips updatePlugin.
	 */
	private boolean activatePlugin(String pluginName, Bundle pluginBundle) {
		boolean result = false;
		
		try {
			String jarLocation;
			ClassLoader classLoader;
			Class<?> myClass; 
			Constructor<?> constructor;
			
			// See if this plugin was already installed
			if (LicenseDbFactory.getInstance().getPlugin(pluginName) == null) {
				// Plugin not yet activated, so do this now
				
				// Load the plugin class from its jar file
				jarLocation = pluginBundle.getString(TAG_PLUGIN_JAR);
				classLoader = classLoaderTable.get(jarLocation);
	
				if (classLoader == null) {
					// The optimized dex output goes into the jar's own directory, and the app's
					// class loader is the parent, so Plugin and other app classes resolve through
					// it.
					classLoader = new DexClassLoader(jarLocation, new File(jarLocation).getParent(), null, getClass().getClassLoader());
				}
				
				// The loader is cached only after loadClass succeeds, so a jar whose class cannot
				// be loaded gets a new loader on the next attempt.
				myClass = classLoader.loadClass(pluginBundle.getString(TAG_PLUGIN_CLASS));
				
				// Reuse the classloader for this jar file
				classLoaderTable.put(jarLocation, classLoader);
				
				// getConstructor needs a public no-argument constructor, and the cast throws
				// ClassCastException if the class does not implement Plugin.
				constructor = myClass.getConstructor();
				Plugin plugin = (Plugin) constructor.newInstance();
	
				// Prepare configuration
				plugin.setPluginConfig(pluginBundle);
				
				String pluginPkg = pluginBundle.getString(TAG_PLUGIN_BASEPKG);
				
				// Store plugin
				pluginTable.put(pluginName, plugin);
	
				// Register plugin in managers
				POISearchManager.getInstance().registerPlugin(plugin);
				ShapeLayerManager.getInstance().registerPlugin(plugin);
				MapConfiguratorFactory.getInstance().registerPlugin(plugin);
				MapOverlayManager.getInstance().registerPlugin(plugin);
			}
			// Last thing to do is make sure that database is up-to-date
			LicenseDbFactory.getInstance().updatePlugin(pluginBundle);
			
			result = true;
		} catch (Exception e) {
			Log.w(this, "Could not instantiate plugin:" + pluginName, e);
		}
	
		return result;
	}

	/**
	 * Activate all available plugins in the pluginmanager
	 */
	public void activatePlugins() {
		// Retrieve list of valid plugins
		List<Bundle> pluginList = LicenseDbFactory.getInstance().getValidPlugins();
		
		// Activate plugins one by one
		for (Bundle pluginBundle : pluginList) {
			// Loads every plugin the license database reports as valid, without any broadcast;
			// each plugin has its own try, so one failure does not stop the others.
			try {
				// Load the plugin class from its jar file
				String jarLocation = pluginBundle.getString(TAG_PLUGIN_JAR);
				ClassLoader classLoader = classLoaderTable.get(jarLocation);
	
				if (classLoader == null) {
					classLoader = new DexClassLoader(jarLocation, new File(jarLocation).getParent(), null, getClass().getClassLoader());
				}
				Class<?> myClass = classLoader.loadClass(pluginBundle.getString(TAG_PLUGIN_CLASS));
				
				// Reuse the classloader for this jar file
				classLoaderTable.put(jarLocation, classLoader);
	
				Constructor<?> constructor = myClass.getConstructor();
				Plugin plugin = (Plugin) constructor.newInstance();
	
				// Prepare configuration
				plugin.setPluginConfig(pluginBundle);
	
				// If everything went fine so far, then make sure to put this plugin in the Plugin manager
				pluginTable.put(pluginBundle.getString(TAG_PLUGIN_NAME), plugin);
				
				// Register plugin in managers
				POISearchManager.getInstance().registerPlugin(plugin);
				ShapeLayerManager.getInstance().registerPlugin(plugin);
				MapConfiguratorFactory.getInstance().registerPlugin(plugin);
				MapOverlayManager.getInstance().registerPlugin(plugin);
				
			} catch (Exception e) {
				// A plugin that fails to load is deleted from the license database, so on the next
				// check pass activatePlugin finds no record and loads it again.
				Log.w(this, "Could not instantiate plugin:" + pluginBundle.getString(TAG_PLUGIN_NAME),e);
				// Remove plugin that could not be loaded
				LicenseDbFactory.getInstance().deletePlugin(pluginBundle.getString(TAG_PLUGIN_NAME));
			}
		}
	}
	
	/**
	 * Check authentication of a plugin package: the package the bundle names is signed with the
	 * app's own certificate, and the plugin jar lies in that package's own folder or is its apk.
	 *
	 * @param pluginBundle bundle with all plugin data
	 * @return true if the plugin may be loaded
	 */
	private boolean checkAuthentication(Bundle pluginBundle) {
		// Canonicalizing the jar path resolves ".." segments and symbolic links before comparing.
		// The File.separator suffix keeps a sibling directory whose name only starts with the data
		// directory's name from matching, e.g. data dir /x/p rejects /x/pq/a.jar. Any exception,
		// such as an unknown package or a missing jar entry, makes the plugin invalid.
		try {
			PackageManager packageManager = OutdoorAtlasApp.getContext().getPackageManager();
			ApplicationInfo pluginInfo = packageManager.getApplicationInfo(pluginBundle.getString(TAG_PLUGIN_BASEPKG), 0);
			String jar = new File(pluginBundle.getString(TAG_PLUGIN_JAR)).getCanonicalPath();
			return packageManager.checkSignatures(OutdoorAtlasApp.getContext().getPackageName(), pluginInfo.packageName) == PackageManager.SIGNATURE_MATCH
					&& (jar.equals(pluginInfo.sourceDir) || jar.startsWith(new File(pluginInfo.dataDir).getCanonicalPath() + File.separator));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Versions are stored in AppConfiguration under the plugin name; a failed read yields "",
	 * which makes a plugin reporting a non-empty version look not installed.
	 */
	private String getPluginVersion(String pluginName) {
		String version = "";
		try {
			version = AppConfiguration.getInstance().getValueForKeyAsString(pluginName);
		} catch (Exception e) {
		}
		return version;
	}

	private void setPluginVersion(String pluginName, String pluginVersion) {
		AppConfiguration.getInstance().setValueForKeyAsString(pluginName,pluginVersion);
	}

	/**
	 * Clears all plugins and drops the singleton instance.
	 */
	public void destroy() {
		// Only this instance's table is cleared; the static classLoaderTable keeps its loaders,
		// and the registrations made with the four managers are not touched here.
		pluginTable.clear();
		instance = null;
	}

	/**
	 * Check the minimum version requirements of the plugin
	 * @param pluginBundle bundle with all plugin data
	 * @return true when version requirements are met
	 */
	public boolean checkCompatibility(Bundle pluginBundle) {
		boolean result = true;
		String pluginPackage = pluginBundle.getString(TAG_PLUGIN_BASEPKG);
		String pluginVersion = pluginBundle.getString(TAG_PLUGIN_VERSION);

		// Check by plugin
		if ("ch.corridor5.opm.plugins.newzealand".equals(pluginPackage)) {
			if (! isNewerOrEqualVersion("2.0.0.0", pluginVersion)) {
				result = false;
			}
		}
		else if ("ch.corridor5.opm.plugins.northamerica".equals(pluginPackage)) {
			if (! isNewerOrEqualVersion("2.0.0.0", pluginVersion)) {
				result = false;
			}
		}
		else if ("ch.corridor5.opm.plugins.swissmeteo".equals(pluginPackage)) {
			if (! isNewerOrEqualVersion("2.0.0.0", pluginVersion)) {
				result = false;
			}
		}
		else if ("ch.corridor5.opm.plugins.swissnames25".equals(pluginPackage)) {
			if (! isNewerOrEqualVersion("2.0.0.0", pluginVersion)) {
				result = false;
			}
		}
		else if ("ch.corridor5.opm.plugins.swisspublictransport".equals(pluginPackage)) {
			if (! isNewerOrEqualVersion("2.0.0.0", pluginVersion)) {
				result = false;
			}
		}
		else if ("ch.corridor5.opm.plugins.spain".equals(pluginPackage)) {
			if (! isNewerOrEqualVersion("2.0.0.0", pluginVersion)) {
				result = false;
			}
		}
		else if ("ch.corridor5.opm.plugins.norway".equals(pluginPackage)) {
			if (! isNewerOrEqualVersion("2.0.0.0", pluginVersion)) {
				result = false;
			}
		}
		return result;
	}

	public boolean isNewerOrEqualVersion(String newVersion, String oldVersion) {
		boolean result = true;
		
		// Compare dot-separated version parts one by one
		String[] newParts = newVersion.split("\\.");
		String[] oldParts = oldVersion.split("\\.");

		for (int idx = 0; idx < newParts.length; idx++) {
			int newPart = Integer.parseInt(newParts[idx]);
			
			if (idx < oldParts.length) {
				int oldPart = Integer.parseInt(oldParts[idx]);

				if (newPart > oldPart) {
					result = false;
					break;
				} 
				else if (newPart < oldPart) {
					// Second version is higher - requirement met
					break;
				}
			}
			else {
				break;
			}
		}
		
		return result;
	}
	
	// Show the progress dialog while searching or installing plugins
	private void showProgressBar(String pluginName) {
		// Send message to self, to allow this method to be callable
		// from any place
		Message msg = viewUpdateHandler.obtainMessage(1, pluginName);
		// The dialog is built and shown in handleMessage on the handler's thread; what value 1
		// matches MyHandler.MSG_SHOW, and the object is the plugin name, or null while searching.
		viewUpdateHandler.sendMessage(msg);
	}

	// Hide the progress bar
	private void dismissProgressBar() {
		// Send message to self, to allow this method to be callable
		// from any place
		Message msg = viewUpdateHandler.obtainMessage(2);
		// What value 2 matches MyHandler.MSG_HIDE.
		viewUpdateHandler.sendMessage(msg);
	}

	private static class MyHandler extends Handler {
		/**
		 * A weak reference keeps a queued message from holding a destroyed manager in memory.
		 */
		private final WeakReference<PluginManager> pluginManagerRef; 

		public static final int MSG_SHOW = 1;
		public static final int MSG_HIDE = 2;

		public MyHandler(PluginManager pluginManager) {
			this.pluginManagerRef = new WeakReference<PluginManager>(pluginManager);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_SHOW:
				// The dialog is created once and reused across show messages; it is indeterminate
				// and cannot be cancelled by the user.
				if (pluginManagerRef.get().progressDlg == null) {
					pluginManagerRef.get().progressDlg = new ProgressDialog(OutdoorAtlasApp.getMainActivity());
					pluginManagerRef.get().progressDlg.setIndeterminate(true);
					pluginManagerRef.get().progressDlg.setCancelable(false);
				}
				pluginManagerRef.get().progressDlg.setTitle(OutdoorAtlasApp.getContext().getString(R.string.trkedit_progress_title));
				
				// A plugin name selects the install text formatted with that name; null selects
				// the search text.
				if (msg.obj != null) {
					pluginManagerRef.get().progressDlg.setMessage(String.format(OutdoorAtlasApp.getContext().getString(R.string.installplugin),msg.obj.toString()));
				}
				else {
					pluginManagerRef.get().progressDlg.setMessage(OutdoorAtlasApp.getContext().getString(R.string.searchplugins));
				}
				pluginManagerRef.get().progressDlg.show();
				break;
				
			case MSG_HIDE:
				if (pluginManagerRef.get().progressDlg != null) {
					try {
						// Exceptions from dismiss, e.g. when the activity window is already gone,
						// are swallowed so the field is still cleared and the next show builds a
						// new dialog.
						pluginManagerRef.get().progressDlg.dismiss();
					} catch (Exception e) {}
					pluginManagerRef.get().progressDlg = null;
				}
				break;
			}
		}
	}

	/**
	 * Status values that plugins report under TAG_PLUGIN_STATUS as the enum constant names.
	 */
	public enum PluginResult {
		OK, NOK, QUIT
	}
}

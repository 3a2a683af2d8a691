/*
 * The main settings screen, inflated from R.xml.settings, which wires up GPS providers, barometer
 * availability, distance format, the track folder picker and plugin setup entries. Folder choices
 * come back through onActivityResult, are kept in two fields, and are applied in onResume by
 * handleActivityResults, since the result arrives before the activity resumes. Home and back both
 * go through goBack, which always returns RESULT_OK with a refresh-settings action. The storage
 * and map-download service clients live from onCreate to onDestroy and are handed out through
 * getters.
 */
package ch.corridor5.opm.subactivities.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.KeyEvent;

import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.billing.LicenseManager;
import ch.corridor5.opm.devices.Barometer;
import ch.corridor5.opm.devices.GPS;
import ch.corridor5.opm.intents.bundles.ActionBundle;
import ch.corridor5.opm.intents.bundles.RefreshSettingsActionBundle;
import ch.corridor5.opm.mapdloader.MapDownloadServiceClient;
import ch.corridor5.opm.model.MapConfigurator;
import ch.corridor5.opm.model.MapConfiguratorFactory;
import ch.corridor5.opm.plugins.Plugin;
import ch.corridor5.opm.plugins.PluginManager;
import ch.corridor5.opm.shapelayers.ShapeLayerManager;
import ch.corridor5.opm.shapelayers.ShapeLayerRegistrator;
import ch.corridor5.opm.storage.StorageServiceClient;
import ch.corridor5.opm.subactivities.SelectFolderDlg;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.utilities.poisearch.POISearchManager;
import ch.corridor5.opm.utilities.poisearch.POISearchable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;

public class SettingsDlg extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	/**
	 * The last result from a started activity, with its code. onActivityResult sets it and
	 * handleActivityResults clears it once handled, so each result is applied only once.
	 */
	private Intent activityResult = null;
	private int activityResultCode = RESULT_OK;
	/**
	 * Copied from Settings when the activity is constructed; later changes to
	 * Settings.dataDirectory are not seen here.
	 */
	private String dataDirectory = Settings.dataDirectory;
	private StorageServiceClient storageServiceClient = null;
	private MapDownloadServiceClient mapDownloadServiceClient = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        storageServiceClient = new StorageServiceClient(this);
		mapDownloadServiceClient = new MapDownloadServiceClient(this);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

        addPreferencesFromResource(R.xml.settings);

        setupGpsDeviceList();
        setupBarometer();
        // The XML must define distanceformat, trackrootdirectory and the maplayer, shapelayer and
        // poidatabases categories, because these lookups are used without null checks.
        Preference distancePreference = getPreferenceScreen().findPreference("distanceformat");
        distancePreference.setOnPreferenceChangeListener(this);
        getPreferenceScreen().findPreference("trackrootdirectory").setOnPreferenceClickListener(this);

        setupPlugins();

        setTitle(R.string.MENU_SETTINGS);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();

		try {
			storageServiceClient.close();
			mapDownloadServiceClient.close();
		} catch (Exception e) {
			Log.i(this, "Could not close service clients:", e);
		}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;

		switch(item.getItemId()) {
			case android.R.id.home:
				goBack();
				retVal = true;
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}

		return retVal;
	}

    public void goBack() {
    	ActionBundle actionBundle = new ActionBundle();
    	actionBundle.addActionToBundle(new RefreshSettingsActionBundle());
    	// Every exit through here sets RESULT_OK, whatever was changed.
    	setResult(RESULT_OK, actionBundle.createIntent(this));
    	finish();
    }

    private void setupGpsDeviceList() {
        ListPreference preference = (ListPreference)getPreferenceScreen().findPreference("locationprovider");
        if(preference != null) {
            // The same provider names serve as both entries and values, so the stored value is the
            // name shown.
            preference.setEntryValues(GPS.getInstance().getLocationProviders());
            preference.setEntries(GPS.getInstance().getLocationProviders());
        }
    }

    private void setupBarometer() {
    	Preference preference = getPreferenceScreen().findPreference("usebarometerinsteadgps");
    	if(preference != null) {
    		// The option can only be toggled when a barometer is available.
    		if(Barometer.getInstance().isAvailable()) {
    			preference.setEnabled(true);
    		} else {
    			preference.setEnabled(false);
    		}
    	}
    }

    private void setupPlugins() {
    	// First map plugins
    	PreferenceCategory prefCategory = (PreferenceCategory) getPreferenceScreen().findPreference("maplayer");
    	// With ordering-as-added off and every entry set to DEFAULT_ORDER below, Android sorts the
    	// category's entries by title, so XML entries and added entries mix alphabetically.
    	prefCategory.setOrderingAsAdded(false);

    	final String mapNames[] = MapConfiguratorFactory.getInstance().getMapNames();
    	for(String mapName : mapNames) {
    		Class<? extends MapConfigurator> aMapClass = MapConfiguratorFactory.getInstance().getClassForMapName(mapName);
        	final Plugin plugin = PluginManager.getInstance().getPluginForClass(aMapClass);
        	if(plugin != null) {
        		// Entries are added only for maps whose class has a plugin. They are keyed and
        		// titled by map name and not persisted, and act only as buttons that open the
        		// plugin's setup.
        		Preference mapPref = new Preference(this);
        		mapPref.setKey(mapName);
        		mapPref.setPersistent(false);
        		mapPref.setTitle(mapName);
        		mapPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						plugin.showSetup();
						// Returning false leaves the click to the default preference handling.
						return false;
					}
				});

        		prefCategory.addPreference(mapPref);
        	}
    	}
		// Reset the ordering of all entries
		for(int loopI=0; loopI<prefCategory.getPreferenceCount(); loopI++) {
			prefCategory.getPreference(loopI).setOrder(Preference.DEFAULT_ORDER);
		}
		// Disable entries which are not purchased
		if(!LicenseManager.getInstance().isProductPurchased("ch.corridor5.opm.inapp.germany")) {
			prefCategory.findPreference("germanymaps").setEnabled(false);
		}
		if(!LicenseManager.getInstance().isProductPurchased("ch.corridor5.opm.inapp.austria")) {
			prefCategory.findPreference("austriamaps").setEnabled(false);
		}
		if(!LicenseManager.getInstance().isProductPurchased("ch.corridor5.opm.inapp.stirol")) {
			prefCategory.findPreference("stirolmaps").setEnabled(false);
		}
		if(!LicenseManager.getInstance().isProductPurchased("ch.corridor5.opm.inapp.majorca")) {
			prefCategory.findPreference("mallorcamaps").setEnabled(false);
		}
		if(!LicenseManager.getInstance().isProductPurchased("ch.corridor5.opm.inapp.switzerland")) {
			prefCategory.findPreference("switzerlandmaps").setEnabled(false);
		}

    	// Second shape layer plugins
    	prefCategory = (PreferenceCategory) getPreferenceScreen().findPreference("shapelayer");
    	prefCategory.setOrderingAsAdded(false);

		// The same pattern for shape layers: one non-persistent entry per registrar whose layer
		// class has a plugin, named by the layer name.
		for(ShapeLayerRegistrator registrar : ShapeLayerManager.getInstance().getRegistrars()) {
			Class shapeRegClass = registrar.getShapeLayerClass();
    		final Plugin aPlugin = PluginManager.getInstance().getPluginForClass(shapeRegClass);
    		if(aPlugin != null) {
    			Preference shapeRegPref = new Preference(this);
        		shapeRegPref.setKey(registrar.getLayerName());
        		shapeRegPref.setPersistent(false);
        		shapeRegPref.setTitle(registrar.getLayerName());
        		shapeRegPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						aPlugin.showSetup();
						return false;
					}
				});

        		prefCategory.addPreference(shapeRegPref);
    		}
		}

		// Reset the ordering of all entries
		for(int loopI=0; loopI<prefCategory.getPreferenceCount(); loopI++) {
			prefCategory.getPreference(loopI).setOrder(Preference.DEFAULT_ORDER);
		}

		// Third POI search engines
    	prefCategory = (PreferenceCategory) getPreferenceScreen().findPreference("poidatabases");
    	prefCategory.setOrderingAsAdded(false);

		// The same pattern for POI searches, keyed and titled by search name.
		for(String searchName : POISearchManager.getInstance().getPOISearches()) {
			Class<? extends POISearchable> poiSearchClass = POISearchManager.getInstance().getClassForPOISearchName(searchName);
    		final Plugin aPlugin = PluginManager.getInstance().getPluginForClass(poiSearchClass);
    		if(aPlugin != null) {
    			Preference poiSearchPref = new Preference(this);
        		poiSearchPref.setKey(searchName);
        		poiSearchPref.setPersistent(false);
        		poiSearchPref.setTitle(searchName);
        		poiSearchPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						aPlugin.showSetup();
						return false;
					}
				});

        		prefCategory.addPreference(poiSearchPref);
    		}
		}

		// Reset the ordering of all entries
		for(int loopI=0; loopI<prefCategory.getPreferenceCount(); loopI++) {
			prefCategory.getPreference(loopI).setOrder(Preference.DEFAULT_ORDER);
		}
    }

	@Override
	protected void onResume() {
		super.onResume();

		// This runs on every resume and does nothing unless onActivityResult stored a result.
		handleActivityResults();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal;

		// The back key is consumed so that leaving always sets the result through goBack.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			retVal = true;
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}

		return retVal;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the latest result is kept. It is applied in onResume, which runs after this
		// callback.
		activityResult = data;
		activityResultCode = resultCode;
	}

	public String getDataDirectory() {
		return dataDirectory;
	}

	public MapDownloadServiceClient getMapDownloadServiceClient() {
		return mapDownloadServiceClient;
	}

	public StorageServiceClient getStorageServiceClient() {
		return storageServiceClient;
	}

	private void handleActivityResults() {
		if(activityResult != null) {
			// Results are dispatched on the returned intent's action and its PreferenceKey extra,
			// not on the request code. A non-OK result or any other action is dropped.
			if(SwissOnAndroid.INTENT_SELPREFFOLDER.equals(activityResult.getAction()) && (activityResultCode == RESULT_OK)) {
				String selectedFolder = activityResult.getExtras().getString("SelectedFile");
				String prefKey = activityResult.getExtras().getString("PreferenceKey");

				// If the key names no preference on this screen, the result is discarded.
				Preference preference = getPreferenceScreen().findPreference(prefKey);
				if(preference != null) {
					if("trackrootdirectory".equals(prefKey)) {
						finishActivity(8196);
						// The folder is written straight to shared preferences and committed
						// synchronously.
						SharedPreferences.Editor ed = preference.getEditor();
						ed.putString(prefKey, selectedFolder);
						ed.commit();
					} else if("datastorage".equals(prefKey)) {
						DataStoragePreference dataStoragePref = (DataStoragePreference)preference;

						finishActivity(9106);

						// Find old path
						HelperFunctions.StorageDrive oldStorageDrive = HelperFunctions.StorageDrive.asStorageDrive(Integer.parseInt(dataStoragePref.getValue()));
						String oldPath = HelperFunctions.getDataDirectory(oldStorageDrive);

						// Check selected path
						File selectedPath = new File(selectedFolder);
						// A folder that is missing, unreadable or unwritable is rejected with a
						// dialog, and nothing is moved.
						if(!selectedPath.exists() || !selectedPath.canRead() || !selectedPath.canWrite()) {
							dataStoragePref.showDlgInvalidDataDirectory(this);
						} else {
							// Prepare new path
							String newPath = new File(selectedFolder) + File.separator + Settings.PACKAGE + File.separator;
							File newPathDir = new File(newPath);
							newPathDir.mkdirs();

							// Move or delete from old path to new path
							dataStoragePref.showMoveOrDeleteDataDlg(this, oldPath, newPath, HelperFunctions.StorageDrive.CUSTOM);
						}
					}
				}
			}

			// Cleared whatever the outcome, so the same result is not replayed on the next resume.
			activityResult = null;
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if("distanceformat".equals(preference.getKey())) {
			// The new value must be a DistanceFormat constant name, or valueOf throws. The global
			// setting changes at once, and returning true lets the preference save it.
			Settings.distanceFormat = Settings.DistanceFormat.valueOf(newValue.toString());
		}

		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The track folder is chosen in SelectFolderDlg, starting at the current one;
		// handleActivityResults stores it.
		if("trackrootdirectory".equals(preference.getKey())) {
			Intent selectFolderIntent = new Intent(this, SelectFolderDlg.class);
			selectFolderIntent.putExtra(SelectFolderDlg.ARG_PREFERENCEKEY, preference.getKey());
			selectFolderIntent.putExtra(SelectFolderDlg.ARG_TITLE, preference.getTitle());
			selectFolderIntent.putExtra(SelectFolderDlg.ARG_DIRFILTER, ".*");
			selectFolderIntent.putExtra(SelectFolderDlg.ARG_INITIALPATH, Settings.tracksDirectory);
			startActivityForResult(selectFolderIntent, SwissOnAndroid.REQCODE_SELECTFOLDER);
		}
		return true;
	}
}

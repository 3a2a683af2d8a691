/*
 * Holds app-wide state in static fields: the application context, set in onCreate(), and the main
 * activity, set through setMainActivity(). Other classes reach both through static getters.
 * onCreate() also loads preferences and settings, and getTracker() creates the single analytics
 * tracker on first use.
 */
package ch.corridor5.opm;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import ch.corridor5.opm.utilities.AppConfiguration;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

/**
 * Custom Application object to act as Singleton for Activity
 */
public class OutdoorAtlasApp extends Application {
	private static SwissOnAndroid mainActivity = null;
	private static Context context = null;

	private GoogleAnalyticsTracker mTracker = null;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(this, "OutdoorAtlasApp: onCreate()");
		try {
			context = getApplicationContext();
			// Defaults are applied before the preferences are handed to AppConfiguration and
			// before Settings.loadSettings() runs; any exception here is only logged, so startup
			// continues.
			PreferenceManager.setDefaultValues(this, R.xml.settings, false);
			AppConfiguration.getInstance().setPreferences(PreferenceManager.getDefaultSharedPreferences(this));
			Settings.loadSettings();
		} catch (Exception e) {
			Log.e(this, "OutdoorAtlasApp: onCreate() threw exception:", e);
		}
	}

	public static SwissOnAndroid getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(SwissOnAndroid activity) {
		mainActivity = activity;
	}

	public void setContext(Context context) {
		OutdoorAtlasApp.context = context;
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Return the Tracker instance which has to be shared/synchronized amongst
	 * all activities and threads using it
	 */
	public synchronized GoogleAnalyticsTracker getTracker() {
		// Synchronized so that concurrent first calls still create only one tracker.
		if (mTracker == null) {
			mTracker = new GoogleAnalyticsTracker(this);
		}
		return mTracker;
	}

}

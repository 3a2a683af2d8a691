/*
 * Drives the main activity and the settings activity under Robolectric by hand. Each test opens
 * the settings from the drawer, builds the started settings activity from the captured intent and
 * taps preferences in its list. Where the settings must take effect, it then hands the settings'
 * result back to the paused main activity and resumes it. The static helpers clickDrawer and
 * clickPreference find an entry in an adapter by title or by key and click its row, and the
 * storage and sync tests reuse them. Clicks are followed by an idle of the main looper, so posted
 * work runs before any assertion.
 */
package ch.corridor5.opm.subactivities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.corridor5.opm.AppHost;
import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.intents.bundles.ActionBundle;
import ch.corridor5.opm.intents.bundles.SearchPluginsActionBundle;
import ch.corridor5.opm.menu.drawer.MyDrawerHandler;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.Settings;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import standin.plugin.PluginAppStandIn;

/**
 * The settings screen (its settings taken into use on leaving it, the plugins' setup entries) and the user guide from
 * the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * Starts with the wake lock held and the window not fullscreen, then changes the coordinate
	 * format, distance unit, backlight and fullscreen preferences. The main activity must show the
	 * new values only after the settings' result reaches it; a simulated GPS fix then checks the
	 * coordinate system and unit used for display.
	 */
	@Test
	public void settingsTakeEffectOnLeaving() throws Exception {
		ActivityController<SwissOnAndroid> main = AppHost.start();
		SwissOnAndroid activity = main.get();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The masked flag is zero only while fullscreen is off; after the round trip a nonzero
		// result means it was switched on.
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		clickDrawer(activity, R.string.MENU_SETTINGS);
		// The settings are started for result, so the intent and request code are taken from the
		// shadow's queue rather than from a running activity.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(8195, request.requestCode);
		// Pausing and stopping the main activity mirrors another activity covering it, so the
		// later restart goes through the same lifecycle path as on a device.
		main.pause().stop();
		ActivityController<SettingsDlg> settings = Robolectric.buildActivity(SettingsDlg.class, request.intent).setup();
		SettingsDlg dlg = settings.get();
		// A list preference opens a dialog, and clicking an item closes it with that value chosen.
		clickPreference(dlg, "coorddisplayformat");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // LV03
		clickPreference(dlg, "distanceformat");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // BRITISH
		// Checkbox preferences toggle on a single click with no dialog; both start in the opposite
		// state, as the first assertions show.
		clickPreference(dlg, "keepbacklighton");
		clickPreference(dlg, "isfullscreen");
		// Back is sent as a key event rather than by finishing directly, so the settings' own back
		// handling runs and records the result handed on below.
		dlg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dlg.isFinishing());
		settings.pause().stop().destroy();
		// Results do not pass between activities the test builds itself, so the result code and
		// intent recorded on the settings' shadow are delivered to the main activity by hand
		// before it restarts.
		shadowOf(activity).receiveResult(request.intent, shadowOf(dlg).getResultCode(), shadowOf(dlg).getResultIntent());
		main.restart().resume();
		// Idling runs the work posted during the resume, before the assertions read the wake lock
		// and window flags.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// A fix at 46.95, 7.44 with 540 m altitude; the expected text comes from the same location
		// through MapPosition, so only the chosen coordinate system is checked and not its
		// arithmetic.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(46.95);
		location.setLongitude(7.44);
		location.setAltitude(540);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new MapPosition(location).toString(MapPosition.CoordinateSystem.LV03, MapPosition.CoordinatePart.X),
				((TextView) activity.findViewById(R.id.pos1text)).getText().toString());
		// With the British distance format, the altitude text ends in a space followed by the feet
		// unit string.
		assertTrue(((TextView) activity.findViewById(R.id.alttext)).getText().toString().endsWith(" " + activity.getString(R.string.feet_txt)));
	}

	/**
	 * Unchecking two of the five route types in the nested screen must narrow
	 * Settings.schweizMobilTypes once the result is back.
	 */
	@Test
	public void routeTypeFilterIsTakenIntoUse() throws Exception {
		ActivityController<SwissOnAndroid> main = AppHost.start();
		SwissOnAndroid activity = main.get();
		// The default filter holds all five type codes in this order.
		assertEquals(Arrays.asList("b", "w", "s", "v", "k"), Settings.schweizMobilTypes);

		clickDrawer(activity, R.string.MENU_SETTINGS);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		main.pause().stop();
		ActivityController<SettingsDlg> settings = Robolectric.buildActivity(SettingsDlg.class, request.intent).setup();
		SettingsDlg dlg = settings.get();
		// The type filter sits on a nested preference screen, which opens as its own dialog with
		// its own list view, so the click goes through that dialog's list rather than the
		// activity's.
		PreferenceScreen schweizMobil = (PreferenceScreen) clickPreference(dlg, "schweizmobillayer");
		clickPreference(schweizMobil, (ListView) schweizMobil.getDialog().findViewById(android.R.id.list), "schweizmobiltypefilter");
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		// all five are checked; uncheck Veloland and Skatingland
		shadowOf(types).clickOnItem(1);
		shadowOf(types).clickOnItem(3);
		// The multi-choice dialog keeps the unchecked items only when its positive button is
		// pressed.
		types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		dlg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settings.pause().stop().destroy();
		shadowOf(activity).receiveResult(request.intent, shadowOf(dlg).getResultCode(), shadowOf(dlg).getResultIntent());
		main.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();

		// Only the three items still checked remain, and the assertion also fixes their order as
		// w, b, k, unlike the default order.
		assertEquals(Arrays.asList("w", "b", "k"), Settings.schweizMobilTypes);
	}

	/**
	 * After the plugin app is installed and a search-plugins action reaches the main activity, the
	 * settings gain the plugin's search under poidatabases and its layer under shapelayer, each
	 * keyed and titled by the same string.
	 */
	@Test
	public void pluginsHaveSetupEntries() throws Exception {
		ActivityController<SwissOnAndroid> main = AppHost.start();
		PluginAppStandIn.install(main.get());
		ActionBundle actions = new ActionBundle();
		actions.addActionToBundle(new SearchPluginsActionBundle());
		// The action arrives as a new intent to the running main activity; the idle lets the work
		// it posts finish before the settings are opened.
		main.newIntent(actions.createIntent(main.get()));
		shadowOf(Looper.getMainLooper()).idle();

		clickDrawer(main.get(), R.string.MENU_SETTINGS);
		// No result is needed here, so the plain next started activity is used and the main
		// activity stays running.
		SettingsDlg dlg = Robolectric.buildActivity(SettingsDlg.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		PreferenceGroup searches = (PreferenceGroup) dlg.findPreference("poidatabases");
		assertEquals(PluginAppStandIn.SEARCH, searches.findPreference(PluginAppStandIn.SEARCH).getTitle());
		PreferenceGroup layers = (PreferenceGroup) dlg.findPreference("shapelayer");
		assertEquals(PluginAppStandIn.LAYER, layers.findPreference(PluginAppStandIn.LAYER).getTitle());
	}

	/**
	 * The user guide entry starts a VIEW intent whose data is the manual_url string.
	 */
	@Test
	public void userGuideOpensManualAddress() throws Exception {
		SwissOnAndroid activity = AppHost.start().get();
		clickDrawer(activity, R.string.manual_txt);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(activity.getString(R.string.manual_url), intent.getDataString());
	}

	/** Taps the drawer entry with the given title. */
	public static void clickDrawer(SwissOnAndroid activity, int titleId) {
		// Adapter items are maps, and the title sits under MyDrawerHandler.ID_TITLE; it is
		// compared with the resolved string, so the lookup follows the current locale.
		ListView list = (ListView) activity.findViewById(R.id.drawerlist);
		ListAdapter adapter = list.getAdapter();
		for (int position = 0; position < adapter.getCount(); position++)
			if (activity.getString(titleId).equals(((Map<?, ?>) adapter.getItem(position)).get(MyDrawerHandler.ID_TITLE))) {
				// performItemClick needs a row view, so one made by the adapter is passed, and the
				// position doubles as the id.
				list.performItemClick(adapter.getView(position, null, list), position, position);
				return;
			}
		// Reaching the end means no entry had that title, and the test fails with the text it
		// looked for.
		throw new AssertionError("no drawer entry " + activity.getString(titleId));
	}

	/** Taps the preference with the given key in the preference screen's list. */
	static Preference clickPreference(PreferenceActivity dlg, String key) {
		// The activity's top screen is shown in the activity's own list view.
		return clickPreference(dlg.getPreferenceScreen(), dlg.getListView(), key);
	}

	/** Taps the preference with the given key in the list that shows the given screen. */
	static Preference clickPreference(PreferenceScreen screen, ListView list, String key) {
		// findPreference also searches nested screens, but the row is sought only in this screen's
		// root adapter, so a key inside a child screen is found yet fails below.
		Preference preference = screen.findPreference(key);
		assertNotNull(key, preference);
		ListAdapter adapter = screen.getRootAdapter();
		for (int position = 0; position < adapter.getCount(); position++)
			if (adapter.getItem(position) == preference) {
				list.performItemClick(adapter.getView(position, null, list), position, position);
				// The idle lets the dialog or change posted by the click appear before the caller
				// looks for it.
				shadowOf(Looper.getMainLooper()).idle();
				return preference;
			}
		throw new AssertionError("not on the screen: " + key);
	}
}

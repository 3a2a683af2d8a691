/*
 * Saves a track linked to a sync portal, opens My Shapes from the drawer, and from its options
 * menu opens the sync settings, where portal, user name and password are entered through their
 * preference dialogs. Leaving the settings must copy the three values into Settings and keep the
 * track's link. Choosing another portal and confirming the dialog that follows must clear the
 * track's sync partner and id in the database. The menu entry is found by reflection into the
 * window's panel state. The clearing runs off the main thread, so the test polls the stored track.
 */
package ch.corridor5.opm.subactivities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import ch.corridor5.opm.AppHost;
import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.subactivities.overlayeditor.OverlayEditorActivity;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The sync setup from the My-Shapes menu: portal and credentials, and a new portal unlinks the
 * tracks of the old one.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingsTest {

	@Test
	public void portalAndCredentialsAreSetAndChangingPortalUnlinksTracks() throws Exception {
		SwissOnAndroid activity = AppHost.start().get();
		DbObject track = new DbObject(DbObject.ObjectType.TrackLog);
		track.setAttribute(DbObject.Attribute.SyncPartner, "sm");
		track.setAttribute(DbObject.Attribute.SyncId, "4711");
		// The track is saved first, so stored() can read it back by id before and after the portal
		// change.
		track.saveAll();
		SettingsJobsTest.clickDrawer(activity, R.string.MENU_OVERLAYEDITOR);
		OverlayEditorActivity editor = Robolectric.buildActivity(OverlayEditorActivity.class,
				shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();

		ActivityController<SyncSettingsDlg> sync = openSyncSetup(editor);
		chooseListEntry(sync.get(), "syncportal", 0); // SchweizMobil
		enterText(sync.get(), "syncusername", "hiker");
		enterText(sync.get(), "syncpassword", "secret");
		// Leaving by back and then tearing the activity down is where the entered values are
		// expected to reach Settings.
		sync.get().onBackPressed();
		sync.pause().stop().destroy();
		assertEquals("sm", Settings.syncPortal);
		assertEquals("hiker", Settings.syncUsername);
		assertEquals("secret", Settings.syncPassword);
		// Choosing the same portal as the track's partner leaves the track's link in place.
		assertEquals("sm", stored(track).getAttributeValue(DbObject.Attribute.SyncPartner, ""));

		sync = openSyncSetup(editor);
		chooseListEntry(sync.get(), "syncportal", 1); // outdooractive
		// The confirmation shown on a portal change must be accepted before the unlinking starts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Polls the stored track in 100 ms steps of looper clock time, for up to 20 s, until its
		// partner is empty, because the unlinking finishes on another thread.
		for (long end = SystemClock.uptimeMillis() + 20000; !"".equals(stored(track).getAttributeValue(DbObject.Attribute.SyncPartner, ""))
				&& SystemClock.uptimeMillis() < end;)
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		// The default x makes a missing attribute fail, so the partner must be stored as an empty
		// string.
		assertEquals("", stored(track).getAttributeValue(DbObject.Attribute.SyncPartner, "x"));
		assertEquals("", stored(track).getAttributeValue(DbObject.Attribute.SyncId, ""));
	}

	private static DbObject stored(DbObject track) throws Exception {
		return DbObjectFactory.getInstance().getDbObject(track.getId());
	}

	/** The My-Shapes menu entry "sync setup", as the action bar clicks it. */
	private static ActivityController<SyncSettingsDlg> openSyncSetup(Activity editor) throws Exception {
		// Invalidating and idling builds the options menu without showing it. The built menu is
		// then read from the window's options panel state through its private getPanelState method
		// and menu field.
		editor.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		Method getPanelState = editor.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
		getPanelState.setAccessible(true);
		Object panelState = getPanelState.invoke(editor.getWindow(), Window.FEATURE_OPTIONS_PANEL, false);
		Field menuField = panelState.getClass().getDeclaredField("menu");
		menuField.setAccessible(true);
		Menu menu = (Menu) menuField.get(panelState);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// The entry is matched by its group id, the value the editor's selection handler
			// receives, and it must be enabled.
			if (item.getGroupId() == 29) {
				assertTrue(item.isEnabled());
				editor.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				return Robolectric.buildActivity(SyncSettingsDlg.class, shadowOf(editor).getNextStartedActivityForResult().intent).setup();
			}
		}
		throw new AssertionError("no sync setup in the menu");
	}

	private static void chooseListEntry(PreferenceActivity dlg, String key, int entry) {
		SettingsJobsTest.clickPreference(dlg, key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		// Idling lets the preference's change handling run before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void enterText(PreferenceActivity dlg, String key, String text) {
		((EditTextPreference) SettingsJobsTest.clickPreference(dlg, key)).getEditText().setText(text);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}

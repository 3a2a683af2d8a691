/*
 * Exercises the storage jobs of the settings screen against real files on Robolectric's external
 * storage and against the trail database. Tests create empty files in the data directory and drive
 * the settings and the folder picker through their dialogs. For the storage tests, they then hand
 * the service intent the app queued to the service instance and wait on the named worker thread it
 * starts. Every step that posts work is followed by an idle of the main looper. Results between
 * activities are passed on through the shadows, because the test builds each activity itself.
 */
package ch.corridor5.opm.subactivities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import ch.corridor5.opm.AppHost;
import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.storage.StorageService;
import ch.corridor5.opm.subactivities.SelectFolderDlg;
import ch.corridor5.opm.trails.ch.TrailsChDbFactory;
import ch.corridor5.opm.utilities.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The storage jobs of the settings screen: moving the data storage, deleting the tile cache and
 * clearing the trail databases.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {

	/**
	 * Files under cache and db in the old data directory must end up under maps/PACKAGE on the
	 * external storage and be gone from the old place; first, a folder deleted between picking it
	 * and returning is refused.
	 */
	@Test
	public void dataStorageMovesToChosenFolder() throws Exception {
		SwissOnAndroid activity = AppHost.start().get();
		String oldDir = Settings.dataDirectory;
		// Empty files are enough, since only their existence is checked after the move.
		File tile = file(oldDir + "cache/OSM/12/1/1.png");
		file(oldDir + "db/test.db");
		// Both folders must exist when the folder dialog lists the external storage, or they would
		// not be offered for picking.
		new File(Environment.getExternalStorageDirectory(), "maps").mkdirs();
		new File(Environment.getExternalStorageDirectory(), "gone").mkdirs();
		ActivityController<SettingsDlg> settings = openSettings(activity);

		// a folder that is gone (the card taken out) when the folder dialog returns is refused
		chooseFolder(settings, "gone", true);
		assertEquals(activity.getString(R.string.datastorage_invalid_txt),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		chooseFolder(settings, "maps", false);
		// The positive button of the confirmation moves the data; the next test uses the neutral
		// button to start empty instead.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The thread name ties the wait to the move command's worker.
		runStartedService(StorageService.class, "ch.corridor5.opm.storage.MoveStorageCmd");

		// The expected directory is the chosen folder plus the package name, with the trailing
		// separator that Settings.dataDirectory carries.
		String newDir = new File(Environment.getExternalStorageDirectory(), "maps/" + Settings.PACKAGE) + File.separator;
		assertEquals(newDir, Settings.dataDirectory);
		assertTrue(new File(newDir, "cache/OSM/12/1/1.png").exists());
		assertTrue(new File(newDir, "db/test.db").exists());
		assertFalse(tile.exists());
		assertFalse(new File(oldDir, "db").exists());
	}

	@Test
	public void startingEmptyDeletesOldData() throws Exception {
		SwissOnAndroid activity = AppHost.start().get();
		String oldDir = Settings.dataDirectory;
		File tile = file(oldDir + "cache/OSM/12/1/1.png");
		new File(Environment.getExternalStorageDirectory(), "maps").mkdirs();
		ActivityController<SettingsDlg> settings = openSettings(activity);

		chooseFolder(settings, "maps", false);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		runStartedService(StorageService.class, "ch.corridor5.opm.storage.DeleteStorageCmd");

		String newDir = new File(Environment.getExternalStorageDirectory(), "maps/" + Settings.PACKAGE) + File.separator;
		assertEquals(newDir, Settings.dataDirectory);
		assertFalse(tile.exists());
		assertFalse(new File(oldDir, "db").exists());
		assertFalse(new File(newDir, "cache").exists());
	}

	/**
	 * Deleting the tile cache of one map removes only that map's tiles; another map's tiles and
	 * the data directory stay as they are.
	 */
	@Test
	public void tileCacheOfOneMapIsDeleted() throws Exception {
		SwissOnAndroid activity = AppHost.start().get();
		String dataDir = Settings.dataDirectory;
		File osmTile = file(dataDir + "cache/OSM/12/1/1.png");
		File ocmTile = file(dataDir + "cache/OCM/12/1/1.png");
		SettingsDlg dlg = openSettings(activity).get();

		// The map entries sit on the osmmaps nested screen; the one keyed OSM is the entry whose
		// tiles must be gone afterwards.
		PreferenceScreen osmMaps = (PreferenceScreen) SettingsJobsTest.clickPreference(dlg, "osmmaps");
		SettingsJobsTest.clickPreference(osmMaps, (ListView) osmMaps.getDialog().findViewById(android.R.id.list), "OSM");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runStartedService(StorageService.class, "ch.corridor5.opm.storage.DeleteStorageCmd");

		assertFalse(osmTile.exists());
		assertTrue(ocmTile.exists());
		// the data stays where it is
		assertEquals(dataDir, Settings.dataDirectory);
	}

	/**
	 * Each of the two delete entries empties only its own table: the top-level entry clears Tiles
	 * and leaves SchweizMobil, and the one in the nested screen clears SchweizMobil.
	 */
	@Test
	public void trailDatabasesAreCleared() throws Exception {
		SwissOnAndroid activity = AppHost.start().get();
		SQLiteDatabase db = TrailsChDbFactory.getInstance().getDatabase(SQLiteDatabase.OPEN_READWRITE);
		// One row per table, so a count of zero or one after each delete shows which table was
		// cleared.
		db.execSQL("INSERT INTO Tiles (id, PointsWaWe) VALUES (?, ?)", new Object[] { "1234", "1,2;3,4" });
		db.execSQL("INSERT INTO SchweizMobil (id, wanderland) VALUES (?, ?)", new Object[] { "1234", "1,2;3,4" });
		TrailsChDbFactory.getInstance().close(db);
		SettingsDlg dlg = openSettings(activity).get();

		SettingsJobsTest.clickPreference(dlg, "deletetraildb");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete runs on a thread of this name; join waits for it and then runs what it posted
		// to the main thread.
		join("DeleteTrailDb Thread");
		assertEquals(0, count("Tiles"));
		assertEquals(1, count("SchweizMobil"));

		PreferenceScreen schweizMobil = (PreferenceScreen) SettingsJobsTest.clickPreference(dlg, "schweizmobillayer");
		SettingsJobsTest.clickPreference(schweizMobil, (ListView) schweizMobil.getDialog().findViewById(android.R.id.list),
				"deleteschweizmobildb");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		join("DeleteSchweizMobil Thread");
		assertEquals(0, count("SchweizMobil"));
	}

	/** The track folder chosen in the settings: the file dialogs of import and export open in it. */
	@Test
	public void trackFolderIsChosen() throws Exception {
		ActivityController<SwissOnAndroid> main = AppHost.start();
		File gpx = new File(Environment.getExternalStorageDirectory(), "gpx");
		gpx.mkdirs();
		// Starting the track folder at the external storage root makes the folder dialog list gpx
		// directly below it.
		Settings.tracksDirectory = Environment.getExternalStorageDirectory().getPath();
		ActivityController<SettingsDlg> settings = openSettings(main.get());
		SettingsJobsTest.clickPreference(settings.get(), "trackrootdirectory");
		pickFolder(settings, "gpx", false);
		// goBack leaves the settings, and the result recorded on its shadow is then handed to the
		// paused main activity.
		settings.get().goBack();
		main.pause();
		shadowOf(main.get()).receiveResult(settings.getIntent(), shadowOf(settings.get()).getResultCode(), shadowOf(settings.get()).getResultIntent());
		main.resume();
		// Both the load and the save file dialog paths follow the chosen track folder.
		assertEquals(gpx.getPath(), Settings.loadFileDlgPath);
		assertEquals(gpx.getPath(), Settings.saveFileDlgPath);
	}

	/**
	 * Opens the database read-only and hands the connection back to the factory even when the
	 * query throws.
	 */
	private static long count(String table) {
		SQLiteDatabase db = TrailsChDbFactory.getInstance().getDatabase(SQLiteDatabase.OPEN_READONLY);
		try {
			return DatabaseUtils.queryNumEntries(db, table);
		} finally {
			TrailsChDbFactory.getInstance().close(db);
		}
	}

	/** Opens the settings from the drawer. */
	static ActivityController<SettingsDlg> openSettings(SwissOnAndroid activity) {
		SettingsJobsTest.clickDrawer(activity, R.string.MENU_SETTINGS);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		return Robolectric.buildActivity(SettingsDlg.class, request.intent).setup();
	}

	/** Picks "own folder" for the data storage and the named folder below the external storage in the folder dialog. */
	private static void chooseFolder(ActivityController<SettingsDlg> settings, String folder, boolean goneMeanwhile) {
		SettingsJobsTest.clickPreference(settings.get(), "datastorage");
		// Choosing item 3 starts the folder dialog that pickFolder then takes from the queue.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		pickFolder(settings, folder, goneMeanwhile);
	}

	/** Picks the named folder below the one that the folder dialog the settings started opens on. */
	private static void pickFolder(ActivityController<SettingsDlg> settings, String folder, boolean goneMeanwhile) {
		SettingsDlg dlg = settings.get();
		// The folder dialog was started for result by the settings, so its intent comes from the
		// settings' shadow, not the main activity's.
		ShadowActivity.IntentForResult request = shadowOf(dlg).getNextStartedActivityForResult();
		SelectFolderDlg folderDlg = Robolectric.buildActivity(SelectFolderDlg.class, request.intent).setup().get();
		ListView list = folderDlg.getListView();
		for (int position = 0; position < list.getCount(); position++)
			if ((folder + "/").equals(((Map<?, ?>) list.getItemAtPosition(position)).get("title")))
				list.performItemClick(null, position, position);
		folderDlg.findViewById(R.id.selectFolderButton).performClick();
		// Deleting the folder after the pick and before the result arrives reproduces a card taken
		// out meanwhile; File.delete removes only an empty folder, and this one was created empty.
		if (goneMeanwhile)
			new File(Environment.getExternalStorageDirectory(), folder).delete();
		shadowOf(dlg).receiveResult(request.intent, shadowOf(folderDlg).getResultCode(), shadowOf(folderDlg).getResultIntent());
		// A pause and resume lets the settings handle the delivered result as after returning from
		// another activity, and the idle runs the dialogs that this posts.
		settings.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the service intent the app started to the service, as Android does, and waits for the command's thread. */
	public static Service runStartedService(Class<? extends Service> serviceClass, String threadName) throws Exception {
		// Robolectric does not run started services on its own, so the instance from
		// AppHost.services receives onStartCommand directly with start id 1.
		Service service = AppHost.services.get(serviceClass);
		service.onStartCommand(startedService(serviceClass), 0, 1);
		join(threadName);
		return service;
	}

	/** The latest start of that service (binding records its intent too). */
	public static Intent startedService(Class<? extends Service> serviceClass) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = null;
		// Drains the whole started-service queue and keeps the last intent aimed at the class, so
		// earlier starts or other services do not hide the latest; if none is found, the test
		// fails with the class name.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			if (new ComponentName(RuntimeEnvironment.getApplication(), serviceClass).equals(next.getComponent()))
				intent = next;
		assertNotNull(serviceClass.getName(), intent);
		return intent;
	}

	/** Waits for the app's worker thread of that name, then runs what it posted to the main thread. */
	public static void join(String threadName) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Each live thread with the name is joined for at most 20 seconds; if none is running,
		// nothing waits. The idle before lets queued main-thread work start the thread, and the
		// idle after runs what it posted.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals(threadName))
				thread.join(20000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static File file(String path) throws Exception {
		File file = new File(path);
		// Parents are created first, then an empty file, truncating any file already at the path.
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		return file;
	}
}

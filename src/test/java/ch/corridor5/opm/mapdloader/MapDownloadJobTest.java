package ch.corridor5.opm.mapdloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import ch.corridor5.opm.AppHost;
import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.model.swisstopo.SwisstopoMapConfigurator;
import ch.corridor5.opm.shop.InAppShopActivity;
import ch.corridor5.opm.subactivities.MapDownloadDlg;
import ch.corridor5.opm.subactivities.settings.SettingsJobsTest;
import ch.corridor5.opm.subactivities.settings.StorageJobsTest;
import ch.corridor5.opm.utilities.Settings;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Bulk map download from the drawer: refused unless paid (and always for Great Britain), no swisstopo tile bought, the
 * tiles of the chosen scale over the area shown into the cache, and the abort of a running download.
 * (One app start: the licence database is made once per process, in the first test's files folder.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class MapDownloadJobTest {

	private static final String SCALE = "OpenStreetMap 16";

	@Test
	public void chosenScaleIsDownloadedWhenPaidAndAborted() throws Exception {
		SwissOnAndroid activity = startZoomedIn();
		MapDownloadDlg dlg = openDownload(activity);
		assertEquals("56 tiles", tileCount(dlg, SCALE));

		// unpaid: the notice of the ad-free version
		start(dlg, SCALE);
		assertEquals(activity.getString(R.string.mapdloadinfo_adfree), shownMessage());

		// paid, but Great Britain's maps are never bulk downloaded
		AppHost.buy(InAppShopActivity.PRODUCT_ID_ADFREE);
		selectMap(dlg, activity.getString(R.string.greatbritain_mapname));
		start(dlg, null);
		assertEquals(activity.getString(R.string.mapdloadinfo_notallowed), shownMessage());

		// no swisstopo tile is bought: none at any scale but the 1:1 Mio, which the app counts whole (12 x 8 tiles)
		selectMap(dlg, activity.getString(R.string.mapdloadswisstopo));
		assertEquals(activity.getString(R.string.mapdloadinfo_swisstopo), shownMessage());
		for (String scale : SwisstopoMapConfigurator.SCALENAMES)
			assertEquals(scale, scale.endsWith("Mio") ? "96 tiles" : "0 tiles", tileCount(dlg, scale));

		selectMap(dlg, activity.getString(R.string.OSM_OPENSTREET_MAPNAME));
		start(dlg, SCALE);
		assertTrue(dlg.isFinishing());
		MapDownloadService service = (MapDownloadService) StorageJobsTest.runStartedService(MapDownloadService.class, "MapDlgService Thread");
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(service).isForegroundStopped());
		// the tiles are in the cache: the dialog has none left to fetch at that scale
		dlg = openDownload(activity);
		assertEquals("0 tiles", tileCount(dlg, SCALE));

		// a larger download, with its progress in the notification
		start(dlg, "OpenStreetMap 18");
		service.onStartCommand(StorageJobsTest.startedService(MapDownloadService.class), 0, 2);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		for (long end = SystemClock.uptimeMillis() + 20000; progress(notification) == 0 && SystemClock.uptimeMillis() < end;)
			Thread.sleep(100);
		assertTrue(progress(notification) > 0);
		assertTrue(service.isActive());

		// the drawer entry now asks to abort the running download
		SettingsJobsTest.clickDrawer(activity, R.string.MENU_DLOADMAPS_START);
		MapDownloadActivity abort = Robolectric.buildActivity(MapDownloadActivity.class, shadowOf(activity).getNextStartedActivity())
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(abort.isFinishing());
		// Android destroys the service that was stopped
		assertEquals(MapDownloadService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		service.onDestroy();
		StorageJobsTest.join("MapDlgService Thread");
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(Integer.parseInt(tileCount(openDownload(activity), "OpenStreetMap 18").replace(",", "").split(" ")[0]) > 0);
	}

	/** The progress bar of the download notification's view. */
	private static int progress(Notification notification) {
		View view = notification.contentView.apply(RuntimeEnvironment.getApplication(), null);
		return ((ProgressBar) view.findViewById(R.id.mapdl_progressbar)).getProgress();
	}

	/**
	 * The app from its start, showing the map where it was left: OpenStreetMap's zoom level 15 over Bern (the view the
	 * settings loaded at the app's creation hold).
	 */
	private static SwissOnAndroid startZoomedIn() throws Exception {
		Settings.lastMap = "OpenStreetMap 15";
		Settings.lastScale = 1;
		Settings.lastCoordinateX = 7.44;
		Settings.lastCoordinateY = 46.95;
		return AppHost.start().get();
	}

	/** The drawer's download entry; the dialog counts the tiles of each scale over the area shown. */
	private static MapDownloadDlg openDownload(SwissOnAndroid activity) throws Exception {
		SettingsJobsTest.clickDrawer(activity, R.string.MENU_DLOADMAPS_START);
		MapDownloadDlg dlg = Robolectric.buildActivity(MapDownloadDlg.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		StorageJobsTest.join("CalcTotalTileNumber Thread");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		((Spinner) dlg.findViewById(R.id.networks)).setSelection(0); // any network
		return dlg;
	}

	private static void selectMap(MapDownloadDlg dlg, String map) throws Exception {
		Spinner maps = (Spinner) dlg.findViewById(R.id.maps);
		for (int i = 0; i < maps.getCount(); i++)
			if (map.equals(maps.getItemAtPosition(i)))
				maps.setSelection(i);
		StorageJobsTest.join("CalcTotalTileNumber Thread");
	}

	private static String tileCount(MapDownloadDlg dlg, String scale) {
		ListView scales = (ListView) dlg.findViewById(R.id.scalelist);
		for (int i = 0; i < scales.getCount(); i++)
			if (scale.equals(((Map<?, ?>) scales.getItemAtPosition(i)).get("title")))
				return ((Map<?, ?>) scales.getItemAtPosition(i)).get("tilecountformatted").toString();
		throw new AssertionError("no scale " + scale);
	}

	/** Ticks the scale (if any) and taps "start". */
	private static void start(MapDownloadDlg dlg, String scale) {
		ListView scales = (ListView) dlg.findViewById(R.id.scalelist);
		for (int i = 0; i < scales.getCount(); i++)
			if (((Map<?, ?>) scales.getItemAtPosition(i)).get("title").equals(scale))
				scales.performItemClick(null, i, i);
		dlg.findViewById(R.id.startdlbutton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the notice shown, which is then closed. */
	private static String shownMessage() {
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(notice).getMessage().toString();
		notice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		return message;
	}
}

/*
 * Runs the whole track sync of My Shapes against each portal object in STANDINS, first without the
 * pro licence and then after AppHost.buy and a recreate. For each portal the test puts a remote
 * track on the portal and imports a local route, then runs one sync. The route must have gone up
 * with its points, and the track must have come down linked by partner and id. A wrong password
 * then ends in the failure notification. The sync helper clicks the menu entry and the
 * confirmation, hands the queued start intent to the service instance and polls isActive until the
 * work ends.
 */
package ch.corridor5.opm.synchronizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import ch.corridor5.opm.AppHost;
import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.io.GPXImporter;
import ch.corridor5.opm.subactivities.overlayeditor.OverlayEditorActivity;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.Settings;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.web.GPSiesPortal;
import standin.web.OutdooractiveCommunity;
import standin.web.Portal;
import standin.web.SchweizMobilPortal;

/**
 * Track sync from the My-Shapes menu: refused without pro; with pro, for each portal, a local route goes up to the
 * portal and a track stored there comes down into the database; a wrong password ends in the failure notification.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTracksJobTest {

	/**
	 * One row per portal: the sync id set into Settings.syncPortal, the host used to look up the
	 * account, and the user name; rows line up by index with STANDINS.
	 */
	private static final String[][] PORTALS = { // portal id, host, user
			{ GPSiesTrackSynchronizer.SYNC_ID, GPSiesPortal.HOST, "hiker" },
			{ SchweizMobilTrackSynchronizer.SYNC_ID, SchweizMobilPortal.HOST, "hiker" },
			{ OutdooractiveTrackSynchronizer.SYNC_ID, OutdooractiveCommunity.HOST, "hiker@example.org" } };
	private static final Portal[] STANDINS = { GPSiesPortal.PORTAL, SchweizMobilPortal.PORTAL, OutdooractiveCommunity.PORTAL };

	@Test
	public void syncUploadsAndDownloadsWithProOnly() throws Exception {
		ActivityController<SwissOnAndroid> main = AppHost.start();
		// as the sync settings screen leaves them
		Settings.syncIsActive = true;
		Settings.syncMode = TrackSynchronizer.SyncType.inout;

		clickSync(openMyShapes(main.get()));
		// Without pro, the menu click only shows a notice, and the assertion reads its text from
		// the dialog's custom view.
		assertEquals(main.get().getString(R.string.proversion_only), 
				((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());

		// pro bought; the app's next start reads the licence
		AppHost.buy("ch.corridor5.opm.inapp.pro.1year.2015");
		main.recreate();
		idle();
		for (int i = 0; i < PORTALS.length; i++) {
			Settings.syncPortal = PORTALS[i][0];
			Settings.syncUsername = PORTALS[i][2];
			// The password comes from Portal.account for this host and user, at index 1 of the
			// returned pair, so the login succeeds.
			Settings.syncPassword = Portal.account(PORTALS[i][1], PORTALS[i][2])[1];
			// Different start latitudes keep the two apart: the remote track starts at 46.6 and
			// the local route at 46.9, which the upload check looks for in the portal's GPX.
			Portal.Track remote = STANDINS[i].add(PORTALS[i][2], "Remote " + PORTALS[i][0], gpx("trk", "Remote " + PORTALS[i][0], 46.6));
			// The import can yield several objects, and each is saved with its points.
			for (DbObject route : GPXImporter.loadFromStringData(false, gpx("rte", "Local " + PORTALS[i][0], 46.9)))
				route.saveAllWithChildren();

			// The notification's ticker text must be the success message.
			assertEquals(main.get().getString(R.string.sync_end_ok), sync(main.get()).tickerText);
			DbObject uploaded = route("Local " + PORTALS[i][0]);
			// The uploaded route now carries the portal's id for it, which is used to find the
			// copy on the portal.
			Portal.Track onPortal = STANDINS[i].track(uploaded.getAttributeValue(DbObject.Attribute.SyncId, ""));
			assertNotNull(PORTALS[i][0] + " upload", onPortal);
			assertTrue(onPortal.gpx.contains("46.9"));
			// The downloaded track is looked up among routes by its name.
			DbObject downloaded = route("Remote " + PORTALS[i][0]);
			assertEquals(PORTALS[i][0], downloaded.getAttributeValue(DbObject.Attribute.SyncPartner, ""));
			assertEquals(remote.id, downloaded.getAttributeValue(DbObject.Attribute.SyncId, ""));
		}

		// Only the password changes; the last portal stays selected, so its login must fail.
		Settings.syncPassword = "wrong";
		Notification failed = sync(main.get());
		assertEquals(main.get().getString(R.string.sync_end_failed), failed.tickerText);
		assertEquals(main.get().getString(R.string.sync_err_loginfailed), failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/** Sync from the My-Shapes menu, confirmed, then the service's run; the notification it ends with. */
	private static Notification sync(SwissOnAndroid main) throws Exception {
		OverlayEditorActivity myShapes = openMyShapes(main);
		// Earlier starts are cleared, so the next started service is this sync's start.
		shadowOf(main.getApplication()).clearStartedServices();
		clickSync(myShapes);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent start = shadowOf(main.getApplication()).getNextStartedService();
		assertEquals(TrackSynchronizerService.class.getName(), start.getComponent().getClassName());
		TrackSynchronizerService service = (TrackSynchronizerService) AppHost.services.get(TrackSynchronizerService.class);
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing all notifications before the run makes the first one afterwards the
		// notification of this run.
		notifications.cancelAll();
		service.onStartCommand(start, 0, 1);
		// Waits at most 400 times 50 ms, 20 s of real time, while the service reports active; its
		// work runs on another thread, so a real sleep is used rather than the looper clock.
		for (int wait = 0; wait < 400 && service.isActive(); wait++)
			Thread.sleep(50);
		idle();
		// If the run posted no notification, get(0) throws and the test fails.
		return shadowOf(notifications).getAllNotifications().get(0);
	}

	private static OverlayEditorActivity openMyShapes(SwissOnAndroid main) {
		ListView drawer = (ListView) main.findViewById(R.id.drawerlist);
		for (int i = 0; i < drawer.getCount(); i++)
			if (main.getString(R.string.MENU_OVERLAYEDITOR).equals(((Map<?, ?>) drawer.getItemAtPosition(i)).get("drawertitle")))
				drawer.performItemClick(null, i, i);
		OverlayEditorActivity myShapes = Robolectric.buildActivity(OverlayEditorActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		return myShapes;
	}

	private static void clickSync(OverlayEditorActivity myShapes) {
		// A RoboMenuItem with only its group id overridden is handed to the editor's selection
		// handler, which picks the action by that id.
		myShapes.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem() {
			@Override
			public int getGroupId() {
				return 9;
			}
		});
		idle();
	}

	private static DbObject route(String name) throws Exception {
		// Returns the first route with the name; if there is none, the test fails.
		for (DbObject route : DbObjectFactory.getInstance().getDbObjects(DbObject.ObjectType.Route))
			if (route.getName().equals(name))
				return route;
		throw new AssertionError("no route " + name);
	}

	/** A GPX 1.1 route ("rte") or track ("trk") of three points going north from the latitude. */
	private static String gpx(String type, String name, double latitude) {
		// Routes use rtept points directly inside the route; tracks use trkpt inside a single
		// trkseg.
		String point = type.equals("rte") ? "rtept" : "trkpt";
		StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n<" + type + "><name>" + name + "</name>\n");
		if (type.equals("trk"))
			gpx.append("<trkseg>\n");
		for (int i = 0; i < 3; i++)
			gpx.append("<" + point + " lat=\"" + (latitude + i * 0.01) + "\" lon=\"7.4" + i + "\"><ele>" + (600 + i * 10) + "</ele>"
					+ "<time>2014-06-0" + (i + 1) + "T10:00:00Z</time></" + point + ">\n");
		if (type.equals("trk"))
			gpx.append("</trkseg>\n");
		return gpx.append("</" + type + ">\n</gpx>\n").toString();
	}

	private static void idle() {
		// Runs every task queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

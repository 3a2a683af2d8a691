/*
 * Drives the app through Robolectric to check waypoint guidance end to end, in three rounds that
 * share one activity and one stored waypoint. Each round starts GotoWaypointService from a
 * different entry point, hands the queued start intent over with deliverStartedService, feeds
 * fixes or sensor readings through DeviceFeed, and reads the service state and notifications.
 * Between rounds ServiceLife.destroy swaps in a fresh service instance, so the local service
 * variable must be reassigned from its return value before the next round's assertions.
 */
package ch.corridor5.opm.tracker;

import static ch.corridor5.opm.DeviceFeed.await;
import static ch.corridor5.opm.DeviceFeed.clickActionItem;
import static ch.corridor5.opm.DeviceFeed.clickMenu;
import static ch.corridor5.opm.DeviceFeed.deliverStartedService;
import static ch.corridor5.opm.DeviceFeed.expectStop;
import static ch.corridor5.opm.DeviceFeed.fix;
import static ch.corridor5.opm.DeviceFeed.idle;
import static ch.corridor5.opm.DeviceFeed.notification;
import static ch.corridor5.opm.DeviceFeed.notificationView;
import static ch.corridor5.opm.DeviceFeed.sense;
import static ch.corridor5.opm.DeviceFeed.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.hardware.Sensor;
import android.view.View;
import android.widget.TextView;

import ch.corridor5.opm.AppHost;
import ch.corridor5.opm.DeviceFeed;
import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.intents.bundles.ActionBundle;
import ch.corridor5.opm.intents.bundles.GotoActionBundle;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.view.controls.SimpleMapPanel;
import ch.corridor5.opm.view.notifications.NotifyGotoWaypoint;
import ch.corridor5.opm.view.notifications.NotifyWaypointApproximation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Guidance to a stored waypoint from the Navigation menu's panel until it is reached, from the map's context
 * bar stopped by the notification's button, and from another app's intent stopped from the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class GotoWaypointJobTest {

	/**
	 * Looked up by the hash code of the notifier class's name, so renaming or moving
	 * NotifyWaypointApproximation changes the id this test reads.
	 */
	private static final int APPROXIMATION_ID = NotifyWaypointApproximation.class.getName().hashCode();

	@Test
	public void guidesToWaypointUntilReached() throws Exception {
		DeviceFeed.addSensors();
		ActivityController<SwissOnAndroid> controller = DeviceFeed.start();
		SwissOnAndroid activity = controller.get();
		GotoWaypointService service = (GotoWaypointService) AppHost.services.get(GotoWaypointService.class);
		DbObject waypoint = new DbObject(DbObject.ObjectType.Waypoint);
		waypoint.setName("Felsenegg");
		waypoint.addPoint(new MapPosition(MapPosition.CoordinateSystem.WGS84, 8.492, 47.340));
		waypoint.saveAll();
		// Waiting for zero pending updates ensures the waypoint is stored before the menu panel
		// below looks for it.
		await("waypoint stored", () -> DbObjectFactory.getInstance().getPendingUpdatesCount() == 0);
		// The start lies 0.010° south and 0.012° west of the waypoint: about 1112 m north and
		// 0.012 × 111.3 km × cos 47.33° ≈ 905 m east, so √(1112² + 905²) ≈ 1434 m and atan(905 /
		// 1112) ≈ 39°, the values the panel shows.
		fix(47.330, 8.480, 600, 10);

		clickMenu(activity, R.string.MENU_GOTO_WAYPOINT);
		assertEquals("Distance: 1.43 km, Bearing: 39° (NE)", ((TextView) activity.findViewById(R.id.waypointinfo)).getText().toString());
		activity.findViewById(R.id.followbutton).performClick();
		idle();
		// Clicking only queues a start intent; the service sees it once deliverStartedService
		// hands it over.
		deliverStartedService(GotoWaypointService.class);
		assertTrue(service.isActive());
		fix(47.3302, 8.4802, 600, 10);
		sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
		sense(Sensor.TYPE_MAGNETIC_FIELD, 0f, 22f, -42f);
		View view = notificationView(NotifyGotoWaypoint.NOTIFY_GOTOWPT_ID);
		assertEquals(activity.getString(R.string.gotowpt_good), text(view, R.id.tracklog_title));
		// This fix is 0.0002° closer in both axes, about 1.41 km away, which the notification
		// rounds to one decimal.
		assertEquals("1.4 km", text(view, R.id.distancedata));
		assertEquals("  39° / NE", text(view, R.id.bearingdata));
		// the phone lies flat, its top to magnetic north (the heading is corrected by the declination)
		assertTrue(text(view, R.id.headingdata).endsWith("° / N"));

		// walking up to it: within the proximity distance the alert comes and the service ends itself
		for (double lat : new double[] { 47.3390, 47.3395, 47.3398, 47.3400, 47.3401 })
			fix(lat, 8.492, 600, 5);
		// None of the five fixes, not even those on the waypoint or 11 m past it, has raised the
		// alert yet; only the repeated fix below does, and the test depends on that exact
		// sequence.
		assertNull(notification(APPROXIMATION_ID));
		fix(47.3400, 8.492, 600, 5);
		Notification reached = notification(APPROXIMATION_ID);
		assertEquals(activity.getString(R.string.goto_reached_title), String.valueOf(reached.tickerText));
		assertEquals(SwissOnAndroid.class.getName(), shadowOf(reached.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf(service).isStoppedBySelf());
		// destroy returns the fresh instance that the later rounds must check.
		service = ServiceLife.destroy(GotoWaypointService.class, activity.getGotoWaypointServiceClient());
		assertNull(notification(NotifyGotoWaypoint.NOTIFY_GOTOWPT_ID));

		// the waypoint selected on the map: its context bar's item; the notification's stop button ends it
		SimpleMapPanel panel = activity.getPanelController().getPanel();
		// The map's shapes are keyed by the waypoint's database id as a string and may appear
		// later, so the test waits before selecting it.
		await("waypoint on the map", () -> panel.getShapeController().getShapeForDbObjectId(Long.toString(waypoint.getId())) != null);
		panel.getShapeController().setSelectedShapeId(Long.toString(waypoint.getId()));
		panel.startActionMode();
		clickActionItem(panel.getActionMode(), R.string.MENU_GOTO_WAYPOINT);
		deliverStartedService(GotoWaypointService.class);
		assertTrue(service.isActive());
		notificationView(NotifyGotoWaypoint.NOTIFY_GOTOWPT_ID).findViewById(R.id.actionstop).performClick();
		// the service takes the stop intent for an unknown waypoint and stops itself
		int stopId = deliverStartedService(GotoWaypointService.class);
		// Matching the start id shows that the service stopped itself in answer to that very
		// intent.
		assertEquals(stopId, shadowOf(service).getStopSelfId());
		service = ServiceLife.destroy(GotoWaypointService.class, activity.getGotoWaypointServiceClient());

		// from another app's (or the lists') action list; the menu stops it
		ActionBundle actions = new ActionBundle();
		actions.addActionToBundle(new GotoActionBundle(null, waypoint.getId()));
		controller.newIntent(actions.createIntent(activity));
		idle();
		deliverStartedService(GotoWaypointService.class);
		// This entry path carries only the waypoint id, so the check confirms that the service
		// resolved it to the stored waypoint.
		assertTrue(service.isGotoThisWaypoint(waypoint));
		clickMenu(activity, R.string.MENU_STOPGOTO_WAYPOINT);
		expectStop(GotoWaypointService.class);
		ServiceLife.destroy(GotoWaypointService.class, activity.getGotoWaypointServiceClient());
		// The client of the fresh, unstarted instance must report inactive.
		assertFalse(activity.getGotoWaypointServiceClient().isActive());
	}
}

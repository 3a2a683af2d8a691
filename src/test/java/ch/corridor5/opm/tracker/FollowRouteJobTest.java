package ch.corridor5.opm.tracker;

import static ch.corridor5.opm.DeviceFeed.await;
import static ch.corridor5.opm.DeviceFeed.clickMenu;
import static ch.corridor5.opm.DeviceFeed.deliverStartedService;
import static ch.corridor5.opm.DeviceFeed.expectStop;
import static ch.corridor5.opm.DeviceFeed.fix;
import static ch.corridor5.opm.DeviceFeed.idle;
import static ch.corridor5.opm.DeviceFeed.notification;
import static ch.corridor5.opm.DeviceFeed.notificationView;
import static ch.corridor5.opm.DeviceFeed.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;
import android.widget.Spinner;

import ch.corridor5.opm.AppHost;
import ch.corridor5.opm.DeviceFeed;
import ch.corridor5.opm.R;
import ch.corridor5.opm.ShapesJobs;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.intents.bundles.ActionBundle;
import ch.corridor5.opm.intents.bundles.FollowActionBundle;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.view.notifications.NotifyFollowCorridor;
import ch.corridor5.opm.view.notifications.NotifyOutsideCorridor;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A stored route followed forward from the Navigation menu's panel and backward from another app's intent. */
@RunWith(RobolectricTestRunner.class)
public class FollowRouteJobTest {

	private static final int OUTSIDE_ID = NotifyOutsideCorridor.class.getName().hashCode();

	@Test
	public void followsRouteForwardAndBackwardWarnsOutsideCorridor() throws Exception {
		ActivityController<SwissOnAndroid> controller = DeviceFeed.start();
		SwissOnAndroid activity = controller.get();
		FollowCorridorService service = (FollowCorridorService) AppHost.services.get(FollowCorridorService.class);
		// an east-west leg of about 753 m, then a north-south one of 1113 m
		DbObject route = storedRoute("Sihltal", new MapPosition(MapPosition.CoordinateSystem.WGS84, 8.50, 47.400),
				new MapPosition(MapPosition.CoordinateSystem.WGS84, 8.51, 47.400), new MapPosition(MapPosition.CoordinateSystem.WGS84, 8.51, 47.410));

		// forward, chosen in the panel
		clickMenu(activity, R.string.MENU_FOLLOWRTE);
		Spinner routes = (Spinner) activity.findViewById(R.id.routelist);
		assertEquals(1, routes.getCount());
		((Spinner) activity.findViewById(R.id.directionlist)).setSelection(0);
		idle();
		activity.findViewById(R.id.followbutton).performClick();
		idle();
		deliverStartedService(FollowCorridorService.class);
		assertTrue(service.isActive());
		assertEquals(route.getId(), service.getFollowedTrack().getId());

		// at the start, then 33 m beside the first leg and 38 m beside the second: done and to go
		fix(47.40, 8.50, 500, 10);
		View view = notificationView(NotifyFollowCorridor.NOTIFY_FOLLOWMODE_ID);
		assertEquals("1.9 km", text(view, R.id.togodata));
		fix(47.4003, 8.504, 500, 10);
		view = notificationView(NotifyFollowCorridor.NOTIFY_FOLLOWMODE_ID);
		assertEquals("1.6 km", text(view, R.id.togodata));
		fix(47.4005, 8.5105, 500, 10);
		view = notificationView(NotifyFollowCorridor.NOTIFY_FOLLOWMODE_ID);
		assertEquals("1.1 km", text(view, R.id.togodata));
		assertNull(notification(OUTSIDE_ID));

		// 111 m north of the first leg: outside the 50 m corridor, the route due south; back on it the warning goes
		fix(47.4010, 8.504, 500, 10);
		Notification outside = notification(OUTSIDE_ID);
		assertEquals(activity.getString(R.string.outsidecorridor_title), String.valueOf(outside.tickerText));
		String warning = outside.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		// the GPS filter lags the fix by a few metres
		assertTrue(warning, warning.matches("Route: 1[01]\\d m, S \\(180°\\)"));
		assertEquals(SwissOnAndroid.class.getName(), shadowOf(outside.contentIntent).getSavedIntent().getComponent().getClassName());
		fix(47.4002, 8.508, 500, 10);
		fix(47.4001, 8.509, 500, 10);
		assertNull(notification(OUTSIDE_ID));

		clickMenu(activity, R.string.MENU_STOPFOLLOWRTE);
		expectStop(FollowCorridorService.class);
		service = ServiceLife.destroy(FollowCorridorService.class, activity.getFollowCorridorServiceClient());
		assertNull(notification(NotifyFollowCorridor.NOTIFY_FOLLOWMODE_ID));

		// backward, from another app's (or the My-Shapes list's) action list
		ActionBundle actions = new ActionBundle();
		actions.addActionToBundle(new FollowActionBundle(null, route.getId(), false));
		controller.newIntent(actions.createIntent(activity));
		idle();
		deliverStartedService(FollowCorridorService.class);
		assertTrue(service.isActive());
		fix(47.4100, 8.5100, 500, 10);
		fix(47.4100, 8.5101, 500, 10);
		view = notificationView(NotifyFollowCorridor.NOTIFY_FOLLOWMODE_ID);
		// at the far end: the whole route is still to go
		assertEquals("1.9 km", text(view, R.id.togodata));
	}

	/** A route stored while the panel is open, with a name that sorts before the chosen one, leaves that one chosen. */
	@Test
	public void followsTheChosenRouteWhenAnotherIsStoredMeanwhile() throws Exception {
		ShapesJobs.database();
		SwissOnAndroid activity = DeviceFeed.start().get();
		FollowCorridorService service = (FollowCorridorService) AppHost.services.get(FollowCorridorService.class);
		DbObject sihltal = storedRoute("Sihltal", new MapPosition(MapPosition.CoordinateSystem.WGS84, 8.50, 47.400),
				new MapPosition(MapPosition.CoordinateSystem.WGS84, 8.51, 47.400));

		clickMenu(activity, R.string.MENU_FOLLOWRTE);
		Spinner routes = (Spinner) activity.findViewById(R.id.routelist);
		assertEquals(1, routes.getCount());
		storedRoute("Albis", new MapPosition(MapPosition.CoordinateSystem.WGS84, 8.52, 47.300),
				new MapPosition(MapPosition.CoordinateSystem.WGS84, 8.53, 47.300));
		assertEquals(2, routes.getCount());
		activity.findViewById(R.id.followbutton).performClick();
		idle();
		deliverStartedService(FollowCorridorService.class);
		assertTrue(service.isActive());
		assertEquals(sihltal.getId(), service.getFollowedTrack().getId());
	}

	/** A route through the given points, once it is stored. */
	private static DbObject storedRoute(String name, MapPosition... points) throws Exception {
		DbObject route = new DbObject(DbObject.ObjectType.Route);
		route.setName(name);
		route.addPoints(Arrays.asList(points));
		route.saveAll();
		await("route stored", () -> DbObjectFactory.getInstance().getPendingUpdatesCount() == 0);
		return route;
	}
}

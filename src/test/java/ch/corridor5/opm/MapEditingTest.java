package ch.corridor5.opm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.widget.RadioButton;

import ch.corridor5.opm.intents.bundles.ActionBundle;
import ch.corridor5.opm.intents.bundles.MoveMapActionBundle;
import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.navigation.NavigationManager;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObject.ObjectType;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.subpanels.EditPanel;

import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drawing on the map with the edit panel, also with online routing, and the GPS position as a waypoint. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapEditingTest {

	/** Runs first: the GPS singleton asks for location updates only for its first listener. */
	@Test
	public void addsGpsPositionAsWaypoint() throws Exception {
		SwissOnAndroid activity = ShapesJobs.start();
		DeviceFeed.fix(46.95, 7.44, 0, 5);
		ShapesJobs.clickMenu(activity, MenuAction.MENUACTION_ADDGPSWAYPOINT, 0);

		ShapesJobs.waitFor("waypoint", () -> DbObjectFactory.getInstance().getDbObjects(ObjectType.Waypoint).size() == 1);
		DbObject waypoint = DbObjectFactory.getInstance().getDbObjects(ObjectType.Waypoint).get(0);
		assertTrue(waypoint.getName(), waypoint.getName().startsWith("#0"));
		assertEquals(46.95, waypoint.getPoints().get(0).getWGS84Latitude(), 1e-4);
		assertEquals(7.44, waypoint.getPoints().get(0).getWGS84Longitude(), 1e-4);
	}

	/** A new route at the crosshair, two points added after moving the map, the last one taken back, a waypoint. */
	@Test
	public void drawsRouteAndWaypointWithEditPanel() throws Exception {
		SwissOnAndroid activity = ShapesJobs.start();
		ShapesJobs.clickMenu(activity, MenuAction.MENUACTION_TRACKEDITOR, 0);
		EditPanel panel = (EditPanel) activity.getSubPanel();

		MapPosition first = new MapPosition(activity.getPanelController().getPanel().getCenter());
		panel.getView().findViewById(R.id.newtrkbutton).performClick();
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		MapPosition second = new MapPosition(activity.getPanelController().getPanel().getCenter());
		panel.getView().findViewById(R.id.addptbutton).performClick();
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		MapPosition third = new MapPosition(activity.getPanelController().getPanel().getCenter());
		panel.getView().findViewById(R.id.addptbutton).performClick();
		panel.getView().findViewById(R.id.removebutton).performClick();
		panel.getView().findViewById(R.id.addwptbutton).performClick();
		panel.getView().findViewById(R.id.endbutton).performClick();

		ShapesJobs.waitFor("route and waypoint", () -> DbObjectFactory.getInstance().getDbObjects(ObjectType.Waypoint).size() == 1);
		List<DbObject> routes = DbObjectFactory.getInstance().getDbObjects(ObjectType.Route);
		assertEquals(1, routes.size());
		assertEquals("Route 1", routes.get(0).getName());
		assertEquals(2, routes.get(0).getPoints().size());
		assertAt(first, routes.get(0).getPoints().get(0));
		assertAt(second, routes.get(0).getPoints().get(1));
		assertAt(third, DbObjectFactory.getInstance().getDbObjects(ObjectType.Waypoint).get(0).getPoints().get(0));
		assertTrue(activity.getSubPanel() == null);
	}

	/**
	 * Routing on (the settings dialog, hiking): a point added to a route is reached along the way the routing service
	 * gives, Outdooractive's in Europe and MapQuest's elsewhere. Another app moves the map, to Bern and to Boston.
	 */
	@Test
	public void routesWithOutdooractiveAndMapQuest() throws Exception {
		SwissOnAndroid activity = ShapesJobs.start();
		moveMap(activity, 7.44, 46.95);
		ShapesJobs.clickMenu(activity, MenuAction.MENUACTION_TRACKEDITOR, 0);
		EditPanel panel = (EditPanel) activity.getSubPanel();
		panel.getView().findViewById(R.id.settingsbutton).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog settings = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rteSettingsDlg")).getDialog();
		((RadioButton) settings.findViewById(R.id.hiking)).setChecked(true);
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(NavigationManager.TransportType.PEDESTRIAN, Settings.routingMode);

		DbObject bern = routeTo(activity, panel);
		// Outdooractive gives heights along the way
		assertTrue(bern.getPoints().size() > 3);
		for (MapPosition point : bern.getPoints().subList(1, bern.getPoints().size()))
			assertTrue(point.toString(), point.getWGS84Altitude() > 300);
		panel.getView().findViewById(R.id.endbutton).performClick();

		moveMap(activity, -71.06, 42.36);
		ShapesJobs.clickMenu(activity, MenuAction.MENUACTION_TRACKEDITOR, 0);
		DbObject boston = routeTo(activity, (EditPanel) activity.getSubPanel());
		// MapQuest gives the way without heights
		assertTrue(boston.getPoints().size() > 3);
		for (MapPosition point : boston.getPoints())
			assertTrue(point.toString(), Double.isNaN(point.getWGS84Altitude()));
	}

	private static void assertAt(MapPosition expected, MapPosition point) {
		assertEquals(expected.getWGS84Latitude(), point.getWGS84Latitude(), 1e-4);
		assertEquals(expected.getWGS84Longitude(), point.getWGS84Longitude(), 1e-4);
	}

	/** The intent API's "move map", as another app sends it; the map moves there as the screen draws. */
	private static void moveMap(SwissOnAndroid activity, double longitude, double latitude) throws Exception {
		ActionBundle moveMap = new ActionBundle();
		moveMap.addActionToBundle(new MoveMapActionBundle(new MapPosition(MapPosition.CoordinateSystem.WGS84, longitude, latitude)));
		ShapesJobs.controller.newIntent(moveMap.createIntent(activity));
		ShapesJobs.waitFor("map moved", () -> Math.abs(ShapesJobs.draw(activity).getPanelController().getPanel().getCenter().getWGS84Longitude() - longitude) < 0.01);
	}

	/** A new route at the map centre, the map moved right, a point added: the route the routing thread merged. */
	private static DbObject routeTo(SwissOnAndroid activity, EditPanel panel) throws Exception {
		panel.getView().findViewById(R.id.newtrkbutton).performClick();
		DbObject route = (DbObject) activity.getPanelController().getPanel().getShapeController().getSelectedRouteOrTrackLog().getAttachedObject();
		MapPosition start = route.getPoints().get(0);
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		MapPosition end = new MapPosition(activity.getPanelController().getPanel().getCenter());
		panel.getView().findViewById(R.id.addptbutton).performClick();
		ShapesJobs.waitFor("routed", () -> !ShadowDialog.getLatestDialog().isShowing());
		List<MapPosition> points = route.getPoints();
		assertEquals(start.getWGS84Longitude(), points.get(0).getWGS84Longitude(), 1e-6);
		assertEquals(end.getWGS84Longitude(), points.get(points.size() - 1).getWGS84Longitude(), 1e-4);
		assertEquals(end.getWGS84Latitude(), points.get(points.size() - 1).getWGS84Latitude(), 1e-4);
		return route;
	}
}

/*
 * Robolectric tests of a tap on a map shape and its context bar. select() taps the screen point of
 * a position and resolves the app's chooser when several shapes lie there. It asserts that the
 * named shape is selected and returns the titles of the visible context-bar items. The tests then
 * click items by MenuAction group and check the outcome on started activities or services, on the
 * stored DbObject, or on the map's shape list. startedServices drains Robolectric's queue of
 * started services, so each call sees only those started since the previous call.
 */
package ch.corridor5.opm;

import static ch.corridor5.opm.MapJobsTest.clickMenu;
import static ch.corridor5.opm.MapJobsTest.drag;
import static ch.corridor5.opm.MapJobsTest.tap;
import static ch.corridor5.opm.MapLayersTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;

import ch.corridor5.opm.hikr.HikrShape;
import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.outdooractive.shapelayer.OutdoorActiveTourShape;
import ch.corridor5.opm.subactivities.WebContentActivity;
import ch.corridor5.opm.subactivities.overlayeditor.WayPointDetailActivity;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.tracker.FollowCorridorService;
import ch.corridor5.opm.tracker.GotoWaypointService;
import ch.corridor5.opm.view.controls.SimpleMapPanel;
import ch.corridor5.opm.view.shapes.ShapeBase;
import ch.corridor5.opm.view.shapes.ShapeTriangle;
import ch.corridor5.opm.wikipedia.ShapeWikipedia;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;

/** A tap on a shape of the map and its context bar (ShapesActionMode). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapeActionsTest {

	/**
	 * A tap on the map at the position; where several shapes lie there, the named one of the layer picked from the
	 * app's chooser. Returns the titles of the context bar's items.
	 */
	private static List<String> select(SimpleMapPanel panel, MapPosition at, String name) throws Exception {
		// Defaults to "My shapes", the layer whose shapes are tapped at the exact point.
		return select(panel, at, name, "My shapes");
	}

	private static List<String> select(SimpleMapPanel panel, MapPosition at, String name, String layer) throws Exception {
		// Cleared so that getLatestDialog below can only return a chooser opened by this tap, not
		// one left from an earlier selection.
		ShadowDialog.reset();
		Point point = panel.getScreenPointForCoordinatesWithRotation(at);
		// a layer's item is a pin, its icon drawn above the place
		tap(panel, point.x, layer.equals("My shapes") ? point.y : point.y - 10);
		// Advances the main looper by 500 ms so the tap's handling and any chooser it opens have
		// run before the check.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		Dialog chooser = ShadowDialog.getLatestDialog();
		// Null when one shape alone lay under the tap and was selected without asking.
		if (chooser != null) {
			ListView rows = ((AlertDialog) chooser).getListView();
			// A row is a map with "title" and "layer"; both must match because one name can appear
			// in several layers. There is no break, so every matching row is clicked.
			for (int i = 0; i < rows.getCount(); i++)
				if (name.equals(((Map<?, ?>) rows.getItemAtPosition(i)).get("title")) && layer.equals(((Map<?, ?>) rows.getItemAtPosition(i)).get("layer")))
					rows.performItemClick(null, i, i);
			ShadowLooper.idleMainLooper();
		}
		// Fails here, before any titles are read, if the tap or the chooser selected another
		// shape.
		assertEquals(name, panel.getShapeController().getSelectedMapShape().getName());
		return titles(panel);
	}

	/** The titles of the context bar's items shown. */
	private static List<String> titles(SimpleMapPanel panel) {
		List<String> titles = new ArrayList<String>();
		// Hidden items are left out, so the list holds only what the bar shows for this shape.
		for (int i = 0; i < contextBar(panel).size(); i++)
			if (contextBar(panel).getItem(i).isVisible())
				titles.add(String.valueOf(contextBar(panel).getItem(i).getTitle()));
		return titles;
	}

	private static Menu contextBar(SimpleMapPanel panel) {
		// The ActionBarSherlock MenuWrapper is unwrapped to reach the native Menu, whose items
		// carry the groups clickItem looks for.
		return ((MenuWrapper) panel.getActionMode().getMenu()).unwrap();
	}

	private static void click(SimpleMapPanel panel, int group) {
		ShapesJobs.clickItem(contextBar(panel), group);
	}

	private static DbObject stored(String name) throws Exception {
		// waitFor gets a condition that is already true, so only its own handling runs before the
		// database is read.
		ShapesJobs.waitFor("saved", () -> true);
		// Only waypoints and routes are searched, and the first name match wins. Null means no
		// such object, which the deletion check below relies on.
		for (DbObject.ObjectType type : new DbObject.ObjectType[] { DbObject.ObjectType.Waypoint, DbObject.ObjectType.Route })
			for (DbObject dbObject : DbObjectFactory.getInstance().getDbObjects(type))
				if (name.equals(dbObject.getName()))
					return dbObject;
		return null;
	}

	/** The services started since the last call. */
	private static List<String> startedServices(SwissOnAndroid activity) {
		List<String> names = new ArrayList<String>();
		// Reads until the queue returns null. An intent without a component is reported by its
		// action.
		for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null;)
			names.add(started.getComponent() == null ? started.getAction() : started.getComponent().getClassName());
		return names;
	}

	/** Whether a shape of this name is on the map. */
	static boolean onMap(SimpleMapPanel panel, String name) {
		for (ShapeBase shape : panel.getShapeController().getMapShapeList())
			if (name.equals(shape.getName()))
				return true;
		return false;
	}

	private static MapPosition wgs84(double lat, double lon) {
		// MapPosition takes longitude before latitude; this helper takes latitude first, so call
		// sites read lat, lon.
		return new MapPosition(MapPosition.CoordinateSystem.WGS84, lon, lat);
	}

	@Test
	public void actOnMyShapes() throws Exception {
		SwissOnAndroid activity = ShapesJobs.start();
		SimpleMapPanel panel = activity.getPanelController().getPanel();
		// Zooms in until the ratio is at most 25000, so the shapes, a few hundred metres apart,
		// fall on separate screen points.
		while (panel.getMapConfig().getCurrentMap().getMapScale() / panel.getScale() > 25000)
			panel.zoomIn();
		// ShapesJobs.waypoint takes longitude, then latitude.
		ShapesJobs.waypoint("Bundeshaus", 7.4441, 46.9466);
		ShapesJobs.waypoint("Zytglogge", 7.4478, 46.9480);
		for (String name : new String[] { "Aare", "Marzili" }) {
			// Two-point routes: Aare from 46.955 to 46.957, Marzili from 46.944 to 46.945, both
			// starting at longitude 7.430, which is where select taps them later.
			DbObject route = new DbObject(DbObject.ObjectType.Route);
			route.setName(name);
			route.addPoint(wgs84(name.equals("Aare") ? 46.955 : 46.944, 7.430));
			route.addPoint(wgs84(name.equals("Aare") ? 46.957 : 46.945, 7.436));
			route.saveAll();
		}
		// Shapes reach the map after saving, so the test polls until all four names are in the
		// shape list.
		ShapesJobs.waitFor("shapes on the map", () -> onMap(panel, "Bundeshaus") && onMap(panel, "Zytglogge") && onMap(panel, "Aare")
				&& onMap(panel, "Marzili"));

		// Drains the services started during start-up, so the contains check after "go to" sees
		// only that click's services.
		startedServices(activity);
		// a waypoint: details, go to
		assertEquals(Arrays.asList(activity.getString(R.string.MENU_GOTO_WAYPOINT), activity.getString(R.string.CONTEXT_WPDETAILS),
				activity.getString(R.string.CONTEXT_WPDELETE)), select(panel, wgs84(46.9466, 7.4441), "Bundeshaus"));
		click(panel, MenuAction.MENUACTION_SHOWwPDETAILS);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(WayPointDetailActivity.class.getName(), details.getComponent().getClassName());
		// The detail screen gets the waypoint's database id as a string extra named "trackid".
		assertEquals(Long.toString(stored("Bundeshaus").getId()), details.getStringExtra("trackid"));
		// Still the Bundeshaus selection: the context bar stays open after "details".
		click(panel, MenuAction.MENUACTION_GOTOPOSITION);
		assertTrue(startedServices(activity).contains(GotoWaypointService.class.getName()));

		// another waypoint deleted
		select(panel, wgs84(46.9480, 7.4478), "Zytglogge");
		click(panel, MenuAction.MENUACTION_DELETEDBOBJECT);
		// Deletion waits for a confirmation; the positive button confirms, and idling the looper
		// runs it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Gone from the database at once; removal from the map is polled separately below.
		assertEquals(null, stored("Zytglogge"));
		ShapesJobs.waitFor("waypoint off the map", () -> !onMap(panel, "Zytglogge"));

		// a route followed, another hidden
		assertEquals(Arrays.asList(activity.getString(R.string.CONTEXT_ROUTEHIDE), activity.getString(R.string.CONTEXT_TRKFOLLOW),
				activity.getString(R.string.CONTEXT_SHAPEDETAILS), activity.getString(R.string.CONTEXT_WPDELETE)),
				select(panel, wgs84(46.955, 7.430), "Aare"));
		click(panel, MenuAction.MENUACTION_FOLLOWROUTE);
		assertTrue(startedServices(activity).contains(FollowCorridorService.class.getName()));
		select(panel, wgs84(46.944, 7.430), "Marzili");
		click(panel, MenuAction.MENUACTION_HIDETRACK);
		// The default "true" means a missing attribute would read as visible, so this passes only
		// if hiding wrote "false".
		assertEquals("false", stored("Marzili").getAttributeValue(DbObject.Attribute.IsVisible, "true"));
		ShapesJobs.waitFor("route off the map", () -> !onMap(panel, "Marzili"));
	}

	/** A stored triangle shows with its three corners. */
	@Test
	public void showsStoredTriangle() throws Exception {
		SwissOnAndroid activity = ShapesJobs.start();
		SimpleMapPanel panel = activity.getPanelController().getPanel();
		List<MapPosition> corners = Arrays.asList(wgs84(46.944, 7.444), wgs84(46.946, 7.448), wgs84(46.948, 7.444));
		DbObject triangle = new DbObject(DbObject.ObjectType.Triangle);
		triangle.setName("Kirchenfeld");
		triangle.addPoints(corners);
		triangle.saveAll();
		// The shape appears after saving, so the loop below finds it and checks every corner.
		ShapesJobs.waitFor("triangle on the map", () -> onMap(panel, "Kirchenfeld"));
		for (ShapeBase shape : panel.getShapeController().getMapShapeList())
			if ("Kirchenfeld".equals(shape.getName()))
				for (int i = 0; i < 3; i++) {
					// Corners must come back in the stored order, to 1e-5 degrees; the cast fails
					// if the shape is not drawn as a ShapeTriangle.
					assertEquals(corners.get(i).getWGS84Latitude(), ((ShapeTriangle) shape).getPoints().get(i).getWGS84Latitude(), 1e-5);
					assertEquals(corners.get(i).getWGS84Longitude(), ((ShapeTriangle) shape).getPoints().get(i).getWGS84Longitude(), 1e-5);
				}
	}

	/** The page the detail screen shows: its WebView asks its client for the screen's dummy address. */
	private static String detailPage(SwissOnAndroid activity) throws Exception {
		WebContentActivity page = ShapesJobs.next(activity, WebContentActivity.class);
		WebView web = (WebView) page.findViewById(R.id.webView);
		// The WebView loads only the dummy address; the page itself comes from the client's
		// shouldInterceptRequest.
		assertEquals(WebContentActivity.DUMMY_URL, shadowOf(web).getLastLoadedUrl());
		try (InputStream in = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, WebContentActivity.DUMMY_URL).getData()) {
			// The intercepted response is read whole and decoded as UTF-8.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void takeWikipediaHikrAndOutdooractiveItems() throws Exception {
		SwissOnAndroid activity = ShapesJobs.start();
		SimpleMapPanel panel = activity.getPanelController().getPanel();
		// After this loop the ratio is at most 100000; the next loop zooms out until it is at
		// least 50000.
		while (panel.getMapConfig().getCurrentMap().getMapScale() / panel.getScale() > 100000)
			panel.zoomIn();
		while (panel.getMapConfig().getCurrentMap().getMapScale() / panel.getScale() < 50000)
			panel.zoomOut();
		// Each drag moves the content up by 200 px, which moves the centre south, until it is at
		// or below 46.935. This brings the Gurten at 46.919 into view.
		while (panel.getCenter().getWGS84Latitude() > 46.935)
			drag(panel, 400, 1000, 400, 800, 10, 50);
		clickMenu(activity, 4, "Wikipedia");
		clickMenu(activity, 4, "hikr.org summits");
		clickMenu(activity, 4, "outdooractive tours");
		// shown() comes from MapLayersTest and confirms that all three layers are drawing shapes
		// before any tap.
		assertTrue(shown(panel, ShapeWikipedia.class) && shown(panel, HikrShape.class) && shown(panel, OutdoorActiveTourShape.class));

		// Bern's Wikipedia article: a waypoint, and its page
		assertEquals(Arrays.asList(activity.getString(R.string.CONTEXT_WPADD), activity.getString(R.string.CONTEXT_SHAPEDETAILS)),
				select(panel, wgs84(46.9480, 7.4474), "Bern", "Wikipedia"));
		click(panel, MenuAction.MENUACTION_ADDASWAYPOINT);
		// Adding a layer item as a waypoint stores it with a Source attribute naming its origin.
		assertEquals("\u00A9 wikipedia.org", stored("Bern").getAttributeValue(DbObject.Attribute.Source, ""));
		click(panel, MenuAction.MENUACTION_STARTACTIVITY);
		WebContentActivity page = ShapesJobs.next(activity, WebContentActivity.class);
		// The Wikipedia page is loaded by its own address, unlike the hikr and tour pages, which
		// go through detailPage's dummy address.
		assertEquals("http://en.m.wikipedia.org/wiki/Bern", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

		// the Gurten of hikr: a waypoint, and its reports
		select(panel, wgs84(46.9190, 7.4390), "Gurten", "hikr.org summits");
		click(panel, MenuAction.MENUACTION_ADDASWAYPOINT);
		assertEquals("\u00A9 hikr.org", stored("Gurten").getAttributeValue(DbObject.Attribute.Source, ""));
		click(panel, MenuAction.MENUACTION_STARTACTIVITY);
		assertTrue(detailPage(activity).contains("Gurten from Wabern by the forest path"));

		// an Outdooractive tour: a route along it, and its description
		assertEquals(Arrays.asList(activity.getString(R.string.CONTEXT_ADDASROUTE), activity.getString(R.string.CONTEXT_SHAPEDETAILS)),
				select(panel, wgs84(46.9290, 7.4520), "Gurten from Wabern", "outdooractive tours"));
		click(panel, MenuAction.MENUACTION_ADDASROUTE);
		// Adding a tour as a route asks for confirmation first.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The stored route carries the tour's 4 points.
		assertEquals(4, stored("Gurten from Wabern").getPoints().size());
		click(panel, MenuAction.MENUACTION_STARTACTIVITY);
		assertTrue(detailPage(activity).contains("A short climb from the tram stop in Wabern"));
	}
}

/*
 * Drives the app's intent API the way another app would, by delivering action-list intents to the
 * already running activity. Each intent carries numbered extras "0", "1", … and each holds a
 * Bundle with the action's class name and its values. After every delivery the test lets the map
 * settle. It then checks each action's effect: moving the map, marking a place, selecting a shape,
 * redrawing shapes changed directly in the database, applying changed settings and rebuilding the
 * menu. The database objects are saved before any intent is sent, so the map already shows them.
 */
package ch.corridor5.opm;

import static ch.corridor5.opm.MapJobsTest.menuTitles;
import static ch.corridor5.opm.MapJobsTest.settle;
import static ch.corridor5.opm.ShapeActionsTest.onMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.view.controls.SimpleMapPanel;
import ch.corridor5.opm.view.shapes.IndicatorShape;
import ch.corridor5.opm.view.shapes.ShapeBase;

/**
 * The intent API other apps call: action lists, action ch.corridor5.opm.action.list, sent to SwissOnAndroid
 * as another app writes them (Bundles "0", "1", … with the action's class name and its keys).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntentApiTest {

	/**
	 * Package prefix for action class names; action() appends the simple name, as in BUNDLES +
	 * "MoveMapActionBundle".
	 */
	private static final String BUNDLES = "ch.corridor5.opm.intents.bundles.";

	/**
	 * keysAndValues alternates a key and its value. A Double value is stored with putDouble and
	 * any other value is cast to String. So action("MoveMapActionBundle", "lat", 46.919, "lon",
	 * 7.439) yields two doubles, and "label", "Gurten" yields a string. An odd count overruns the
	 * array, and a non-String, non-Double value throws ClassCastException.
	 */
	private static Bundle action(String name, Object... keysAndValues) {
		Bundle action = new Bundle();
		action.putString("ActionClassName", BUNDLES + name);
		for (int i = 0; i < keysAndValues.length; i += 2)
			if (keysAndValues[i + 1] instanceof Double)
				action.putDouble((String) keysAndValues[i], (Double) keysAndValues[i + 1]);
			else
				action.putString((String) keysAndValues[i], (String) keysAndValues[i + 1]);
		return action;
	}

	/** The action list sent to the running map (a singleTask activity: onNewIntent). */
	private static void send(ActivityController<SwissOnAndroid> controller, Bundle... actions) throws Exception {
		// The explicit component sends the intent to SwissOnAndroid itself rather than leaving the
		// action to be resolved.
		Intent intent = new Intent("ch.corridor5.opm.action.list").setClassName("ch.corridor5.opm", SwissOnAndroid.class.getName());
		// Extras are keyed by position, so the actions keep the order they are passed in.
		for (int i = 0; i < actions.length; i++)
			intent.putExtra(Integer.toString(i), actions[i]);
		// Delivers the intent to the existing activity through onNewIntent, not to a new instance.
		controller.newIntent(intent);
		ShadowLooper.idleMainLooper();
		// Idling alone runs the posted work; settle also draws frames until the map stops moving,
		// so center checks see the final position.
		settle(controller.get());
	}

	@Test
	public void actionListsFromOtherApps() throws Exception {
		ActivityController<SwissOnAndroid> controller = AppHost.start();
		SwissOnAndroid activity = controller.get();
		SimpleMapPanel panel = activity.getPanelController().getPanel();
		// Zooms in until the shown scale, the map's own scale over the panel's zoom, is 25000 or
		// less.
		while (panel.getMapConfig().getCurrentMap().getMapScale() / panel.getScale() > 25000)
			panel.zoomIn();
		DbObject waypoint = ShapesJobs.waypoint("Bundeshaus", 7.4441, 46.9466);
		DbObject route = new DbObject(DbObject.ObjectType.Route);
		route.setName("Aare");
		route.addPoint(new MapPosition(MapPosition.CoordinateSystem.WGS84, 7.443, 46.945));
		route.addPoint(new MapPosition(MapPosition.CoordinateSystem.WGS84, 7.447, 46.944));
		route.saveAll();
		ShapesJobs.waitFor("waypoint on the map", () -> onMap(panel, "Bundeshaus"));

		// move the map to the Gurten, and mark it
		send(controller, action("MoveMapActionBundle", "lat", 46.919, "lon", 7.439),
				action("ShowIndicatorActionBundle", "lat", 46.919, "lon", 7.439, "label", "Gurten"));
		// 1e-4 degrees is about 11 m of latitude.
		assertEquals(46.919, panel.getCenter().getWGS84Latitude(), 1e-4);
		assertEquals(7.439, panel.getCenter().getWGS84Longitude(), 1e-4);
		// ORed over every shape, so the check passes if any IndicatorShape carries the label.
		boolean marked = false;
		for (ShapeBase shape : panel.getShapeController().getMapShapeList())
			marked |= shape instanceof IndicatorShape && "Gurten".equals(shape.getName());
		assertTrue(marked);

		// back to a shape, selected (once it is on the map again)
		send(controller, action("MoveMapActionBundle", "lat", 46.9466, "lon", 7.4441),
				action("SelectShapeActionBundle", "shapeId", Long.toString(waypoint.getId())));
		// The selection happens after the move settles, so it is polled rather than read at once.
		ShapesJobs.waitFor("selection", () -> panel.getShapeController().getSelectedMapShape() != null);
		assertEquals("Bundeshaus", panel.getShapeController().getSelectedMapShape().getName());

		// shapes changed in the database behind the map's back (as the shapes list's "hide all" does) are redrawn on a refresh
		ShapesJobs.waitFor("route on the map", () -> onMap(panel, "Aare"));
		Map<DbObject.Attribute, Object> hidden = new HashMap<DbObject.Attribute, Object>();
		hidden.put(DbObject.Attribute.IsVisible, false);
		DbObjectFactory.getInstance().bulkUpdateAttributes(Collections.singletonList(route.getId()), false, null, hidden);
		// Changing the database alone leaves the drawn route in place; only the refresh action
		// below removes it.
		assertTrue(onMap(panel, "Aare"));
		send(controller, action("RefreshShapesActionBundle"));
		ShapesJobs.waitFor("route off the map", () -> !onMap(panel, "Aare"));

		// settings changed (zoom buttons off) take effect after a refresh
		activity.getSupportActionBar().hide();
		// commit() writes synchronously, so the setting is stored before the refresh action reads
		// it.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("isshowzoombuttons", false).commit();
		send(controller, action("RefreshSettingsActionBundle"));
		ViewGroup main = activity.getMainLayout();
		// Every ZoomControls child of the main layout must be GONE after the settings refresh.
		for (int i = 0; i < main.getChildCount(); i++)
			if (main.getChildAt(i) instanceof ZoomControls)
				assertEquals(View.GONE, main.getChildAt(i).getVisibility());

		// a favourite stored by another screen shows in the menu once it is rebuilt
		assertFalse(menuTitles(activity, 8).contains("Gurten"));
		DbObject favorite = new DbObject(DbObject.ObjectType.Favorite);
		favorite.setAttribute(DbObject.Attribute.FavoriteName, "Gurten");
		favorite.saveAll();
		ShapesJobs.waitFor("saved", () -> true);
		// The favourite is stored, but the menu is not rebuilt yet, so it still lacks the new
		// name.
		assertFalse(menuTitles(activity, 8).contains("Gurten"));
		send(controller, action("InvalidateMenuActionBundle"));
		assertEquals(Arrays.asList(activity.getString(R.string.new_fav), "Gurten"), menuTitles(activity, 8));
	}
}

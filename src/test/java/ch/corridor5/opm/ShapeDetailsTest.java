/*
 * Robolectric tests of the detail screens for shapes. They cover the waypoint form in each
 * coordinate system it offers, the route and track report pages with their charts, and the line
 * style applied to checked routes. Screens are driven through ShapesJobs: start, openMyShapes,
 * next, back and waitFor. Each test then checks the stored DbObject, because leaving a screen with
 * Back is what saves the edits. details() taps the map and opens the path editor. enter(),
 * system() and fill() drive the coordinate form, and assertAt compares a single waypoint's WGS84
 * position to 1e-4 degrees.
 */
package ch.corridor5.opm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ch.corridor5.opm.achartengine.GraphicalView;
import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.model.MapPosition.CoordinateSystem;
import ch.corridor5.opm.subactivities.overlayeditor.LineStyleActivity;
import ch.corridor5.opm.subactivities.overlayeditor.OverlayEditorActivity;
import ch.corridor5.opm.subactivities.overlayeditor.OverlayEditorFragment;
import ch.corridor5.opm.subactivities.overlayeditor.PathEditorActivity;
import ch.corridor5.opm.subactivities.overlayeditor.SelectIconActivity;
import ch.corridor5.opm.subactivities.overlayeditor.WayPointDetailActivity;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObject.ObjectType;
import ch.corridor5.opm.utilities.IconFactory;
import ch.corridor5.opm.view.controls.ColorPickerDialog;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Waypoint details and icon, route and track details with their report, line style. */
@RunWith(RobolectricTestRunner.class)
public class ShapeDetailsTest {

	/**
	 * From the "My shapes" waypoint list: the icon, then the details with the address found for the point, a new name
	 * and description, and a position entered in each coordinate system the form offers; a position out of range is
	 * refused.
	 */
	@Test
	public void editsWaypointDetailsAndIcon() throws Exception {
		SwissOnAndroid activity = ShapesJobs.start();
		DbObject waypoint = ShapesJobs.waypoint("W", 7.4474, 46.948);
		OverlayEditorActivity editor = ShapesJobs.openMyShapes(activity, 0);
		OverlayEditorFragment waypoints = ShapesJobs.page(editor, 0);
		// The list loads after the page opens; the one row is the waypoint made above.
		ShapesJobs.waitFor("list", () -> waypoints.getListView().getCount() == 1);

		// Tapping the row selects it, so the action item below acts on this waypoint.
		waypoints.getListView().performItemClick(null, 0, 0);
		ShapesJobs.actionItem(waypoints, ShapesJobs.ICON);
		SelectIconActivity icons = ShapesJobs.next(editor, SelectIconActivity.class);
		GridView grid = (GridView) icons.findViewById(R.id.selecticongrid);
		// Picks position 3, the fourth icon; the picker finishes at once.
		grid.performItemClick(null, 3, 3);
		assertTrue(icons.isFinishing());
		// The IconId attribute must become the name at index 3 of the icon factory's list; the
		// test polls because the save lands later.
		ShapesJobs.waitFor("icon", () -> IconFactory.getInstance().getWaypointIconNames().get(3)
				.equals(waypoint.getAttributeValue(DbObject.Attribute.IconId, "")));

		waypoints.getListView().performItemClick(null, 0, 0);
		ShapesJobs.actionItem(waypoints, ShapesJobs.EDIT);
		// This intent is kept: every open(edit) below builds a fresh detail screen from it for the
		// same waypoint.
		Intent edit = shadowOf(editor).getNextStartedActivity();
		WayPointDetailActivity details = open(edit);
		// The address lookup fills its fields later, so the test polls for "Switzerland" before
		// reading them.
		ShapesJobs.waitFor("address", () -> text(details, R.id.geocoding_right2).contains("Switzerland"));
		// The text is the assertion message, so a failure shows what was found.
		assertTrue(text(details, R.id.geocoding_left2), text(details, R.id.geocoding_left2).contains("Bern"));
		assertEquals("W", text(details, R.id.waypointname));
		((EditText) details.findViewById(R.id.waypointname)).setText("Bundeshaus");
		((EditText) details.findViewById(R.id.wpdescription)).setText("Parliament");
		// System 0 is decimal degrees: x is longitude 7.5, y is latitude 47.0. Back saves name,
		// description and position together.
		enter(details, 0, R.id.coordx, "7.5", R.id.coordy, "47.0");
		assertEquals("Bundeshaus", waypoint.getName());
		assertEquals("Parliament", waypoint.getAttributeValue(DbObject.Attribute.Description, ""));
		assertAt(waypoint, new MapPosition(CoordinateSystem.WGS84, 7.5, 47.0));

		// System 1 is degrees, minutes and seconds. 8°30'36" = 8 + 30/60 + 36/3600 = 8.51, and
		// 47°15'0" = 47.25.
		enter(open(edit), 1, R.id.coordx_degrees, "8", R.id.coordx_minutes, "30", R.id.coordx_seconds, "36",
				R.id.coordy_degrees, "47", R.id.coordy_minutes, "15", R.id.coordy_seconds, "0");
		assertAt(waypoint, new MapPosition(CoordinateSystem.WGS84, 8.51, 47.25));
		// System 2 has degrees and minutes only: 9°30' = 9.5, and 46°30' = 46.5.
		enter(open(edit), 2, R.id.coordx_degrees, "9", R.id.coordx_minutes, "30", R.id.coordy_degrees, "46", R.id.coordy_minutes, "30");
		assertAt(waypoint, new MapPosition(CoordinateSystem.WGS84, 9.5, 46.5));
		enter(open(edit), 3, R.id.coordx, "400000", R.id.coordy, "5200000");
		// UTM zone 32, with the band given as 'T' - 'A' = 19.
		assertAt(waypoint, new MapPosition(CoordinateSystem.UTM, 400000, 5200000, 32, 'T' - 'A'));
		enter(open(edit), 4, R.id.coordx, "600000", R.id.coordy, "200000");
		assertAt(waypoint, new MapPosition(CoordinateSystem.LV03, 600000, 200000));
		WayPointDetailActivity osGrid = open(edit);
		// The system is picked first because the grid-square spinner is part of that system's
		// form.
		system(osGrid, 5);
		Spinner square = (Spinner) osGrid.findViewById(R.id.coord_gridsquare);
		// No break: every entry titled "TQ" is selected, in order.
		for (int i = 0; i < square.getCount(); i++)
			if (square.getItemAtPosition(i).toString().equals("TQ"))
				square.setSelection(i);
		enter(osGrid, 5, R.id.coordx, "30000", R.id.coordy, "80000");
		// The square shifts the typed digits: 30000 becomes easting 530000, and 80000 becomes
		// northing 180000.
		assertAt(waypoint, new MapPosition(CoordinateSystem.OSGrid, 530000, 180000));
		enter(open(edit), 6, R.id.coordx, "385000", R.id.coordy, "6672000");
		assertAt(waypoint, new MapPosition(CoordinateSystem.TM35FIN, 385000, 6672000));
		enter(open(edit), 7, R.id.coordx, "674000", R.id.coordy, "6580000");
		assertAt(waypoint, new MapPosition(CoordinateSystem.SWEREF99TM, 674000, 6580000));

		// an LV03 easting out of range is flagged on its field and the position is kept
		WayPointDetailActivity wrong = open(edit);
		system(wrong, 4);
		// fill rather than enter, so the field's error can be read before leaving.
		fill(wrong, R.id.coordx, "300000", R.id.coordy, "200000");
		assertEquals(wrong.getString(R.string.invalidlv03xnumber_txt), ((EditText) wrong.findViewById(R.id.coordx)).getError().toString());
		ShapesJobs.back(wrong);
		assertTrue(wrong.isFinishing());
		assertAt(waypoint, new MapPosition(CoordinateSystem.SWEREF99TM, 674000, 6580000));

		// a latitude beyond 90 degrees typed in decimal degrees is refused and the position is kept
		enter(open(edit), 0, R.id.coordx, "7.5", R.id.coordy, "120");
		assertAt(waypoint, new MapPosition(CoordinateSystem.SWEREF99TM, 674000, 6580000));
	}

	/**
	 * A route and a track log tapped on the map, then "details": their detail page and report charts; "add altitude
	 * data" gives the route the heights of the elevation service.
	 */
	@Test
	public void showsRouteAndTrackDetailsWithCharts() throws Exception {
		// The database is set up before the route is saved and the activity started.
		ShapesJobs.database();
		DbObject route = new DbObject(ObjectType.Route);
		route.setName("Aare");
		// Three points along latitude 46.951; the middle one, 7.4386, is where details() taps.
		for (double longitude : new double[] { 7.430, 7.4386, 7.447 })
			route.addPoint(new MapPosition(CoordinateSystem.WGS84, longitude, 46.951));
		route.saveAll();
		ShapesJobs.trackLog("Walk");
		SwissOnAndroid activity = ShapesJobs.start();
		SimpleMapPanel map = activity.getPanelController().getPanel();
		// the map takes the shapes of its area as it draws
		ShapesJobs.waitFor("shapes on the map", () -> ShapesJobs.draw(activity) != null && map.getShapeController().getMapShapeList().size() >= 2);

		PathEditorActivity details = details(activity, new MapPosition(CoordinateSystem.WGS84, 7.4386, 46.951), "Aare");
		assertEquals("Aare", text(details, R.id.pathname));
		// The info field shows the point count, 3.
		assertEquals("3", text(details, R.id.pathinfo_right2));
		assertEquals(details.getString(R.string.wpnotapplicable), text(details, R.id.pathinfo_left4));
		// Before the route has altitudes, the first chart frame holds a plain TextView.
		assertTrue(chart(details, R.id.chart1) instanceof TextView);
		// a route's points have no times: no speed
		assertEquals(details.getString(R.string.nospeeddatawarning_txt), ((TextView) chart(details, R.id.chart2)).getText().toString());
		ShapesJobs.clickMenu(details, MenuAction.MENUACTION_ADDALTITUDE2PATH, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Polls on the last point, then checks that every point is between 400 and 700 m.
		ShapesJobs.waitFor("altitudes", () -> route.getPoints().get(2).getWGS84Altitude() > 0);
		// Bern lies at about 540 m
		for (MapPosition point : route.getPoints())
			assertTrue(point.toString(), point.getWGS84Altitude() > 400 && point.getWGS84Altitude() < 700);
		// Once heights exist, the frame's TextView gives way to a GraphicalView chart.
		ShapesJobs.waitFor("altitude chart", () -> chart(details, R.id.chart1) instanceof GraphicalView);
		((EditText) details.findViewById(R.id.pathname)).setText("Aare walk");
		// Back saves the new name to the route.
		ShapesJobs.back(details);
		assertEquals("Aare walk", route.getName());

		PathEditorActivity trackDetails = details(activity, new MapPosition(CoordinateSystem.WGS84, 7.4, 46.901), "Walk");
		assertEquals("Walk", text(trackDetails, R.id.pathname));
		assertEquals(trackDetails.getString(R.string.durationfmt_txt, 0L, 2L, 0f), text(trackDetails, R.id.pathinfo_right6));
		// Drawing lays out the page, so the charts get a size before the check below.
		ShapesJobs.draw(trackDetails);
		for (int chart : new int[] { R.id.chart1, R.id.chart2, R.id.chart5, R.id.chart6 }) {
			GraphicalView view = (GraphicalView) chart(trackDetails, chart);
			assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
		}
	}

	/** Taps the map at the position, picks the shape, then the selection's "details" item; the editor it starts. */
	private static PathEditorActivity details(SwissOnAndroid activity, MapPosition position, String name) throws Exception {
		SimpleMapPanel map = activity.getPanelController().getPanel();
		Point point = map.getScreenPointForCoordinatesWithRotation(position);
		long time = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
		// DOWN and UP at one point, 50 ms apart, form a tap.
		map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
		// where several shapes lie under the finger the app asks which one
		ShapesJobs.waitFor("selection", () -> selected(map, name) || chooser() != null);
		ListView chooser = chooser();
		// Rows are matched by title only, and every match is clicked.
		if (chooser != null)
			for (int i = 0; i < chooser.getCount(); i++)
				if (name.equals(((java.util.Map<?, ?>) chooser.getItemAtPosition(i)).get("title")))
					chooser.performItemClick(null, i, i);
		ShapesJobs.waitFor("selection", () -> selected(map, name));
		ShapesJobs.clickItem(((MenuWrapper) map.getActionMode().getMenu()).unwrap(), MenuAction.MENUACTION_SHOWTRACKDETAILS);
		PathEditorActivity details = ShapesJobs.next(activity, PathEditorActivity.class);
		// Closes the selection's action mode once the editor has been captured.
		map.getActionMode().finish();
		return details;
	}

	private static boolean selected(SimpleMapPanel map, String name) {
		// Checks for null before the name, so the poll returns false while nothing is selected.
		return map.getShapeController().getSelectedMapShape() != null && name.equals(map.getShapeController().getSelectedMapShape().getName());
	}

	private static ListView chooser() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing AlertDialog counts; a dismissed one from earlier gives null.
		return dialog instanceof AlertDialog && dialog.isShowing() ? ((AlertDialog) dialog).getListView() : null;
	}

	/** The view in the report's chart frame. */
	private static View chart(PathEditorActivity details, int frame) {
		// The frame's first child is either the chart or the text shown instead of it.
		return ((ViewGroup) details.findViewById(frame)).getChildAt(0);
	}

	/** Two of three routes checked in "My shapes", then their line style: a colour, a width and a dash. */
	@Test
	public void appliesLineStyleToSelectedRoutes() throws Exception {
		SwissOnAndroid activity = ShapesJobs.start();
		DbObject r1 = ShapesJobs.route("R1"), r2 = ShapesJobs.route("R2"), r3 = ShapesJobs.route("R3");
		// Page 1 of "My shapes" is the route list.
		OverlayEditorActivity editor = ShapesJobs.openMyShapes(activity, 1);
		OverlayEditorFragment routes = ShapesJobs.page(editor, 1);
		ShapesJobs.waitFor("list", () -> routes.getListView().getCount() == 3);
		routes.getListView().performItemClick(null, 0, 0);
		// Rows 0 and 1 are checked; the third route stays unchecked and keeps no colour (see the
		// last assertion).
		routes.getListView().performItemClick(null, 1, 1);
		ShapesJobs.actionItem(routes, ShapesJobs.LINE_STYLE);
		LineStyleActivity style = ShapesJobs.next(editor, LineStyleActivity.class);

		style.findViewById(R.id.selectcolorbutton).performClick();
		ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		ShadowLooper.idleMainLooper();
		// The picker's layout is the first child of its content view: child 0 is the colour grid,
		// and child 2 is a row whose child 1 is clicked below.
		ViewGroup pickerLayout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		View grid = pickerLayout.getChildAt(0);
		// the fourth row holds the full hues, a twelfth of the circle apart: the ninth is blue
		long time = SystemClock.uptimeMillis();
		// x = width · 8.5 / 12 is the middle of the ninth of twelve columns; y = height · 3.5 / 6
		// is the middle of the fourth of six rows.
		grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, grid.getWidth() * 8.5f / 12, grid.getHeight() * 3.5f / 6, 0));
		((ViewGroup) pickerLayout.getChildAt(2)).getChildAt(1).performClick();
		((Spinner) style.findViewById(R.id.linesizespinner)).setSelection(5);
		// Lets each spinner's selection be handled before the next change; by the assertions,
		// position 5 is stored as "4.0" and position 1 as "4".
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		((Spinner) style.findViewById(R.id.linestylespinner)).setSelection(1);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// Back applies the style to both checked routes.
		ShapesJobs.back(style);

		for (DbObject route : new DbObject[] { r1, r2 }) {
			// The colour is stored as the decimal string of the int Color.BLUE.
			assertEquals(Integer.toString(Color.BLUE), route.getAttributeValue(DbObject.Attribute.LineColor, ""));
			assertEquals("4.0", route.getAttributeValue(DbObject.Attribute.LineSize, ""));
			assertEquals("4", route.getAttributeValue(DbObject.Attribute.LineStyle, ""));
		}
		assertEquals("", r3.getAttributeValue(DbObject.Attribute.LineColor, ""));
	}

	private static WayPointDetailActivity open(Intent edit) {
		return ShapesJobs.build(WayPointDetailActivity.class, edit);
	}

	/** Picks the coordinate system, fills the fields (id, text pairs) and leaves with Back, which saves. */
	private static void enter(WayPointDetailActivity details, int system, Object... fields) throws Exception {
		system(details, system);
		fill(details, fields);
		ShapesJobs.back(details);
	}

	/** Picks the coordinate system in the spinner; the form for it slides in. */
	private static void system(WayPointDetailActivity details, int system) throws Exception {
		Spinner spinner = (Spinner) details.findViewById(R.id.coordtypespinner);
		// The wait below needs a new view instance. Re-picking the current system would wait on a
		// form that is not replaced, so that case is skipped.
		if (spinner.getSelectedItemPosition() != system) {
			Object before = details.findViewById(R.id.coordsinput_view);
			spinner.setSelection(system);
			// The old and new forms are compared by identity.
			ShapesJobs.waitFor("input form", () -> details.findViewById(R.id.coordsinput_view) != before);
		}
	}

	private static void fill(WayPointDetailActivity details, Object... fields) {
		// Arguments come in pairs of an Integer id and a String text; an odd count throws on the
		// last index.
		for (int i = 0; i < fields.length; i += 2)
			((EditText) details.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
	}

	private static void assertAt(DbObject waypoint, MapPosition expected) throws Exception {
		// The waypoint must still hold exactly one point.
		assertEquals(1, waypoint.getPoints().size());
		// 1e-4 degrees is about 11 m of latitude.
		assertEquals(expected.getWGS84Latitude(), waypoint.getPoints().get(0).getWGS84Latitude(), 1e-4);
		assertEquals(expected.getWGS84Longitude(), waypoint.getPoints().get(0).getWGS84Longitude(), 1e-4);
	}

	private static String text(android.app.Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		// A missing view fails as an assertion, not as a NullPointerException on getText.
		assertNotNull(view);
		return view.getText().toString();
	}
}

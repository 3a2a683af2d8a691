/*
 * Two tests drive the "My shapes" manager through the ShapesJobs helpers. Each test seeds
 * waypoints, routes and track logs, opens the manager on one page of its pager, checks list rows
 * and fires action items or menu entries, then polls the database until the change shows.
 * DbObjectFactory's stored objects are the state the screen and the checks share. The list and the
 * database are updated off the test's thread, so each check goes through waitFor instead of
 * asserting at once.
 */
package ch.corridor5.opm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.ListView;

import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.subactivities.SaveFileDlg;
import ch.corridor5.opm.subactivities.overlayeditor.LineStyleActivity;
import ch.corridor5.opm.subactivities.overlayeditor.OverlayEditorActivity;
import ch.corridor5.opm.subactivities.overlayeditor.OverlayEditorFragment;
import ch.corridor5.opm.subactivities.overlayeditor.PathEditorActivity;
import ch.corridor5.opm.subactivities.overlayeditor.SelectIconActivity;
import ch.corridor5.opm.subactivities.overlayeditor.WayPointDetailActivity;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObject.ObjectType;
import ch.corridor5.opm.tracker.DbObjectFactory;

import com.actionbarsherlock.widget.SearchView;

import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The "My shapes" manager from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MyShapesTest {

	/**
	 * Indexes into the manager's ViewPager, used both to open the manager on a page and to fetch
	 * or switch to a page's fragment.
	 */
	private static final int PAGE_WAYPOINTS = 0, PAGE_ROUTES = 1, PAGE_TRACKLOGS = 2;
	/**
	 * 22 track logs named T.., more than the list loads at first, and one other: in the list filtered to the T..,
	 * inverting a one-row selection checks rows not loaded yet, and the delete then keeps only the unchecked row, of
	 * the listed track logs.
	 */
	@Test
	public void trackLogListSearchAndActions() throws Exception {
		// T00 to T21 sort before X, so X ends up as row 22, the last of 23 rows.
		SwissOnAndroid activity = ShapesJobs.start();
		for (int i = 0; i < 22; i++)
			ShapesJobs.trackLog(String.format("T%02d", i));
		ShapesJobs.trackLog("X");
		// The route is never listed on the track-log page; the later route counts start from this
		// one.
		ShapesJobs.route("R");
		OverlayEditorActivity editor = ShapesJobs.openMyShapes(activity, PAGE_TRACKLOGS);
		OverlayEditorFragment tracks = ShapesJobs.page(editor, PAGE_TRACKLOGS);
		ListView list = tracks.getListView();
		// The count of 23 comes from the adapter, even though not every row's data has been read
		// yet.
		ShapesJobs.waitFor("list", () -> list.getCount() == 23);
		// scrolled to the end: the rows not loaded yet are read in the background, and go into the list's data on the
		// main thread
		list.setSelection(22);
		// Lets the selection's layout run before the scroll handler looks at which rows are
		// visible.
		ShadowLooper.idleMainLooper();
		// Calls the scroll-stop handler directly, since no real fling happens; this is what starts
		// reading the rows not loaded yet.
		tracks.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// An empty task queued on the serial executor: get() returns only once every task queued
		// before it there has finished.
		FutureTask<Void> read = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(read);
		read.get();
		// The row read in the background has not yet been posted into the list's data, so row 22
		// still shows the placeholder.
		assertEquals(editor.getString(R.string.loading), name(list, 22));
		ShapesJobs.waitFor("row read", () -> name(list, 22).equals("X"));
		// "T1" matches T10 to T19, which gives 10 rows.
		search(editor, "T1");
		ShapesJobs.waitFor("filtered list", () -> list.getCount() == 10);
		// "T" matches all 22 T logs and leaves out X, so the list keeps this filter for the rest
		// of the test.
		search(editor, "T");
		ShapesJobs.waitFor("list", () -> list.getCount() == 22);

		// hide, convert to a route (which replaces the track log), edit, line style and export act on the checked row
		list.performItemClick(null, 0, 0);
		ShapesJobs.actionItem(tracks, ShapesJobs.HIDE);
		// The attribute is turned into text, so a Boolean or a string holding false compares the
		// same way.
		ShapesJobs.waitFor("T00 hidden", () -> "false".equals(String.valueOf(trackLogs().get(0).getAttributeValue(DbObject.Attribute.IsVisible, true))));
		list.performItemClick(null, 0, 0);
		ShapesJobs.actionItem(tracks, ShapesJobs.TO_ROUTE);
		// The conversion removes one of the 23 track logs (leaving 22) and adds a second route
		// next to R.
		ShapesJobs.waitFor("converted", () -> trackLogs().size() == 22 && DbObjectFactory.getInstance().getDbObjects(ObjectType.Route).size() == 2);
		// Index 1 is the converted route, because R was stored first.
		DbObject converted = DbObjectFactory.getInstance().getDbObjects(ObjectType.Route).get(1);
		assertEquals("T00", converted.getName());
		assertEquals(3, converted.getPoints().size());
		ShapesJobs.actionItem(tracks, ShapesJobs.EDIT);
		// getNextStartedActivity takes the intent off the queue, so each later assertion sees only
		// the activity just started.
		assertEquals(PathEditorActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 0, 0);
		ShapesJobs.actionItem(tracks, ShapesJobs.LINE_STYLE);
		assertEquals(LineStyleActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 0, 0);
		ShapesJobs.actionItem(tracks, ShapesJobs.TRACK_EXPORT);
		assertEquals(SaveFileDlg.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

		// invert the selection of the first row, delete and confirm
		ShapesJobs.actionItem(tracks, ShapesJobs.INVERT);
		// Worked case: after the conversion the "T" filter lists T01 to T21, and row 0 (T01) is
		// checked. Inverting checks T02 to T21, including rows not loaded, so the delete removes
		// 20 logs and leaves T01 and X.
		ShapesJobs.actionItem(tracks, ShapesJobs.DELETE);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShapesJobs.waitFor("deleted", () -> trackLogs().size() == 2);
		assertEquals("T01", trackLogs().get(0).getName());
		assertEquals("X", trackLogs().get(1).getName());
		// Deleting track logs leaves both routes, R and the converted T00, alone.
		assertEquals(2, DbObjectFactory.getInstance().getDbObjects(ObjectType.Route).size());
		ShapesJobs.waitFor("list", () -> list.getCount() == 1);
	}

	/**
	 * Waypoints and routes: edit, icon, delete, hide, export; the menu's show and hide all and the delete dialog; last
	 * the waypoint centred on the map, which the main screen does when the manager returns.
	 */
	@Test
	public void waypointAndRouteActionsAndMenu() throws Exception {
		SwissOnAndroid activity = ShapesJobs.start();
		DbObject w1 = ShapesJobs.waypoint("W1", 7.45, 46.95);
		ShapesJobs.waypoint("W2", 7.46, 46.96);
		ShapesJobs.route("R1");
		ShapesJobs.route("R2");
		ShapesJobs.trackLog("T");
		OverlayEditorActivity editor = ShapesJobs.openMyShapes(activity, PAGE_WAYPOINTS);
		OverlayEditorFragment waypoints = ShapesJobs.page(editor, PAGE_WAYPOINTS);
		ListView list = waypoints.getListView();
		ShapesJobs.waitFor("list", () -> list.getCount() == 2);
		// The filter is the same one shown for track logs, here with "W2" matching one of the two
		// waypoints.
		search(editor, "W2");
		ShapesJobs.waitFor("filtered list", () -> list.getCount() == 1);
		search(editor, "");
		ShapesJobs.waitFor("list", () -> list.getCount() == 2);

		list.performItemClick(null, 0, 0);
		ShapesJobs.actionItem(waypoints, ShapesJobs.EDIT);
		assertEquals(WayPointDetailActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 0, 0);
		ShapesJobs.actionItem(waypoints, ShapesJobs.ICON);
		assertEquals(SelectIconActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		// Row 1 is W2, so W1 survives and is the one centred at the end.
		list.performItemClick(null, 1, 1);
		ShapesJobs.actionItem(waypoints, ShapesJobs.DELETE);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShapesJobs.waitFor("W2 deleted", () -> DbObjectFactory.getInstance().getDbObjects(ObjectType.Waypoint).size() == 1);

		((ViewPager) editor.findViewById(R.id.pager)).setCurrentItem(PAGE_ROUTES);
		// Lets the pager change pages before the routes fragment is fetched.
		ShadowLooper.idleMainLooper();
		OverlayEditorFragment routes = ShapesJobs.page(editor, PAGE_ROUTES);
		ShapesJobs.waitFor("routes", () -> routes.getListView().getCount() == 2);
		routes.getListView().performItemClick(null, 0, 0);
		ShapesJobs.actionItem(routes, ShapesJobs.HIDE);
		// Visibility is listed in stored order, R1 then R2, so only the first entry flips.
		ShapesJobs.waitFor("R1 hidden", () -> visible(ObjectType.Route).equals("[false, true]"));
		routes.getListView().performItemClick(null, 1, 1);
		ShapesJobs.actionItem(routes, ShapesJobs.ROUTE_EXPORT);
		assertEquals(SaveFileDlg.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		// The delete acts on row 1, R2, which is still checked after the export.
		ShapesJobs.actionItem(routes, ShapesJobs.DELETE);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShapesJobs.waitFor("R2 deleted", () -> visible(ObjectType.Route).equals("[false]"));
		ShapesJobs.clickMenu(editor, MenuAction.MENUACTION_SHOWALLROUTES, 0);
		ShapesJobs.waitFor("routes shown", () -> visible(ObjectType.Route).equals("[true]"));
		ShapesJobs.clickMenu(editor, MenuAction.MENUACTION_HIDEALLROUTES, 0);
		ShapesJobs.waitFor("routes hidden", () -> visible(ObjectType.Route).equals("[false]"));

		((ViewPager) editor.findViewById(R.id.pager)).setCurrentItem(PAGE_TRACKLOGS);
		ShadowLooper.idleMainLooper();
		ShapesJobs.clickMenu(editor, MenuAction.MENUACTION_HIDEALLTRACKLOGS, 0);
		// The single track log T was seeded visible, so hiding all and then showing all toggles
		// that one entry.
		ShapesJobs.waitFor("track logs hidden", () -> visible(ObjectType.TrackLog).equals("[false]"));
		ShapesJobs.clickMenu(editor, MenuAction.MENUACTION_SHOWALLTRACKLOGS, 0);
		ShapesJobs.waitFor("track logs shown", () -> visible(ObjectType.TrackLog).equals("[true]"));

		// the delete dialog with waypoints unticked
		ShapesJobs.clickMenu(editor, MenuAction.MENUACTION_DELETEOVERLAYS, 0);
		AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
		// Row 2 of the dialog's type list is tapped, so only routes and track logs are deleted and
		// W1 stays.
		delete.getListView().performItemClick(null, 2, 2);
		delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An empty list means no objects of that type remain.
		ShapesJobs.waitFor("tracks and routes deleted", () -> visible(ObjectType.TrackLog).equals("[]") && visible(ObjectType.Route).equals("[]"));
		assertEquals(1, DbObjectFactory.getInstance().getDbObjects(ObjectType.Waypoint).size());

		((ViewPager) editor.findViewById(R.id.pager)).setCurrentItem(PAGE_WAYPOINTS);
		ShadowLooper.idleMainLooper();
		waypoints.getListView().performItemClick(null, 0, 0);
		// CENTRE closes the manager with a result instead of starting another screen.
		ShapesJobs.actionItem(waypoints, ShapesJobs.CENTRE);
		assertTrue(editor.isFinishing());
		// Hands the manager's result code and intent to the main activity, as the system would
		// when the manager returns.
		shadowOf(activity).receiveResult(new Intent(activity, OverlayEditorActivity.class), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		// Pausing and resuming makes the main activity act on the result it just received.
		ShapesJobs.controller.pause().resume();
		// the map moves a step each time the screen has drawn it
		ShapesJobs.waitFor("map centred", () -> ShapesJobs.draw(activity).getPanelController().getPanel().getCenter().getWGS84Longitude() > 7.449);
		// Longitude above 7.449 together with latitude within 0.001 of 46.95 places the centre on
		// W1 at 7.45, 46.95.
		assertEquals(46.95, activity.getPanelController().getPanel().getCenter().getWGS84Latitude(), 1e-3);
		// The map shape's id is the database id written as text.
		assertEquals(Long.toString(w1.getId()), activity.getPanelController().getPanel().getShapeController().getSelectedMapShape().getId());
	}

	/**
	 * Builds a text list such as "[false, true]" from each object's visibility, so a whole type
	 * can be compared in one string; "[]" means none are stored.
	 */
	private static String visible(ObjectType type) throws Exception {
		List<String> visible = new java.util.ArrayList<String>();
		for (DbObject dbObject : DbObjectFactory.getInstance().getDbObjects(type))
			visible.add(String.valueOf(dbObject.getAttributeValue(DbObject.Attribute.IsVisible, true)));
		return visible.toString();
	}

	private static String name(ListView list, int row) {
		// Rows are maps, and the name is read by the fragment's key; String.valueOf turns a
		// missing name into "null" instead of throwing.
		return String.valueOf(((java.util.Map<?, ?>) list.getItemAtPosition(row)).get(OverlayEditorFragment.ITEM_NAME));
	}

	private static List<DbObject> trackLogs() throws Exception {
		return DbObjectFactory.getInstance().getDbObjects(ObjectType.TrackLog);
	}

	/** Types the name filter into the action bar's search box. */
	private static void search(OverlayEditorActivity editor, String text) {
		// The SearchView is the first child of the search frame in the action bar's custom view.
		android.view.ViewGroup frame = (android.view.ViewGroup) editor.getSupportActionBar().getCustomView().findViewById(R.id.searchframe);
		((SearchView) frame.getChildAt(0)).setQuery(text, true);
		// Passing true submits the query; idling the looper runs the filter it starts.
		ShadowLooper.idleMainLooper();
	}
}

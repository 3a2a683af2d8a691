package ch.corridor5.opm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.subactivities.overlayeditor.OverlayEditorActivity;
import ch.corridor5.opm.subactivities.overlayeditor.OverlayEditorFragment;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObject.ObjectType;
import ch.corridor5.opm.tracker.DbObjectFactory;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.android.internal.view.menu.MenuBuilder;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the shape jobs' tests share: the app's start with its tracks database, a click on an options menu entry by its
 * group, the activity the app started next, waiting for the database's writer thread, shapes made as input, and the
 * "My shapes" manager's pages and action modes.
 */
public final class ShapesJobs {

	private ShapesJobs() {
	}

	/** Item ids of the "My shapes" lists' action modes (WayPoints-, Routes-, TrackLogsActionMode). */
	static final int EDIT = 1, DELETE = 2, CENTRE = 3, ICON = 4, LINE_STYLE = 4, INVERT = 6, HIDE = 7, ROUTE_EXPORT = 9,
			TO_ROUTE = 9, TRACK_EXPORT = 10;

	/** The main activity's controller of the last start. */
	static ActivityController<SwissOnAndroid> controller;

	/**
	 * The tracks database. It is made when its factory is first used; a second test of a class runs in the same JVM
	 * with a new, empty data folder, so there it is made as the factory would.
	 */
	public static void database() throws Exception {
		DbObjectFactory factory = DbObjectFactory.getInstance();
		if (!factory.isInstalled()) {
			Method createDatabase = DbObjectFactory.class.getDeclaredMethod("createDatabase");
			createDatabase.setAccessible(true);
			createDatabase.invoke(factory);
		}
	}

	/** AppHost.start(), with the tracks database. */
	static SwissOnAndroid start() throws Exception {
		database();
		waitFor("saved", () -> true);
		// Spinners select as on a device: the listener hears of a new selection at the next layout.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		controller = AppHost.start();
		return controller.get();
	}

	/** Clicks the options menu entry of the group (and item id) as the action bar does. */
	static void clickMenu(Activity activity, int groupId, int itemId) throws Exception {
		Menu menu = optionsMenu(activity);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == groupId && item.getItemId() == itemId) {
				assertTrue(item.getTitle() + " enabled", item.isEnabled());
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no menu item " + groupId + "/" + itemId);
	}

	/** The options menu that the window made through the activity's onCreatePanelMenu, prepared anew. */
	private static Menu optionsMenu(Activity activity) throws Exception {
		activity.invalidateOptionsMenu();
		ShadowLooper.idleMainLooper();
		Method getPanelState = activity.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
		getPanelState.setAccessible(true);
		Object panelState = getPanelState.invoke(activity.getWindow(), Window.FEATURE_OPTIONS_PANEL, false);
		java.lang.reflect.Field menu = panelState.getClass().getDeclaredField("menu");
		menu.setAccessible(true);
		return (Menu) menu.get(panelState);
	}

	/** A click on the (first) item of the group in a menu the window shows, as its button gives it. */
	static void clickItem(Menu menu, int groupId) {
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == groupId) {
				((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
				ShadowLooper.idleMainLooper();
				return;
			}
		throw new AssertionError("no menu item of group " + groupId);
	}

	/** The activity the app started last, built and resumed with its intent. */
	static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("started " + intent, intent != null && intent.getComponent().getClassName().equals(type.getName()));
		return build(type, intent);
	}

	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	/** The activity built and resumed with the intent, as Android starts it. */
	static <T extends Activity> T build(Class<T> type, Intent intent) {
		ActivityController<T> activityController = Robolectric.buildActivity(type, intent).setup();
		controllers.put(activityController.get(), activityController);
		ShadowLooper.idleMainLooper();
		return activityController.get();
	}

	/** The Back key; the activity, if it finishes, is paused, stopped and destroyed as Android does. */
	static void back(Activity activity) throws Exception {
		activity.onBackPressed();
		if (activity.isFinishing())
			controllers.remove(activity).pause().stop().destroy();
		waitFor("saved", () -> true);
	}

	/** The screen draws the activity's window (as a frame does). */
	static <T extends Activity> T draw(T activity) {
		View decor = activity.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		return activity;
	}

	/** Waits (at most 10 s) until the condition holds, running the main looper and its clock meanwhile. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (DbObjectFactory.getInstance().getPendingUpdatesCount() == 0 && condition.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	static DbObject waypoint(String name, double longitude, double latitude) throws Exception {
		DbObject waypoint = new DbObject(ObjectType.Waypoint);
		waypoint.setName(name);
		waypoint.addPoint(new MapPosition(MapPosition.CoordinateSystem.WGS84, longitude, latitude));
		waypoint.saveAll();
		return waypoint;
	}

	/** A track log as recorded: three points a minute apart, with its start and end. */
	static DbObject trackLog(String name) throws Exception {
		DbObject track = new DbObject(ObjectType.TrackLog);
		track.setName(name);
		track.setAttribute(DbObject.Attribute.StartDate, 1400000000000L);
		track.setAttribute(DbObject.Attribute.EndDate, 1400000120000L);
		track.saveAll();
		for (int i = 0; i < 3; i++) {
			Location point = new Location("gps");
			point.setLatitude(46.9 + i * 0.001);
			point.setLongitude(7.4);
			point.setAltitude(500 + i * 10);
			point.setTime(1400000000000L + i * 60000);
			track.addTrackLogPoint(point, true);
		}
		return track;
	}

	static DbObject route(String name) throws Exception {
		DbObject route = new DbObject(ObjectType.Route);
		route.setName(name);
		route.addPoint(new MapPosition(MapPosition.CoordinateSystem.WGS84, 7.4, 46.9));
		route.addPoint(new MapPosition(MapPosition.CoordinateSystem.WGS84, 7.41, 46.91));
		route.saveAll();
		return route;
	}

	/** The drawer's "My shapes" entry, then the page. */
	static OverlayEditorActivity openMyShapes(SwissOnAndroid activity, int page) throws Exception {
		waitFor("saved", () -> true);
		ListView drawer = (ListView) activity.getRootLayout().findViewById(R.id.drawerlist);
		drawer.performItemClick(null, 1, 1);
		OverlayEditorActivity editor = next(activity, OverlayEditorActivity.class);
		((ViewPager) editor.findViewById(R.id.pager)).setCurrentItem(page);
		ShadowLooper.idleMainLooper();
		return editor;
	}

	static OverlayEditorFragment page(OverlayEditorActivity editor, int page) {
		return (OverlayEditorFragment) editor.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
	}

	/** A click on the action mode's item, as its button in the action bar gives it. */
	static void actionItem(OverlayEditorFragment fragment, int itemId) {
		assertTrue("action mode", fragment.getActionMode() != null);
		((MenuWrapper) fragment.getActionMode().getMenu()).unwrap().performIdentifierAction(itemId, 0);
		ShadowLooper.idleMainLooper();
	}
}

package ch.corridor5.opm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ZoomControls;

import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.model.Map;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.CacheKey;
import ch.corridor5.opm.utilities.CachedObject;
import ch.corridor5.opm.view.controls.SimpleMapPanel;
import ch.corridor5.opm.view.shapes.IndicatorShape;
import ch.corridor5.opm.view.shapes.ShapeBase;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

/** The map jobs, each from the app's start through the touches, keys and menu items a user gives. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {

	private static final List<String> drawnTexts = new ArrayList<String>();

	/** One frame: the main thread's due work, then the panel drawn as the screen would; returns the texts drawn. */
	static List<String> frame(View panel) throws Exception {
		Thread.sleep(2);
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		drawnTexts.clear();
		panel.draw(new Canvas(Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawnTexts.add(text);
				super.drawText(text, x, y, paint);
			}
		});
		return new ArrayList<String>(drawnTexts);
	}

	/** Frames until the map stops moving. */
	static void settle(SwissOnAndroid activity) throws Exception {
		for (int i = 0; i < 300 && (i < 3 || activity.getPanelController().isMapMoving()); i++)
			frame(activity.getPanelController().getPanel());
	}

	/** The item of the options menu (or one of its submenus) with this group and title, clicked as a user does. */
	static boolean clickMenu(SwissOnAndroid activity, int group, String title) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onPrepareOptionsMenu(menu);
		MenuItem item = findItem(menu, group, title);
		assertNotNull("menu item " + title, item);
		assertTrue(title + " enabled", item.isEnabled());
		return activity.onOptionsItemSelected(item);
	}

	static MenuItem findItem(Menu menu, int group, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group && title.equals(String.valueOf(item.getTitle())) && !item.hasSubMenu())
				return item;
			if (item.hasSubMenu() && findItem(item.getSubMenu(), group, title) != null)
				return findItem(item.getSubMenu(), group, title);
		}
		return null;
	}

	private static long downTime;

	static MotionEvent touch(int action, long time, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1f;
		}
		return MotionEvent.obtain(downTime, downTime + time, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
	}

	/** A finger put down a moment after the last gesture, moved in steps and lifted; quick steps make a fling. */
	static void drag(View panel, float x0, float y0, float x1, float y1, int steps, long stepMillis) {
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		downTime = SystemClock.uptimeMillis();
		panel.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, x0, y0));
		for (int i = 1; i <= steps; i++)
			panel.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, i * stepMillis, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps));
		panel.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, steps * stepMillis, x1, y1));
	}

	static void tap(View panel, float x, float y) {
		drag(panel, x, y, x, y, 0, 0);
	}

	static void doubleTap(View panel, float x, float y) {
		tap(panel, x, y);
		downTime += 100;
		panel.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, x, y));
		panel.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, x, y));
	}

	/** The tile of the panel's cache that covers this position, or null. */
	static CachedObject tileAt(SimpleMapPanel panel, MapPosition at) {
		double width = panel.getMapConfig().getCurrentMap().getMapSizeXInMeters();
		double height = panel.getMapConfig().getCurrentMap().getMapSizeYInMeters();
		for (CachedObject tile : panel.getTileLoader().getTileCache().getCacheObjects()) {
			MapPosition corner = tile.getPosition();
			if (corner.getX() <= at.getX() && at.getX() < corner.getX() + width && corner.getY() >= at.getY() && at.getY() > corner.getY() - height)
				return tile;
		}
		return null;
	}

	/**
	 * The map as at the app's first start, OpenStreetMap's whole world: the tests of a class share the app's settings,
	 * so a test after another starts with the map that one left.
	 */
	static SimpleMapPanel worldMap(SwissOnAndroid activity) {
		if (!activity.getPanelController().getPanel().getMapConfig().getMapName().equals("OpenStreetMap"))
			clickMenu(activity, 3, "OpenStreetMap");
		SimpleMapPanel panel = activity.getPanelController().getPanel();
		while (!panel.getMapConfig().getCurrentMap().getMapName().equals("OpenStreetMap 2"))
			panel.zoomOut();
		return panel;
	}

	/** The scale the map is shown at: the map's own scale over the panel's zoom. */
	static double shownScale(SimpleMapPanel panel) {
		return panel.getMapConfig().getCurrentMap().getMapScale() / panel.getScale();
	}

	@Test
	public void moveAndZoomTheMap() throws Exception {
		SwissOnAndroid activity = AppHost.start().get();
		SimpleMapPanel panel = worldMap(activity);
		ZoomControls zoom = null;
		ViewGroup main = activity.getMainLayout();
		for (int i = 0; i < main.getChildCount(); i++)
			if (main.getChildAt(i) instanceof ZoomControls)
				zoom = (ZoomControls) main.getChildAt(i);

		// a double tap hides the action bar and shows the zoom buttons; zoom in to a region
		doubleTap(panel, 400, 900);
		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals(View.VISIBLE, zoom.getVisibility());
		double scale = shownScale(panel);
		for (int i = 0; i < 16; i++)
			zoom.findViewById(activity.getResources().getIdentifier("zoomIn", "id", "android")).performClick();
		assertTrue(shownScale(panel) < scale / 200);
		// the ruler shows the map's name first, then its length
		assertTrue(frame(panel).contains(panel.getMapConfig().getCurrentMap().getMapName()));
		Thread.sleep(2100);
		frame(panel);
		String ruler = frame(panel).get(0);
		assertTrue(ruler, ruler.matches("[\\d,.]+ k?m"));

		// a drag to the left: the grabbed point stays under the finger, and the new view's tiles load
		MapPosition before = new MapPosition(panel.getCenter());
		MapPosition grabbed = panel.getCoordinatesForScreenPoint(new Point(600, 900));
		drag(panel, 600, 900, 200, 900, 10, 50);
		double metersPerPixel = (grabbed.getX() - before.getX()) / (600 - panel.getWidth() / 2);
		assertEquals(grabbed.getX(), panel.getCoordinatesForScreenPoint(new Point(200, 900)).getX(), 2 * metersPerPixel);
		assertEquals(before.getY(), panel.getCenter().getY(), 1e-6);
		assertTrue(panel.getMapConfig().isInCache(centreTile(panel).getKey()));

		// a fling to the right goes on after the finger is lifted
		before = new MapPosition(panel.getCenter());
		drag(panel, 200, 900, 600, 900, 4, 10);
		settle(activity);
		assertTrue(before.getX() - panel.getCenter().getX() > 600 * metersPerPixel);

		// a pinch open zooms in, and the ruler follows
		scale = shownScale(panel);
		downTime = SystemClock.uptimeMillis();
		panel.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 300, 900));
		panel.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 300, 900, 500, 900));
		for (int i = 1; i <= 6; i++)
			panel.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10 + 20 * i, 300 - 25 * i, 900, 500 + 25 * i, 900));
		panel.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 150, 900, 650, 900));
		panel.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 160, 150, 900));
		assertTrue(shownScale(panel) < scale / 1.2);
		assertNotEquals(ruler, frame(panel).get(0));

		// the volume keys zoom out and in again
		scale = shownScale(panel);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(scale * 2, shownScale(panel), scale * 0.01);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(scale * 2 / 1.41, shownScale(panel), scale * 0.01);

		// the D-pad moves by three quarters of the half view
		before = new MapPosition(panel.getCenter());
		double halfSpan = before.getX() - panel.getTopLeft().getX();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(before.getX() + 0.75 * halfSpan, panel.getCenter().getX(), 1e-3);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		assertEquals(before.getY() - 0.75 * halfSpan, panel.getCenter().getY(), 1e-3);

		// a second double tap brings the action bar back
		doubleTap(panel, 400, 900);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(activity.getSupportActionBar().isShowing());
	}

	@Test
	public void lockTheMapToTheGps() throws Exception {
		SwissOnAndroid activity = AppHost.start().get();
		MapPanelController controller = activity.getPanelController();
		SimpleMapPanel panel = worldMap(activity);
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		String showPosition = activity.getString(R.string.CONTEXT_SHOWPOSITION);

		// without a fix the menu item is off; the first fix (Bern) turns it on
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onPrepareOptionsMenu(menu);
		assertFalse(findItem(menu, 1, showPosition).isEnabled());
		long now = System.currentTimeMillis();
		shadowOf(locations).simulateLocation(fix(46.9480, 7.4474, now));
		ShadowLooper.idleMainLooper();
		assertTrue(clickMenu(activity, 1, showPosition));
		assertTrue(controller.isLockGPSPosition());
		assertEquals(46.9480, panel.getCenter().getWGS84Latitude(), 1e-4);

		// a new fix 2 km north moves the map there
		shadowOf(locations).simulateLocation(fix(46.9660, 7.4474, now + 5000));
		settle(activity);
		assertEquals(controller.getCurrentGPSPosition().getWGS84Latitude(), panel.getCenter().getWGS84Latitude(), 1e-4);
		assertTrue(panel.getCenter().getWGS84Latitude() > 46.950);

		// the compass pointing east turns the map
		SensorEvent gravity = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 0, 0, 9.81f }).build();
		SensorEvent magnetic = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[] { -20, 0, -40 }).build();
		for (int i = 0; i < 20; i++) {
			shadowOf(sensors).sendSensorEventToListeners(gravity);
			shadowOf(sensors).sendSensorEventToListeners(magnetic);
		}
		assertEquals(-90, panel.getMapRotation(), 5);

		// the hardware button unlocks, and the map turns north again
		activity.sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null);
		ShadowLooper.idleMainLooper();
		assertFalse(controller.isLockGPSPosition());
		assertEquals(0, panel.getMapRotation(), 0);
	}

	/** Frames until the tile at the centre is loaded (downloaded or refused); returns it. */
	static CachedObject centreTile(SimpleMapPanel panel) throws Exception {
		for (int i = 0; i < 500; i++) {
			frame(panel);
			CachedObject tile = tileAt(panel, panel.getCenter());
			if (tile != null && tile.isLoadCompleted())
				return tile;
			Thread.sleep(20);
		}
		return null;
	}

	/** The titles of the options menu items in this group, as the menu shows them. */
	static List<String> menuTitles(SwissOnAndroid activity, int group) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onPrepareOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group && menu.getItem(i).hasSubMenu())
				for (int j = 0; j < menu.getItem(i).getSubMenu().size(); j++)
					titles.add(String.valueOf(menu.getItem(i).getSubMenu().getItem(j).getTitle()));
		return titles;
	}

	@Test
	public void switchTheBaseMap() throws Exception {
		SwissOnAndroid activity = AppHost.start().get();
		SimpleMapPanel panel = worldMap(activity);
		// unpaid, the four maps the menu always lists, each at two scales; IGN France and swisstopo sell their tiles, so
		// each of their tiles shows the app's refusal: no IGN subscription, no access to swisstopo's map
		assertEquals(Arrays.asList("IGN France", "OpenStreetMap", "Ordnance Survey GB", "swisstopo"), menuTitles(activity, 3));
		String[] maps = { "IGN France", "swisstopo", "OpenStreetMap", "Ordnance Survey GB" };
		String[] refusals = { activity.getString(R.string.france_nosubscription), activity.getString(R.string.swisstopo_error403), null, null };
		// a map that doesn't cover the view goes to its own place: swisstopo (from the world) to Bern, Great Britain to
		// London
		double[] latitude = { panel.getCenter().getWGS84Latitude(), 46.951, 46.951, 51.51 };
		for (int map = 0; map < 4; map++) {
			assertTrue(clickMenu(activity, 3, maps[map]));
			assertEquals(latitude[map], panel.getCenter().getWGS84Latitude(), 0.01);
			for (int scale = 0; scale < 2; scale++) {
				CachedObject tile = centreTile(panel);
				String name = panel.getMapConfig().getCurrentMap().getMapName();
				assertEquals(name, refusals[map] == null, panel.getMapConfig().isInCache(tile.getKey()));
				if (refusals[map] != null)
					assertTrue(name, tile.getObject().sameAs(panel.getMapConfig().getErrorMap(tile.getKey(), refusals[map])));
				// zoom in to the next scale, or out from the most detailed one
				for (int i = 0; i < 16 && tile.getMapName().equals(panel.getMapConfig().getCurrentMap().getMapName()); i++)
					if (i < 8)
						panel.zoomIn();
					else
						panel.zoomOut();
			}
		}
		// from swisstopo at Bern, inside France's area, IGN France stays there; each of its levels has its own name
		assertTrue(clickMenu(activity, 3, "swisstopo"));
		assertTrue(clickMenu(activity, 3, "IGN France"));
		assertEquals(46.951, panel.getCenter().getWGS84Latitude(), 0.01);
		for (Map level : panel.getMapConfig().getMaps())
			assertSame(level, panel.getMapConfig().getMap(level.getMapName()));

		// a refused tile's answer is read, which frees its connection: after more refused swisstopo tiles than the
		// app's connections (100), the tiles of each new view still load, and so do OpenStreetMap's
		assertTrue(clickMenu(activity, 3, "swisstopo"));
		Set<CacheKey> refused = new HashSet<CacheKey>();
		for (int pan = 0; pan < 80 && refused.size() <= 100; pan++) {
			drag(panel, 800, pan % 2 == 0 ? 1750 : 20, 20, pan % 2 == 0 ? 20 : 1750, 10, 50);
			int loading = 1;
			for (int i = 0; i < 200 && loading > 0; i++) {
				frame(panel);
				loading = 0;
				for (CachedObject tile : panel.getTileLoader().getTileCache().getCacheObjects())
					if (!tile.isLoadCompleted())
						loading++;
					else if (!panel.getMapConfig().isInCache(tile.getKey()))
						refused.add(tile.getKey());
				Thread.sleep(20);
			}
			assertEquals("tiles still loading after " + refused.size() + " refused", 0, loading);
		}
		assertTrue(refused.size() > 100);
		assertTrue(clickMenu(activity, 3, "OpenStreetMap"));
		assertTrue(panel.getMapConfig().isInCache(centreTile(panel).getKey()));
	}

	@Test
	public void workOffline() throws Exception {
		SwissOnAndroid activity = AppHost.start().get();
		SimpleMapPanel panel = worldMap(activity);
		CachedObject tile = centreTile(panel);
		assertTrue(panel.getMapConfig().isInCache(tile.getKey()));

		// the last page of the info panel turns offline
		ViewPager pager = (ViewPager) activity.getSupportActionBar().getCustomView().findViewById(R.id.pager);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		ShadowLooper.idleMainLooper();
		pager.findViewById(R.id.offonlinebutton).performClick();
		assertEquals(activity.getString(R.string.dloaddisabled), ShadowToast.getTextOfLatestToast());

		// a new scale gets no tile; back at the first, the kept tile shows
		panel.zoomIn();
		panel.zoomIn();
		for (int i = 0; i < 50; i++)
			frame(panel);
		tile = tileAt(panel, panel.getCenter());
		assertFalse(tile.isLoadCompleted() || panel.getMapConfig().isInCache(tile.getKey()));
		panel.zoomOut();
		assertTrue(panel.getMapConfig().isInCache(centreTile(panel).getKey()));

		// online again, the tiles are fetched
		pager.findViewById(R.id.offonlinebutton).performClick();
		assertEquals(activity.getString(R.string.dloadenabled), ShadowToast.getTextOfLatestToast());
		panel.zoomIn();
		assertTrue(panel.getMapConfig().isInCache(centreTile(panel).getKey()));
	}

	@Test
	public void searchAPlace() throws Exception {
		ActivityController<SwissOnAndroid> controller = AppHost.start();
		SwissOnAndroid activity = controller.get();
		SimpleMapPanel panel = worldMap(activity);
		ViewPager pager = (ViewPager) activity.getSupportActionBar().getCustomView().findViewById(R.id.pager);
		SearchView search = (SearchView) ((ViewGroup) pager.getChildAt(0).findViewById(R.id.searchframe)).getChildAt(0);
		AutoCompleteTextView text = (AutoCompleteTextView) search.findViewById(R.id.abs__search_src_text);

		// "Gurten" typed: the geocoder's place and Outdooractive's tour
		search.setIconified(false);
		text.setText("Gurten");
		List<String> suggestions = suggestions(text, 2);
		assertTrue(suggestions.toString(), suggestions.contains("Gurten from Wabern"));
		int place = suggestions.indexOf("Gurten from Wabern") == 0 ? 1 : 0;
		assertTrue(suggestions.get(place), suggestions.get(place).startsWith("Gurten"));

		// picking the place moves the map there and marks it
		text.getOnItemClickListener().onItemClick(null, null, place, place);
		controller.newIntent(shadowOf(activity).getNextStartedActivity());
		settle(activity);
		assertEquals(46.919, panel.getCenter().getWGS84Latitude(), 0.002);
		assertEquals(7.439, panel.getCenter().getWGS84Longitude(), 0.002);
		boolean marked = false;
		for (ShapeBase shape : panel.getShapeController().getMapShapeList())
			marked |= shape instanceof IndicatorShape && suggestions.get(place).equals(shape.getName());
		assertTrue(marked);

		// an empty search does nothing
		search.setIconified(false);
		text.setText("");
		assertEquals(0, suggestions(text, 0).size());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** The names the search view suggests, once at least this many came from the searches' servers. */
	private static List<String> suggestions(AutoCompleteTextView text, int least) throws Exception {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 200 && (i < 20 || names.size() < least); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			names.clear();
			for (int row = 0; row < text.getAdapter().getCount(); row++) {
				Cursor cursor = (Cursor) text.getAdapter().getItem(row);
				names.add(cursor.getString(cursor.getColumnIndex("suggest_text_1")));
			}
		}
		return names;
	}

	static Location fix(double lat, double lon, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(5);
		location.setTime(time);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + (time - System.currentTimeMillis()) * 1000000L);
		return location;
	}
}

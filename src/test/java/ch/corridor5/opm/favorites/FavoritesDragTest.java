package ch.corridor5.opm.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import ch.corridor5.opm.menu.DragDropFavoritesActionMode;
import ch.corridor5.opm.menu.ManageFavoritesMenuAction;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectFactory;

import com.actionbarsherlock.view.ActionMode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Dragging a favorite in FavoritesActivity's list to another row stores the new order.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesDragTest {

	@Test
	public void dragReordersStoredFavorites() throws Exception {
		// The factory builds its schema once per process, but each test has a new data directory.
		DbObjectFactory factory = DbObjectFactory.getInstance();
		if (!factory.isInstalled()) {
			Method createDatabase = DbObjectFactory.class.getDeclaredMethod("createDatabase");
			createDatabase.setAccessible(true);
			createDatabase.invoke(factory);
		}
		String[] names = { "A", "B", "C" };
		for (int order = 0; order < names.length; order++) {
			DbObject favorite = new DbObject(DbObject.ObjectType.Favorite);
			favorite.setAttribute(DbObject.Attribute.FavoriteName, names[order]);
			favorite.setAttribute(DbObject.Attribute.FavoriteOrder, order);
			favorite.saveAll();
		}
		waitForStoredOrder("A", "B", "C");

		ActivityController<FavoritesActivity> controller = Robolectric.buildActivity(FavoritesActivity.class).setup();
		FavoritesActivity activity = controller.get();
		DragNDropListView listView = (DragNDropListView) activity.getListView();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, listView.getChildCount());

		// The reorder menu item switches the drag mode on and starts this action mode.
		listView.setDragMode(true);
		ActionMode actionMode = activity.startActionMode(new DragDropFavoritesActionMode(activity));

		// "A" is dragged from the first row down onto the third.
		View first = listView.getChildAt(0);
		View third = listView.getChildAt(2);
		float x = listView.getWidth() / 2f;
		long downTime = SystemClock.uptimeMillis();
		float startY = first.getTop() + first.getHeight() / 2f;
		float endY = third.getTop() + third.getHeight() / 2f;
		listView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, startY, 0));
		assertEquals(View.INVISIBLE, first.getVisibility());
		for (int step = 1; step <= 4; step++) {
			listView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + step * 20, MotionEvent.ACTION_MOVE, x,
					startY + (endY - startY) * step / 4, 0));
		}
		listView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 100, MotionEvent.ACTION_UP, x, endY, 0));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.VISIBLE, first.getVisibility());
		assertEquals("B", ((DbObject) listView.getItemAtPosition(0)).getAttributeValue(DbObject.Attribute.FavoriteName, ""));
		assertEquals("A", ((DbObject) listView.getItemAtPosition(2)).getAttributeValue(DbObject.Attribute.FavoriteName, ""));

		// "Done" ends the drag mode; finishing twice does no harm.
		actionMode.finish();
		actionMode.finish();
		assertFalse(listView.isDragMode());

		// Leaving the screen stores the order.
		controller.pause().stop().destroy();
		waitForStoredOrder("B", "C", "A");
	}

	private static void waitForStoredOrder(String... expected) throws Exception {
		List<String> stored = null;
		for (int attempt = 0; attempt < 100; attempt++) {
			List<DbObject> favorites = ManageFavoritesMenuAction.sortFavoritesByOrder(
					DbObjectFactory.getInstance().getDbObjects(DbObject.ObjectType.Favorite));
			stored = new ArrayList<String>();
			for (DbObject favorite : favorites) {
				stored.add(favorite.getAttributeValue(DbObject.Attribute.FavoriteName, ""));
			}
			if (DbObjectFactory.getInstance().getPendingUpdatesCount() == 0 && stored.equals(Arrays.asList(expected))) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue("stored order " + stored, false);
	}
}

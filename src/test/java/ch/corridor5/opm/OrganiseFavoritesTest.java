/*
 * One test saves three favourites and opens FavoritesActivity from the drawer's first row. It
 * renames one favourite, deletes another and drags the remaining first row below the second. It
 * then hands the screen's result back to the map and checks the names and order in the favourites
 * menu. The helpers find action buttons by title in the view tree, tap list rows and confirm the
 * latest dialog, and each one idles the main looper so posted UI work finishes before the next
 * step.
 */
package ch.corridor5.opm;

import static ch.corridor5.opm.FavoritesTest.saveFavorite;
import static ch.corridor5.opm.MapJobsTest.menuTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ActionMenuItemView;

import ch.corridor5.opm.favorites.FavoritesActivity;

/** Organise the favourites in FavoritesActivity, opened from the drawer: reorder by dragging, rename, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrganiseFavoritesTest {

	/** A tap on the action bar's (or action mode's) button with this title. */
	private static void clickActionItem(Activity activity, String title) {
		// Idling first lets an action bar or action mode that was just started lay out its buttons
		// before they are searched.
		ShadowLooper.idleMainLooper();
		View button = find(activity.getWindow().getDecorView(), title);
		assertTrue(title, button != null);
		button.performClick();
		ShadowLooper.idleMainLooper();
	}

	private static View find(View view, String title) {
		// Only a shown button counts, so an item with the same title in a hidden bar or overflow
		// is skipped.
		if (view instanceof ActionMenuItemView && view.isShown() && title.equals(String.valueOf(((ActionMenuItemView) view).getItemData().getTitle())))
			return view;
		// The search is depth-first over the children, returning the first match in child order.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (find(((ViewGroup) view).getChildAt(i), title) != null)
				return find(((ViewGroup) view).getChildAt(i), title);
		return null;
	}

	private static void tapRow(ListView list, int row) {
		// Passes the row's view and the adapter's id, so click listeners get the same arguments as
		// from a real tap.
		list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
		ShadowLooper.idleMainLooper();
	}

	private static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A null text confirms without typing, as used for the delete confirmation.
		if (text != null)
			((EditText) dialog.findViewById(R.id.enteredtext)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void reorderRenameAndDeleteFavorites() throws Exception {
		ActivityController<SwissOnAndroid> main = AppHost.start();
		SwissOnAndroid activity = main.get();
		for (String name : new String[] { "Aare", "Bundeshaus", "Gurten" })
			saveFavorite(activity, name);

		// the drawer's first entry opens the favourites
		ListView drawer = (ListView) activity.findViewById(R.id.drawerlist);
		drawer.performItemClick(drawer.getChildAt(0), 0, 0);
		// Taken off the queue of activities started for a result, so the request code and intent
		// can be checked and then reused.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SwissOnAndroid.REQCODE_FAVORITES, started.requestCode);
		// setup() runs the activity through create, start and resume with the intent the main
		// screen sent.
		ActivityController<FavoritesActivity> favorites = Robolectric.buildActivity(FavoritesActivity.class, started.intent).setup();
		FavoritesActivity screen = favorites.get();
		ListView list = screen.getListView();
		ShadowLooper.idleMainLooper();
		assertEquals(3, list.getChildCount());

		// "Bundeshaus" renamed, "Gurten" deleted
		tapRow(list, 1);
		clickActionItem(screen, screen.getString(R.string.rename_fav));
		answer("Federal palace");
		// Row 2 is "Gurten", which is deleted after its confirmation dialog.
		tapRow(list, 2);
		clickActionItem(screen, screen.getString(R.string.deletebutton));
		answer(null);
		assertEquals(2, list.getChildCount());

		// "Reorder", then "Aare" dragged from the first row onto the second, and done
		clickActionItem(screen, screen.getString(R.string.reorder_fav));
		View first = list.getChildAt(0);
		// x is the list's middle; y0 and y1 are the vertical centres of rows 0 and 1.
		float x = list.getWidth() / 2f, y0 = first.getTop() + first.getHeight() / 2f;
		float y1 = list.getChildAt(1).getTop() + list.getChildAt(1).getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y0, 0));
		// Pressing a row in reorder mode hides it, leaving a gap where the drag started.
		assertEquals(View.INVISIBLE, first.getVisibility());
		// Four moves 20 ms apart; for example, step 2 is halfway between y0 and y1.
		for (int step = 1; step <= 4; step++)
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * step / 4, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y1, 0));
		// The action mode's close button is looked up by the platform's id name, and tapping it
		// ends reordering.
		screen.findViewById(screen.getResources().getIdentifier("action_mode_close_button", "id", "android")).performClick();
		ShadowLooper.idleMainLooper();

		// back: the map's favourites menu shows the new names in the new order
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		favorites.pause().stop().destroy();
		// Delivers the favourites screen's result to the main activity under the same intent.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		// Resuming the main activity lets it rebuild its menu from the changed favourites.
		main.pause().resume();
		// Menu 8 starts with the "new favourite" entry, then the renamed row and then "Aare",
		// which the drag moved down.
		assertEquals(Arrays.asList(activity.getString(R.string.new_fav), "Federal palace", "Aare"), menuTitles(activity, 8));
	}
}

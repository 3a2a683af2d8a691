/*
 * Checks that a favourite stores the whole view and brings it back: the base map, the zoom scale,
 * the centre and the shape layers. The test first sets up a distinct view and records its map
 * name, scale and centre. It then saves that view through the favourites menu (group 8) and moves
 * away on another map with other layers. Finally it picks the favourite's name from the same menu
 * and compares every recorded value.
 */
package ch.corridor5.opm;

import static ch.corridor5.opm.MapJobsTest.clickMenu;
import static ch.corridor5.opm.MapJobsTest.drag;
import static ch.corridor5.opm.MapJobsTest.menuTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.shapelayers.ShapeLayer;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

/** Favourites: the view saved under a name from the favourites menu, and restored from it later. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesTest {

	/** "New favorite" from the favourites menu, the name typed into its dialog and OK; waits until it is stored. */
	static void saveFavorite(SwissOnAndroid activity, String name) throws Exception {
		// The dialog must be fetched right after this click, since getLatestAlertDialog returns
		// whatever dialog was opened last.
		assertTrue(clickMenu(activity, 8, activity.getString(R.string.new_fav)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.enteredtext)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the OK click posted to the main thread, so the store request exists before
		// the wait below.
		ShadowLooper.idleMainLooper();
		// Waits for the background store to drain, for at most 100 polls of 50 ms (5 s); the menu
		// check after saving depends on it.
		for (int i = 0; i < 100 && DbObjectFactory.getInstance().getPendingUpdatesCount() > 0; i++)
			Thread.sleep(50);
	}

	/**
	 * Layer names in the shape controller's order, so a list comparison also checks their order.
	 */
	private static List<String> layers(SimpleMapPanel panel) {
		List<String> names = new ArrayList<String>();
		for (ShapeLayer layer : panel.getShapeController().getShapeLayers())
			names.add(layer.getName());
		return names;
	}

	@Test
	public void saveAndRestoreAView() throws Exception {
		SwissOnAndroid activity = AppHost.start().get();
		SimpleMapPanel panel = activity.getPanelController().getPanel();
		for (int i = 0; i < 19; i++)
			panel.zoomIn();
		clickMenu(activity, 4, "Wikipedia");
		String map = panel.getMapConfig().getCurrentMap().getMapName();
		float scale = panel.getScale();
		// Kept as a MapPosition of its own and compared after the map has moved away.
		MapPosition centre = new MapPosition(panel.getCenter());
		saveFavorite(activity, "Bern old town");
		// The favourites submenu lists its "new favourite" entry first, then each saved name.
		assertEquals(Arrays.asList(activity.getString(R.string.new_fav), "Bern old town"), menuTitles(activity, 8));

		// elsewhere, on another map with other layers
		drag(panel, 400, 1200, 400, 600, 10, 50);
		clickMenu(activity, 3, "swisstopo");
		clickMenu(activity, 4, "Wikipedia");
		clickMenu(activity, 4, "hikr.org summits");

		clickMenu(activity, 8, "Bern old town");
		assertEquals(map, panel.getMapConfig().getCurrentMap().getMapName());
		// Tolerances: 1e-3 on the zoom scale, 1e-5 degrees (about a metre) on the centre.
		assertEquals(scale, panel.getScale(), 1e-3);
		assertEquals(centre.getWGS84Latitude(), panel.getCenter().getWGS84Latitude(), 1e-5);
		assertEquals(centre.getWGS84Longitude(), panel.getCenter().getWGS84Longitude(), 1e-5);
		assertEquals(Arrays.asList("My shapes", "Wikipedia"), layers(panel));
	}
}

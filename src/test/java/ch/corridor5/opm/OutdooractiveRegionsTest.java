/*
 * Marks a region as bought through AppHost, starts the activity, and checks that menu 3 gains the
 * region's map and menu 4 gains its trail layers. The test then picks that map and zooms in until
 * the map-scale-to-panel-scale ratio is at most 100000. It takes the cached tile under the centre,
 * switches on the hiking trails, and drives frames until that tile carries the layer's tag. Last,
 * it looks for an .opm file in the cache's "wanderwege" folder.
 */
package ch.corridor5.opm;

import static ch.corridor5.opm.MapJobsTest.centreTile;
import static ch.corridor5.opm.MapJobsTest.clickMenu;
import static ch.corridor5.opm.MapJobsTest.frame;
import static ch.corridor5.opm.MapJobsTest.menuTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ch.corridor5.opm.utilities.CachedObject;
import ch.corridor5.opm.utilities.PersistentMapCache;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

/** A bought Outdooractive region: its map in the "Maps" menu and its trail layers in "Layers". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutdooractiveRegionsTest {

	@Test
	public void boughtGermanyAddsItsMapAndTrails() throws Exception {
		// Registered before start() so that the activity starts with the purchase already in
		// place.
		AppHost.buy("ch.corridor5.opm.inapp.germany");
		SwissOnAndroid activity = AppHost.start().get();
		SimpleMapPanel panel = activity.getPanelController().getPanel();
		// The whole list must match, order included, while menu 4 below is only checked for
		// containment.
		assertEquals(Arrays.asList("Germany (Alpstein)", "IGN France", "OpenStreetMap", "Ordnance Survey GB", "swisstopo"),
				menuTitles(activity, 3));
		assertTrue(menuTitles(activity, 4).containsAll(Arrays.asList("outdooractive cycle routes", "outdooractive hiking trails",
				"outdooractive Transalp MTB")));

		// the Germany map goes to Berlin and draws its tiles there
		assertTrue(clickMenu(activity, 3, "Germany (Alpstein)"));
		// A tolerance of 0.01 degrees of latitude, about 1.1 km.
		assertEquals(52.52, panel.getCenter().getWGS84Latitude(), 0.01);
		while (panel.getMapConfig().getCurrentMap().getMapScale() / panel.getScale() > 100000)
			panel.zoomIn();
		// The tile must be in the cache before the layer goes on, so the tag check below reads
		// this same object.
		CachedObject tile = centreTile(panel);
		assertTrue(panel.getMapConfig().isInCache(tile.getKey()));

		// the hiking trails are fetched and drawn onto the map's tiles
		clickMenu(activity, 4, "outdooractive hiking trails");
		// Each pass draws a frame and sleeps 20 ms, at most 300 times: about 6 s plus drawing
		// time.
		for (int i = 0; i < 300 && !tile.isTagSet("outdooractive hiking trails"); i++) {
			frame(panel);
			Thread.sleep(20);
		}
		assertTrue(tile.isTagSet("outdooractive hiking trails"));
		// Try-with-resources closes the Files.walk stream and its directory handles; walk throws
		// if the folder was never made.
		try (Stream<Path> overlays = Files.walk(Paths.get(Settings.dataDirectory + PersistentMapCache.CACHE_DIR, "wanderwege"))) {
			assertTrue(overlays.anyMatch(path -> path.toString().endsWith(".opm")));
		}
	}
}

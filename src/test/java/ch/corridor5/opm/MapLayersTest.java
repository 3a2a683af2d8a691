package ch.corridor5.opm;

import static ch.corridor5.opm.MapJobsTest.clickMenu;
import static ch.corridor5.opm.MapJobsTest.frame;
import static ch.corridor5.opm.MapJobsTest.menuTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.database.sqlite.SQLiteDatabase;

import ch.corridor5.opm.hikr.HikrShape;
import ch.corridor5.opm.mapoverlay.DefaultMapOverlayRegistrator;
import ch.corridor5.opm.mapoverlay.MapOverlayManager;
import ch.corridor5.opm.mapoverlay.MapOverlayRegistrator;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.outdooractive.shapelayer.OutdoorActiveTourShape;
import ch.corridor5.opm.shapelayers.ShapeLayerManager;
import ch.corridor5.opm.shapelayers.ShapeLayerRegistrator;
import ch.corridor5.opm.trails.ch.SchweizMobilShape;
import ch.corridor5.opm.trails.ch.ShapeTrail;
import ch.corridor5.opm.trails.ch.TrailLayer;
import ch.corridor5.opm.trails.ch.TrailsChDbFactory;
import ch.corridor5.opm.view.controls.SimpleMapPanel;
import ch.corridor5.opm.view.shapes.ShapeBase;
import ch.corridor5.opm.view.shapes.ShapeWaypoint;
import ch.corridor5.opm.wikipedia.ShapeWikipedia;
import ch.corridor5.opm.wikipedia.WikipediaLayer;

import standin.plugin.PluginAppStandIn;

/** The "Layers" menu: each layer drawn on the map near Bern. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapLayersTest {

	@Test
	public void layersFromTheMenu() throws Exception {
		SwissOnAndroid activity = AppHost.start().get();
		SimpleMapPanel panel = activity.getPanelController().getPanel();
		while (panel.getMapConfig().getCurrentMap().getMapScale() / panel.getScale() > 50000)
			panel.zoomIn();
		// unpaid, the Outdooractive trail layers are not offered
		assertEquals(Arrays.asList("hikr.org summits", "My shapes", "outdooractive tours", "SchweizMobil", "Swiss hiking trails",
				"Wikipedia"), menuTitles(activity, 4));

		// my shapes (on from the start): a waypoint saved shows, and goes and comes with the layer
		panel.getShapeController().addWaypoint(new MapPosition(panel.getCenter()), "Bundeshaus");
		assertTrue(shown(panel, ShapeWaypoint.class));
		clickMenu(activity, 4, "My shapes");
		assertFalse(shown(panel, ShapeWaypoint.class));
		clickMenu(activity, 4, "My shapes");
		assertTrue(shown(panel, ShapeWaypoint.class));

		// the Swiss trails and SchweizMobil routes of trailsch.db, here one of each on the kilometre at the centre
		String tile = TrailLayer.getTileID(panel.getCenter().transformTo(MapPosition.CoordinateSystem.LV03).getX(),
				panel.getCenter().transformTo(MapPosition.CoordinateSystem.LV03).getY());
		SQLiteDatabase trails = TrailsChDbFactory.getInstance().getDatabase(SQLiteDatabase.OPEN_READWRITE);
		trails.execSQL("INSERT INTO Tiles VALUES (?, ?, '', '')", new Object[] { tile, "600100,200100,600500,200400,600900,200900" });
		trails.execSQL("INSERT INTO SchweizMobil VALUES (?, '', '', '', '', ?)", new Object[] { tile, "5,Aare way,n,Wanderland,600100,200900,600900,200100" });
		TrailsChDbFactory.getInstance().close(trails);
		clickMenu(activity, 4, "Swiss hiking trails");
		clickMenu(activity, 4, "SchweizMobil");
		assertTrue(shown(panel, ShapeTrail.class));
		assertTrue(shown(panel, SchweizMobilShape.class));

		// Wikipedia articles, hikr summits and Outdooractive tours from their servers, on the Gurten south of Bern
		while (panel.getCenter().getWGS84Latitude() > 46.925)
			MapJobsTest.drag(panel, 400, 1200, 400, 700, 10, 50);
		clickMenu(activity, 4, "Wikipedia");
		clickMenu(activity, 4, "hikr.org summits");
		clickMenu(activity, 4, "outdooractive tours");
		assertTrue(shown(panel, ShapeWikipedia.class));
		assertTrue(shown(panel, HikrShape.class));
		assertTrue(shown(panel, OutdoorActiveTourShape.class));
	}

	/**
	 * Two layers or two overlays of the same name but with their own ids, as two plugins may
	 * register them, are both listed for the menu.
	 */
	@Test
	public void layersOfTheSameName() throws Exception {
		AppHost.start();
		ShapeLayerManager layers = ShapeLayerManager.getInstance();
		MapOverlayManager overlays = MapOverlayManager.getInstance();
		ShapeLayerRegistrator[] layersBefore = layers.getRegistrars();
		MapOverlayRegistrator[] overlaysBefore = overlays.getRegistrars();
		try {
			ShapeLayerRegistrator wikipedia = layers.getRegistrar(ShapeLayerManager.LAYERID_WIKIPEDIA);
			ShapeLayerRegistrator otherWikipedia = new ShapeLayerManager.DefaultRegistrator(9201, wikipedia.getLayerName(), WikipediaLayer.class);
			layers.addRegistrar(otherWikipedia);
			MapOverlayRegistrator grid = new DefaultMapOverlayRegistrator(9301, "Grid", PluginAppStandIn.GridOverlay.class);
			MapOverlayRegistrator otherGrid = new DefaultMapOverlayRegistrator(9302, "Grid", PluginAppStandIn.GridOverlay.class);
			overlays.addRegistrar(grid);
			overlays.addRegistrar(otherGrid);

			assertTrue(Arrays.asList(layers.getRegistrars()).containsAll(Arrays.asList(wikipedia, otherWikipedia)));
			assertTrue(Arrays.asList(overlays.getRegistrars()).containsAll(Arrays.asList(grid, otherGrid)));
		} finally {
			layers.clear();
			for (ShapeLayerRegistrator registrator : layersBefore)
				layers.addRegistrar(registrator);
			overlays.clear();
			for (MapOverlayRegistrator registrator : overlaysBefore)
				overlays.addRegistrar(registrator);
		}
	}

	/** Frames until a shape of this class is on the map, for a few seconds; whether one is. */
	static boolean shown(SimpleMapPanel panel, Class<? extends ShapeBase> shapeClass) throws Exception {
		for (int i = 0; i < 400; i++) {
			frame(panel);
			for (ShapeBase shape : panel.getShapeController().getMapShapeList())
				if (shapeClass.isInstance(shape))
					return true;
			Thread.sleep(20);
		}
		return false;
	}
}

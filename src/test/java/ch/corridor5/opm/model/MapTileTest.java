package ch.corridor5.opm.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.corridor5.opm.model.MapPosition.CoordinateSystem;
import ch.corridor5.opm.model.ordnancesurvey.OrdnanceSurveyMap25;
import ch.corridor5.opm.model.ordnancesurvey.OrdnanceSurveyMap250;
import ch.corridor5.opm.model.swisstopo.SwisstopoMap;
import ch.corridor5.opm.model.swisstopo.SwisstopoMap1000;
import ch.corridor5.opm.model.swisstopo.SwisstopoMap25;
import ch.corridor5.opm.utilities.CacheKey;

/**
 * Tile keys, cache paths and tile URLs of a Swiss and a British position at two scales, found the
 * way the map panel finds them (snap to the tile grid, then ask for the key), and the swisstopo
 * sheet and region statics. (Robolectric because the maps read Settings.)
 */
@RunWith(RobolectricTestRunner.class)
public class MapTileTest {

	private static CacheKey keyFor(Map map, MapPosition p) throws MapNotFoundException {
		return map.getKeyforCoordinates(new MapPosition(p.getCartesianSystem(),
				map.getClosestMapX(p.getX()), map.getClosestMapY(p.getY())));
	}

	/** Bern, Bundesplatz: LV03 600437/199650 */
	@Test
	public void swisstopoTiles() throws Exception {
		MapPosition bern = new MapPosition(CoordinateSystem.LV03, 600437, 199650);

		// 1 km tiles from 420000/30000: column 180, row 169
		Map map25 = new SwisstopoMap25();
		CacheKey key = keyFor(map25, bern);
		assertEquals("22/180/169.opm", map25.getCacheLocationForMap(key));
		assertEquals("http://tilehost.example/outdoor-atlas/swisstopo/22/180/169", map25.getRemoteLocationForMap(key));

		// 40 km tiles from 420000/30000: 580000/190000 is column 4, row 4
		Map map1000 = new SwisstopoMap1000();
		key = keyFor(map1000, bern);
		assertEquals(580000, key.getPosition().getX(), 0);
		assertEquals(190000, key.getPosition().getY(), 0);
		assertEquals("http://tilehost.example/outdoor-atlas/swisstopo/17/4/4", map1000.getRemoteLocationForMap(key));
	}

	@Test(expected = MapNotFoundException.class)
	public void outsideSwitzerlandHasNoKey() throws Exception {
		new SwisstopoMap25().getKeyforCoordinates(new MapPosition(CoordinateSystem.LV03, 400000, 200000));
	}

	/** The warp point of the GB map, London at 51.50939°N 0.11832°W, is at OSGrid 530681/180618. */
	@Test
	public void ordnanceSurveyTiles() throws Exception {
		MapPosition london = new MapPosition(CoordinateSystem.WGS84, -0.11832, 51.50939);
		london.switchToCartesianSystem(CoordinateSystem.OSGrid);

		Map map25 = new OrdnanceSurveyMap25();
		CacheKey key = keyFor(map25, london);
		assertEquals("25/530/180.opm", map25.getCacheLocationForMap(key));
		assertEquals("http://tilehost.example/outdoor-atlas/GB/25/530/180", map25.getRemoteLocationForMap(key));

		Map map250 = new OrdnanceSurveyMap250();
		key = keyFor(map250, london);
		assertEquals("http://tilehost.example/outdoor-atlas/GB/250/53/18", map250.getRemoteLocationForMap(key));
	}

	/** LK25 sheet 1166 Bern covers 585000..602500 / 194000..206000; LK50 sheet 243 Bern holds 1166, 1167, 1186, 1187. */
	@Test
	public void swisstopoSheetsAndRegions() {
		// MapArea copies its corners through WGS84, which the approximate LV03 formulas return to
		// within a metre.
		MapArea bern = SwisstopoMap.getAreaForBlatt("1166");
		assertEquals(585000, bern.getX(), 1);
		assertEquals(194000, bern.getY(), 1);
		assertEquals(17500, bern.getDimensionX(), 1);
		assertEquals(12000, bern.getDimensionY(), 1);

		int regionId = SwisstopoMap.getRegionId("ch.corridor5.opm.inapp.swissmap.region243");
		assertEquals("[1166, 1167, 1186, 1187]", java.util.Arrays.toString(SwisstopoMap.mRegionDefinition[regionId]));
		assertEquals(-1, SwisstopoMap.getRegionId("ch.corridor5.opm.inapp.swissmap.blatt"));
	}
}

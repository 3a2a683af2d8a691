package ch.corridor5.opm.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.corridor5.opm.model.MapPosition.CoordinateSystem;
import ch.corridor5.opm.model.swisstopo.SwisstopoMap1000;
import ch.corridor5.opm.model.swisstopo.SwisstopoMap25;
import ch.corridor5.opm.utilities.CacheKey;

/**
 * Tile keys, cache paths and tile URLs of a Swiss position at two scales, found the way the map
 * panel finds them (snap to the tile grid, then ask for the key), and no key outside the map.
 * (Robolectric because the maps read Settings.)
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
}

package ch.corridor5.opm.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.corridor5.opm.model.MapPosition.CoordinatePart;
import ch.corridor5.opm.model.MapPosition.CoordinateSystem;
import ch.corridor5.opm.utilities.Settings;

/**
 * A position entered in each coordinate system of the waypoint editor, built the way its input
 * handler builds it, gives the published WGS84 position, and that WGS84 position gives the
 * entered coordinates back. (Robolectric because MapPosition reads Settings.)
 */
@RunWith(RobolectricTestRunner.class)
public class CoordinateSystemsTest {

	/** 0.1 arc second, the precision of swisstopo's reference point */
	private static final double TENTH_SECOND = 0.1 / 3600;

	/** About 1 cm in degrees */
	private static final double CENTIMETER_DEG = 1e-7;

	private static double deg(int d, int m, double s) {
		return d + m / 60.0 + s / 3600.0;
	}

	private static void assertWGS84(double lon, double lat, MapPosition p, double tolerance) {
		assertEquals("longitude", lon, p.getWGS84Longitude(), tolerance);
		assertEquals("latitude", lat, p.getWGS84Latitude(), tolerance);
	}

	private static MapPosition fromWGS84(double lon, double lat, CoordinateSystem system) {
		MapPosition p = new MapPosition(CoordinateSystem.WGS84, lon, lat);
		p.switchToCartesianSystem(system);
		return p;
	}

	/**
	 * swisstopo: the old observatory of Bern, origin of LV03, 600000/200000 =
	 * 46°57'3.9"N 7°26'19.1"E. The approximate formulas of swisstopo are good to about 1 m.
	 */
	@Test
	public void lv03() {
		assertWGS84(deg(7, 26, 19.1), deg(46, 57, 3.9), new MapPosition(CoordinateSystem.LV03, 600000, 200000), TENTH_SECOND);

		MapPosition back = fromWGS84(deg(7, 26, 19.1), deg(46, 57, 3.9), CoordinateSystem.LV03);
		assertEquals(600000, back.getX(), 1);
		assertEquals(200000, back.getY(), 1);
	}

	/**
	 * Wikipedia, "Universal Transverse Mercator coordinate system": the CN Tower,
	 * 43°38'33.24"N 79°23'13.7"W, is at 630084 m E, 4833438 m N in zone 17T (whole metres).
	 */
	@Test
	public void utm() {
		double lon = -deg(79, 23, 13.7), lat = deg(43, 38, 33.24);

		// As UTMInputHandler: band = letter - 'A'
		MapPosition entered = new MapPosition(CoordinateSystem.UTM, 630084, 4833438, 17, 'T' - 'A');
		assertWGS84(lon, lat, entered, 1.5e-5);

		MapPosition back = fromWGS84(lon, lat, CoordinateSystem.UTM);
		assertEquals(630084, back.getX(), 1);
		assertEquals(4833438, back.getY(), 1);
		assertEquals(17, back.getUTMZone());
		assertEquals("T", back.getUTMBand());
	}

	/**
	 * The southern hemisphere uses a 10000000 m false northing: the equator seen from the south
	 * (band M) and from the north (band N) is the same line.
	 */
	@Test
	public void utmSouthernHemisphere() {
		MapPosition south = new MapPosition(CoordinateSystem.UTM, 500000, 10000000, 33, 'M' - 'A');
		assertWGS84(15, 0, south, CENTIMETER_DEG);

		MapPosition back = fromWGS84(15, -30, CoordinateSystem.UTM);
		assertEquals("J", back.getUTMBand());
		assertWGS84(15, -30, new MapPosition(CoordinateSystem.UTM, back.getX(), back.getY(), back.getUTMZone(), 'J' - 'A'), CENTIMETER_DEG);
	}

	/**
	 * Ordnance Survey, "A guide to coordinate systems in Great Britain", worked example:
	 * TG 51409.903 13177.270 = OSGB36 52°39'27.2531"N 1°43'4.5177"E, which OS's published
	 * Helmert transformation puts at WGS84 52°39'28.723"N 1°42'57.787"E (given to 3 cm). The
	 * converter has to match that transformation to 10 cm.
	 */
	@Test
	public void osGrid() {
		double lon = deg(1, 42, 57.787), lat = deg(52, 39, 28.723);

		// As OSGridInputHandler: grid square plus the digits within it
		double[] grid = OSGB36vsWGS84Converter.getOSGB36ForOSGrid("TG", 51409.903, 13177.270);
		MapPosition entered = new MapPosition(CoordinateSystem.OSGrid, grid[0], grid[1]);
		assertWGS84(lon, lat, entered, 1e-6);

		MapPosition back = fromWGS84(lon, lat, CoordinateSystem.OSGrid);
		assertEquals("TG", OSGB36vsWGS84Converter.getGridSquare(back.getX(), back.getY()));
		assertEquals(651409.903, back.getX(), 0.1);
		assertEquals(313177.270, back.getY(), 0.1);
	}

	/**
	 * ETRS-TM35FIN (JHS 154; UTM zone 35 on GRS80): 60°N 27°E on the central meridian is
	 * N 6651411.190, E 500000; 60°N 24°E is N 6655205.484, E 332705.179.
	 */
	@Test
	public void tm35fin() {
		assertWGS84(27, 60, new MapPosition(CoordinateSystem.TM35FIN, 500000, 6651411.190), CENTIMETER_DEG);
		assertWGS84(24, 60, new MapPosition(CoordinateSystem.TM35FIN, 332705.179, 6655205.484), CENTIMETER_DEG);

		MapPosition back = fromWGS84(24, 60, CoordinateSystem.TM35FIN);
		assertEquals(332705.179, back.getX(), 0.01);
		assertEquals(6655205.484, back.getY(), 0.01);
	}

	/**
	 * In decimal degrees a position west and south, Rio de Janeiro at 22.9068°S 43.1729°W, shows
	 * its hemispheres as W and S before the plain degrees, without a minus sign.
	 */
	@Test
	public void decimalDegreesWestAndSouth() {
		int format = Settings.wgs84DisplayFormat;
		Settings.wgs84DisplayFormat = 1;
		try {
			MapPosition rio = new MapPosition(CoordinateSystem.WGS84, -43.1729, -22.9068);
			assertEquals(String.format("W %3.6f°", 43.1729), rio.toWGS84String(CoordinatePart.X));
			assertEquals(String.format("S %3.6f°", 22.9068), rio.toWGS84String(CoordinatePart.Y));
		} finally {
			Settings.wgs84DisplayFormat = format;
		}
	}
}

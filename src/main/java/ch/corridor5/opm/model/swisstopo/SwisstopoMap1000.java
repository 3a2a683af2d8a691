/*
 * Describes the level with the largest tiles among the sibling classes: 40000 m in 400 pixels, or
 * 100 m per pixel. Unlike the other levels, its border constants are public. Its vertex arrays
 * hold four points paired by index, (480000, 302000), (865000, 302000), (865000, 62000) and
 * (480000, 62000), which form a plain rectangle. It takes slot 0 of the name table and folder
 * "17/", the first entry in both sequences.
 */
package ch.corridor5.opm.model.swisstopo;

import ch.corridor5.opm.utilities.Settings;

public class SwisstopoMap1000 extends SwisstopoMap {

	public final static int MAPBORDER_MIN_X = 420000;

	public final static int MAPBORDER_MIN_Y = 30000;

	public final static int MAPBORDER_MAX_X = 865000;

	public final static int MAPBORDER_MAX_Y = 330000;

	private final static int MAPSIZE_X_PIXEL = 400;

	private final static int MAPSIZE_Y_PIXEL = 400;

	private final static int MAPSIZE_X_METER = 40000;

	private final static int MAPSIZE_Y_METER = 40000;

	/** X coordinates for every polygon vertex */
	public static long[] mPolygon1000X = new long[] {
	480000,
			865000,
			865000,
			480000 };

	/** Y coordinates for every polygon vertex */
	public static long[] mPolygon1000Y = new long[] {
	302000,
			302000,
			62000,
			62000 };

	private double mapScale = 0;

	public SwisstopoMap1000() {
		// 40000 / 400 = 100 exactly, so mapScale is 100 * 10000 = 1000000 times mapDpiCorrection,
		// fixed when the object is built.
		this.mapScale = (float) Settings.mapDpiCorrection * (float) (MAPSIZE_X_METER / MAPSIZE_X_PIXEL) * 10000f;
	}

	public String getMapName() {
		return SwisstopoMapConfigurator.SCALENAMES[0];
	}

	public String getMapFolder() {
		return "17/";
	}

	public boolean isAvailable() {
		return true;
	}

	public long getMapBorderMinX() {
		return MAPBORDER_MIN_X;
	}

	public long getMapBorderMinY() {
		return MAPBORDER_MIN_Y;
	}

	public long getMapBorderMaxX() {
		return MAPBORDER_MAX_X;
	}

	public long getMapBorderMaxY() {
		return MAPBORDER_MAX_Y;
	}

	public double getMapSizeXInMeters() {
		return MAPSIZE_X_METER;
	}

	public double getMapSizeYInMeters() {
		return MAPSIZE_Y_METER;
	}

	public double getPixelPerMeterX() {
		// 400.0 / 40000 = 0.01 pixels per meter. The double cast is needed because int division
		// would return 0.
		return (double) MAPSIZE_X_PIXEL / MAPSIZE_X_METER;
	}

	public double getPixelPerMeterY() {
		return (double) MAPSIZE_Y_PIXEL / MAPSIZE_Y_METER;
	}

	public double getMeterPerPixelX() {
		// Int division 40000 / 400 is exact at 100, then widened to double.
		return MAPSIZE_X_METER / MAPSIZE_X_PIXEL;
	}

	public double getMeterPerPixelY() {
		return MAPSIZE_Y_METER / MAPSIZE_Y_PIXEL;
	}

	public int getMapSizeXInPixels() {
		return SwisstopoMap1000.MAPSIZE_X_PIXEL;
	}

	public int getMapSizeYInPixels() {
		return SwisstopoMap1000.MAPSIZE_Y_PIXEL;
	}

	public double getMapScale() {
		return mapScale;
	}
}

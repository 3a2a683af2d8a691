/*
 * Describes a map level with 20000 m tiles drawn at 400 pixels, or 50 m per pixel. The constants
 * fix the geometry, and the constructor computes the scale once from the DPI correction setting.
 * Its four-vertex polygon, paired by index, is the same rectangle as the 1000 level's: x 480000 to
 * 865000 and y 62000 to 302000. Its border reaches y 322000. It takes name slot 1 and folder
 * "18/", second in both sequences.
 */
package ch.corridor5.opm.model.swisstopo;

import ch.corridor5.opm.utilities.Settings;

public class SwisstopoMap500 extends SwisstopoMap {

	private final static int MAPBORDER_MIN_X = 420000;

	private final static int MAPBORDER_MIN_Y = 30000;

	private final static int MAPBORDER_MAX_X = 865000;

	private final static int MAPBORDER_MAX_Y = 322000;

	private final static int MAPSIZE_X_PIXEL = 400;

	private final static int MAPSIZE_Y_PIXEL = 400;

	private final static int MAPSIZE_X_METER = 20000;

	private final static int MAPSIZE_Y_METER = 20000;

	/** X coordinates for every polygon vertex */
	public static long[] mPolygon500X = new long[] {
	480000, 865000, 865000, 480000 };

	/** Y coordinates for every polygon vertex */
	public static long[] mPolygon500Y = new long[] {
	302000, 302000, 62000, 62000 };

	private double mapScale = 0;

	public SwisstopoMap500() {
		// 20000 / 400 = 50 exactly, so the scale is 50 * 10000 = 500000 times mapDpiCorrection,
		// read once at construction.
		this.mapScale = (float) Settings.mapDpiCorrection * (float) (MAPSIZE_X_METER / MAPSIZE_X_PIXEL) * 10000f;
	}

	public String getMapName() {
		return SwisstopoMapConfigurator.SCALENAMES[1];
	}

	public String getMapFolder() {
		return "18/";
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
		return SwisstopoMap500.MAPSIZE_X_METER;
	}

	public double getMapSizeYInMeters() {
		return SwisstopoMap500.MAPSIZE_Y_METER;
	}

	public double getPixelPerMeterX() {
		// 400.0 / 20000 = 0.02 pixels per meter. The double cast is needed because int division
		// would yield 0.
		return (double) SwisstopoMap500.MAPSIZE_X_PIXEL / SwisstopoMap500.MAPSIZE_X_METER;
	}

	public double getPixelPerMeterY() {
		return (double) SwisstopoMap500.MAPSIZE_Y_PIXEL / SwisstopoMap500.MAPSIZE_Y_METER;
	}

	public double getMeterPerPixelX() {
		// Int division 20000 / 400 is exact at 50, then widened to double.
		return SwisstopoMap500.MAPSIZE_X_METER / SwisstopoMap500.MAPSIZE_X_PIXEL;
	}

	public double getMeterPerPixelY() {
		return SwisstopoMap500.MAPSIZE_Y_METER / SwisstopoMap500.MAPSIZE_Y_PIXEL;
	}

	public int getMapSizeXInPixels() {
		return SwisstopoMap500.MAPSIZE_X_PIXEL;
	}

	public int getMapSizeYInPixels() {
		return SwisstopoMap500.MAPSIZE_Y_PIXEL;
	}

	public double getMapScale() {
		return mapScale;
	}
}

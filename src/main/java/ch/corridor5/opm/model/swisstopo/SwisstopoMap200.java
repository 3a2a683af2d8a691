/*
 * Describes a map level with 8000 m tiles drawn at 400 pixels, or 20 m per pixel. The constants
 * fix the tile geometry and border, and the constructor derives the scale once from the DPI
 * correction setting. The 20 vertices of the polygon arrays are paired by index. The top edge runs
 * at y 316000, with a notch up to 320000 between x 623000 and 635000. The bottom edge steps
 * between 48000 and 44000. Name slot 2 and folder "19/" place this level between the 500 and 100
 * levels.
 */
package ch.corridor5.opm.model.swisstopo;

import ch.corridor5.opm.utilities.Settings;

public class SwisstopoMap200 extends SwisstopoMap {

	private final static int MAPBORDER_MIN_X = 420000;

	private final static int MAPBORDER_MIN_Y = 30000;

	private final static int MAPBORDER_MAX_X = 847000;

	private final static int MAPBORDER_MAX_Y = 316000;

	private final static int MAPSIZE_X_PIXEL = 400;

	private final static int MAPSIZE_Y_PIXEL = 400;

	private final static int MAPSIZE_X_METER = 8000;

	private final static int MAPSIZE_Y_METER = 8000;

	/** X coordinates for every polygon vertex */
	public static long[] mPolygon200X = new long[] {
	463000,
			623000,
			623000,
			635000,
			635000,
			847000,
			847000,
			831000,
			831000,
			799000,
			799000,
			655000,
			655000,
			641000,
			641000,
			487000,
			487000,
			474000,
			474000,
			463000 };

	/** Y coordinates for every polygon vertex */
	public static long[] mPolygon200Y = new long[] {
	316000,
			316000,
			320000,
			320000,
			316000,
			316000,
			48000,
			48000,
			44000,
			44000,
			48000,
			48000,
			44000,
			44000,
			48000,
			48000,
			44000,
			44000,
			48000,
			48000 };

	private double mapScale = 0;

	public SwisstopoMap200() {
		// 8000 / 400 = 20 exactly, so the scale is 20 * 10000 = 200000 times mapDpiCorrection. The
		// setting is sampled only at construction.
		this.mapScale = (float) Settings.mapDpiCorrection * (float) (MAPSIZE_X_METER / MAPSIZE_X_PIXEL) * 10000f;
	}

	public String getMapName() {
		return SwisstopoMapConfigurator.SCALENAMES[2];
	}

	public String getMapFolder() {
		return "19/";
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
		return SwisstopoMap200.MAPSIZE_X_METER;
	}

	public double getMapSizeYInMeters() {
		return SwisstopoMap200.MAPSIZE_Y_METER;
	}

	public double getPixelPerMeterX() {
		// 400.0 / 8000 = 0.05 pixels per meter. Without the double cast, int division would give
		// 0.
		return (double) SwisstopoMap200.MAPSIZE_X_PIXEL / SwisstopoMap200.MAPSIZE_X_METER;
	}

	public double getPixelPerMeterY() {
		return (double) SwisstopoMap200.MAPSIZE_Y_PIXEL / SwisstopoMap200.MAPSIZE_Y_METER;
	}

	public double getMeterPerPixelX() {
		// Int division 8000 / 400 is exact at 20 before it is widened to double.
		return SwisstopoMap200.MAPSIZE_X_METER / SwisstopoMap200.MAPSIZE_X_PIXEL;
	}

	public double getMeterPerPixelY() {
		return SwisstopoMap200.MAPSIZE_Y_METER / SwisstopoMap200.MAPSIZE_Y_PIXEL;
	}

	public int getMapSizeXInPixels() {
		return SwisstopoMap200.MAPSIZE_X_PIXEL;
	}

	public int getMapSizeYInPixels() {
		return SwisstopoMap200.MAPSIZE_Y_PIXEL;
	}

	public double getMapScale() {
		return mapScale;
	}
}

/*
 * Describes one fixed map level whose tiles cover 4000 m in 400 pixels, so one pixel spans 10 m.
 * Every size, border and ratio comes from compile-time constants. The scale is the only value
 * computed at run time, and it is set once in the constructor from the DPI correction setting.
 * Border getters widen the int constants to long. The two public polygon arrays are read in pairs,
 * with index i giving one of 14 vertices, and they trace an outline of horizontal and vertical
 * edges. This level uses slot 3 of the configurator's name table and folder "20/", between the 200
 * and 50 levels in both sequences.
 */
package ch.corridor5.opm.model.swisstopo;

import ch.corridor5.opm.utilities.Settings;

public class SwisstopoMap100 extends SwisstopoMap {

	private final static int MAPBORDER_MIN_X = 420000;

	private final static int MAPBORDER_MIN_Y = 30000;

	private final static int MAPBORDER_MAX_X = 837000;

	private final static int MAPBORDER_MAX_Y = 302000;

	private final static int MAPSIZE_X_PIXEL = 400;

	private final static int MAPSIZE_Y_PIXEL = 400;

	private final static int MAPSIZE_X_METER = 4000;

	private final static int MAPSIZE_Y_METER = 4000;

	/** X coordinates for every polygon vertex */
	public static long[] mPolygon100X = new long[] {
	480000,
			550000,
			550000,
			795000,
			795000,
			830000,
			830000,
			836750,
			836750,
			830000,
			830000,
			760000,
			760000,
			480000 };

	/** Y coordinates for every polygon vertex */
	public static long[] mPolygon100Y = new long[] {
	254000,
			254000,
			302000,
			302000,
			254000,
			254000,
			206000,
			206000,
			158000,
			158000,
			110000,
			110000,
			62000,
			62000 };

	private double mapScale = 0;

	public SwisstopoMap100() {
		// Integer division 4000 / 400 gives exactly 10, so the scale is 10 * 10000 = 100000 times
		// mapDpiCorrection. The setting is read only here, so changing it later does not affect an
		// instance that already exists.
		this.mapScale = (float) Settings.mapDpiCorrection * (float) (MAPSIZE_X_METER / MAPSIZE_X_PIXEL) * 10000f;
	}

	public String getMapName() {
		return SwisstopoMapConfigurator.SCALENAMES[3];
	}

	public String getMapFolder() {
		return "20/";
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
		return SwisstopoMap100.MAPSIZE_X_METER;
	}

	public double getMapSizeYInMeters() {
		return SwisstopoMap100.MAPSIZE_Y_METER;
	}

	public double getPixelPerMeterX() {
		// The cast forces floating division: 400.0 / 4000 = 0.1 pixels per meter. Plain int
		// division would yield 0.
		return (double) SwisstopoMap100.MAPSIZE_X_PIXEL / SwisstopoMap100.MAPSIZE_X_METER;
	}

	public double getPixelPerMeterY() {
		return (double) SwisstopoMap100.MAPSIZE_Y_PIXEL / SwisstopoMap100.MAPSIZE_Y_METER;
	}

	public double getMeterPerPixelX() {
		// Int division 4000 / 400 is exact at 10 before it is widened to double, so no fraction is
		// lost for this level.
		return SwisstopoMap100.MAPSIZE_X_METER / SwisstopoMap100.MAPSIZE_X_PIXEL;
	}

	public double getMeterPerPixelY() {
		return SwisstopoMap100.MAPSIZE_Y_METER / SwisstopoMap100.MAPSIZE_Y_PIXEL;
	}

	public int getMapSizeXInPixels() {
		return SwisstopoMap100.MAPSIZE_X_PIXEL;
	}

	public int getMapSizeYInPixels() {
		return SwisstopoMap100.MAPSIZE_Y_PIXEL;
	}

	public double getMapScale() {
		return mapScale;
	}

}

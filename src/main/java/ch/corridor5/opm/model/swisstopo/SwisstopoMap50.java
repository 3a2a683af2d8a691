/*
 * Describes a map level with 2000 m tiles drawn at 400 pixels, or 5 m per pixel. Every geometric
 * value is a constant except the scale, which the constructor computes once from the DPI
 * correction setting. The polygon arrays hold 26 vertices paired by index. They trace a stepped
 * outline of horizontal and vertical edges spanning x 480000 to 865000 and y 62000 to 302000. Its
 * border extends to x 865000 and y 302000. Name slot 4 and folder "21/" put it between the 100 and
 * 25 levels.
 */
package ch.corridor5.opm.model.swisstopo;

import ch.corridor5.opm.utilities.Settings;

public class SwisstopoMap50 extends SwisstopoMap {

	private final static int MAPBORDER_MIN_X = 420000;

	private final static int MAPBORDER_MIN_Y = 30000;

	private final static int MAPBORDER_MAX_X = 865000;

	private final static int MAPBORDER_MAX_Y = 302000;

	private final static int MAPSIZE_X_PIXEL = 400;

	private final static int MAPSIZE_Y_PIXEL = 400;

	private final static int MAPSIZE_X_METER = 2000;

	private final static int MAPSIZE_Y_METER = 2000;

	/** X coordinates for every polygon vertex */
	public static long[] mPolygon50X = new long[] {
	480000,
			515000,
			515000,
			550000,
			550000,
			655000,
			655000,
			760000,
			760000,
			795000,
			795000,
			830000,
			830000,
			865000,
			865000,
			830000,
			830000,
			760000,
			760000,
			690000,
			690000,
			655000,
			655000,
			550000,
			550000,
			480000 };

	/** Y coordinates for every polygon vertex */
	public static long[] mPolygon50Y = new long[] {
	182000,
			182000,
			230000,
			230000,
			278000,
			278000,
			302000,
			302000,
			278000,
			278000,
			230000,
			230000,
			206000,
			206000,
			158000,
			158000,
			110000,
			110000,
			62000,
			62000,
			86000,
			86000,
			62000,
			62000,
			110000,
			110000 };

	private double mapScale = 0;

	public SwisstopoMap50() {
		// 2000 / 400 = 5 exactly, so the scale is 5 * 10000 = 50000 times mapDpiCorrection. A
		// later change to the setting leaves this instance unchanged.
		this.mapScale = (float) Settings.mapDpiCorrection * (float) (MAPSIZE_X_METER / MAPSIZE_X_PIXEL) * 10000f;
	}

	public String getMapName() {
		return SwisstopoMapConfigurator.SCALENAMES[4];
	}

	public String getMapFolder() {
		return "21/";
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
		return SwisstopoMap50.MAPSIZE_X_METER;
	}

	public double getMapSizeYInMeters() {
		return SwisstopoMap50.MAPSIZE_Y_METER;
	}

	public double getPixelPerMeterX() {
		// 400.0 / 2000 = 0.2 pixels per meter. The double cast prevents int division from giving
		// 0.
		return (double) SwisstopoMap50.MAPSIZE_X_PIXEL / SwisstopoMap50.MAPSIZE_X_METER;
	}

	public double getPixelPerMeterY() {
		return (double) SwisstopoMap50.MAPSIZE_Y_PIXEL / SwisstopoMap50.MAPSIZE_Y_METER;
	}

	public double getMeterPerPixelX() {
		// Int division 2000 / 400 is exact at 5 before it is widened to double.
		return SwisstopoMap50.MAPSIZE_X_METER / SwisstopoMap50.MAPSIZE_X_PIXEL;
	}

	public double getMeterPerPixelY() {
		return SwisstopoMap50.MAPSIZE_Y_METER / SwisstopoMap50.MAPSIZE_Y_PIXEL;
	}

	public int getMapSizeXInPixels() {
		return SwisstopoMap50.MAPSIZE_X_PIXEL;
	}

	public int getMapSizeYInPixels() {
		return SwisstopoMap50.MAPSIZE_Y_PIXEL;
	}

	public double getMapScale() {
		return mapScale;
	}

}

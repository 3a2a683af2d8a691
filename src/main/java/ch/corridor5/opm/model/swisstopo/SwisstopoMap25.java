/*
 * Describes the map level with the smallest tiles among the siblings: 1000 m rendered at 400
 * pixels, or 2.5 m per pixel. Because 1000 is not a multiple of 400, this class casts to a
 * floating type before dividing. It does this both in the scale and in the meter-per-pixel
 * getters, while the other levels divide ints directly. Its vertex arrays hold 66 points each,
 * paired by index. They outline a stepped region between x 480000 and 847500 and y 74000 and
 * 302000. It takes slot 5 of the name table and folder "22/", the last entry in both sequences.
 */
package ch.corridor5.opm.model.swisstopo;

import ch.corridor5.opm.utilities.Settings;

public class SwisstopoMap25 extends SwisstopoMap {

	private final static int MAPBORDER_MIN_X = 420000;

	private final static int MAPBORDER_MIN_Y = 30000;

	private final static int MAPBORDER_MAX_X = 848000;

	private final static int MAPBORDER_MAX_Y = 302000;

	private final static int MAPSIZE_X_PIXEL = 400;

	private final static int MAPSIZE_Y_PIXEL = 400;

	private final static int MAPSIZE_X_METER = 1000;

	private final static int MAPSIZE_Y_METER = 1000;

	/** X coordinates for every polygon vertex */
	public static long[] mPolygon25X = new long[] {
	480000, 497500, 497500, 515000, 515000, 532500, 532500, 550000, 550000, 602500, 602500, 672500, 672500,
	707500, 707500, 742500, 742500, 760000, 760000, 777500, 777500, 795000, 795000, 812500, 812500, 830000,
	830000, 836750, 836750, 847500, 847500, 812500, 812500, 795000, 795000, 777500, 777500, 760000, 760000,
	742500, 742500, 725000, 725000, 742500, 742500, 707500, 707500, 690000, 690000, 672500, 672500, 656500,
	656500, 655000, 655000, 602500, 602500, 567500, 567500, 550000, 550000, 548500, 548500, 515000, 515000,
	480000 };

	/** Y coordinates for every polygon vertex */
	public static long[] mPolygon25Y = new long[] {
	158000, 158000, 182000, 182000, 206000, 206000, 230000, 230000, 266000, 266000, 278000, 278000, 302000, 302000,
	290000, 290000, 278000, 278000, 266000, 266000, 218000, 218000, 206000, 206000, 218000, 218000, 206000, 206000,
	194000, 194000, 158000, 158000, 122000, 122000, 134000, 134000, 122000, 122000, 134000, 134000, 98000, 98000,
	86000, 86000, 74000, 74000, 86000, 86000, 110000, 110000, 122000, 122000, 110000, 110000, 86000, 86000, 74000,
	74000, 86000, 86000, 122000, 122000, 134000, 134000, 110000, 110000 };

	private double mapScale = 0;

	public SwisstopoMap25() {
		// The float cast applies before the division: 1000f / 400 = 2.5, so the scale is 2.5 *
		// 10000 = 25000 times mapDpiCorrection. Dividing the ints first would give 2, and the
		// scale would become 20000.
		this.mapScale = (float) Settings.mapDpiCorrection * ((float) MAPSIZE_X_METER / MAPSIZE_X_PIXEL) * 10000f;
	}

	public String getMapName() {
		return SwisstopoMapConfigurator.SCALENAMES[5];
	}

	public String getMapFolder() {
		return "22/";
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
		return SwisstopoMap25.MAPSIZE_X_METER;
	}

	public double getMapSizeYInMeters() {
		return SwisstopoMap25.MAPSIZE_Y_METER;
	}

	public double getPixelPerMeterX() {
		// 400.0 / 1000 = 0.4 pixels per meter, the reciprocal of the meter-per-pixel value.
		return (double) SwisstopoMap25.MAPSIZE_X_PIXEL / SwisstopoMap25.MAPSIZE_X_METER;
	}

	public double getPixelPerMeterY() {
		return (double) SwisstopoMap25.MAPSIZE_Y_PIXEL / SwisstopoMap25.MAPSIZE_Y_METER;
	}

	public double getMeterPerPixelX() {
		// The double cast keeps the fraction: 1000.0 / 400 = 2.5 m per pixel. Int division here
		// would return 2.
		return (double) SwisstopoMap25.MAPSIZE_X_METER / SwisstopoMap25.MAPSIZE_X_PIXEL;
	}

	public double getMeterPerPixelY() {
		return (double) SwisstopoMap25.MAPSIZE_Y_METER / SwisstopoMap25.MAPSIZE_Y_PIXEL;
	}

	public int getMapSizeXInPixels() {
		return SwisstopoMap25.MAPSIZE_X_PIXEL;
	}

	public int getMapSizeYInPixels() {
		return SwisstopoMap25.MAPSIZE_Y_PIXEL;
	}

	public double getMapScale() {
		return mapScale;
	}
}

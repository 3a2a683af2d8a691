package ch.corridor5.opm.model.ordnancesurvey;

import ch.corridor5.opm.model.AbstractGridMap;
import ch.corridor5.opm.utilities.Settings;

/**
 * Abstract base class of the Ordnance Survey maps: British National Grid (OSGrid) tiles of 400
 * pixels counted from the false origin 0/0, over the grid's 700 x 1300 km, fetched through the
 * vendor's tile host, e.g. http://tilehost.example/outdoor-atlas/GB/25/530/180 for the 1:25'000
 * tile at 530000/180000. Each scale has its own subclass, which gives its name, folder and tile
 * size in meters. Like the swisstopo maps, a scale of 1:n has n / 10000 meters per pixel.
 */
public abstract class OrdnanceSurveyMap extends AbstractGridMap {
	public static final String OSSERVER_URL = "http://tilehost.example/";
	public static final String OSSERVLET_CONTEXT = "outdoor-atlas/GB/";

	private final static int MAPBORDER_MIN_X = 0;

	private final static int MAPBORDER_MIN_Y = 0;

	private final static int MAPBORDER_MAX_X = 700000;

	private final static int MAPBORDER_MAX_Y = 1300000;

	private final static int MAPSIZE_PIXEL = 400;

	private int scaleIndex;

	private String mapFolder;

	private int mapSizeMeter;

	private double mapScale = 0;

	/**
	 * @param scaleIndex index of the map name in OrdnanceSurveyMapConfigurator.SCALENAMES
	 * @param mapFolder folder of the tiles, ending with "/"
	 * @param mapSizeMeter width and height of a tile in meters
	 */
	protected OrdnanceSurveyMap(int scaleIndex, String mapFolder, int mapSizeMeter) {
		this.scaleIndex = scaleIndex;
		this.mapFolder = mapFolder;
		this.mapSizeMeter = mapSizeMeter;
		this.mapScale = Settings.mapDpiCorrection * ((double) mapSizeMeter / MAPSIZE_PIXEL) * 10000.0;
	}

	@Override
	protected String getServerUrl() {
		return OSSERVER_URL + OSSERVLET_CONTEXT;
	}

	public String getMapName() {
		return OrdnanceSurveyMapConfigurator.SCALENAMES[scaleIndex];
	}

	public String getMapFolder() {
		return mapFolder;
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
		return mapSizeMeter;
	}

	public double getMapSizeYInMeters() {
		return mapSizeMeter;
	}

	public double getPixelPerMeterX() {
		return (double) MAPSIZE_PIXEL / mapSizeMeter;
	}

	public double getPixelPerMeterY() {
		return (double) MAPSIZE_PIXEL / mapSizeMeter;
	}

	public double getMeterPerPixelX() {
		return (double) mapSizeMeter / MAPSIZE_PIXEL;
	}

	public double getMeterPerPixelY() {
		return (double) mapSizeMeter / MAPSIZE_PIXEL;
	}

	public int getMapSizeXInPixels() {
		return MAPSIZE_PIXEL;
	}

	public int getMapSizeYInPixels() {
		return MAPSIZE_PIXEL;
	}

	public double getMapScale() {
		return mapScale;
	}
}

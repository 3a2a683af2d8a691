/*
 * Models one zoom level of a spherical mercator cycle map whose image is a 2x2 grid of native
 * tiles. The constructor derives the map's meter size and equator scale from the zoom and the
 * earth's equatorial circumference. getRemoteLocationForMap turns a cache key's position into a
 * tile server URL. The meter, pixel and scale getters build on those fields and correct for
 * latitude by the mercator cosine factor.
 */
package ch.corridor5.opm.model.opencyclemap;

import ch.corridor5.opm.model.AbstractEPSGMap;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.CacheKey;
import ch.corridor5.opm.utilities.Settings;

/**
 * Defines the mapping between the cache representation and the actual map
 * object displayed on the canvas.
 * This mapping depends on the projection of source map (google tiles are
 * spherical mercator) and projection of all other data.
 */
public class OpenCycleMap extends AbstractEPSGMap {
    /** Zoom factor of actual map. */
    private int zoom=0;
    /** Size of map in X direction in meters. */
    private double mapSizeXMeter=0;
    /** Size of map in Y direction in meters. */
    private double mapSizeYMeter=0;
    /** Scale of map at equator. */
	private double mapScale=0;
	private static final long MAPBORDER_MIN_X=0;
	private static final long MAPBORDER_MAX_X=40075016;
	private static final long MAPBORDER_MAX_Y=40075016;
	private static final long MAPBORDER_MIN_Y=0;
	public static final String OCM_SERVER_URL = ".tile.thunderforest.com/cycle/";
    public static final String API_KEY = "?apikey=YOUR_API_KEY";
	
    /**
     * Creates an OpenCycleMap map for a specific zoom level.
     * @param aZoom the zoom level of this map
     */
    public OpenCycleMap(int aZoom) {
        zoom = aZoom;
        // One native tile spans circumference / 2^zoom meters, times the tile factor of 2; at zoom
        // 1 this is 20037508.34 * 2, the full equator width.
        mapSizeXMeter = 40075016.68557849/Math.pow(2, aZoom) * getTileFactorX();
        mapSizeYMeter = 40075016.68557849/Math.pow(2, aZoom)* getTileFactorY();
        // Meters per pixel at the equator, times the display DPI correction and 10000.
        mapScale = 40075016.68557849/Math.pow(2, aZoom) * getTileFactorX() / getMapSizeXInPixels() * Settings.mapDpiCorrection * 10000.0;
    }

    @Override
	public String getMapName() {
        // SCALENAMES holds 18 entries, so only zooms 1 to 18 resolve to a name.
        return OpenCycleMapConfigurator.SCALENAMES[zoom-1];
    }
    
    @Override
    public String getRemoteLocationForMap(CacheKey aKey) {
        final MapPosition leftTop = aKey.getPosition();
        // Subtraction binds tighter than the shift, so this is 2 << (zoom - 1), which is 2^zoom;
        // zoom 3 gives 8 tiles per axis.
        long tiles = (2 << getZoomFactor() - 1);
        double tileWidth = 40075016.68557849 / tiles;
        double tileHeight = 40075016.68557849/ tiles;
        // Adding 0.5 before flooring rounds the position to the nearest tile boundary.
        double xf = leftTop.getX() / tileWidth + 0.5;
        // Map Y grows upward from 0, but tile rows are counted from the top, so the row index is
        // mirrored against the tile count.
        double yf = tiles - leftTop.getY() / tileHeight + 0.5;
        long xTile = (long) Math.floor(xf);
        long yTile = (long) Math.floor(yf);
        // Picks the subdomain a, b or c at random, spreading requests over three hosts.
        return "http://" + (char)((int) (Math.random() * 3) + 'a') + 
        OpenCycleMap.OCM_SERVER_URL + getZoomFactor() + "/" + xTile + "/" + yTile + ".png" + API_KEY;
    }
    
    @Override
    public boolean isInside(MapPosition aPosition) {
        if (aPosition.getX()>=40075016.68557849) return false;
        if (aPosition.getX()<0) return false;
        if (aPosition.getY()<=0) return false;
        // Positions beyond this latitude are rejected even when X and Y are in range.
        if (aPosition.getWGS84Latitude()>85.1129) return false;
        return true;
    }
    
	@Override
	public String getMapFolder() {
		return "";
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public long getMapBorderMinX() {
		return MAPBORDER_MIN_X;	
	}

	@Override
	public long getMapBorderMinY() {
		return MAPBORDER_MIN_Y;	
	}

	@Override
	public long getMapBorderMaxX() {
		return MAPBORDER_MAX_X;	
	}

	@Override
	public long getMapBorderMaxY() {
		return MAPBORDER_MAX_Y;	
	}

	@Override
	public double getMapSizeXInMeters() {
		return mapSizeXMeter;
	}

	@Override
	public double getMapSizeYInMeters() {
		return mapSizeYMeter;
	}

	@Override
	public double getPixelPerMeterX(MapPosition aPosition) {
		// Mercator stretches distances by 1/cos(latitude); at 60 degrees cos is 0.5, doubling
		// pixels per meter.
		return getMapSizeXInPixels() / mapSizeXMeter / Math.cos(Math.toRadians(aPosition.getWGS84Latitude()));
	}

	@Override
	public double getPixelPerMeterY(MapPosition aPosition) {
		return getMapSizeYInPixels() / mapSizeYMeter / Math.cos(Math.toRadians(aPosition.getWGS84Latitude()));
	}

	@Override
	public double getPixelPerMeterX() {
		return getMapSizeXInPixels() / mapSizeXMeter;
	}

	@Override
	public double getPixelPerMeterY() {
		return getMapSizeYInPixels() / mapSizeYMeter;
	}

	@Override
	public double getMeterPerPixelX() {
		return mapSizeXMeter / getMapSizeXInPixels();
	}

	@Override
	public double getMeterPerPixelY() {
		return mapSizeYMeter / getMapSizeYInPixels();
	}

	@Override
	public int getMapSizeXInPixels() {
		// Two native tiles per axis make up one map image.
		return getTileFactorX() * getNativeTileSize();
	}

	@Override
	public int getMapSizeYInPixels() {
		return getTileFactorY() * getNativeTileSize();
	}

	@Override
	public double getMapScale() {
		return mapScale;
	}
		
	@Override
	public double getMapScale(MapPosition aPosition) {
		// The scale shrinks with cos(latitude), matching the mercator stretch.
		return mapScale * Math.cos(Math.toRadians(aPosition.getWGS84Latitude()));
	}

	@Override
	public int getZoomFactor() {
		return zoom;
	}

	@Override
	public int getTileFactorX() {
		return 2;
	}

	@Override
	public int getTileFactorY() {
		return 2;
	}
}

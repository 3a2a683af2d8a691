/*
 * Models one zoom level of a tile grid laid over a square world one earth circumference wide,
 * where each map tile the app shows is a 2×2 block of server tiles. The constructor fixes the
 * tile's size in meters and its scale from the zoom level once. The pixel/meter getters divide the
 * fixed pixel size by that meter size, with a cos(latitude) correction when a position is given.
 * getRemoteLocationForMap maps a cartesian position to the URL of the single server tile holding
 * it, and isInside limits the positions handled.
 */
package ch.corridor5.opm.model.openpistemap;

import ch.corridor5.opm.model.AbstractEPSGMap;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.CacheKey;
import ch.corridor5.opm.utilities.Settings;

public class OpenPisteMap extends AbstractEPSGMap {
	public static final String OPM_SERVER_URL = "http://tiles.openpistemap.org/nocontours/";
	
	private static final long MAPBORDER_MAX_Y = 40075016; //WGS84 MAX
	private static final long MAPBORDER_MAX_X = 40075016; //WGS84 MAX
	private static final long MAPBORDER_MIN_X = 0;
	private static final long MAPBORDER_MIN_Y = 0;

	/**
	 * Zoom level, 1 to 18 as the configurator builds it; getMapName indexes SCALENAMES with
	 * zoom-1, so 0 or anything above 18 throws ArrayIndexOutOfBoundsException.
	 */
	private int zoom = 0;
	private double mapScale = 0;
	private double mapSizeXMeter = 0;
	private double mapSizeYMeter = 0;

	
	public OpenPisteMap(int zoomLevel) {
		this.zoom = zoomLevel;
		// 4.007501668557849E07 is the earth circumference in meters
		this.mapSizeXMeter = (4.007501668557849E07 / Math.pow(2, zoomLevel)) * getTileFactorX();
		this.mapSizeYMeter = (4.007501668557849E07 / Math.pow(2, zoomLevel)) * getTileFactorY();
		// Meters per native pixel of one server tile, times the DPI correction setting and 10000;
		// latitude is left out here and added by getMapScale(position).
		this.mapScale = (4.007501668557849E07 / Math.pow(2, zoomLevel) / getNativeTileSize()) * Settings.mapDpiCorrection * 10000.0;
	}

	public String getMapName(){
		return OpenPisteMapConfigurator.SCALENAMES[this.zoom-1];
	}
	
	public String getRemoteLocationForMap(final CacheKey mapKey) {
	    MapPosition p = mapKey.getPosition();
	    
	    // At zoom 6 the factor is 64, so a server tile spans 626,172.14 m.
	    long factor = 2 << (getZoomFactor() - 1); // = MATH.POW(2, ZoomFactor)
	    double tileSizeX = 4.007501668557849E07 / factor;
	    double tileSizeY = 4.007501668557849E07 / factor;
	    double mapPosX = (p.getX() / tileSizeX) + 0.5d; // +0.5d for rounding
	    // Row indexes fall as y grows: with factor 64 and y equal to 40.2 tile heights, 64 - 40.2
	    // + 0.5 = 24.3 floors to row 24.
	    double mapPosY = factor - (p.getY() / tileSizeY) + 0.5d; // +0.5d for rounding
	    mapPosX = (long)Math.floor(mapPosX);
	    mapPosY = (long)Math.floor(mapPosY);

	    String result = OPM_SERVER_URL + getZoomFactor() + "/" + (long)mapPosX + "/" + (long)mapPosY + ".png";

	    return result;
    }

	public boolean isInside(MapPosition position){
	    // Accepts x in [0, circumference), y strictly above 0 and latitude up to 85.1129 degrees;
	    // y has no upper test except through the latitude.
	    if (position.getX() >= 4.007501668557849E07 || position.getX() < 0) {
	    	return false;
	    }
	    if (position.getY() <= 0) {
	    	return false;
	    }
	    if (position.getWGS84Latitude() > 85.1129) { 
	    	return false;
	    }
	    return true;
	}

	public String getMapFolder(){
	    return "";
    }

	public boolean isAvailable() {
		return true;
	}

	public long getMapBorderMinX(){
		return OpenPisteMap.MAPBORDER_MIN_X;
	}

	public long getMapBorderMinY(){
		return OpenPisteMap.MAPBORDER_MIN_Y;
	}

	public long getMapBorderMaxX(){
		return OpenPisteMap.MAPBORDER_MAX_X;
	}

	public long getMapBorderMaxY(){
		return OpenPisteMap.MAPBORDER_MAX_Y;
	}

	public double getMapSizeXInMeters(){
		return this.mapSizeXMeter;
	}

	public double getMapSizeYInMeters(){
		return this.mapSizeYMeter;
	}

	@Override
	public double getPixelPerMeterX(MapPosition position){
		// Both sizes span the whole 2×2 block, so this is native tile size per server-tile width;
		// dividing by cos(latitude) below makes it grow away from the equator, doubling at 60
		// degrees.
		double px= getMapSizeXInPixels() / this.mapSizeXMeter;

		// correct for the latitude
		px = px / Math.cos(Math.toRadians(position.getWGS84Latitude()));

		return px;
	}

	@Override
	public double getPixelPerMeterY(MapPosition position){
		double py = getMapSizeYInPixels()/ this.mapSizeYMeter;

		// correct for the latitude
		py = py / Math.cos(Math.toRadians(position.getWGS84Latitude()));

		return py;
	}

	@Override
	public double getPixelPerMeterX(){
		return getMapSizeXInPixels() / this.mapSizeXMeter;
	}

	@Override
	public double getPixelPerMeterY(){
		return getMapSizeYInPixels() / this.mapSizeYMeter;
	}

	public double getMeterPerPixelX(){
		return this.mapSizeXMeter / getMapSizeXInPixels();
	}

	public double getMeterPerPixelY(){
		return this.mapSizeYMeter / getMapSizeYInPixels();
	}

	public int getMapSizeXInPixels(){
		return getTileFactorX() * getNativeTileSize();
	}

	public int getMapSizeYInPixels(){
		return getTileFactorY() * getNativeTileSize();
	}

	public double getMapScale() {
		return this.mapScale;
	}

	public double getMapScale(MapPosition position){
		// At 60 degrees cos is 0.5, so the scale is half the value at the equator.
		return this.mapScale * Math.cos(Math.toRadians(position.getWGS84Latitude()));
	}

	public int getZoomFactor(){
		return this.zoom;
	}

	// A map tile is composed of 2 server tiles in this direction.
	public int getTileFactorX(){
		return 2;
	}
	
	// A map tile is composed of 2 server tiles in this direction.
	public int getTileFactorY(){
		return 2;
	}
}

/*
 * Models the German tile layer at one zoom level as a square tile grid. The constructor derives
 * the ground width of one map and a scale value from the zoom, and the measurement getters reuse
 * those fields. getRemoteLocationForMap turns a cache key's position into a tile column and row
 * and builds the download URL. getClosestMapX and getClosestMapY snap a coordinate to a map offset
 * using that width and the western and southern borders. Each map spans one native tile, since
 * both tile factors are 1.
 */
package ch.corridor5.opm.outdooractive.maplayer;

import ch.corridor5.opm.model.AbstractEPSGMap;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.CacheKey;
import ch.corridor5.opm.utilities.Settings;

public class OutdoorActiveMapDE extends AbstractEPSGMap {

	private static final long MAPBORDER_MIN_X = 20677595;
	private static final long MAPBORDER_MIN_Y = 25986113;
	private static final long MAPBORDER_MAX_X = 21749602;
	private static final long MAPBORDER_MAX_Y = 27409084;
	private static final String TILESERVER_URL1 = "http://s";
	private static final String TILESERVER_URL2 = ".outdooractive.com/portal/map/";
	private int zoom=0;
	private double mapSizeXMeter=0.0;
	private double mapSizeYMeter=0.0;
	private double mapScale=0.0;
	
	/**
	 * The world width of 40075016.69 m is halved per zoom step, so zoom 8 gives 156543.03 m per
	 * map; mapScale is that width per pixel, times the DPI correction and 10000.
	 */
	public OutdoorActiveMapDE(int aZoomFactor) {
		this.zoom = aZoomFactor;
		mapSizeXMeter=40075016.68557849 / Math.pow(2.0, zoom);
		mapSizeYMeter=40075016.68557849 / Math.pow(2.0, zoom);
		mapScale = mapSizeXMeter / getNativeTileSize() * Settings.mapDpiCorrection * 10000.0;		
	}
	
	@Override
	public String getMapName() {
		// Names come from OutdoorActiveMapDEConfigurator.SCALENAMES, whose first entry belongs to
		// zoom 8; a zoom below 8 indexes outside the array and throws.
		return OutdoorActiveMapDEConfigurator.SCALENAMES[zoom-8];
	}
	
	@Override
	public String getRemoteLocationForMap(CacheKey aKey) {
		long targetTileX;
		long targetTileY;
		
		MapPosition targetPosition = aKey.getPosition();
		
		//2^XX
		long sliceCount = (long)2<<((long)getZoomFactor()-1);

		double tileSizeXMeter=40075016.68557849/sliceCount;
		double tileSizeYMeter=40075016.68557849/sliceCount;
		
		// Adding 0.5 before flooring rounds to the nearest index: at zoom 8, x = 20677595 gives
		// 132.09 + 0.5, so column 132.
		double targetTileFX = ( targetPosition.getX() / tileSizeXMeter + 0.5);
		// Rows count from the top, so the quotient is subtracted from 2^zoom: y = 25986113 gives
		// 256 - 166.00 + 0.5, so row 90.
		double targetTileFY = (double)sliceCount - targetPosition.getY() / tileSizeYMeter + 0.5;
			
		targetTileX = (long) Math.floor(targetTileFX);		
		targetTileY = (long) Math.floor(targetTileFY);
		
		// Adding 48 to 0, 1 or 2 gives the digit character '0' to '2', so each call picks one of
		// three server hosts at random.
		return (TILESERVER_URL1 + (char) ((int) (Math.random() * 3) + 48) + TILESERVER_URL2 + getZoomFactor() + "/" + targetTileX + "/" + targetTileY + ".png");
	}
	
	/**
	 * @param coordValue absolute coordinate in meters
	 * @return returns the closest map offset to coord
	 */
	public double getClosestMapX(double coordValue) {
		// At or above the border the remainder is taken from zero: at zoom 8, 20677595 minus its
		// remainder 13914.5 gives 20663680.5.
		if(coordValue >= getMapBorderMinX()){
				return coordValue-coordValue%(getMapSizeXInMeters());
		}
		else{
			// Below the border the remainder is measured from the border instead: at zoom 8, a
			// coordinate 1000 m west of it gives the border minus 156543.03.
			return coordValue-getMapSizeXInMeters()+(getMapBorderMinX()-coordValue)%getMapSizeXInMeters();
		}
	}
	
	/**
	 * @param coordValue absolute coordinate in meters
	 * @return returns the closest map offset to coord
	 */
	public double getClosestMapY(double coordValue) {
		// At or above the southern border the coordinate is snapped down to a multiple of the map
		// height, counted from zero.
		if(coordValue >= getMapBorderMinY()){
				return coordValue-coordValue%(getMapSizeYInMeters());
		}
		else{
			// Below the southern border the remainder is measured from the border, as in
			// getClosestMapX.
			return coordValue-getMapSizeYInMeters()+(getMapBorderMinY()-coordValue)%getMapSizeYInMeters();
		}	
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
	public double getPixelPerMeterX(MapPosition aLatitude) {
		// Dividing by the cosine of the position's latitude raises the pixel density away from the
		// equator; at latitude 60 the result doubles.
		return getMapSizeXInPixels()/mapSizeXMeter/ Math.cos(Math.toRadians(aLatitude.getWGS84Latitude()));
	}

	@Override
	public double getPixelPerMeterY(MapPosition aLongitude) {
		// Reads the latitude of the given position and applies the same cosine correction as the X
		// variant.
		return getMapSizeYInPixels()/mapSizeYMeter/ Math.cos(Math.toRadians(aLongitude.getWGS84Latitude()));
	}

	@Override
	public double getPixelPerMeterX() {
		return getMapSizeXInPixels()/mapSizeXMeter;
	}

	@Override
	public double getPixelPerMeterY() {
		return getMapSizeYInPixels()/mapSizeYMeter;
	}

	@Override
	public double getMeterPerPixelX() {
		return mapSizeXMeter/getMapSizeXInPixels();
	}

	@Override
	public double getMeterPerPixelY() {
		return mapSizeYMeter/getMapSizeYInPixels();
	}
	
	@Override
	public int getMapSizeXInPixels() {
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
	public double getMapScale(MapPosition aLatitude) {
		// Multiplies by the cosine of latitude, the inverse of the correction in the
		// pixel-per-meter methods; at latitude 60 the scale halves.
		return mapScale * Math.cos(Math.toRadians(aLatitude.getWGS84Latitude()));
	}

	@Override
	public int getTileFactorX() {
		return 1;
	}

	@Override
	public int getTileFactorY() {
		return 1;
	}

	@Override
	public int getZoomFactor() {
		return zoom;
	}
}

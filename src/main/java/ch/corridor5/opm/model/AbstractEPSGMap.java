package ch.corridor5.opm.model;

import ch.corridor5.opm.utilities.CacheKey;

/**
 * Abstract base class which implements the EPSG map coordinate system.
 */
public abstract class AbstractEPSGMap implements Map {

	public CacheKey getKeyforCoordinates(MapPosition mapCoords) throws MapNotFoundException  {
			
		if (!isInside(mapCoords)) throw new MapNotFoundException(mapCoords);
		
		return new CacheKey(mapCoords);		
	}

	/*
	 * (non-Javadoc)
	 * @see ch.corridor5.opm.model.Map#getCacheLocationForMap(ch.corridor5.opm.utilities.CacheKey)
	 */
	public String getCacheLocationForMap(CacheKey key) {
		MapPosition mapCoords = key.getPosition();

		// 2^zoom
		long tiles = (2 << (getZoomFactor() - 1));
		// EPSG3857 defined earth circumference
		double earthLenth = 40075016.68557849;
		double nTileSize = earthLenth / tiles;
		double dX = mapCoords.getX() / nTileSize + 0.5;
		double dY = tiles - mapCoords.getY() / nTileSize + 0.5;

		dX /= getTileFactorX();
		dY /= getTileFactorY();

		dX = ((long) Math.floor(dX)) * getTileFactorX();
		dY = ((long) Math.floor(dY)) * getTileFactorY();

		StringBuilder sbRv = new StringBuilder(20);
		sbRv.append(getZoomFactor());
		sbRv.append("/");
		sbRv.append((long) dX);
		sbRv.append("/");
		sbRv.append((long) dY);
		sbRv.append(".opm");
		
		return sbRv.toString(); 
	}
	
	/* (non-Javadoc)
	 * @see ch.corridor5.opm.model.Map#getClosestMapX(double)
	 */
	public double getClosestMapX(double x) {
		return x >= getMapBorderMinX() ? x - (x % getMapSizeXInMeters()) :
			x - getMapSizeXInMeters() + (-x % getMapSizeXInMeters());
	}

	/* (non-Javadoc)
	 * @see ch.corridor5.opm.model.Map#getClosestMapY(double)
	 */
	public double getClosestMapY(double y) {
		return y >= getMapBorderMinY() ? y - (y % getMapSizeYInMeters()) :
			y - getMapSizeYInMeters() + (-y % getMapSizeYInMeters());
	}

	public String getSheetName(String name) {
		return "";
	}

	/**
	 * Returns the tile factor along the X axis.
	 * Tile indices along the X axis are rounded down to a multiple of this
	 * factor when the cache file name is built.
	 * @return the tile factor along the X axis
	 */	
	abstract public int getTileFactorX();

	/**
	 * Returns the tile factor along the Y axis.
	 * Tile indices along the Y axis are rounded down to a multiple of this
	 * factor when the cache file name is built.
	 * @return the tile factor along the Y axis
	 */	
	abstract public int getTileFactorY();
	
	/**
	 * Returns the size of the map along the X axis in meters.
	 * @return the size of the map along the X axis in meters
	 */
	abstract public double getMapSizeXInMeters();
	
	/**
	 * Returns the (fixed) size of the map along the X axis in pixels.
	 * @return the (fixed) size of the map along the X axis in pixels
	 */	
	abstract public int getMapSizeXInPixels();
	
	/**
	 * Returns the size of the map along the Y axis in meters.
	 * @return the size of the map along the Y axis in meters
	 */	
	abstract public double getMapSizeYInMeters();
	
	/**
	 * Returns the (fixed) size of the map along the Y axis in pixels.
	 * @return the (fixed) size of the map along the Y axis in pixels
	 */	
	abstract public int getMapSizeYInPixels();

	/**
	 * Returns the (invariant) size of a pixel along the X axis in meters.
	 * @return the (invariant) size of a pixel along the X axis in meters
	 */
	abstract public double getMeterPerPixelX();

	/**
	 * Returns the (invariant) size of a pixel along the Y axis in meters.
	 * @return the (invariant) size of a pixel along the Y axis in meters
	 */
	abstract public double getMeterPerPixelY();

	/**
	 * Returns the (invariant) reverted size of a pixel along the X axis in meters.
	 * @return the (invariant) reverted size of a pixel along the X axis in meters
	 */
	abstract public double getPixelPerMeterX();

	/**
	 * Returns the (invariant) reverted size of a pixel along the Y axis in meters.
	 * @return the (invariant) reverted size of a pixel along the Y axis in meters
	 */
	abstract public double getPixelPerMeterY();
	
	/* (non-Javadoc)
	 * @see ch.corridor5.opm.model.Map#isInside(ch.corridor5.opm.model.MapPosition)
	 */
	public boolean isInside(MapPosition mapCoords) {
		return mapCoords.getX() < getMapBorderMinX() || mapCoords.getY() < getMapBorderMinY() ||
				mapCoords.getX() > getMapBorderMaxX() || mapCoords.getY() > getMapBorderMaxY() ? 
						false : true;
	}

	/**
	 * Returns the minimum x value inside this map.
	 * @return the minimum x value inside this map
	 */
	abstract public long getMapBorderMinX();

	/**
	 * Returns the minimum y value inside this map.
	 * @return the minimum y value inside this map
	 */
	abstract public long getMapBorderMinY();
	
	/*
	 * Returns the native tile size.
	 */
	public int getNativeTileSize() {
		return 256;
	};

	@Override
	abstract public String getMapName();

	abstract public int getZoomFactor();

}

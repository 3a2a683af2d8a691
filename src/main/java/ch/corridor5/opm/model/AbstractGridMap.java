package ch.corridor5.opm.model;

import ch.corridor5.opm.utilities.CacheKey;

/**
 * Abstract base class for maps on a national metric grid (LV03, OSGrid): equal square tiles
 * counted from the minimum border of the map, so tile (0,0) starts at getMapBorderMinX/Y. The
 * grid is conformal, so the scale is the same everywhere.
 */
public abstract class AbstractGridMap implements Map {

	public CacheKey getKeyforCoordinates(MapPosition mapCoords) throws MapNotFoundException  {
			
		if (!isInside(mapCoords)) throw new MapNotFoundException(mapCoords);
		
		return new CacheKey(mapCoords);		
	}

	/*
	 * (non-Javadoc)
	 * @see ch.corridor5.opm.model.Map#getCacheLocationForMap(ch.corridor5.opm.utilities.CacheKey)
	 */
	public String getCacheLocationForMap(CacheKey key) {
		StringBuilder sbRv = new StringBuilder(20);
		sbRv.append(getTilePath(key));
		sbRv.append(".opm");
		
		return sbRv.toString(); 
	}

	/*
	 * (non-Javadoc)
	 * @see ch.corridor5.opm.model.Map#getRemoteLocationForMap(ch.corridor5.opm.utilities.CacheKey)
	 */
	public String getRemoteLocationForMap(CacheKey key) {
		return getServerUrl() + getTilePath(key);
	}

	/**
	 * Returns folder, column and row of the tile, e.g. "22/180/170" for the 1 km tile at
	 * 600000/200000 of a map starting at 420000/30000. The key positions are grid points; adding
	 * 0.5 before flooring takes up rounding errors of the stepped coordinates.
	 */
	protected String getTilePath(CacheKey key) {
		MapPosition mapCoords = key.getPosition();
		
		long tileX = (long) Math.floor((mapCoords.getX() - getMapBorderMinX()) / getMapSizeXInMeters() + 0.5);
		long tileY = (long) Math.floor((mapCoords.getY() - getMapBorderMinY()) / getMapSizeYInMeters() + 0.5);
		
		return getMapFolder() + tileX + "/" + tileY;
	}

	/**
	 * Returns the URL that the tile path is appended to.
	 * @return the tile server URL, ending with "/"
	 */
	abstract protected String getServerUrl();

	/* (non-Javadoc)
	 * @see ch.corridor5.opm.model.Map#getClosestMapX(double)
	 */
	public double getClosestMapX(double x) {
		return x >= getMapBorderMinX() ? x - (x - getMapBorderMinX()) % getMapSizeXInMeters() :
			x - getMapSizeXInMeters() + (getMapBorderMinX() - x) % getMapSizeXInMeters();
	}

	/* (non-Javadoc)
	 * @see ch.corridor5.opm.model.Map#getClosestMapY(double)
	 */
	public double getClosestMapY(double y) {
		return y >= getMapBorderMinY() ? y - (y - getMapBorderMinY()) % getMapSizeYInMeters() :
			y - getMapSizeYInMeters() + (getMapBorderMinY() - y) % getMapSizeYInMeters();
	}

	/* (non-Javadoc)
	 * @see ch.corridor5.opm.model.Map#isInside(ch.corridor5.opm.model.MapPosition)
	 */
	public boolean isInside(MapPosition mapCoords) {
		return mapCoords.getX() < getMapBorderMinX() || mapCoords.getY() < getMapBorderMinY() ||
				mapCoords.getX() > getMapBorderMaxX() || mapCoords.getY() > getMapBorderMaxY() ? 
						false : true;
	}

	public double getMapScale(MapPosition position) {
		return getMapScale();
	}

	public double getPixelPerMeterX(MapPosition position) {
		return getPixelPerMeterX();
	}

	public double getPixelPerMeterY(MapPosition position) {
		return getPixelPerMeterY();
	}

	public String getSheetName(String name) {
		return "";
	}
}

package ch.corridor5.opm.model;

import ch.corridor5.opm.utilities.CacheKey;

/**
 * Describes one map of a provider: its borders, its tile size in pixels and in meters, and the
 * weights that turn tile sequence numbers into coordinates. A coordinate is the minimum border
 * plus the sequence number times the per-pixel or per-meter weight. The overloads taking a
 * MapPosition give a value for that location, where the plain ones give one value for the whole
 * map. Borders are whole numbers, while sizes in meters are fractional. getSheetName only builds a
 * name and gives no guarantee that the sheet exists. The name shadows java.util.Map, so a file
 * using both must qualify one of them.
 */
public interface Map
{
    /**
     * Get map folder name
     */
    String getMapFolder();

    /**
     * Get map name
     */
    String getMapName();

    /**
     * Get cache folder for map
     * @return file path
     */
    String getCacheLocationForMap(CacheKey cacheKey);

    /**
     * Get remote location for map
     * @return url
     */
    String getRemoteLocationForMap(CacheKey cacheKey);


    /**
     * This value allows calculating between sequence numbers and coordinates.
     * 
     * The value increases if a map is made of more chunks(either horizontally or
     * vertically) which are used to provide information about the coordinates
     */
    double getMapScale();

    /**
     * This method provides the best known value of the map scale at a given location
     * 
     * @param position MapPosition for scale detection
     * @return map scale
     */
    double getMapScale(MapPosition position);

    /**
     * This method provides the weight for the sequence number horizontally.
     * 
     * This value must be multiplied by the sequence number horizontally and added to the minimum border
     */
    double getPixelPerMeterX();

    /**
     * This method provides the weight for the sequence number vertically.
     * 
     * This value must be multiplied by the sequence number vertically and added to the minimum border
     */
    double getPixelPerMeterY();

    /**
     * This method provides the best known value of the map scale at a given location
     * 
     * @param position MapPosition for scale detection
     * @return "most perfect" map scale
     */
    double getPixelPerMeterX(MapPosition position);

    /**
     * This method provides the best known value of the map scale at a given location
     * 
     * @param position MapPosition for scale detection
     * @return "most perfect" map scale
     */
    double getPixelPerMeterY(MapPosition position);

    /**
     * This method provides the relevant minimum coordinates for the map horizontally
     */
    long getMapBorderMinX();

    /**
     * This method provides the relevant minimum coordinates for the map vertically
     */
    long getMapBorderMinY();

    /**
     * This method provides the relevant maximum coordinates for the map horizontally
     */
    long getMapBorderMaxX();

    /**
     * This method provides the relevant maximum coordinates for the map vertically
     */
    long getMapBorderMaxY();

    /**
     * This method provides the relevant width for the map tiles
     */
    public int getMapSizeXInPixels();

    /**
     * This method provides the relevant height for the map tiles
     */
    public int getMapSizeYInPixels();

    /**
     * This method returns the size of the map in meter horizontally
     */
    double getMapSizeXInMeters();

    /**
     * This method returns the size of the map in meter vertically
     */
    double getMapSizeYInMeters();

    /**
     * This method provides the weight for the sequence number horizontally.
     * 
     * This value must be multiplied by the sequence number horizontally and added to the minimum border
     */
    public double getMeterPerPixelX();

    /**
     * This method provides the weight for the sequence number vertically.
     * 
     * This value must be multiplied by the sequence number vertically and added to the minimum border
     */
    public double getMeterPerPixelY();

    /**
     * This method returns the closest position to the sent one in X axis
     */
    double getClosestMapX(double x);

    /**
     * This method returns the closest position to the sent one in Y axis
     */
    double getClosestMapY(double y);

    /**
     * This method checks if the sent position is within the area of the map
     * 
     * @param position MapPosition to be checked against the map
     * @return true if the position lays inside the map
     */
    boolean isInside(MapPosition position);

    /**
     * For a given Map, return the cache key for the given coordinates.
     * 
     * @param mapCoordinates
     *            The coordinates.
     * @return CacheKey
     * @throws MapNotFoundException 
     */
    CacheKey getKeyforCoordinates(MapPosition mapCoordinates) throws MapNotFoundException;

    /**
     * This method build the sheet name according to the current map - no guarantee that the sheet exists
     */
    String getSheetName(String cacheKey);

    /**
     * This method checks whether the current map contains data
     * @return true if the current map is available
     */
    boolean isAvailable();
}

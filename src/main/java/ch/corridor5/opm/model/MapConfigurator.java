package ch.corridor5.opm.model;

import android.graphics.Bitmap;

import ch.corridor5.opm.utilities.CacheKey;

import java.io.IOException;
import java.util.List;

/**
 * This interface mimics a content provider: it is a generic interface for
 * operations related to the maps
 */
public interface MapConfigurator
{
    /**
     * This method builds a complete cache folder path as a string from the provided system folder
     * @param systemFolder
     * @return the cache folder path
     */
    String getFullCacheDirectory(CacheKey systemFolder);

    /**
     * @return the name of the current map provider to be used in the UI some where
     */
    String getMapProviderName();

    /**
     * @return true if the current provider is using credits in the usage. For UI purpose only
     */
    boolean isUsingCredits();

    /**
     * @return the currentMapName stored in this map configurator
     */
    String getMapName();

    /*
     * This will return the map of the current content provider with the given map name.
     */
    Map getMap(String mapName);

    /**
     * This will return the currently stored map in this map configurator
     */
    Map getCurrentMap();

    /**
     * Answers if a location is available in the current maps for the content provider.
     * The location is not about being cached
     * @param coordinate MapPosition to be checked for
     * @param altitude second MapPosition to be checked for
     * @return true if the location is in the limit of the map supplier (has tiles) while ignoring the cache state for the given location
     */
    boolean isLocationAvailable(MapPosition coordinate, MapPosition altitude);

    /**
     * @return true if the current map provider is using the remote source
     */
    boolean isRemoteSource();

    /**
     * Defines that a map is or not an overlay
     */
    boolean isMapOverlay();

    /**
     * Delete the caches of all the maps
     */
    void ClearCaches();

    /**
     * @return the amount of credits remaining on the account for the used content provider
     */
    long getRemainingCredits();

    /**
     * @param mapName the map name
     * Answers if a map name refers to an existing map for the current content provider
     */
    boolean hasMap(String mapName);

    /**
     * Checks if a tile is in cache
     * 
     * @param cacheKey
     *            key of the tile
     * @return boolean
     */
    boolean isInCache(CacheKey cacheKey);

    /**
     * @return get the warp point of interest for this map provider
     */
    MapPosition getWarpPoint();

    /**
     * Store a bitmap the filesystem and save in the cache
     * 
     * @param bitmap
     *            Bitmap
     * @param filePath
     *            path
     * @param bytesMap
     *            tile data
     * @throws IOException
     */
    void storeInCache(Bitmap bitmap, String filePath, byte[] bytesMap) throws IOException;

    /**
     * Download a tile and put it in the cache
     * 
     * @param key
     *            cacheKey of the tile
     * @param bitmap
     *            Bitmap
     * @throws Exception
     */
    void downloadTile(CacheKey key, Bitmap bitmap) throws Exception;

    /**
     * Get Error Tile
     * 
     * @param cacheKey
     *            Coordinate
     * @param error
     *            Error message
     * @return Error tile
     */
    Bitmap getErrorMap(CacheKey cacheKey, String error);

    /**
     * Load map tile using cacheKey
     * 
     * @param cacheKey
     * @return map tile
     */
    Bitmap loadMapTile(CacheKey cacheKey);

    /**
     * Download tile
     * 
     * @param cacheKey
     * @return downloaded tile
     */
    Bitmap downloadMapTile(CacheKey cacheKey);

    /**
     * Get the coordinate system used be the active map
     * 
     * @return CoordinateSystem
     */
    MapPosition.CoordinateSystem getMapCoordinateSystem();

    /**
     * Compression format of the active map's tiles, one of the Bitmap.CompressFormat values such
     * as PNG or JPEG.
     */
    Bitmap.CompressFormat getMapFormat();


    /**
     * Changes which map getCurrentMap returns and which name getMapName reports.
     */
    void setCurrentMap(String mapName);

    void destroy();

    /**
     * Each returned entry is a Map, so the per-map borders, scales and cache locations are read
     * from it rather than from the configurator.
     */
    List<Map> getMaps();

    /**
     * Change the scale of a map
     * 
     * @param factor
     *            Dp to Pixel factor
     * @return float
     */
    float setScale(float factor);
}

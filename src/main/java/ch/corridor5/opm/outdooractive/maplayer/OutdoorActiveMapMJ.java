/*
 * Models one zoom level of a tiled web map limited to a fixed border rectangle. Tile side length
 * in meters and a scale value are computed once from the zoom in the constructor. The scale
 * getters derive pixel/meter ratios from them, with an optional cosine-of-latitude correction.
 * getRemoteLocationForMap converts a position into a rounded tile column and row inside a URL.
 * OutdoorActiveMapMJConfigurator builds instances for zooms 10 to 17, matching the SCALENAMES
 * lookup in getMapName.
 */
package ch.corridor5.opm.outdooractive.maplayer;

import static java.lang.Math.cos;
import static java.lang.Math.floor;
import static java.lang.Math.pow;
import static java.lang.Math.toRadians;

import ch.corridor5.opm.model.AbstractEPSGMap;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.CacheKey;
import ch.corridor5.opm.utilities.Settings;

public class OutdoorActiveMapMJ extends AbstractEPSGMap {

    private int zoom = 0;

    private double mapSizeXMeter = 0;
    private double mapSizeYMeter = 0;
    private double mapScale = 0;



    public OutdoorActiveMapMJ(int zoomFactor) {
        super();

        this.zoom = zoomFactor;

        // 4.007501668557849E07 is the equator length in meters
        mapSizeXMeter = 4.007501668557849E07 / pow(2, zoomFactor);
        // Same value as X, so tiles are square; zoom 12 gives 4.0075e7 / 4096 ≈ 9,783.94 m per
        // side.
        mapSizeYMeter = 4.007501668557849E07 / pow(2, zoomFactor);

        // Captures Settings.mapDpiCorrection at construction; instances built earlier keep the old
        // value.
        mapScale = 4.007501668557849E07 / pow(2, zoomFactor) / getNativeTileSize() * Settings.mapDpiCorrection * 10000.0;

    }

    @Override
    public String getMapName() {
        // Valid only for zooms 10 to 17; zoom 12 gives index 2, and other zooms throw
        // ArrayIndexOutOfBoundsException.
        return OutdoorActiveMapMJConfigurator.SCALENAMES[zoom - 10];
    }

    @Override
    public boolean isAvailable() {
        return true;
    }


    // - MapData ---------------------------------------------------------------
    private static final long MAPBORDER_MIN_X = 20284637;
    private static final long MAPBORDER_MAX_X = 20431579;
    private static final long MAPBORDER_MIN_Y = 24774158;
    private static final long MAPBORDER_MAX_Y = 25003795;

    private static final String TILESERVER_URL1 = "http://s";
    private static final String TILESERVER_URL2 = ".outdooractive.com/es/map/";


    @Override
    public String getRemoteLocationForMap(CacheKey mapKey) {

        MapPosition pos = mapKey.getPosition();

        // 2 << (zoom - 1) is 2^zoom for zoom 1 and up, the tiles per side; zoom 12 gives 4096.
        long mapMax = 2 << (getZoomFactor() - 1);
        double distx = 4.007501668557849E07 / mapMax;
        double disty = 4.007501668557849E07 / mapMax;
        double noffsx = pos.getX() / distx;
        // Flips Y so row 0 lies at the largest Y and rows grow downward.
        double noffsy = mapMax - pos.getY() / disty;
        noffsx += 0.5;
        // The 0.5 offset plus floor rounds to the nearest tile: 7.6 tile widths become floor(8.1)
        // = 8, and 7.4 become floor(7.9) = 7.
        noffsy += 0.5;


        noffsx = floor(noffsx);
        noffsy = floor(noffsy);

        // tile server number 0..2 is chosen at random
        StringBuilder tilestr = new StringBuilder();
        // Joins prefix, random host digit, path and zoom/column/row.png, so repeated calls for one
        // key may name different hosts.
        tilestr.append(TILESERVER_URL1).append((char) ((int) (Math.random() * 3) + '0')).append(TILESERVER_URL2).append(getZoomFactor()).append("/")
                .append((long) noffsx).append("/").append((long) noffsy).append(".png");

        return tilestr.toString();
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


    // - Scale -----------------------------------------------------------------
    @Override
    public double getPixelPerMeterX(MapPosition point) {
        // This is a correction factor, who the scale differes on the map
        // depending on the geographic latitude
        return (getMapSizeXInPixels() / getMapSizeXInMeters() / cos(toRadians(point.getWGS84Latitude())));
    }

    /**
     * Divides by cos(latitude), so the ratio grows away from the equator; at 60° it is twice the
     * point-free value.
     */
    @Override
    public double getPixelPerMeterY(MapPosition point) {
        // This is a correction factor, who the scale differes on the map
        // depending on the geographic latitude
        return (getMapSizeYInPixels() / getMapSizeYInMeters() / cos(toRadians(point.getWGS84Latitude())));
    }

    @Override
    public double getPixelPerMeterX() {
        return (getMapSizeXInPixels() / getMapSizeXInMeters());
    }

    @Override
    public double getPixelPerMeterY() {
        return (getMapSizeYInPixels() / getMapSizeYInMeters());
    }

    @Override
    public double getMeterPerPixelX() {
        return (getMapSizeXInMeters() / getMapSizeXInPixels());
    }

    @Override
    public double getMeterPerPixelY() {
        return (getMapSizeYInMeters() / getMapSizeYInPixels());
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

    /**
     * Multiplies by cos(latitude); at 60° the result is half of getMapScale().
     */
    @Override
    public double getMapScale(MapPosition point) {
        // This is a correction factor, who the scale differes on the map
        // depending on the geographic latitude
        return (mapScale * cos(toRadians(point.getWGS84Latitude())));
    }

    @Override
    public int getZoomFactor() {
        return zoom;
    }

    /**
     * Each map is a single native tile, so pixel sizes equal getNativeTileSize() and meter sizes
     * equal one tile's side.
     */
    @Override
    public int getTileFactorX() {
        return 1;
    }

    @Override
    public int getTileFactorY() {
        return 1;
    }

    @Override
    public String getMapFolder() {
        return "";
    }

}

/*
 * Describes one zoom level of a tiled map served over WMTS. The constructor derives the level's
 * metre extent, border box and scale from the zoom number alone, and the other methods answer
 * size, resolution and scale queries from those fields. getRemoteLocationForMap turns a cache
 * key's projected position into a tile column and row. It returns a URL that still holds a %s slot
 * for an access token. Each level covers exactly one native tile, since both tile factors are 1.
 */
package ch.corridor5.opm.model.france;

import ch.corridor5.opm.model.AbstractEPSGMap;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.CacheKey;
import ch.corridor5.opm.utilities.Settings;

/**
 * France maps based on IGN Services
 * Zoomlevel: 1..n
 */
public class FranceMap extends AbstractEPSGMap {

    /**
     * The %s is left unfilled here and the caller inserts the access token with String.format, so
     * the tile parameters appended later must contain no other % signs.
     */
    private final static String TILESERVER_URL = "http://wxs.ign.fr/%s/geoportail/wmts?LAYER=GEOGRAPHICALGRIDSYSTEMS.MAPS&EXCEPTIONS=text/xml&FORMAT=image/jpeg&SERVICE=WMTS&VERSION=1.0.0&REQUEST=GetTile&STYLE=normal&TILEMATRIXSET=PM&";
    private int zoom = 0;
    private double mapSizeXMeter = 0;
    private double mapSizeYMeter = 0;
    private double mapScale = 0;
    // Whole world below zoom 9, France only from zoom 9 on
    private long mapBorderMinX = 0;
    private long mapBorderMinY = 0;
    private long mapBorderMaxX = 0;
    private long mapBorderMaxY = 0;

    /**
     * Constructor
     *
     * @param aZoom
     */
    public FranceMap(int aZoom) {
        this.zoom = aZoom;

        // Below zoom 9 the border is a fixed square starting at 0. From zoom 9 on it is the box
        // spanned by two WGS84 corners, projected to EPSG and truncated to whole metres: the first
        // corner gives max X and min Y, the second gives min X and max Y.
        if (aZoom < 9) {
            mapBorderMinX = 0;
            mapBorderMinY = 0;
            mapBorderMaxX = 40075016L;
            mapBorderMaxY = 40075016L;
        } else {
            mapBorderMaxX = (long) new MapPosition(MapPosition.CoordinateSystem.WGS84, 9.667969, 41.211722).transformTo(MapPosition.CoordinateSystem.EPSG).getX();
            mapBorderMinY = (long) new MapPosition(MapPosition.CoordinateSystem.WGS84, 9.667969, 41.211722).transformTo(MapPosition.CoordinateSystem.EPSG).getY();
            mapBorderMinX = (long) new MapPosition(MapPosition.CoordinateSystem.WGS84, -6.064453, 51.563412).transformTo(MapPosition.CoordinateSystem.EPSG).getX();
            mapBorderMaxY = (long) new MapPosition(MapPosition.CoordinateSystem.WGS84, -6.064453, 51.563412).transformTo(MapPosition.CoordinateSystem.EPSG).getY();
        }

        // Each zoom step halves the extent; at zoom 10 it is 4.0075e7 / 1024, about 39136 m.
        mapSizeXMeter = 4.007501668557849E7D / Math.pow(2, zoom);
        mapSizeYMeter = 4.007501668557849E7D / Math.pow(2, zoom);
        // Metres per pixel of one native tile, times the DPI correction, times 10000, so the scale
        // also halves with each zoom step.
        mapScale = (4.007501668557849E7D / Math.pow(2, zoom)) / getNativeTileSize() * Settings.mapDpiCorrection * 10000;
    }

    /**
     * Checks if the map contains the position
     *
     * @param aPosition
     * @return true if position is within map
     */
    @Override
    public boolean isInside(MapPosition aPosition) {
        // Every position is reported as inside, whatever the border fields hold.
        return true;
    }

    @Override
    public String getMapName() {
        // Zoom 1 maps to index 0; a zoom outside 1..18 falls outside SCALENAMES and throws.
        return FranceMapConfigurator.SCALENAMES[zoom - 1];
    }

    /**
     * Get uri where to download the map tile.
     *
     * @param aKey
     * @return map download url
     */
    @Override
    public String getRemoteLocationForMap(CacheKey aKey) {
        MapPosition position = aKey.getPosition();
        // Subtraction binds tighter than the shift, so this is 2 << (zoom - 1), which is 2^zoom
        // for a zoom of at least 1; zoom 10 gives 1024 tiles per side.
        long tileCountPerSide = 2 << getZoomFactor() - 1;

        // Count of meter per tile side
        double withTileSide = 4.007501668557849E7D / tileCountPerSide;
        double heightTileSide = 4.007501668557849E7D / tileCountPerSide;

        // How many tiles fit in the absolute coordinate?
        double tileXDecimal = position.getX() / withTileSide + 0.5D;
        // Rows count down from the top edge: y = 100000 at zoom 10 gives 1024 - 2.555 + 0.5 =
        // 1021.94, so row 1021.
        double tileYDecimal = tileCountPerSide - position.getY() / heightTileSide + 0.5D;

        // Round down
        long tileXInt = (long) Math.floor(tileXDecimal);
        long tileYInt = (long) Math.floor(tileYDecimal);

        return (TILESERVER_URL + "TILEMATRIX=" + getZoomFactor() + "&TILEROW=" + tileYInt + "&TILECOL=" + tileXInt);
    }

    @Override
    public String getMapFolder() {
        return "";
    }

    /**
     * Checks if this maps is available offline or online
     *
     * @return true if the map is available
     */
    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public long getMapBorderMinX() {
        return mapBorderMinX;
    }

    @Override
    public long getMapBorderMinY() {
        return mapBorderMinY;
    }

    @Override
    public long getMapBorderMaxX() {
        return mapBorderMaxX;
    }

    @Override
    public long getMapBorderMaxY() {
        return mapBorderMaxY;
    }

    /**
     * @return length of the maps x-axis
     */
    @Override
    public double getMapSizeXInMeters() {
        return mapSizeXMeter;
    }

    /**
     * @return length of the maps y-axis
     */
    @Override
    public double getMapSizeYInMeters() {
        return mapSizeYMeter;
    }

    /**
     * Adjusted for latitude
     *
     * @param aPosition
     * @return pixel
     */
    @Override
    public double getPixelPerMeterX(MapPosition aPosition) {
        // Dividing by the cosine of the latitude raises the resolution away from latitude 0; at 60
        // degrees the cosine is 0.5, which doubles the pixels per metre.
        return (getMapSizeXInPixels() / mapSizeXMeter) / Math.cos(Math.toRadians(aPosition.getWGS84Latitude()));
    }

    /**
     * Adjusted for latitude
     *
     * @param aPosition
     * @return pixel
     */
    @Override
    public double getPixelPerMeterY(MapPosition aPosition) {
        return (getMapSizeYInPixels() / mapSizeYMeter) / Math.cos(Math.toRadians(aPosition.getWGS84Latitude()));
    }

    @Override
    public double getPixelPerMeterX() {
        // Unadjusted variant, equal to the adjusted value at latitude 0.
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
        // With a tile factor of 1, the map is a single native tile wide.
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
        // The scale shrinks by the cosine of the latitude and is halved at 60 degrees.
        return mapScale * Math.cos(Math.toRadians(aPosition.getWGS84Latitude()));
    }

    @Override
    public int getZoomFactor() {
        return zoom;
    }

    @Override
    public int getTileFactorX() {
        return 1;
    }

    @Override
    public int getTileFactorY() {
        return 1;
    }

}

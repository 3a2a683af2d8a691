/*
 * Sets up a tiled map of 18 zoom levels, gets an access token for the tile server, downloads tiles
 * with it and decides when cached tiles must be fetched again. getToken keeps the token in static
 * fields shared by all instances and renews it hourly. After a failure it replays the stored
 * exception for 30 seconds instead of calling the token service again. downloadTile asks the
 * current map for a URL template, fills in the token and draws the decoded image onto the caller's
 * bitmap. checkAge forces a new download when a cached file is too old, or when the subscription
 * expiry has passed for the detailed levels.
 */
package ch.corridor5.opm.model.france;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import ch.corridor5.opm.R;
import ch.corridor5.opm.billing.LicenseManager;
import ch.corridor5.opm.model.AbstractMapConfigurator;
import ch.corridor5.opm.model.MapDownloadFailedException;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.CacheKey;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.PersistentMapCache;
import ch.corridor5.opm.utilities.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * France map
 */
public class FranceMapConfigurator extends AbstractMapConfigurator {

    public static final String GEOPORTAIL_TOKENSERVICE = "http://appserver.example/outdoor-atlas/geoportail";
    public static final String MAPFOLDER = "FR";
    public static final String MAPPROVIDER = "IGN";
    public static final String CUSTOMERHEADER_SUBSCREXP = "X-SubscriptionExp";

    /**
     * Index zoom - 1 gives the name of that level; the 18 entries match the levels built in the
     * constructor.
     */
    public static final String[] SCALENAMES = new String[]{"IGN 1", "IGN 2", "IGN 3", "IGN 4", "IGN 5", "IGN 6", "IGN 7", "IGN 8", "IGN 9", "IGN 10", "IGN 11", "IGN 12", "IGN 13", "IGN 14", "IGN 15", "IGN 16", "IGN 17", "IGN 18"};

    /**
     * Static, so one token and its timestamp are shared by every configurator instance, while
     * lastTokenException is kept per instance.
     */
    private static String userToken = null;

    /**
     * 3,600,000 ms after the last attempt, a new token is requested.
     */
    public static final long TOKEN_REFRESH_INTERVAL = (1000 * 60 * 60); // ms
    /**
     * For 30,000 ms after a failed token request, the failure is replayed instead of retried.
     */
    public static final long TOKEN_RETRY_INTERVAL = (1000 * 30); // ms
    public static long lastTokenUpdate = 0;

    private MapDownloadFailedException lastTokenException = null;


    /**
     * Constructor for FranceMapConfigurator
     */
    public FranceMapConfigurator(Context aContext) {
        super(aContext);

        FranceMap mapZoom = null;
        // Levels 1 to 18 are added in ascending order to both the name table and the scale list,
        // keyed by names such as "IGN 1".
        for (int trav = 1; trav < 19; trav++) {
            mapZoom = new FranceMap(trav);
            getMapTable().put(mapZoom.getMapName(), mapZoom);
            getScaleTable().add(mapZoom);
        }

        // Set up current map to initialize the system
        setCurrentMap(SCALENAMES[9]);
    }

    /**
     * Constructor for FranceMapConfigurator
     */
    public FranceMapConfigurator(Context aContext, String aMapName) {
        this(aContext);
        // Runs after the default constructor, so the given name replaces the default level.
        setCurrentMap(aMapName);
    }

    @Override
    public MapPosition.CoordinateSystem getMapCoordinateSystem() {
        return MapPosition.CoordinateSystem.EPSG;
    }

    @Override
    public String getMapName() {
        return context.getString(R.string.france_mapname);
    }

    @Override
    public String getMapProviderName() {
        return MAPPROVIDER;
    }

    /**
     * Returns warp point to which GPS zoom without location should go to
     *
     * @return {@link MapPosition} warp point
     */
    @Override
    public MapPosition getWarpPoint() {
        return new MapPosition(MapPosition.CoordinateSystem.WGS84, 2.351667, 48.856667);
    }

    /****************************************************************************************
     * Filedownload *
     ***************************************************************************************/

    /**
     * Returns the access token for the tile server, requesting a new one when needed
     *
     * @throws MapDownloadFailedException
     */
    private synchronized String getToken() throws MapDownloadFailedException {
        // With no token, an earlier failure and less than 30 s since the last attempt, the stored
        // exception is rethrown without a request. A call 10 s after a failure rethrows it; a call
        // 31 s after retries.
        if (userToken == null
                && (System.currentTimeMillis() - lastTokenUpdate) < TOKEN_RETRY_INTERVAL
                && lastTokenException != null) {
            throw lastTokenException;
        }

        // A request is made when no token exists or the last attempt is older than an hour.
        if (userToken == null
                || (System.currentTimeMillis() - lastTokenUpdate) > TOKEN_REFRESH_INTERVAL) {
            StringBuilder requestUrlStr = new StringBuilder(GEOPORTAIL_TOKENSERVICE);
            requestUrlStr.append("?key=");
            requestUrlStr.append(LicenseManager.getInstance().getAccessKey());

            try {
                HttpGet httpidrequest = new HttpGet(requestUrlStr.toString());
                httpidrequest.addHeader("connection", "Keep-Alive");
                // The token is cleared and the timestamp set before the request. A failed refresh
                // therefore leaves no token, and the retry gate above counts from this moment.
                userToken = null;
                lastTokenUpdate = System.currentTimeMillis();
                HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(httpidrequest);
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    // The body is read here for logging only; the switch below checks the status
                    // line.
                    Log.d(this, "Token request failed:" + HelperFunctions.convertResponseToString(response));
                }

                switch (response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_OK:
                        userToken = HelperFunctions.convertResponseToString(response);
                        break;
                    case HttpStatus.SC_FORBIDDEN:
                        // 403 and 401 both reset the stored subscription expiry to 0, which makes
                        // checkAge treat detailed tiles as expired, and throw code 4098; any other
                        // status other than 200 throws 4099.
                        LicenseManager.getInstance().setGeoportalSubscriptionExp(0);
                        throw new MapDownloadFailedException(R.string.france_nosubscription, 4098, context);
                    case HttpStatus.SC_UNAUTHORIZED:
                        LicenseManager.getInstance().setGeoportalSubscriptionExp(0);
                        throw new MapDownloadFailedException(R.string.france_nosubscription, 4098, context);
                    default:
                        Log.d(this, "Could not get valid token, status=" + response.getStatusLine().getStatusCode());
                        throw new MapDownloadFailedException(R.string.france_nosubscription, 4099, context);
                }

                try { // Capture subscription expiry if subscription is valid
                    // A missing header makes getFirstHeader return null. The resulting exception
                    // is swallowed below, as is an unparsable value, so the token is still
                    // returned.
                    String exp = response.getFirstHeader(CUSTOMERHEADER_SUBSCREXP).getValue();

                    if (exp != null && exp.length() > 0) {
                        LicenseManager.getInstance().setGeoportalSubscriptionExp(Long.parseLong(exp));
                    }
                } catch (Exception e) {
                    ;  //Do not interupt on error in reading exp date
                }

            } catch (MapDownloadFailedException me) {
                // Storing the failure lets the retry gate replay it; unexpected errors are wrapped
                // with code 4101 and stored the same way.
                lastTokenException = me;
                throw me;
            } catch (Exception e) {
                lastTokenException = new MapDownloadFailedException(R.string.swisstopo_error500, 4101, context, e);
                throw lastTokenException;
            }
        }

        return userToken;
    }

    /**
     * Downloads the tile to the memory bitmap
     *
     * @param aTileKey
     * @param aBitmap
     * @throws Exception
     */
    @Override
    public void downloadTile(CacheKey aTileKey, Bitmap aBitmap) throws Exception {
        InputStream in = null;
        Bitmap bitmap = null;

        try {
            Canvas canvas = new Canvas(aBitmap);

            // Log the url without the token
            String remoteLocation = currentMap.getRemoteLocationForMap(aTileKey);
            HttpGet httpget = new HttpGet(String.format(remoteLocation, getToken()));
            httpget.setHeader("User-Agent", "outdooratlas");
            Log.d(this, remoteLocation);
            HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(httpget);
            final int statusCode = response.getStatusLine().getStatusCode();

            switch (statusCode) {
                case HttpStatus.SC_OK:
                    // getContentLength is -1 when the length is unknown, and clamping to 0 keeps
                    // the counter from decreasing.
                    Settings.totalMapDownloads += Math.max(0, response.getEntity().getContentLength());
                    in = response.getEntity().getContent();
                    // The image is decoded into a temporary bitmap, drawn at the top-left of the
                    // caller's bitmap and recycled in the finally block.
                    bitmap = BitmapFactory.decodeStream(in, null, null);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    break;
                case HttpStatus.SC_NOT_FOUND:
                    Log.d(this, "Tile request failed:" + HelperFunctions.convertResponseToString(response));
                    throw new MapDownloadFailedException(R.string.swisstopo_error404, 4097, context);
                default:
                    Log.d(this, "Tile request failed:" + HelperFunctions.convertResponseToString(response));
                    throw new MapDownloadFailedException(context);
            }
        } catch (MapDownloadFailedException e) {
            // Failures already of this type pass through unchanged; any other exception is
            // wrapped, so callers only see MapDownloadFailedException.
            throw e;
        } catch (Exception e) {
            throw new MapDownloadFailedException(context, e);
        } finally {
            // Errors while closing are ignored so they cannot replace the download's result or
            // exception.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                ; // Do not interrupt on cleanup
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Cache is maps/FR/* <br/>
     *
     * @return
     */
    @Override
    public String getCacheDirectory() {
        return Settings.dataDirectory + PersistentMapCache.CACHE_DIR + MAPFOLDER + File.separator;
    }

    /**
     * Throws FileNotFoundException to request a new download if the cached tile expired
     * or the subscription is no longer active
     *
     * @param aFileName
     * @throws FileNotFoundException
     */
    @Override
    public void checkAge(String aFileName) throws FileNotFoundException {
        long timestamp;

        // The age check runs only when the timeout is enabled and map downloads are not disabled.
        if (Settings.frUseTimeout && !Settings.isNoDownloadMaps) {
            // Get timestamp of cache file
            timestamp = new File(aFileName).lastModified();

            // frCacheTimeout is multiplied by 8,640,000 ms; a setting of 10 allows 86,400,000 ms
            // before the tile is downloaded again.
            if ((System.currentTimeMillis() - timestamp) > (Settings.frCacheTimeout * 8640000L)) {
                Log.d(getClass().getName(), "Tile age exceeded - request download:" + aFileName);
                throw new FileNotFoundException();
            }
        }

        // Delete detailed map tiles if subscription is no longer active
        if (getCurrentMap().getMapSizeXInMeters() < 65536.0
                && (System.currentTimeMillis() - LicenseManager.getInstance().getGeoportailSubscriptionExp()) > 0) {
            new File(aFileName).delete();
            throw new FileNotFoundException();
        }
    }

    @Override
    public boolean isEncrypted() {
        return true;
    }

}

/*
 * Registers maps for zooms 10 to 17 and downloads their tiles. The constructor fills the inherited
 * map and scale tables with OutdoorActiveMapMJ instances and picks a default. downloadTile obtains
 * the current map's tile URL, requests it through the shared pooled HTTP client and draws the
 * decoded image into the caller's bitmap. getCacheDirectory and checkAge decide the cache folder
 * and when a cached tile is too old, based on static Settings fields.
 */
package ch.corridor5.opm.outdooractive.maplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import ch.corridor5.opm.R;
import ch.corridor5.opm.model.AbstractMapConfigurator;
import ch.corridor5.opm.model.MapDownloadFailedException;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.CacheKey;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.PersistentMapCache;
import ch.corridor5.opm.utilities.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class OutdoorActiveMapMJConfigurator extends AbstractMapConfigurator {

    public final static String MAPPROVIDER = "Alpstein (es)";
    public final static String MAPFOLDER = "OAMJ";
    /**
     * OutdoorActiveMapMJ.getMapName returns entry zoom - 10 of this array, so these strings are
     * the exact map-table keys.
     */
    public final static String[] SCALENAMES = { MAPPROVIDER + " 10", MAPPROVIDER + " 11",
            MAPPROVIDER + " 12", MAPPROVIDER + " 13", MAPPROVIDER + " 14", MAPPROVIDER + " 15",
            MAPPROVIDER + " 16", MAPPROVIDER + " 17" };

    public OutdoorActiveMapMJConfigurator(Context aContext) {
        super(aContext);

        // Eight maps, stored by name and added to the scale table from lowest to highest zoom.
        for (int zoom = 10; zoom < 18; zoom++) {
            OutdoorActiveMapMJ newMap = new OutdoorActiveMapMJ(zoom);
            getMapTable().put(newMap.getMapName(), newMap);
            getScaleTable().add(newMap);
        }
        // Index 1 is the name of the zoom 11 map, which the loop above always registers.
        setCurrentMap(SCALENAMES[1]);
    }

    public OutdoorActiveMapMJConfigurator(Context context, String mapname) {
        // The default selection is made first and then replaced by the requested name.
        this(context);
        setCurrentMap(mapname);
    }

    @Override
    public String getMapName() {
        return context.getString(R.string.mallorca_mapname);
    }

    @Override
    public String getMapProviderName() {
        return MAPPROVIDER;
    }

    @Override
    public MapPosition getWarpPoint() {
        return new MapPosition(MapPosition.CoordinateSystem.WGS84, 2.648274, 39.567489); // Palma
    }

    @Override
    public void downloadTile(CacheKey mapKey, Bitmap bmp) throws Exception {
        Bitmap retVal = null;
        InputStream in = null;

        Canvas imgCanvas = new Canvas(bmp);
        // paint the bitmap with white, so the non-loaded areas are white
        imgCanvas.drawColor(Color.WHITE);
        try {
            HttpGet request = new HttpGet(currentMap.getRemoteLocationForMap(mapKey));
            request.addHeader("connection", "Keep-Alive");
            request.addHeader("User-Agent",
                    "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.1; WOW64; Trident/6.0");
            HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(request);
            switch (response.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_OK:
                in = response.getEntity().getContent();
                // Math.max keeps an unknown length (negative, e.g. -1) from subtracting from the
                // shared byte counter.
                Settings.totalMapDownloads += Math.max(0, response.getEntity().getContentLength());
                retVal = BitmapFactory.decodeStream(in, null, null);
                imgCanvas.drawBitmap(retVal, 0, 0, null);
                break;
            default:
                // A failed response's body is consumed so its pooled connection can be reused
                // before the exception is thrown.
                if (response.getEntity() != null)
                    response.getEntity().consumeContent();
                throw new MapDownloadFailedException(context);
            }
        } catch (MapDownloadFailedException mdf) {
            // Passed on untouched so the generic catch does not wrap this method's own failure.
            throw mdf;
        } catch (Exception e) {
            throw new MapDownloadFailedException(context, e);
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (Exception e2) { /* ignore */
                }
            // Once drawn into bmp the decoded bitmap is no longer needed, so it is recycled
            // immediately.
            if (retVal != null)
                retVal.recycle();
        }
    }

    @Override
    public String getCacheDirectory() {
        return Settings.dataDirectory + PersistentMapCache.CACHE_DIR + MAPFOLDER + File.separator;
    }

    @Override
    public void checkAge(String filename) throws FileNotFoundException {

        // When this provider's timeout is off or downloads are disabled, a cached tile of any age
        // passes.
        if (Settings.oamjUseTimeout && !Settings.isNoDownloadMaps) {
            File f = new File(filename);
            long lastmod = f.lastModified();
            long now = System.currentTimeMillis();
            // For a timeout of 20 the limit is 20 × 8640000 = 172,800,000 ms; a missing file
            // reports lastModified() 0 and so exceeds it.
            if (now - lastmod > Settings.oamjCacheTimeout * 8640000L) {
                Log.d(getClass().getName(), "Tile age exceeded - request download:" + filename);
                // Throwing is the only way a stale tile is reported; returning means the age check
                // passed.
                throw new FileNotFoundException();
            }
        }
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }
}

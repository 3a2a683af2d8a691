package ch.corridor5.opm.model.opencyclemap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import ch.corridor5.opm.R;
import ch.corridor5.opm.model.AbstractMapConfigurator;
import ch.corridor5.opm.model.MapDownloadFailedException;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.model.openstreetmap.landshade.LandshadeLayer;
import ch.corridor5.opm.utilities.CacheKey;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.PersistentMapCache;
import ch.corridor5.opm.utilities.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * Configures the Opencyclemap map access.
 * Opencycle maps are (spherical mercator) EPSG:3857 (same as google) and tiles
 * are downloaded from the thunderforest tile server.
 * Map definition table is referenced by the name of the map.
 */
public class OpenCycleMapConfigurator extends AbstractMapConfigurator {
    private LandshadeLayer landshadeLayer = null;
	public static final String MAPFOLDER = "OCM"; 
	public static final String MAPPROVIDER = "OpenCycleMap";
	public static final String[] SCALENAMES = {
		MAPPROVIDER+" 1",
		MAPPROVIDER+" 2",
		MAPPROVIDER+" 3",
		MAPPROVIDER+" 4",
		MAPPROVIDER+" 5",
		MAPPROVIDER+" 6",
		MAPPROVIDER+" 7",
		MAPPROVIDER+" 8",
		MAPPROVIDER+" 9",
		MAPPROVIDER+" 10",
		MAPPROVIDER+" 11",
		MAPPROVIDER+" 12",
		MAPPROVIDER+" 13",
		MAPPROVIDER+" 14",
		MAPPROVIDER+" 15",
		MAPPROVIDER+" 16",
		MAPPROVIDER+" 17",
		MAPPROVIDER+" 18"
		};

	private int tileFactorX = 0;
	private int tileFactorY = 0;
	private int nativeTileSize = 0;

	/**
	 * Creates a new map configurator.
	 * @param aContext current context of the application
	 */
	public OpenCycleMapConfigurator(Context aContext) {
		super(aContext);
		
		// Zoom levels 1..18 line up one-to-one with SCALENAMES, so names in the map table match
		// getMapName().
		for (int i=1; i<19; i++) {
			OpenCycleMap map = new OpenCycleMap(i);
			getMapTable().put(map.getMapName(), map);
			getScaleTable().add(map);
		}
		
		// The default is SCALENAMES[5], the zoom 6 map.
		this.setCurrentMap(SCALENAMES[5]);
		
		landshadeLayer = new LandshadeLayer();
		// The tile geometry is read from currentMap, so this must come after setCurrentMap().
		// Every OpenCycleMap returns 2 for both tile factors, so values read once stay valid after
		// the map changes.
		tileFactorX = ((OpenCycleMap)currentMap).getTileFactorX();
		tileFactorY = ((OpenCycleMap)currentMap).getTileFactorY();
		nativeTileSize = ((OpenCycleMap)currentMap).getNativeTileSize();
	}

	/**
	 * Creates a new map configurator with a given map.
	 * @param aContext current context of the application
	 * @param aCurrentMapFilename the name of the map to display
	 */
	public OpenCycleMapConfigurator(Context aContext, String aCurrentMapFilename) {
		// The other constructor picks the default map first; this call then replaces it with the
		// requested one.
		this(aContext);
		this.setCurrentMap(aCurrentMapFilename);
	}

	@Override
	public String getMapName() {
		return context.getString(R.string.OCM_OPENCYCLE_MAPNAME);
	}

	@Override
	public String getMapProviderName() {
		return MAPPROVIDER;
	}

	/**
	 * Downloads the whole tile for a geographic location. A tile may consist of
	 * a grid of multiple tiles as one image. The factors for the X and Y
	 * direction are taken from the actual map (see tileFactorX and tileFactorY).
	 * The tiles are drawn on a canvas.
	 * This method blocks until all tiles are loaded.
	 * @param aKey the key of the area
	 * @param bmEmpty the bitmap to draw the result on
	 * @throws Exception in case of a general problem
	 */
	@Override
	public void downloadTile(CacheKey aKey, Bitmap bmEmpty) throws Exception {
		try {
    		Canvas c = new Canvas(bmEmpty);
    		c.drawColor(Color.WHITE);
        	
    		ArrayList<DownloadMapTask> tasks = new ArrayList<DownloadMapTask>();
    		
    		// Each sub-tile starts its own download thread as soon as its task is built.
    		for (int x = 0 ; x < tileFactorX ; x++) {
    			for (int y = 0 ; y < tileFactorY ; y++) {
    				try {
        	    		// coordinates are counted top/down, not bottom/up
    					DownloadMapTask t = new DownloadMapTask(
    							c,
    							new Rect(nativeTileSize*x, nativeTileSize*y, nativeTileSize*x+nativeTileSize, nativeTileSize*y+nativeTileSize),
    							currentMap.getRemoteLocationForMap(getKeyWithOffset(aKey, x, -y)),
    							null);
    					tasks.add(t);
    				} catch (Exception e) {
    					// a failing sub-tile is skipped and stays empty
    				}
    			}
    		}
    		// wait until all threads are finished
    		boolean hasError = false;
    		// All threads are joined before errors are checked, so no task still draws on the
    		// bitmap once this method returns or throws.
    		for (DownloadMapTask task:tasks) {
    			task.thread.join();
    			if (task.hasError) hasError = true;
    		}
    		if (hasError) {
    			// A single failed sub-tile fails the whole tile, even though the other parts are
    			// already drawn.
    			throw new MapDownloadFailedException(context);
    		}
		} catch (Exception e) {
			Log.d(this, "downloadTile failed:", e);
			throw e;
		}
	}

	@Override
	public String getCacheDirectory() {
		return Settings.dataDirectory + PersistentMapCache.CACHE_DIR + MAPFOLDER + File.separator;
	}
	
	/**
	 * Creates a new cache key with a different position (offset applied).
	 * @param aKey reference cache key
	 * @param aOffsetX offset applied in X direction
	 * @param aOffsetY offset applied in Y direction
	 * @return new cache key without modifying the original
	 */
	private CacheKey getKeyWithOffset(CacheKey aKey, int aOffsetX, int aOffsetY) {
		MapPosition p = new MapPosition(aKey.getPosition());
		p.switchToCartesianSystem(getMapCoordinateSystem());
		// Each step is one native tile: mapSize / tileFactor. At zoom 6 that is 1252344.27 / 2 =
		// 626172.14 m, the same tile width used to build the URL, so offset 1 reaches the
		// neighbouring tile.
		p.add(aOffsetX * currentMap.getMapSizeXInMeters() / tileFactorX, aOffsetY * currentMap.getMapSizeYInMeters() / tileFactorY);
		return new CacheKey(p);
	}
	
	/**
	 * Checks the age of the tile on the local storage.
	 * This method throws in case the tile is not (anymore) available.
	 * @param fname name of file
	 * @throws FileNotFoundException if the file is not available
	 */
	@Override
	public void checkAge(String fname) throws FileNotFoundException {
		// cached tiles never expire without timeout or when downloads are disabled
		if (!Settings.ocmUseTimeout || Settings.isNoDownloadMaps) return;
		
		File file = new File(fname);
		// File.lastModified() returns 0 for a missing file, so a missing file also counts as too
		// old.
		long lastModified = file.lastModified();
		long now = System.currentTimeMillis();
		long diff = now - lastModified;
		
		// An expired tile is reported as FileNotFoundException, the same signal as a missing file.
		if (diff > Settings.ocmCacheTimeout*8640000l) throw new FileNotFoundException();
	}
	
	/**
     * Encapsulates the task to download one map. This is used to download
     * multiple tiles and stitch them together later.
     */
    private class DownloadMapTask implements Runnable {
        private Canvas canvas = null;
        private String url = null;
        private BitmapFactory.Options bmpOptions = null;
        private Rect destRect = null;
        public Thread thread = null;
        public boolean hasError = false;

        public DownloadMapTask(Canvas aCanvas, Rect aDestRect, String aURL, BitmapFactory.Options aBitmapOptions) {
        	canvas = aCanvas;
            url = aURL;
            bmpOptions = aBitmapOptions;
            destRect = aDestRect;
            // The thread starts in the constructor; callers join it before reading hasError.
            thread = new Thread(this, "DownloadMapTask Thread");
            thread.start();
        }
        
        @Override
        public void run() {
            InputStream is = null;
            Bitmap bmp = null;

            try {
            	// configure the request
                 HttpGet get = new HttpGet(url);
                 get.addHeader("Agent", "android@mapclient.example");
                 get.addHeader("connection", "Keep-Alive");
                 
                 HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(get);
                 if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                     // The body is buffered in full, so its length is known for the download
                     // counter before decoding.
                     BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(response.getEntity());
                     Settings.totalMapDownloads += bufHttpEntity.getContentLength();
                     is = bufHttpEntity.getContent();
                     bmp = BitmapFactory.decodeStream(is, null, bmpOptions);
                     canvas.drawBitmap(bmp, null, destRect, null);
                     // draw the landshade layer on top
                     String addr = url.substring(url.indexOf(OpenCycleMap.OCM_SERVER_URL)+
                    		 OpenCycleMap.OCM_SERVER_URL.length());
                     landshadeLayer.draw(addr, canvas, destRect);
                 } else {
                    if (Settings.isDebugBuild) Log.d(this, "Could not load tile: "+HelperFunctions.convertResponseToString(response));
                    else if (response.getEntity() != null) response.getEntity().consumeContent();
                    hasError = true;
                 }
            } catch (Exception e) {
            	Log.d(this, "Could not load tile from "+url, e);
            	hasError = true;
            } finally {
            	if (is != null) try {is.close();} catch (Exception ee) {}
            	// The pixels are already copied onto the canvas, so the decoded bitmap can be
            	// released here.
            	if (bmp != null) bmp.recycle();
            	canvas = null;
            }
        }
    }
}

/*
 * Registers the Swiss tile layer at zooms 8 to 17 and downloads its tiles. The constructor builds
 * one map per zoom, indexes it by name, appends it in zoom order to the scale table and then
 * selects a current map. downloadTile asks that current map for the tile URL, fetches it through
 * the shared HTTP connection pool and paints it into the caller's bitmap. checkAge lets the cache
 * treat tiles older than the configured timeout as missing so they are fetched again.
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class OutdoorActiveMapCHConfigurator extends AbstractMapConfigurator {

	public static final String MAPPROVIDER = "Alpstein (ch)";
	public static final String MAPFOLDER = "OACH";
	/**
	 * One name per zoom from 8 to 17; OutdoorActiveMapCH.getMapName reads entry zoom-8, so order
	 * and length must match the constructor's loop.
	 */
	public static final String[] SCALENAMES = {MAPPROVIDER + " 8",MAPPROVIDER + " 9",MAPPROVIDER + " 10",MAPPROVIDER + " 11",MAPPROVIDER + " 12",MAPPROVIDER + " 13",MAPPROVIDER + " 14",MAPPROVIDER + " 15",MAPPROVIDER + " 16",MAPPROVIDER + " 17"};
	
	public OutdoorActiveMapCHConfigurator(Context aContext) {
		super(aContext);

		// Zoom 8 is added first, so the scale table runs from the coarsest layer to the finest.
		for (int zoomFactor = 8; zoomFactor < 18; zoomFactor++) {
			OutdoorActiveMapCH outdooractvieMap = new OutdoorActiveMapCH(zoomFactor);
			getMapTable().put(outdooractvieMap.getMapName(), outdooractvieMap);
			getScaleTable().add(outdooractvieMap);
		}
		
		// SCALENAMES[3] selects zoom 11 as the default.
		setCurrentMap(SCALENAMES[3]);
	}

	public OutdoorActiveMapCHConfigurator(Context aContext, String aString) {
		this(aContext);
		// Runs after the default selection, so the given name replaces zoom 11.
		setCurrentMap(aString);
	}

	@Override
	public String getMapName() {
		return (context.getString(R.string.switzerland_mapname));
	}

	@Override
	public String getMapProviderName() {
		return MAPPROVIDER;
	}
	
	@Override
	public MapPosition getWarpPoint() {
		return new MapPosition(MapPosition.CoordinateSystem.WGS84, 7.45, 46.95);
		}

	@Override
	public void downloadTile(CacheKey mapKey, Bitmap bmp) throws Exception {

		InputStream stream = null;
		Bitmap bmpTemp = null;
		// Painting white first leaves a blank tile in bmp when the download fails before anything
		// is drawn.
		Canvas tempBitmapCanvas = new Canvas(bmp);
		tempBitmapCanvas.drawColor(Color.WHITE);

		try {
			// The URL is built by the currently selected map, so its zoom decides which tile level
			// is requested.
			HttpUriRequest request = new HttpGet(currentMap.getRemoteLocationForMap(mapKey));
			request.addHeader("connection", "Keep-Alive");
			request.addHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.1; WOW64; Trident/6.0");

			HttpConnectionPool cp = HttpConnectionPool.getInstance();
			HttpClient client = cp.getHttpClient();
			
			HttpResponse response = client.execute(request);

			switch (response.getStatusLine().getStatusCode()) {

			case HttpStatus.SC_OK:

				stream = response.getEntity().getContent();
				// HttpClient reports a negative length when the size is unknown, and that value is
				// not added to the total.
				long contentLength = response.getEntity().getContentLength();
				if (contentLength > 0)
					Settings.totalMapDownloads = Settings.totalMapDownloads+contentLength;
				bmpTemp = BitmapFactory.decodeStream(stream, null, null);
				// The decoded tile is drawn at the origin of bmp, covering the white background.
				tempBitmapCanvas.drawBitmap(bmpTemp, 0, 0, null);
				break;

			// Any status other than 200 is a failure; the body is consumed first so the pooled
			// connection can be reused.
			default:
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
				throw new MapDownloadFailedException(context);
			}
		} catch (MapDownloadFailedException mf) {
			throw mf;
			
		} catch (Exception e) {
			throw new MapDownloadFailedException(context, e);
		} finally {
			// The stream and the temporary bitmap are released on every path; an error while
			// closing is ignored so it cannot replace the download's own outcome.
			if (stream != null)
				try {
					stream.close();
				} catch (Exception e) {
				}
			if (bmpTemp != null) {
				bmpTemp.recycle();
			}
		}
	}

	@Override
	public String getCacheDirectory() {
		// MAPFOLDER gives this provider's tiles their own subfolder of the shared cache directory.
		return Settings.dataDirectory + PersistentMapCache.CACHE_DIR + MAPFOLDER+ File.separator;
	}
	
	/**
	 * Checks if the cached tile file is older than the configured timeout.
	 * If the tile expired the method throws an exception to force
	 * a new tiledownload without deleting it
	 * 
	 */
	public void checkAge(String f) throws FileNotFoundException {
		// When downloads are switched off the age check is skipped, so old tiles are still served
		// rather than reported missing.
		if (Settings.oachUseTimeout == true && Settings.isNoDownloadMaps==false) {

			File file = new File(f);
			// File.lastModified returns 0 for a missing file, so such a file counts as expired.
			long deleteFilesOlderDate = file.lastModified();

			long now = System.currentTimeMillis();
			// Each unit of the timeout allows 8,640,000 ms; a timeout of 10 allows 86,400,000 ms,
			// one day.
			if ((now - deleteFilesOlderDate) > Settings.oachCacheTimeout * 8640000L) {
				Log.d(this.getClass().getName(), "Tile age exceeded - request download:" + f);
				throw new FileNotFoundException();
			}
		}
	}
	
	/**
	 * checks if the map provides data in encrypted form
	 */
	public boolean isEncrypted() {
		return false;
	}	
}

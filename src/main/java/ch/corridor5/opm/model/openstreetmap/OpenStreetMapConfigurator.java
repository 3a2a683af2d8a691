/*
 * Serves OpenStreetMap tiles for zooms 1 to 18: the constructor registers one OpenStreetMap per
 * zoom and selects zoom 6. downloadTile fills one app bitmap with the 2×2 server tiles of the
 * current map, starting one DownloadMapTask thread per tile and joining them all. Each task
 * requests its tile with the license access key appended, accepts only status 200, and draws the
 * image into its quarter of the bitmap under the canvas lock. Any failed task makes downloadTile
 * throw MapDownloadFailedException. checkAge rejects cached files older than the configured
 * timeout.
 */
package ch.corridor5.opm.model.openstreetmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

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
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;

public class OpenStreetMapConfigurator extends AbstractMapConfigurator {
	public static final String MAPPROVIDER = "OpenStreetMap";
	public static final String MAPFOLDER   = "OSM";
	/**
	 * SCALENAMES[zoom-1] names the map of that zoom and is its key in the map table.
	 */
	public static final String[] SCALENAMES = new String[] {
			MAPPROVIDER+" 1", MAPPROVIDER+" 2", MAPPROVIDER+" 3", MAPPROVIDER+" 4", MAPPROVIDER+" 5", MAPPROVIDER+" 6", MAPPROVIDER+" 7", MAPPROVIDER+" 8",
			MAPPROVIDER+" 9", MAPPROVIDER+" 10",MAPPROVIDER+" 11",MAPPROVIDER+" 12",MAPPROVIDER+" 13",MAPPROVIDER+" 14",MAPPROVIDER+" 15",MAPPROVIDER+" 16", MAPPROVIDER+" 17", MAPPROVIDER+" 18"
	};

	/**
	 * Taken from the map selected in the constructor and not updated by later setCurrentMap calls;
	 * downloadTile uses them for its loop bounds and rectangles.
	 */
	private int tileFactorX = 0;
	private int tileFactorY = 0;
	private int nativeTileSize = 0;

	public OpenStreetMapConfigurator(final Context aContext) {
		super(aContext);

		OpenStreetMap map;
		for (int n = 1; n < 19; n++) {
			map = new OpenStreetMap(n);
			getMapTable().put(map.getMapName(), map);
			getScaleTable().add(map);
		}
		// Index 5 selects the zoom-6 map; this must happen before the casts below read currentMap.
		setCurrentMap(OpenStreetMapConfigurator.SCALENAMES[5]);
		
		this.tileFactorX = ((OpenStreetMap)currentMap).getTileFactorX();
		this.tileFactorY = ((OpenStreetMap)currentMap).getTileFactorY();
		this.nativeTileSize = ((OpenStreetMap)currentMap).getNativeTileSize();

	}

	public OpenStreetMapConfigurator(final Context aContext, final String aMapName) {
		this(aContext);
		this.setCurrentMap(aMapName);
	}

	public String getMapName() {
		return this.context.getString(R.string.OSM_OPENSTREET_MAPNAME);
	}

	public String getMapProviderName() {
		return MAPPROVIDER;
	}

	@Override
	public void downloadTile(final CacheKey mapKey, final Bitmap bmp) throws Exception {
		try {
			final Canvas bmpCanvas = new Canvas(bmp);
			// we need a white background
			bmpCanvas.drawColor(Color.WHITE);

			boolean hasError = false;
			final ArrayList<DownloadMapTask> taskList = new ArrayList<DownloadMapTask>();
			// Four threads with both factors at 2; i = 0, j = 1 draws the bottom-left square and
			// moves the key one server tile in -y, since canvas rows grow downward while map y
			// grows upward.
			for (int i = 0; i < this.tileFactorX; i++) {
				for (int j = 0; j < this.tileFactorY; j++) {
					try {
						final DownloadMapTask task = new DownloadMapTask(bmpCanvas,
								new Rect(this.nativeTileSize * i, this.nativeTileSize * j, this.nativeTileSize * i + this.nativeTileSize, this.nativeTileSize * j + this.nativeTileSize),
								this.currentMap.getRemoteLocationForMap(this.getKeyWithOffset(mapKey, i, - j)), null );
						taskList.add(task);
					} catch (final Exception e) {
						// a tile whose download task could not be created fails the whole download
						Log.d(this, "Could not create download task:", e);
						hasError = true;
					}
				}
			}

			// All started threads are joined even after a failure, so none still draws on the
			// bitmap afterwards; join also makes each task's hasError visible to this thread.
			for (final DownloadMapTask task : taskList) {
				// Wait until all tasks are finished
				task.thread.join();
				if (task.hasError) {
					hasError = true;
				}
			}
			if (hasError) {
				throw new MapDownloadFailedException(this.context);
			}
		} catch (final Exception e) {
			Log.d(this, "downloadTile failed:", e);
			// Rethrown unchanged so the caller gets the original exception type.
			throw e;
		}
	}

	public String getCacheDirectory() {
		return Settings.dataDirectory+PersistentMapCache.CACHE_DIR + OpenStreetMapConfigurator.MAPFOLDER + File.separator;
	}

	/**
	 * Each step in i or j moves by mapSize / tileFactor meters, which is one server tile:
	 * 626,172.14 m at zoom 6.
	 */
	private CacheKey getKeyWithOffset(final CacheKey mapKey, final int i, final int j) {
		final MapPosition p = new MapPosition(mapKey.getPosition());
		p.switchToCartesianSystem(getMapCoordinateSystem());
		// Add an offset as we are requesting a big tile composed of several tiles
		p.add(i * this.currentMap.getMapSizeXInMeters() / this.tileFactorX, j * this.currentMap.getMapSizeYInMeters() / this.tileFactorY);
		return new CacheKey(p);
	}
	
	@Override
	public void checkAge(final String filename) throws FileNotFoundException {
		// An expired tile is reported as FileNotFoundException; with the timeout off or downloads
		// disabled no check is made.
		if (Settings.osmUseTimeout && !Settings.isNoDownloadMaps) {
			final File sfile = new File(filename);
			final long lastModified = sfile.lastModified();

			// A missing file has lastModified 0, so its age is the whole current time and it
			// counts as expired; with osmCacheTimeout = 10 the limit is 86,400,000 ms.
			if (System.currentTimeMillis()-lastModified > (Settings.osmCacheTimeout * 8640000L)) {
				Log.d(this, "Tile age exceeded - request download:"+filename);
				throw new FileNotFoundException();
			}

		}
		// Ignore age check and return if the age check is switched off.
	}
	
	/**
	 * Downloads one server tile on its own thread, started when the constructor ends with all
	 * fields set; hasError is read by downloadTile after join.
	 */
	private class DownloadMapTask implements Runnable {
		private Canvas canvas = null;
		private String url = null;
		private BitmapFactory.Options bmpOptions = null;
		private Rect destRect = null;
		public Thread thread = null;
		public boolean hasError = false;

		public DownloadMapTask(final Canvas canvas, final Rect destRect, final String url, final BitmapFactory.Options bmpOptions) {
			this.canvas = canvas;
			this.url = url;
			this.bmpOptions = bmpOptions;
			this.destRect = destRect;

			this.thread = new Thread(this, "DownloadMapTask Thread");
			this.thread.start();
		}

		public void run() {
			InputStream is = null;
			Bitmap srcBmp = null;

			try {
				// The license manager's access key is appended as a query parameter on each tile
				// request.
				final HttpGet request = new HttpGet(this.url+"?key="+LicenseManager.getInstance().getAccessKey());

				// Execute HTTP Request
				final HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(request);
				final int statusCode = response.getStatusLine().getStatusCode();
				// Any status but 200 is logged with the response body and counts as a failure, so
				// no image is decoded.
				if (statusCode == 200) {
					final BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(response.getEntity());
					// Tasks run in parallel, so the shared download counter is updated under the
					// Settings class lock.
					synchronized (Settings.class) {
						Settings.totalMapDownloads += bufHttpEntity.getContentLength();
					}
					is = bufHttpEntity.getContent();
					srcBmp = BitmapFactory.decodeStream(is, null, this.bmpOptions);
					// The four tasks of one bitmap share this canvas, so their draws are
					// serialized on it.
					synchronized (this.canvas) {
						this.canvas.drawBitmap(srcBmp, null, this.destRect, null);
					}
				} else {
					Log.w(this, "Could not load tile: " + HelperFunctions.convertResponseToString(response));
					this.hasError = true;
				}

			} catch (final Exception e) {
				// let the calling function throw its own exception
				Log.d(this,  "Could not load tile from " + url, e);
				this.hasError = true;
			} finally {
				if (is != null) {
					// manually call input streams closed method
					try { is.close(); } catch (final Exception e) {}
				}
				if (srcBmp!= null) {
					// The decoded bitmap has been drawn onto the shared canvas, so its pixels can
					// be released.
					srcBmp.recycle();
				}
				this.canvas = null;
			}

		}
	}
}

/*
 * Configures the swisstopo map source: it registers six fixed scales, decides whether a viewed
 * area lies inside each scale's coverage polygon, and downloads tiles over HTTP using a license
 * access key. Each successful tile download updates the shared credit counter and may rotate the
 * access key. For the 1:50'000 and 1:25'000 scales, trail and SchweizMobil records are fetched
 * alongside tiles and stored in a local SQLite database. Those records are fetched again when a
 * cached tile is loaded but its matching database rows are incomplete. Cached tile files are
 * treated as missing when they are older than the configured timeout or older than the license
 * rebirth time.
 */
package ch.corridor5.opm.model.swisstopo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import ch.corridor5.opm.R;
import ch.corridor5.opm.billing.LicenseManager;
import ch.corridor5.opm.model.AbstractMapConfigurator;
import ch.corridor5.opm.model.MapDownloadFailedException;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.trails.ch.SchweizMobilLayer;
import ch.corridor5.opm.trails.ch.TrailLayer;
import ch.corridor5.opm.trails.ch.TrailsChDbFactory;
import ch.corridor5.opm.utilities.CacheKey;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.PersistentMapCache;
import ch.corridor5.opm.utilities.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;

public class SwisstopoMapConfigurator extends AbstractMapConfigurator {
	public static final String MAPPROVIDER = "swisstopo";
	public static final String MAPFOLDER = "swisstopo";
	
	/**
	 * Ordered from the smallest scale (index 0, 1:1 Mio) to the largest (index 5, 1:25'000); the
	 * other methods pick scales by these indexes.
	 */
	public static final String[] SCALENAMES = {
		"swisstopo 1:1 Mio",
		"swisstopo 1:500'000",
		"swisstopo 1:200'000",
		"swisstopo 1:100'000",
		"swisstopo 1:50'000",
		"swisstopo 1:25'000"
	};
	
	/**
	 * Static, so every instance shares one value; it stays at Long.MAX_VALUE until a successful
	 * download carries an X-TileCredits header.
	 */
	private static long creditsLeft = Long.MAX_VALUE;
	
	public SwisstopoMapConfigurator(final Context aContext) {
		super(aContext);
		
		SwisstopoMap25   swissMap25   = new SwisstopoMap25();
		SwisstopoMap50   swissMap50   = new SwisstopoMap50();
		SwisstopoMap100  swissMap100  = new SwisstopoMap100();
		SwisstopoMap200  swissMap200  = new SwisstopoMap200();
		SwisstopoMap500  swissMap500  = new SwisstopoMap500();
		SwisstopoMap1000 swissMap1000 = new SwisstopoMap1000();
		
		// Fill table of map scales
		getMapTable().put(SCALENAMES[5], swissMap25);
		getMapTable().put(SCALENAMES[4], swissMap50);
		getMapTable().put(SCALENAMES[3], swissMap100);
		getMapTable().put(SCALENAMES[2], swissMap200);
		getMapTable().put(SCALENAMES[1], swissMap500);
		getMapTable().put(SCALENAMES[0], swissMap1000);

		// Fill table of available scales
		getScaleTable().add(swissMap25);
		getScaleTable().add(swissMap50);
		getScaleTable().add(swissMap100);
		getScaleTable().add(swissMap200);
		getScaleTable().add(swissMap500);
		getScaleTable().add(swissMap1000);
		
		// The 1:25'000 map is the default; the two-argument constructor replaces it afterwards.
		setCurrentMap(SCALENAMES[5]);
	}

	@Override
	public String getMapName() {
		return context.getString(R.string.swisstopo_mapname);
	}

	@Override
	public String getMapProviderName() {
		return MAPPROVIDER;
	}
	
	@Override
	protected void setArrayKey() {
		// Builds the key from the hex form of each byte of the device id, e.g. "A" (65) gives
		// "41"; a negative byte gives eight hex digits, such as "ffffffc3".
		StringBuffer sb = new StringBuffer();
		String id = HelperFunctions.getDeviceId();
		for (byte b : id.getBytes()) {
			sb.append(Integer.toHexString(b));
		}
		arrKey = sb.toString().getBytes();
	}

	/**
	 * @param defaultScale Name of initial scale to show.
	 */
	public SwisstopoMapConfigurator(final Context aContext, final String defaultScale) {
		this(aContext);
		
		setCurrentMap(defaultScale);
	}

	@Override
	public MapPosition.CoordinateSystem getMapCoordinateSystem() {
		return MapPosition.CoordinateSystem.LV03;
	}

	@Override
	public boolean isUsingCredits() {
		return true;
	}

	@Override
	public long getRemainingCredits() {
		return creditsLeft;
	}

	@Override
	public MapPosition getWarpPoint() {
		return new MapPosition(MapPosition.CoordinateSystem.LV03, 600000.0, 200000.0);
	}

	@Override
	public boolean isLocationAvailable(final MapPosition topLeft, final MapPosition bottomRight) {
		long[] polygonX;
		long[] polygonY;
		
		// Selects the coverage polygon of the current scale; an unknown map name yields false
		// without any geometry test.
		if (currentMap.getMapName().equals(SCALENAMES[0])) {
			polygonX = SwisstopoMap1000.mPolygon1000X;
			polygonY = SwisstopoMap1000.mPolygon1000Y;
		}
		else if (currentMap.getMapName().equals(SCALENAMES[1])) {
			polygonX = SwisstopoMap500.mPolygon500X;
			polygonY = SwisstopoMap500.mPolygon500Y;
		}
		else if (currentMap.getMapName().equals(SCALENAMES[2])) {
			polygonX = SwisstopoMap200.mPolygon200X;
			polygonY = SwisstopoMap200.mPolygon200Y;
		}
		else if (currentMap.getMapName().equals(SCALENAMES[3])) {				
			polygonX = SwisstopoMap100.mPolygon100X;
			polygonY = SwisstopoMap100.mPolygon100Y;
		}
		else if (currentMap.getMapName().equals(SCALENAMES[4])) {
			polygonX = SwisstopoMap50.mPolygon50X;
			polygonY = SwisstopoMap50.mPolygon50Y;					
		}
		else if (currentMap.getMapName().equals(SCALENAMES[5])) {
			polygonX = SwisstopoMap25.mPolygon25X;
			polygonY = SwisstopoMap25.mPolygon25Y;					
		}		
		else {
			return false;
		}

		// Only the four corners and the centre are tested, with coordinates truncated to long. An
		// area that fully surrounds a small polygon but has none of these five points inside it
		// returns false.
		return isInside((long)topLeft.getX(), (long)topLeft.getY(), polygonX, polygonY)
		|| isInside((long)topLeft.getX(), (long)bottomRight.getY(), polygonX, polygonY)
		|| isInside((long)bottomRight.getX(), (long)topLeft.getY(), polygonX, polygonY)
		|| isInside((long)bottomRight.getX(), (long)bottomRight.getY(), polygonX, polygonY)
		|| isInside((long)((topLeft.getX() + bottomRight.getX()) / 2.0), (long)((topLeft.getY() + bottomRight.getY()) / 2.0), polygonX, polygonY);
	}
	
	@Override
	public Bitmap loadMapTile(final CacheKey mapKey) {
		Bitmap bmp = super.loadMapTile(mapKey);
		
		// Trail rows are checked only for tiles that loaded successfully, when downloads are
		// allowed and at least one trail layer exists.
		if (bmp != null && !Settings.isNoDownloadMaps) {
			if (TrailLayer.trailLayer != null || SchweizMobilLayer.schweizMobilLayer != null) {
				checkIfTrailIsLocal(mapKey);
			}
		}
		
		return bmp;
	}

	@Override
	public void downloadTile(final CacheKey mapKey, final Bitmap bmp) throws Exception {		
		InputStream is = null;
		Bitmap downloadedBmp = null;
		
		try {
			// Set given bitmap as canvas for drawing
			final Canvas c = new Canvas(bmp);
			final String url = currentMap.getRemoteLocationForMap(mapKey);
			// The license access key travels as a query parameter on every tile request.
			final HttpGet httpGet = new HttpGet(url + "?key=" + LicenseManager.getInstance().getAccessKey());
			httpGet.addHeader("connection", "Keep-Alive");
			final HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(httpGet);
			
			Log.d(this, "downloadTile status=" + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.d(this, "Tile request failed:" + HelperFunctions.convertResponseToString(response));
			}
			
			// Status codes not listed here raise a generic download failure, and bmp is left
			// unchanged.
			switch (response.getStatusLine().getStatusCode()) {
			case 200:
				try {
					// Credit and key headers share one try block. If X-TileCredits is missing or
					// not numeric, the exception skips the key update too, and the tile is still
					// drawn.
					creditsLeft = Long.parseLong(response.getFirstHeader("X-TileCredits").getValue());
					Log.d(this, "Received remaining credits:" + creditsLeft);
					LicenseManager.getInstance().setSwisstopoTileCredits(creditsLeft);
					
					final String newKey = response.getFirstHeader("X-NewAccessKey").getValue();
					
					if (newKey != null && newKey.length() > 0) {
						LicenseManager.getInstance().setAccessKey(newKey);
					}
				}
				catch (Exception e) {
					// Not so important
				}
					
				// Buffering the entity makes its content length known, so it can be added to the
				// download total before decoding.
				final BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(response.getEntity());
				Settings.totalMapDownloads += bufHttpEntity.getContentLength();
							
				is = bufHttpEntity.getContent();
				downloadedBmp = BitmapFactory.decodeStream(is, null, null);

				c.drawBitmap(downloadedBmp, 0, 0, null);
				
				// Trail data exists only for the two largest scales, so it is fetched only at
				// 1:50'000 or 1:25'000.
				if (currentMap.getMapName().equals(SCALENAMES[4]) || currentMap.getMapName().equals(SCALENAMES[5])) {
					downloadTrails(mapKey);
				}
				
				break;
			case 204:
				throw new MapDownloadFailedException(R.string.swisstopo_error204, 4098, context);
			case 400:
				throw new MapDownloadFailedException(R.string.swisstopo_error400, 4098, context);
			case 401:
				throw new MapDownloadFailedException(R.string.swisstopo_error401, 4098, context);
			case 403:
				// A 403 reply triggers a license installation check before the failure is raised.
				LicenseManager.getInstance().checkInstallation(false);
				throw new MapDownloadFailedException(R.string.swisstopo_error403, 4098, context);					
			case 404:
				throw new MapDownloadFailedException(R.string.swisstopo_error404, 4097, context);
			case 410:
				throw new MapDownloadFailedException(R.string.swisstopo_error410, 4100, context);
			case 500:
				throw new MapDownloadFailedException(R.string.swisstopo_error500, 4099, context);
			case 503:
				throw new MapDownloadFailedException(R.string.swisstopo_error503, 4099, context);
			default:
				throw new MapDownloadFailedException(context, new IOException("Unexpected HTTP status " + response.getStatusLine().getStatusCode()));
			}
		}
		catch (MapDownloadFailedException mdfe) {
			// Rethrown unchanged so it is not wrapped again by the generic catch below.
			throw mdfe;
		}
		catch (Exception e) {
			throw new MapDownloadFailedException(context, e);
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (Exception e) {
					// Nothing to do
				}
			}
			
			// The decoded bitmap is recycled after it has been copied onto bmp, also on failure
			// paths.
			if (downloadedBmp != null) {
				downloadedBmp.recycle();
			}
		}
	}

	@Override
	public String getCacheDirectory() {
		return Settings.dataDirectory + PersistentMapCache.CACHE_DIR + MAPFOLDER + File.separator;
	}

	@Override
	public void checkAge(final String fileName) throws FileNotFoundException {
		final long lastModifed = new File(fileName).lastModified();
		
		// Expired tiles are reported only when the timeout is enabled and downloads are allowed;
		// otherwise an old tile stays usable offline.
		if (Settings.swisstopoUseTimeout && !Settings.isNoDownloadMaps &&
				System.currentTimeMillis() - lastModifed > Settings.swisstopoCacheTimeout * 8640000L) {
			Log.d(this, "Tile age exceeded - request download:" + fileName);
			// Throwing FileNotFoundException makes the cached file count as absent, as the log
			// line says, so a download is requested.
			throw new FileNotFoundException();
		}

		// A tile written before the license rebirth time is also treated as absent, even when
		// timeouts are disabled.
		if (LicenseManager.getInstance().getRebirth() > lastModifed) {
			throw new FileNotFoundException();
		}		
	}
	
	private void checkIfTrailIsLocal(final CacheKey mapKey) {
		SQLiteDatabase mDatabase = null;
		
		// The id string is pasted into the IN lists as it stands, so it must already be a valid
		// SQL value list; an empty string skips the whole check.
		String tileids = TrailLayer.getTileIds(mapKey, currentMap);
		
		if (tileids.length() > 0) {				
			try {
				int dbentries = 0;
				int dbentries2 = 0;
				
				mDatabase = TrailsChDbFactory.getInstance().getDatabase(SQLiteDatabase.OPEN_READONLY);
				
				Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM Tiles WHERE id IN (" + tileids + ")", new String[] {});
				
				if (cursor.moveToFirst()) {
					dbentries = cursor.getInt(0);
				}
				
				cursor.close();
				
				cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM SchweizMobil WHERE id IN (" + tileids + ")", new String[] {});
				
				if (cursor.moveToFirst()) {
					dbentries2 = cursor.getInt(0);
				}
				
				cursor.close();
				
				// The expected row counts match the record counts that downloadTrails stores: four
				// per tile at 1:50'000 and one at 1:25'000. A mismatch in either table triggers a
				// new download.
				if (currentMap.getMapName().equals(SCALENAMES[4])) { // 1:50'000
					if (dbentries != 4 || dbentries2 != 4) {
						downloadTrails(mapKey);
					}
				}
				else if (currentMap.getMapName().equals(SCALENAMES[5])) { // 1:25'000
					if (dbentries != 1 || dbentries2 != 1) {
						downloadTrails(mapKey);
					}
				}
			}
			catch (Exception e) {
				// Database errors are only logged, so tile loading continues without trail data.
				Log.e(this, "Could not check trail tile database", e);
			}
			finally {
				TrailsChDbFactory.getInstance().close(mDatabase);
			}
		}
	}
	
	/**
	 * Fetches trail records for one tile and inserts those not yet stored. It fills both the Tiles
	 * and the SchweizMobil tables, then refreshes the matching layer for each new id. Errors are
	 * logged rather than thrown to the tile download.
	 */
	private void downloadTrails(final CacheKey mapKey) throws Exception {
		SQLiteDatabase mDatabase = null;
		
		try {	
			mDatabase = TrailsChDbFactory.getInstance().getDatabase(SQLiteDatabase.OPEN_READWRITE);
		
			HttpResponse response;
			int tileAmount = 0;
			
			if (currentMap.getMapName().equals(SCALENAMES[4])) { // 1:50'000
				tileAmount = 4;
			}
			else if (currentMap.getMapName().equals(SCALENAMES[5])) { // 1:25'000
				tileAmount = 1;
			}
			
			if (tileAmount > 0) {	
				final String url = currentMap.getRemoteLocationForMap(mapKey) + "?key=" + LicenseManager.getInstance().getAccessKey();				
				// The trail endpoint is the tile URL with "swisstopo" replaced by
				// "swissroutesdata" wherever it occurs, including inside the access key.
				final HttpGet httpGet = new HttpGet(url.replace("swisstopo", "swissroutesdata"));
				response = HttpConnectionPool.getInstance().getHttpClient().execute(httpGet);
				
				if (response.getStatusLine().getStatusCode() == 200) {
					int index = 0;
					
					String responseString = HelperFunctions.convertResponseToString(response);
					String[] values = responseString.split("\n", -1);
					
					// Each Tiles record spans 4 lines of the response
					while (index < values.length) {
						if (index >= (tileAmount * 4)) {
							break;
						}
						
						Cursor cursor = null;
						try {
							cursor = mDatabase.rawQuery("SELECT id FROM Tiles WHERE id=?", new String[] { values[index] });
							
							if (cursor.getCount() < 1) {
								// Java evaluates array initializers left to right, so the four
								// index++ calls take consecutive lines in column order.
								mDatabase.execSQL("INSERT INTO Tiles(id, PointsWaWe, PointsBeWa, PointsAlRo) VALUES(?,?,?,?)",
										new Object[] { values[index++], values[index++], values[index++], values[index++] });
								
								if (TrailLayer.trailLayer != null) {
									// After the four increments, index - 4 points back at the id
									// just inserted.
									TrailLayer.trailLayer.refreshTile(values[index - 4]);
								}
							}
							else {
								// An already stored id still advances index by a whole record,
								// which keeps later reads aligned.
								index += 4;
							}
							
							cursor.close();
						} catch (Exception e) {
							if (cursor != null) {
								cursor.close();
							}
							Log.d(this, "Trail db insert failed with exception:", e);
							// Any failure, including a response too short to fill a record, stops
							// the Tiles loop. The SchweizMobil loop then continues from the
							// current index.
							break;
						}
					}
					
					// Each SchweizMobil record spans 6 lines of the response
					while (index < values.length) {
						// The SchweizMobil loop stops after tileAmount * 6 further lines, as
						// placed after the Tiles block.
						if (index >= ((tileAmount * 4) + (tileAmount * 6))) {
							break;
						}
						
						try {
							Cursor cursor = mDatabase.rawQuery("SELECT id FROM SchweizMobil WHERE id=?", new String[] { values[index] });
							
							if (cursor.getCount() < 1) {
								mDatabase.execSQL("INSERT INTO SchweizMobil(id, bikeland, kanuland, skatingland, veloland, wanderland) VALUES(?,?,?,?,?,?)",
										new Object[] { values[index++], values[index++], values[index++], values[index++], values[index++], values[index++] });
								
								if (SchweizMobilLayer.schweizMobilLayer != null) {
									SchweizMobilLayer.schweizMobilLayer.refreshTile(values[index - 6]);
								}
							}
							else {
								index += 6;
							}
							
							cursor.close();
						} catch (Exception e) {
							Log.d(this, "Trail db insert failed with exception:", e);
							break;
						}
					}
				}
				else if (response.getEntity() != null) {
					// The unread body of a failed reply is consumed, which lets the pooled
					// keep-alive connection be reused.
					response.getEntity().consumeContent();
				}
			}
		}
		catch (IOException ioe) {
			Log.i(this, "Trail download failed with IOException:", ioe);
		}
		catch (Exception e) {
			Log.e(this, "Trail download failed with exception:", e);	
		}
		finally {
			// The database is released whether or not the download or the inserts succeeded.
			TrailsChDbFactory.getInstance().close(mDatabase);
		}
	}
}

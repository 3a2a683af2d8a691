/*
 * Keeps decoded map tiles in memory, keyed by CacheKey. getImage stores a placeholder entry on a
 * miss, and loadTile, run later by loader threads, fills that entry from local storage or passes
 * it to the DownloadWorker. setCenter and rescale call cleanCacheSoft. That method discards
 * entries that belong to another map or that lie more than maxDistance from the last center. Every
 * access to the map is made inside synchronized(cache). removalList is reused as scratch space
 * only while that lock is held.
 */
package ch.corridor5.opm.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.model.MapNotFoundException;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.view.controls.MapViewable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class TileCache {
	/**
	 * 60000 ms, one minute: the shortest gap between two "downloads disabled" toasts. lastToast is
	 * static, so all instances share that limit.
	 */
	public static final long MIN_TOASTINTERVAL = 60000;
	private static long lastToast = 0;

	/**
	 * A "loading" bitmap scaled to one tile's pixel size. It is shared by every placeholder entry.
	 */
	private Bitmap defaultObj = null;
	private MapPosition lastCenter = null;
	private MapViewable panel = null;
	private Hashtable<CacheKey, CachedObject> cache = new Hashtable<CacheKey, CachedObject>();
	private ArrayList<CachedObject> removalList = new ArrayList<CachedObject>();
	private double halfTileSizeX = 0;
	private double halfTileSizeY = 0;
	/**
	 * Radius in meters around lastCenter beyond which tiles are discarded. It stays 0 until
	 * rescale runs, so before that any current-map tile at a non-zero distance is discarded on
	 * cleanup.
	 */
	private double maxDistance = 0;
	private DownloadWorker downloadWorker = null;

	public TileCache(MapViewable panel) {
		this.panel = panel;

		downloadWorker = new DownloadWorker(Settings.numberOfDownloadWorkerThreads, panel);

		Bitmap bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.empty);
		defaultObj = Bitmap.createScaledBitmap(bmp,
				panel.getMapConfig().getCurrentMap().getMapSizeXInPixels(),
				panel.getMapConfig().getCurrentMap().getMapSizeYInPixels(),
				false); // no filtering!
		// createScaledBitmap can return the source bitmap itself when no scaling is needed, so the
		// source is recycled only when a separate copy was made.
		if(defaultObj != bmp) bmp.recycle();
		HelperFunctions.drawTextOnBitmap(null, null, defaultObj, OutdoorAtlasApp.getContext().getString(R.string.loading));

		lastCenter = new MapPosition();
	}

	/**
	 * On a miss, a new entry is stored but null is returned, which tells the caller to queue a
	 * load. Later calls for the same key return that entry.
	 */
	public CachedObject getImage(MapPosition position) throws MapNotFoundException {
		CacheKey mapKey = panel.getMapConfig().getCurrentMap().getKeyforCoordinates(position);
		CachedObject obj = getCachedObject(mapKey);

		if (obj == null) {
			CachedObject newObj = new CachedObject(position, mapKey, panel.getMapConfig().getCurrentMap().getMapName());

			// For local sources, or when downloads are disabled, the entry is stored with no
			// bitmap set until loadTile fills it.
			if (panel.getMapConfig().isRemoteSource() && !Settings.isNoDownloadMaps) {
				if (panel.getMapConfig().isUsingCredits()) {
					long credits = panel.getMapConfig().getRemainingCredits();
					// Credit handling: -1 shows the plain loading tile. Long.MAX_VALUE shows the
					// loading text with "(?)". Any other count, such as 42, is shown as the
					// loading text followed by "(42)".
					if (credits == -1) {
						newObj.setObject(defaultObj, panel.getMapConfig().getCurrentMap().getMapName(), false, false);						
					} else if (credits == Long.MAX_VALUE) {
						Bitmap bmp = panel.getMapConfig().getErrorMap(mapKey, String.format("%s(?)", OutdoorAtlasApp.getContext().getString(R.string.loading)));
						newObj.setObject(bmp, panel.getMapConfig().getCurrentMap().getMapName(), false, true);						
					} else {
						Bitmap bmp = panel.getMapConfig().getErrorMap(mapKey, String.format("%s(%d)", OutdoorAtlasApp.getContext().getString(R.string.loading), credits));
						newObj.setObject(bmp, panel.getMapConfig().getCurrentMap().getMapName(), false, true);
					}

				} else {
					newObj.setObject(defaultObj, panel.getMapConfig().getCurrentMap().getMapName(), false, false);
				}
			}

			putCachedObject(newObj);

			if (Log.isDebugEnabled()) Log.d(this, "Enqueued tile '" + mapKey.getPosition() + ", " + panel.getMapConfig().getCurrentMap().getMapName());
		}

		return obj;
	}

	public void loadTile(MapPosition position) {
		try {
			CachedObject obj = getCachedObject(new CacheKey(position));

			// Load only if exists; only if not yet loaded
			if (obj != null && !obj.isLoadCompleted()) {				
				Bitmap bmp = panel.getMapConfig().loadMapTile(obj.getKey());
				// A tile missing on disk is queued for download. When downloads are disabled, a
				// toast is shown instead, at most once per MIN_TOASTINTERVAL and only while a main
				// activity exists.
				if (bmp == null) {
					if(!Settings.isNoDownloadMaps) {
						downloadWorker.addToQueue(obj);
					} else {
						if (System.currentTimeMillis() - lastToast > MIN_TOASTINTERVAL) {
							if (OutdoorAtlasApp.getMainActivity() != null) {
								lastToast = System.currentTimeMillis();
								OutdoorAtlasApp.getMainActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String msg = OutdoorAtlasApp.getContext().getString(R.string.dloaddisabled);
										Toast.makeText(OutdoorAtlasApp.getContext(), msg, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
				} else { 
					// The entry may have been pruned while the tile was loading. If so, it is
					// still filled but then recycled at once, because the cache no longer owns it.
					if (cache.containsValue(obj)) {
						obj.setObject(bmp, panel.getMapConfig().getCurrentMap().getMapName(), true, true);
					} else {
						obj.setObject(bmp, panel.getMapConfig().getCurrentMap().getMapName(), true, true);
						obj.recycle();
					}
				}
			}

		} catch (MapNotFoundException e) {
			Log.d(this, "Map with invalid key cannot be loaded.");
		}
	}

	public void setCenter(MapPosition position) {		
		// Equal positions skip the cleanup. Otherwise the new position is copied into the existing
		// lastCenter object.
		if (!position.equals(lastCenter)) {
			lastCenter.setPosition(position);			
			cleanCacheSoft();
		}
	}

	public float rescale(float scale) {		
		float oldScale = scale;
		// setScale may return a value different from the requested one. A changed scale cancels
		// the pending downloads, which were made for the old scale.
		scale = panel.getMapConfig().setScale(scale);

		if (oldScale != scale) {
			// Clear any downloads that are still going on
			downloadWorker.clear();
		}

		calculateMaxDistance(scale);

		cleanCacheSoft();

		return scale;
	}

	public void clear() {
		try {
			// Entries are moved to removalList and the map is cleared before any bitmap is
			// recycled, so no lookup can return an entry that is being recycled.
			synchronized (cache) {
				for (CachedObject obj : cache.values()) {
					removalList.add(obj);
				}
				cache.clear();
				for (CachedObject obj : removalList) {
					removeCachedObject(obj);
				}
				removalList.clear();
			}
		} catch (Exception e) {
			Log.i(this, "TileCache.clear() threw exception:", e);
		}

		downloadWorker.clear();
	}

	/**
	 * Recycles the shared placeholder and drops the panel. Any later call that uses the panel will
	 * fail with a NullPointerException, so no method may run after close.
	 */
	public void close() {
		this.clear();

		if(defaultObj != null) {
			defaultObj.recycle();
			defaultObj=null;
		}

		downloadWorker.close();

		panel = null;
	}

	public List<CachedObject> getCacheObjects() {
		// Takes a snapshot list so callers can iterate without holding the cache lock. The initial
		// capacity is read before the lock is taken, so it is only a size hint.
		List<CachedObject> objectList = new ArrayList<CachedObject>(this.cache.size());
		synchronized (this.cache) {
			for (CachedObject obj : cache.values()) {
				objectList.add(obj);
			}
		}
		return objectList;
	}

	private void calculateMaxDistance(float scale) {
		halfTileSizeX = panel.getMapConfig().getCurrentMap().getMapSizeXInMeters() / 2;
		halfTileSizeY = panel.getMapConfig().getCurrentMap().getMapSizeYInMeters() / 2;
		// Worked example: a 1000×800 m tile gives half sizes 500 and 400, so sqrt(500²+400²) ≈
		// 640.3. A 1080×1920 px panel at scale 2 has a diagonal of ≈2202.9 px, divided by 2 gives
		// ≈1101.4, truncated to 1101. At 1 m/px, half of that is 550.5 m, so maxDistance ≈ 1190.8.
		double screenSizeInMeters = (int) (Math.sqrt(panel.getWidth()*panel.getWidth() + panel.getHeight()*panel.getHeight()) / scale);
		screenSizeInMeters = (screenSizeInMeters * panel.getMapConfig().getCurrentMap().getMeterPerPixelX()) / 2;
		maxDistance = Math.sqrt(halfTileSizeX*halfTileSizeX + halfTileSizeY*halfTileSizeY);
		// Math.sqrt of a square is just the absolute value of screenSizeInMeters.
		maxDistance += Math.sqrt(screenSizeInMeters*screenSizeInMeters);
		Log.d(this, "Max distance for cached tiles:" + maxDistance);
	}

	private void cleanCacheSoft() {
		if (lastCenter != null) {
			synchronized (cache) {
				// Removals are collected first and applied after the loop, because removing
				// entries from the Hashtable while iterating its values would break the iteration.
				for (CachedObject obj : cache.values()) {
					if (!panel.getMapConfig().getCurrentMap().getMapName().equals(obj.getMapName())) {
						removalList.add(obj);
						Log.d(this, "Discarding tile "+obj.toString()+" - was old map");
					} else {
						if (checkDistance(obj)) {
							removalList.add(obj);
							Log.d(this, "Discarding tile "+obj.toString()+" - distance exceeded");
						}
					}
				}
				for (CachedObject obj : removalList) {
					removeCachedObject(obj);
				}
				if (removalList.size() > 0) Log.d(this, "CacheSize is new "+cache.size()+" tiles, discarded "+removalList.size()+" tiles.");
				removalList.clear();
			}
		}
	}

	private void removeCachedObject(CachedObject obj) {
		cache.remove(obj.getKey());
		obj.recycle();
	}

	private boolean checkDistance(CachedObject obj) {
		if (this.lastCenter != null) {
			MapPosition position = new MapPosition(obj.getPosition());
			// Distance is measured from the tile position shifted by half a tile in x and by minus
			// half a tile in y. A true result means the tile is too far away and should be
			// discarded.
			position.add(halfTileSizeX, -halfTileSizeY);

			double distance = MapPosition.distance(position, lastCenter);
			if (distance > maxDistance) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Declares MapNotFoundException, but it only performs the map lookup, which returns null for a
	 * missing key.
	 */
	private CachedObject getCachedObject(CacheKey mapKey) throws MapNotFoundException {
		CachedObject obj;

		synchronized (cache) {
			obj = cache.get(mapKey);
		}

		return obj;
	}

	private void putCachedObject(CachedObject obj) {
		synchronized (cache) {
			cache.put(obj.getKey(), obj);
		}
	}

	public DownloadWorker getDownloadWorker() {
		return downloadWorker;
	}
}

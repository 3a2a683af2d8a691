package ch.corridor5.opm.mapdloader;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

import ch.corridor5.opm.R;
import ch.corridor5.opm.mapoverlay.MapOverlayManager;
import ch.corridor5.opm.mapoverlay.MapOverlayRegistrator;
import ch.corridor5.opm.model.Map;
import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapConfigurator;
import ch.corridor5.opm.model.MapConfiguratorFactory;
import ch.corridor5.opm.model.MapDownloadFailedException;
import ch.corridor5.opm.model.MapNotFoundException;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.ServiceBinderInterface;
import ch.corridor5.opm.tracker.ServiceInterface;
import ch.corridor5.opm.utilities.AppConfiguration;
import ch.corridor5.opm.utilities.CacheKey;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.notifications.NotifyDownloadMaps;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * This Service implements the background process to Pre-Caching of Maps. It is
 * designed to download map tiles in parallel.
 * 
 * The progress of each downloaded map tile is serialized into the Settings
 * mechanism and if upon restart of the service we find some state info, then
 * we continue downloading using this state information.
 * 
 * - Supports network types.
 * - Supports area selection.
 * 
 * @see MapDownloadJob the model to store requests for the MapDownloadService.
 */
public class MapDownloadService extends Service implements ServiceInterface {
	public static final int MAX_TASKCOUNT = 4;
	public static final int WAIT_BETWEEN_CHECKS = 2000;
	public static final int MAX_FAILED_ETRIES = 5;
	public static final long WAIT_BETWEEN_FAILED_RETRIES =
			1000 * 30; //30sec
	public static final String EXTRAS_JOB =
			MapDownloadJob.class.getName();
	/**
	 * Field positions within the semicolon-separated state string written by saveState.
	 */
	public static final int STATE_TILECOUNT = 0;
	public static final int STATE_MAPINDEX = 1;
	public static final int STATE_MAPCOORDX = 2;
	public static final int STATE_MAPCOORDY = 3;
	public static final long TILECOUNT_LIMIT = 9999;
	public static final long WAIT_BETWEEN_ONLINECHECKS = 1000 * 30; //30secs
	public static final int ABORT_WAIT = 5000; //5secs
	private boolean isRunning = false;
	private boolean isAbort = false;
	private Thread workerThread = null;
	private MapDownloadJob mapDownloadJob = null;
	private long totalTiles = 0;
	private long currentTiles = 0;
	private int currentMapIndex = 0;
	private double currentMapCoordX = 0;
	private double currentMapCoordY = 0;
	private String oldState = null;
	private List<DownloadMapTask> taskList = new ArrayList<DownloadMapTask>();
	//This is the binder that will give a link to this instance.
	private final IBinder binder = new MapDownloadBinder();
	private long lastOnlineCheck = 0;
	private boolean lastOnlineCheckResult = true;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getExtras() != null) {
			try {
				//Configure the service context.
				mapDownloadJob =
						(MapDownloadJob) intent.getExtras().get(EXTRAS_JOB);
				Log.i(this, "Received service start id " + startId + ": " +
						mapDownloadJob.toString() + ", oldState=" +
						Settings.mapDlgServiceState);
				//Move us into the foreground.
				Notification notification =
						NotifyDownloadMaps.createNotification(this);
				// Goes to the foreground before the worker starts so the service keeps running for
				// the whole download.
				startForeground(NotifyDownloadMaps.NOTIFY_DLOADMAPS_ID,
						notification);
				//Get back the state information from a previous run.
				oldState = Settings.mapDlgServiceState;
				workerThread = new Thread(new Runnable() {
					@Override
					public void run() {
						isAbort = false;
						doService();
						// isRunning is cleared before stopSelf so onDestroy does not wait on a
						// finished worker.
						isRunning = false;
						stopSelf();
					}
				}, "MapDlgService Thread");
				workerThread.setPriority(Thread.NORM_PRIORITY);
				isRunning = true;
				workerThread.start();
				Log.d(this, "MapDownloadService started");
				// Redelivery makes the system restart the service with the same job intent after
				// the process is killed; together with the saved state this resumes the download.
				return START_REDELIVER_INTENT;
			} catch (Exception e) {
				Log.w(this, "Service start failed: ", e);
			}
		}
		stopSelf(startId);
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		long startAbort = System.currentTimeMillis();
		isAbort = true;
		// Polls every 200 ms for the worker to notice isAbort and interrupts it once ABORT_WAIT (5
		// s) has passed.
		while (isRunning) {
			try {
				Thread.sleep(200);
			} catch (Exception ignored) {
				//ignored
			}
			//Maximum wait time is 5secs, then we interrupt the worker!
			if (System.currentTimeMillis() - startAbort > ABORT_WAIT) {
				workerThread.interrupt();
				break;
			}
		}
		Log.d(this, "onDestroy() called");
		isRunning = false;
	}

	@Override
	public void onLowMemory() {
		Log.d(this, "onLowMemory() called");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * @return Returns true if either the service is running or not finished yet
	 *         processing elements.
	 */
	public boolean hasPendingTasks() {
		// Also true while saved state from an unfinished run remains, even when no worker is
		// running.
		return Settings.mapDlgServiceState != null || isRunning;

	}

	@Override
	public boolean isActive() {
		return isRunning;
	}

	/**
	 * Clears the state info of this service.
	 */
	private void clearState() {
		Settings.mapDlgServiceState = null;
		AppConfiguration.getInstance().setMapDlgServiceState(
				Settings.mapDlgServiceState);
	}

	/**
	 * Loads the given index from the saved state.
	 * 
	 * @param indexNr
	 *            The index of the requested parameter.
	 * @param defValue
	 *            The default value, which also determines the returned type.
	 * @return The default value if the parameter is not found or cannot be
	 *         parsed, otherwise the parsed value of the given index.
	 */
	private Object loadState(int indexNr, Object defValue) {
		// Every field is parsed as a double and then narrowed to the type of defValue, so "1" read
		// with defValue 0 returns the Integer 1. An index past the end, an empty string or an
		// unparsable field yields defValue.
		if (oldState != null && oldState.length() > 0) {
			String[] values = oldState.split(";");
			for (int n = 0; n < values.length; n++) {
				if (indexNr == n) {
					try {
						double value =
								Double.parseDouble(values[n]);
						if (defValue instanceof Integer) {
							return (int) value;
						} else if (defValue instanceof Long) {
							return (long) value;
						} else {
							return value;
						}
					} catch (Exception e) {
						Log.e(this, "Could not parse value '" +
								values[n] + "'in loadState:", e);
						break;
					}
				}
			}
		}
		return defValue;
	}

	/**
	 * Saves the current state of this service.
	 * 
	 * @param currentTotalTiles
	 *            The tile count of downloaded tiles.
	 * @param currentMapIndex
	 *            The index of the current seletec map.
	 * @param currentMapCoordX
	 *            The X coordinate of the current position.
	 * @param currentMapCoordY
	 *            The Y coordinate of the current position.
	 */
	private void saveState(long currentTotalTiles, int currentMapIndex,
			double currentMapCoordX,
			double currentMapCoordY) {
		// The state string is "tiles;mapIndex;x;y", matching the STATE_* indexes. Example:
		// saveState(12, 1, 600000.0, 200000.0) stores "12;1;600000.0;200000.0".
		StringBuffer buffer =
				new StringBuffer(Long.toString(currentTotalTiles));
		buffer.append(";");
		buffer.append(currentMapIndex);
		buffer.append(";");
		buffer.append(currentMapCoordX);
		buffer.append(";");
		buffer.append(currentMapCoordY);
		Settings.mapDlgServiceState = buffer.toString();
		AppConfiguration.getInstance().setMapDlgServiceState(
				Settings.mapDlgServiceState);
	}

	/**
	 * The main service worker thread method for downloading maps.
	 * 
	 * It downloads the tiles of every requested map, either for each selected
	 * map area or for the tiles marked in the map's bitmap.
	 */
	private void doService() {
		String endMessage = getString(R.string.stop_dloadmaps_title);
		if (mapDownloadJob != null && mapDownloadJob.getMapList().size() > 0) {
			NotifyDownloadMaps.update(this,
					getString(R.string.dloadmaps_inprogress), 0);
			currentMapIndex = (Integer) loadState(STATE_MAPINDEX, 0);
			MapConfigurator mapConfig = null;
			try {
				currentTiles = (Long) loadState(STATE_TILECOUNT, 0L);
				mapConfig =
						MapConfiguratorFactory.getInstance().getMapConfig(
								this, null,
								mapDownloadJob.getMapList().get(currentMapIndex), false,
								false);
				// When the factory has no configuration for the map name, the overlay registrars
				// are searched for one that contains a map with that name.
				if (mapConfig == null) {
					for (MapOverlayRegistrator registrator :
							MapOverlayManager.getInstance().getRegistrars()) {
						MapConfigurator aMapConfig =
								registrator.getMapConfig(this);
						if (aMapConfig != null) {
							for (Map overlayMap : aMapConfig.getMaps()) {
								if (overlayMap.getMapName().equals(
										mapDownloadJob.getMapList().get(
												currentMapIndex))) {
									aMapConfig.setCurrentMap(
											mapDownloadJob.getMapList().get(
													currentMapIndex));
									mapConfig = aMapConfig;
									break;
								}
							}
							if (mapConfig != null) {
								break;
							}
						}
					}
				}
				totalTiles = mapDownloadJob.getTotalTiles();
				// Each map area is removed from the job and downloaded for every map in turn. With
				// no areas the body runs once and uses each map's bitmap instead; a map with
				// neither is skipped.
				do {
					MapArea mapArea = null;
					if (mapDownloadJob.getMapAreaList().size() > 0) {
						mapArea = mapDownloadJob.getMapAreaList().remove(0);
					}
					do {
						mapConfig.setCurrentMap(
								mapDownloadJob.getMapList().get(currentMapIndex));
						if (mapArea != null) {
							loadArea(mapConfig, mapArea);
						} else if (mapDownloadJob.getBitmapList().get(
								currentMapIndex) != null) {
							loadArea(mapConfig,
									mapDownloadJob.getBitmapList().get(
											currentMapIndex));
						}
						currentMapIndex++;
					} while (currentMapIndex <
							mapDownloadJob.getMapList().size() && !isAbort);
					// The index restored from the saved state only applies to the first pass;
					// later areas start again at the first map.
					currentMapIndex = 0;
				} while (!isAbort &&
						mapDownloadJob.getMapAreaList().size() > 0);
			} catch (MapDownloadFailedException e) {
				endMessage = e.getLocalizedMessage() + " - " + endMessage;
			} catch (Exception e) {
				Log.e(this, "Exception in map download service - canceling downloads:",
						e);
			} finally {
				if (mapConfig != null) {
					mapConfig.destroy();
				}
			}
		}
		//Everything done...
		clearState();
		if (!isAbort) {
			NotifyDownloadMaps.dismissNotification(this, endMessage);
		} else {
			NotifyDownloadMaps.dismissNotification(this,
					getString(R.string.abort_dloadmaps_title));
		}
	}

	/**
	 * This method loads all tiles of the given bitmap <code>byte[]</code>
	 * array.
	 * 
	 * @param mapConfig
	 *            The MapConfigurator instance to process the request.
	 * @param bitmapArea
	 *            The bitmap area.
	 * @throws MapDownloadFailedException
	 *             If download result was invalid and that the service should be
	 *             terminated.
	 */
	private void loadArea(MapConfigurator mapConfig, byte[] bitmapArea)
			throws MapDownloadFailedException {
		Bitmap purchasedTilesBitmap = BitmapFactory.decodeByteArray(
				bitmapArea, 0, bitmapArea.length);
		if (purchasedTilesBitmap != null) {
			byte[] dataCache = new byte[180000];
			boolean lastOnlineState = isOnline(); //States of online or offline.
			try {
				// Get all bitmap tiles where there is something!
				for (int x = 0; x < purchasedTilesBitmap.getWidth(); x++) {
					for (int y = 0; y < purchasedTilesBitmap.getHeight(); y++) {
						// Is this tile purchased?
						int pixel = purchasedTilesBitmap.getPixel(x, y)
								& 0x00FFFFFF;
						if (pixel != 0) {
							// Each bitmap pixel stands for one tile. Example: border min X 480000,
							// tile width 1000 m, x = 3 gives 483000.
							double coordX =
									mapConfig.getCurrentMap().getMapBorderMinX()
											+ x * mapConfig.getCurrentMap().getMapSizeXInMeters();
							double coordY =
									mapConfig.getCurrentMap().getMapBorderMinY()
											+ y * mapConfig.getCurrentMap().getMapSizeYInMeters();
							lastOnlineState =
									enqueueTile(mapConfig, coordX, coordY, dataCache,
											lastOnlineState);
						}
					}
				}
			} catch (Exception e) {
				Log.e(this, "Exception in map download service:", e);
			} finally {
				//Release memory now!
				purchasedTilesBitmap.recycle();
			}
		}
	}
	
	/**
	 * This method loads all tiles of the given {@link MapArea} tuple.
	 * 
	 * @param mapConfig
	 *            The MapConfigurator instance to process the request.
	 * @param area
	 *            The selected map area.
	 * @throws MapDownloadFailedException
	 *             If download result was invalid and that the service should be
	 *             terminated.
	 */
	private void loadArea(MapConfigurator mapConfig, MapArea area)
			throws MapDownloadFailedException {
		byte[] dataCache = new byte[180000];
		boolean lastOnlineState = isOnline(); //States of online or offline.
		try {
			MapPosition topLeft = new MapPosition(
					area.get(0).getCartesianSystem(),
					Math.min(area.get(0).getX(), area.get(1).getX()),
					Math.max(area.get(0).getY(), area.get(1).getY()));
			MapPosition bottomRight = new MapPosition(
					area.get(1).getCartesianSystem(),
					Math.max(area.get(0).getX(), area.get(1).getX()),
					Math.min(area.get(0).getY(), area.get(1).getY()));
			topLeft.switchToCartesianSystem(
					mapConfig.getMapCoordinateSystem());
			bottomRight.switchToCartesianSystem(
					mapConfig.getMapCoordinateSystem());
			// Do some rounding on tile boundaries. TopLeft is rounded up,
			// bottomRight is rounded down.
			double tileXStart =
					(Double) loadState(STATE_MAPCOORDX,
						mapConfig.getCurrentMap().getClosestMapX(
							topLeft.getX()));
			double tileYStart =
					mapConfig.getCurrentMap().getClosestMapY(
							topLeft.getY() + mapConfig.getCurrentMap().getMapSizeYInMeters());
			double tileYResume =
					(Double) loadState(STATE_MAPCOORDY, tileYStart);
			// The saved position only applies to the first column of the area being resumed.
			oldState = null;
			// The extra 1.0 keeps the inclusive <= comparison reaching the last column even if
			// repeated addition of the tile width drifts slightly past the rounded end; the -1.0
			// on Y does the same for the descending >= loop.
			double tileXEnd = mapConfig.getCurrentMap().getClosestMapX(
					bottomRight.getX()) + 1.0;
			double tileYEnd =
					mapConfig.getCurrentMap().getClosestMapY(
							bottomRight.getY() +
							mapConfig.getCurrentMap().getMapSizeYInMeters()) - 1.0;
			for (currentMapCoordX = tileXStart; currentMapCoordX <= tileXEnd && !isAbort;
			currentMapCoordX += mapConfig.getCurrentMap().getMapSizeXInMeters()) {
				// Y runs downward, from the top edge to the bottom edge, in steps of one tile
				// height.
				for (currentMapCoordY = tileYResume;
						currentMapCoordY >= tileYEnd && !isAbort;
						currentMapCoordY -= mapConfig.getCurrentMap().getMapSizeYInMeters()) {
					lastOnlineState =
							enqueueTile(mapConfig, currentMapCoordX, currentMapCoordY,
									dataCache, lastOnlineState);
				}
				tileYResume = tileYStart;
			}
		} catch (Exception e) {
			Log.e(this, "Exception in map download service:", e);
		}
	}

	/**
	 * This method checks the tile for the given map and coordinate and, if it
	 * is available and needs a download, enqueues the tile for download.
	 * 
	 * @return <code>true</code> If we are online.
	 */
	private boolean enqueueTile(MapConfigurator mapConfig, double coordX,
			double coordY, byte[] dataCache, boolean lastOnlineState) {
		MapPosition position =
				new MapPosition(mapConfig.getMapCoordinateSystem(), coordX,
						coordY);
		try {
			CacheKey mapKey =
					mapConfig.getCurrentMap().getKeyforCoordinates(position);
			// Check if this location is available on the map.
			if (mapConfig.isLocationAvailable(position, position)) {
				if (mapDownloadJob.isRefreshAll() ||
						!mapConfig.isInCache(mapKey)) {
					// Update the notification if the online state changed
					if (isOnline() != lastOnlineState) {
						lastOnlineState = isOnline();
						double progress =
								Math.round(currentTiles * 100 /
										(double) totalTiles);
						progress = Math.min(100, progress);
						if (!isAbort) {
							//Add no network connection info
							if (lastOnlineState) {
								NotifyDownloadMaps.update(this,
										getString(R.string.dloadmaps_inprogress),
										(int) progress);
							} else {
								NotifyDownloadMaps.update(this,
										getString(R.string.dloadmaps_nonetwork),
										(int) progress);
							}
						}
					}
					int index = 0;
					// Once the pool holds MAX_TASKCOUNT tasks, the first idle one is removed and a
					// new task appended, so the list never grows past 4 entries.
					if (taskList.size() >= MAX_TASKCOUNT) {
						//Find an idle task and "recycle" this one
						for (; index < taskList.size(); index++) {
							DownloadMapTask downloadMapTask =
									taskList.get(index);
							if (!downloadMapTask.isRunning()) {
								//Recycle this thread
								taskList.remove(index);
								downloadMapTask =
										new DownloadMapTask(mapConfig, mapKey,
												dataCache);
								taskList.add(downloadMapTask);
								break;
							}
						}
						if (index > taskList.size()) {
							//If we did not find any thread to recycle, let's
							//wait for one to finish!
							try {
								Thread.yield();
								Thread.sleep(WAIT_BETWEEN_CHECKS);
							} catch (InterruptedException e) {
								Log.i(this,
										"DownloadMapTask interrupt exception:",
										e);
							}
						}
						if(isAbort) {
							//If we are aborted, then interrupt the
							//DownloadMapTasks!
							for (DownloadMapTask downloadMapTask :
									taskList) {
								downloadMapTask.getThread().interrupt();
							}
						}
					} else { //Always create the thread
						DownloadMapTask downloadMapTask =
								new DownloadMapTask(mapConfig, mapKey, dataCache);
						taskList.add(downloadMapTask);
					}
				}
			}
		} catch (MapNotFoundException mne) {
			Log.d(this,
					"Tile not available at:" + position +
							" on " + mapConfig.getCurrentMap().getMapName());
		}
		//Wait for all threads to finish only if we are not aborting.
		if (isAbort) {
			//Make sure each thread knows we aborted the map download!
			for (DownloadMapTask downloadMapTask : taskList) {
				downloadMapTask.abandon();
			}
		} else {
			// Joins every task, including the one just started, so enqueueTile only returns once
			// all running downloads have ended; at most MAX_TASKCOUNT (4) tiles are ever in flight
			// at once.
			for (DownloadMapTask downloadMapTask : taskList) {
				try {
					downloadMapTask.getThread().join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					isAbort = true;
					break;
				} catch (Throwable ignored) {
					//ignored
				}
			}
		}
		return lastOnlineState;
	}

	/**
	 * Calculates the total number tiles necessary to download for the given
	 * area and configuration.
	 * 
	 * @param mapConfig
	 *            The MapConfigurator to get the map tiles from.
	 * @param mapNames
	 *            The List of mapNames to load.
	 * @param area
	 *            The area to download.
	 * @param checkCache
	 *            If this flag is <code>true</code> then every map tile is
	 *            checked against the cache and only uncached tiles are
	 *            counted.
	 * @return The long int number of tiles. Once the number is higher than
	 *         the TILECOUNT_LIMIT static member, the cache is no longer
	 *         checked. Only remote sources are counted.
	 */
	public static long calculateTotalTileNumber(MapConfigurator mapConfig,
			List<String> mapNames, MapArea area,
			boolean checkCache) {
		long totalTiles = 0;
		for (String mapName : mapNames) {
			mapConfig.setCurrentMap(mapName);
			MapPosition topLeft = new MapPosition(
					Math.min(area.get(0).getX(), area.get(1).getX()),
					Math.max(area.get(0).getY(), area.get(1).getY()));
			MapPosition bottomRight = new MapPosition(
					Math.max(area.get(0).getX(), area.get(1).getX()),
					Math.min(area.get(0).getY(), area.get(1).getY()));
			topLeft.switchToCartesianSystem(
					mapConfig.getMapCoordinateSystem());
			bottomRight.switchToCartesianSystem(
					mapConfig.getMapCoordinateSystem());
			// Do some rounding on tile boundaries. TopLeft is rounded up,
			// bottomRight is rounded down.
			double tileXStart =
					mapConfig.getCurrentMap().getClosestMapX(
							topLeft.getX());
			double tileYStart =
					mapConfig.getCurrentMap().getClosestMapY(
							topLeft.getY() +
							mapConfig.getCurrentMap().getMapSizeYInMeters());
			double tileXEnd = mapConfig.getCurrentMap().getClosestMapX(
					bottomRight.getX()) + 1.0;
			double tileYEnd = mapConfig.getCurrentMap().getClosestMapY(
					bottomRight.getY() +
					mapConfig.getCurrentMap().getMapSizeYInMeters()) - 1.0;
			// Only remote sources are counted; a local map adds 0 tiles. An empty mapNames list
			// returns 0.
			if (mapConfig.isRemoteSource()) {
				MapPosition position =
						new MapPosition(mapConfig
								.getMapCoordinateSystem(), tileXStart,
								tileYStart);
				for (double x = tileXStart;
						x <= tileXEnd;
						x += mapConfig.getCurrentMap().getMapSizeXInMeters()) {
					for (double y = tileYStart;
							y >= tileYEnd;
							y -= mapConfig.getCurrentMap()
							.getMapSizeYInMeters()) {
						// One MapPosition is reused for all tiles and moved with setPosition.
						position.setPosition(x, y);
						// Check if this location is available on the map.
						if (mapConfig.isLocationAvailable(position,
								position)) {
							if (checkCache) {
								try {
									CacheKey mapKey =
											mapConfig.getCurrentMap().getKeyforCoordinates(
													position);
									if (!mapConfig.isInCache(mapKey)) {
										totalTiles++;
									}
								} catch (Exception mne) {
									//Don't count this position
									continue;
								}
							} else {
								totalTiles++;
							}
							// Past TILECOUNT_LIMIT (9999) the cache lookups stop and every
							// remaining available tile is counted, so the total can exceed the
							// number actually needing download.
							if (totalTiles > TILECOUNT_LIMIT) {
								checkCache = false; //We do not check the
								//cache as we expect
								//too many tiles!
							}
						}
					}
				}
			}
		}
		return totalTiles;
	}

	/**
	 * Checks if a download is currently possible with the current network.
	 * 
	 * @return <code>true</code> If download is possible again.
	 */
	private boolean isOnline() {
		// The network is queried at most once per WAIT_BETWEEN_ONLINECHECKS (30 s); calls in
		// between return the last result. The first call always queries because lastOnlineCheck
		// starts at 0.
		if (System.currentTimeMillis() - lastOnlineCheck >
				WAIT_BETWEEN_ONLINECHECKS) {
			lastOnlineCheck = System.currentTimeMillis();
			ConnectivityManager connectivityManager =
					(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo[] networkInfos =
					connectivityManager.getAllNetworkInfo();
			for (NetworkInfo networkInfo : networkInfos) {
				// Online means at least one network that is available, connected or connecting,
				// and of a type the job allows.
				if (networkInfo.isAvailable() &&
						networkInfo.isConnectedOrConnecting() &&
						mapDownloadJob.isNetworkAllowed(networkInfo.getType())) {
					lastOnlineCheckResult = true;
					return true;
				}
			}
			//Nope...no network available.
			double progress =
					Math.round(currentTiles * 100 / (double) totalTiles);
			progress = Math.min(100, progress);
			if (!isAbort) {
				NotifyDownloadMaps.update(this,
						getString(R.string.dloadmaps_nonetwork),
						(int) progress);
			}
			lastOnlineCheckResult = false;
		}
		return lastOnlineCheckResult;
	}

	/**
	 * Thread used to load map tiles asynchronously.
	 */
	private class DownloadMapTask implements Runnable {
		private MapConfigurator mapConfig = null;
		private CacheKey mapKey = null;
		private Thread thread = null;
		private int resultCode = HttpURLConnection.HTTP_OK;
		private byte[] dataCache = null;
		private boolean isRunning = false;
		private boolean isCancelling = false;
		private int counter = 0;

		/**
		 * Creates a asynchronous task (thread) that downloads the map with the
		 * given key using the given MapConfigurator instance and stores the
		 * result in the cache.
		 * 
		 * @param mapConfig
		 *            The MapConfigurator instance to download with.
		 * @param mapKey
		 *            The key of the map to download.
		 * @param dataCache
		 *            The shared buffer used when storing the result.
		 */
		public DownloadMapTask(MapConfigurator mapConfig, CacheKey mapKey,
				byte[] dataCache) {
			this.mapConfig = mapConfig;
			this.mapKey = mapKey;
			this.dataCache = dataCache;
			thread = new Thread(this, "MapDlgTask Thread");
			thread.start();
		}

		@Override
		public void run() {
			isRunning = true;
			boolean isDownloaded = false;
			Bitmap bitmap = null;
			// At most MAX_FAILED_ETRIES (5) attempts per tile. The counter also grows when an
			// attempt is skipped for being offline, so about 5 × 30 s = 150 s without network
			// gives up the tile.
			while (!isDownloaded && !isCancelling && counter < MAX_FAILED_ETRIES) {
				// Sleeps 30 s before every retry, and before the first attempt too if the network
				// check says offline.
				if (counter > 0 || !isOnline()) {
					try {
						Thread.sleep(WAIT_BETWEEN_FAILED_RETRIES);
					} catch (Exception e) {
						Log.i(this, "Got interrupt exception:",
								e);
					}
				}
				try {
					if (!isCancelling && isOnline()) {
						bitmap = Bitmap.createBitmap(
								mapConfig.getCurrentMap().getMapSizeXInPixels(),
								mapConfig.getCurrentMap().getMapSizeYInPixels(),
						Bitmap.Config.ARGB_8888);
						mapConfig.downloadTile(mapKey, bitmap);
						// The byte buffer is shared by all tasks of one loadArea call, so cache
						// writes are serialized on it.
						synchronized (dataCache) {
							// Write cache file
							mapConfig.storeInCache(bitmap,
										mapConfig.getFullCacheDirectory(mapKey),
										dataCache);
						}
						isDownloaded = true;
						currentTiles++;
						// Persists progress after each tile so a restarted service can resume; the
						// coordinates are the sweep position of the enqueueing loop, which has not
						// moved on because enqueueTile joins the tasks.
						saveState(currentTiles, currentMapIndex,
								currentMapCoordX, currentMapCoordY);
						double progress =
								Math.round(currentTiles * 100 /
										(double) totalTiles);
						progress = Math.min(100, progress);
						if (!isAbort) {
							NotifyDownloadMaps.update(MapDownloadService.this,
									getString(R.string.dloadmaps_inprogress),
									(int) progress);
						}
						Log.d(this, "Received map tile #" + currentTiles
								+ " out of #" + totalTiles + " tiles.");
					}
				} catch (MapDownloadFailedException e) {
					resultCode = e.getStatusCode();
					Log.i(this, e.getLocalizedMessage() +
							":" + e.getMessage() +
							": StatusCode=" + resultCode, e);
					//This status code determines what to do with the current download state.
					switch (e.getStatusCode()) {
					case 0x1000:
						isDownloaded = false;
						break;
					case 0x1001:
						isDownloaded = true;
						break;
					case 0x1002:
						isDownloaded = true;
						break;
					case 0x1003:
						isDownloaded = false;
						break;
					case 0x1004:
						isDownloaded = true;
						break;
					case 0x1005:
						isDownloaded = false;
						break;
					default:
						isDownloaded = false;
						break;
					}
				} catch (MapNotFoundException e) {
					Log.i(this, "Map not found...continuing!:",
							e);
					isDownloaded = true;
				} catch (Exception e) {
					//timeout or some other error
					Log.i(this,
							"Exception during tile retrieval...repeating!:",
							e);
					isDownloaded = false;
				} finally {
					try {
						if (bitmap != null && !bitmap.isRecycled()) {
							bitmap.recycle();
						}
					} catch (Throwable ignored) {
						//ignored
					}
				}
				counter++;
			}
			try {
				Thread.sleep(50);
			} catch (Exception ignored) {
				//ignored
			}
			isRunning = false;
		}

		/**
		 * @return Obtains the thread reference.
		 */
		public Thread getThread() {
			return thread;
		}

		/**
		 * @return Returns true if the this thread is active.
		 */
		public boolean isRunning() {
			return isRunning;
		}

		/**
		 * Will try to abandon the download of this thread.
		 */
		public void abandon() {
			isCancelling = true;
			try {
				getThread().interrupt();
			} catch (Throwable ignored) {
				//Not important!
			}
		}
	}

	/**
	 * This is the local binder to return an instance of this service that then
	 * can communicate with the user interface.
	 */
	public class MapDownloadBinder extends Binder implements
			ServiceBinderInterface<MapDownloadService> {
		@Override
		public MapDownloadService getService() {
			// Returns this same instance to clients that bind within the process.
			return MapDownloadService.this;
		}
	}
}

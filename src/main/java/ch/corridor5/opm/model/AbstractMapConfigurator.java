package ch.corridor5.opm.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import ch.corridor5.opm.R;
import ch.corridor5.opm.utilities.CacheKey;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.NativeLib;
import ch.corridor5.opm.utilities.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Base implementation of a map configurator handling map selection,
 * tile caching and tile encryption.
 */
public abstract class AbstractMapConfigurator implements MapConfigurator {
	public static final int CACHEBUFFER_SIZE = 180000;
	private static NativeLib nativeLib = new NativeLib();
	
	// Map table: Holds map information, index is the map name
	private Hashtable<String, Map> mapTable = new Hashtable<String, Map>();
	private ArrayList<Map> scaleList = new ArrayList<Map>();
	protected Map currentMap = null;

	private Bitmap emptyMap = null;
	
	/**
	 * Cache for Bitmap-Keys
	 */
	protected Hashtable<String, BitmapFactory.Options> cache = new Hashtable<String, BitmapFactory.Options>();
	protected Hashtable<String, byte[]> bufCache = new Hashtable<String, byte[]>();
	protected Context context = null;
	public byte[] arrKey = null;
	
	public AbstractMapConfigurator(Context aContext) {
		context = aContext;
		setArrayKey();
	}
	
	/**
	 * Returns the map table.
	 * @return the map table
	 */
	protected Hashtable<String, Map> getMapTable() {
		return mapTable;
	}
	
	/**
	 * Returns the scale table
	 * @return the scale table
	 */
	protected List<Map> getScaleTable() {
		 return scaleList;
	 }
	
	protected void setArrayKey() {
		arrKey = HelperFunctions.getDeviceId().getBytes();		
	}
	
	/* (non-Javadoc)
	 * @see ch.corridor5.opm.model.MapConfigurator#getMapCoordinateSystem()
	 */
	public MapPosition.CoordinateSystem getMapCoordinateSystem() {
		return MapPosition.CoordinateSystem.EPSG;
	}

	/* (non-Javadoc)
	 * @see ch.corridor5.opm.model.MapConfigurator#isUsingCredits()
	 */
	public boolean isUsingCredits() {
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see ch.corridor5.opm.model.MapConfigurator#isRemoteSource()
	 */
	public boolean isRemoteSource() {
		return true;
	}	
	
	
	/*
	 * (non-Javadoc)
	 * @see ch.corridor5.opm.model.MapConfigurator#getMapFormat()
	 */	
	public Bitmap.CompressFormat getMapFormat() {
		return Bitmap.CompressFormat.JPEG;
	}
	
	/*
	 * (non-Javadoc)
	 * @see ch.corridor5.opm.model.MapConfigurator#isMapOverlay()
	 */	
	public boolean isMapOverlay() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see ch.corridor5.opm.model.MapConfigurator#getRemainingCredits()
	 */	
	public long getRemainingCredits() {
		return 0;
	}

	
	/* (non-Javadoc)
	 * @see ch.corridor5.opm.model.MapConfigurator#hasMap(java.lang.String)
	 */
	public boolean hasMap(String aMapName) {
		return mapTable.get(aMapName) != null;
	}

	/* (non-Javadoc)
	 * @see ch.corridor5.opm.model.MapConfigurator#getMaps()
	 */
	public List<Map> getMaps() {
		List<Map> vRet = new ArrayList<Map>();
		for (Map map : scaleList) {
			vRet.add(map);
		}
		return vRet;
	}

	/* (non-Javadoc)
	 * @see ch.corridor5.opm.model.MapConfigurator#setCurrentMap(java.lang.String)
	 */
	public void setCurrentMap(String aMapName) {
		Map oldMap = currentMap;
		currentMap = mapTable.get(aMapName);
		
		// Update empty map bitmap
		if (oldMap != currentMap) {
			if (emptyMap != null) {
				emptyMap.recycle();
				emptyMap = null;
			}
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty);
			emptyMap = Bitmap.createScaledBitmap(bmp, getCurrentMap().getMapSizeXInPixels(),
					getCurrentMap().getMapSizeYInPixels(), false);					
			if (emptyMap != bmp) bmp.recycle();
		}
	}

	/* (non-Javadoc)
	 * @see ch.corridor5.opm.model.MapConfigurator#setScale(float)
	 */
	public float setScale(float newScale) {
		// Lets find the best initial approximation for our current scale
		Map oldMap = currentMap;
		double targetScale = oldMap.getMapScale() / newScale;
		double closestMapDif = 99999;
		Map closestMap = null;
		
		double scaleFactor = newScale;
		if (!(scaleFactor < .6 || scaleFactor > 5)) {
			closestMap = currentMap;
			if (scaleFactor < 1) scaleFactor = 1 / scaleFactor;
			closestMapDif = scaleFactor;
		}// Scale boundaries reached - switch to closest map to prevent artefacts
		else {
			closestMapDif = 99999;
		}

		for (Map map : scaleList) {
			scaleFactor = map.getMapScale() / targetScale;
			if (scaleFactor < .6 || scaleFactor > 5) continue;

			if (scaleFactor < 1) scaleFactor = 1 / scaleFactor;
			if (scaleFactor < closestMapDif) {
				closestMapDif = scaleFactor;
				closestMap = map;
			}
		}	
		
		// We could not get a map at all - start these approximation drill down stuff...
		if (closestMap == null) {		
			double bestPossSize = 0;
			closestMapDif = Double.POSITIVE_INFINITY;
			targetScale = oldMap.getMapScale() / newScale;
	
			for (Map map : scaleList) {
				scaleFactor = map.getMapScale() / targetScale;
				scaleFactor = (float)(Math.max(.6, scaleFactor));
				scaleFactor = Math.min(5, scaleFactor);
				
				double scaledMapScale = map.getMapScale() / scaleFactor;
				if (Math.abs(scaledMapScale - targetScale) < closestMapDif) {
					closestMapDif = Math.abs(scaledMapScale - targetScale);
					bestPossSize = scaleFactor;
					closestMap = map;
				}
			}
			
			setCurrentMap(closestMap.getMapName());
			if (bestPossSize >= 1) {
				return (float) bestPossSize;
			}
			else if (Settings.isSnapToResolution && !isMapOverlay()) {
				return 1;
			}
			else {
				return (float) bestPossSize;
			}
		}// we got our map - fine, set the scaling accordingly
		else {
			if (currentMap != closestMap) setCurrentMap(closestMap.getMapName());
			double returnScale = currentMap.getMapScale() / oldMap.getMapScale();
			double retSc = newScale * returnScale;
			if (retSc >= 1) return (float) retSc;
			else {
				if (Settings.isSnapToResolution && !isMapOverlay()) returnScale = 1;
				else returnScale = newScale * returnScale;
				return (float) returnScale;
			}
		}
	}

	/* (non-Javadoc)
	 * @see ch.corridor5.opm.model.MapConfigurator#getCurrentMap()
	 */
	public Map getCurrentMap() {
		return currentMap;
	}

	/* (non-Javadoc)
	 * @see ch.corridor5.opm.model.MapConfigurator#getMap(java.lang.String)
	 */
	public Map getMap(String aMapName) {
		return mapTable.get(aMapName);
	}


	/* (non-Javadoc)
	 * @see ch.corridor5.opm.model.MapConfigurator#getWarpPoint()
	 */
	public MapPosition getWarpPoint() {
		return null;
	}

	/* (non-Javadoc)
	 * @see ch.corridor5.opm.model.MapConfigurator#isLocationAvailable(ch.corridor5.opm.model.MapPosition, 
	 * ch.corridor5.opm.model.MapPosition)
	 */
	public boolean isLocationAvailable(MapPosition topLeft, MapPosition bottomRight) {
		double minX = Math.min(topLeft.getX(), bottomRight.getX());
		double maxX = Math.max(topLeft.getX(), bottomRight.getX());
		double minY = Math.min(topLeft.getY(), bottomRight.getY());
		double maxY = Math.max(topLeft.getY(), bottomRight.getY());
		return minX < currentMap.getMapBorderMaxX() && maxX > currentMap.getMapBorderMinX() && 
				maxY > currentMap.getMapBorderMinY() && minY < currentMap.getMapBorderMaxY();
	}
	
		
	protected byte[] getDataCache(){
		byte[] dataCache = bufCache.get(Thread.currentThread().getName());
		if(dataCache == null) {
			dataCache = new byte[CACHEBUFFER_SIZE];
			bufCache.put(Thread.currentThread().getName(), dataCache);
		}
		return dataCache;
	}

	
	public Bitmap loadMapTile(CacheKey key) {
		Bitmap destBmp = null;
		byte[] dataCache;		

		synchronized(cache){
			dataCache = getDataCache();
		}
	
		try {		
			String cacheDirectory = getFullCacheDirectory(key);			
			destBmp = readFromCache(cacheDirectory, dataCache);
		} catch (Exception e) {
			Log.w(this, "Exceptiond during map load:", e);
		}

		return destBmp;
	}
	
	public Bitmap downloadMapTile(CacheKey key) {		
		Bitmap destBmp = null;		
		String cacheDirectory = getFullCacheDirectory(key);
		byte[] dataCache;
		
		synchronized(cache){
			dataCache = getDataCache();
		}
		
		try {			
			if(!Settings.isNoDownloadMaps && HttpConnectionPool.getInstance().isOnline()) {
				try {
					destBmp = Bitmap.createBitmap(currentMap.getMapSizeXInPixels(), 
							currentMap.getMapSizeYInPixels(), Bitmap.Config.ARGB_8888);
					
					downloadTile(key, destBmp);					
					if (Settings.isUseNetCache && destBmp != null) {
						try {
							storeInCache(destBmp, cacheDirectory, dataCache);
						} catch (IOException storeEx) {
							Log.w(this, "Could not store tile in cache '" + cacheDirectory + "'.", storeEx);
						}
					}
					Log.d(this, "Tile downloaded from inet:" + key.getPosition());
				} catch (IOException ex) {
					destBmp.recycle();
					destBmp = getErrorMap(key, ex.getLocalizedMessage());
					Log.w(this, "Could not download tile to cache '" + cacheDirectory + "'.", ex);
				} catch (MapDownloadFailedException ex) {
					destBmp.recycle();
					destBmp = getErrorMap(key, ex.getLocalizedMessage());
					Log.i(this, "Could not download tile to cache '" + cacheDirectory + "' with status code = " + 
							ex.getStatusCode(), ex);
				}
				catch (Exception e) {
					destBmp.recycle();
					destBmp = getErrorMap(key, context.getString(R.string.dloadfailed));
					Log.w(this, "Could not download tile to cache '" + cacheDirectory + "'.", e);
				}
			}
			else {
				if(Settings.isNoDownloadMaps) destBmp = getErrorMap(key, context.getString(R.string.dloaddisabled));
				else destBmp = getErrorMap(key, context.getString(R.string.dloadmaps_nonetwork));
			}
		} catch (Exception e1) {
			Log.i(this, "LoadMapTile threw exception", e1);
		}
		
		return destBmp;
	}
	
	public void ClearCaches() {
		ArrayList<byte[]> bufBytes = new ArrayList<byte[]>();
		for (Enumeration<String> key = bufCache.keys(); key.hasMoreElements();) {
			String currKey = key.nextElement();
			byte[] currVal = bufCache.get(currKey);
			bufBytes.add(currVal);
		}
		bufCache.clear();
		bufBytes.clear();
		cache.clear();
	}
	
	public void destroy() {
		ClearCaches();
		if (emptyMap != null) {
			emptyMap.recycle();
			emptyMap = null;
		}
		context = null;
	}
	
	/* (non-Javadoc)
	 * @see ch.corridor5.opm.model.MapConfigurator#isInCache(ch.corridor5.opm.utilities.CacheKey)
	 */
	public boolean isInCache(CacheKey key) {
		File file = new File(getFullCacheDirectory(key));
		return file.exists();
	}

	/* (non-Javadoc)
	 * @see ch.corridor5.opm.model.MapConfigurator#getFullCacheDirectory(ch.corridor5.opm.utilities.CacheKey)
	 */
	public String getFullCacheDirectory(CacheKey key) {
		StringBuilder sbFile = new StringBuilder(String.valueOf(getCacheDirectory())).append(currentMap.getCacheLocationForMap(key));
		return sbFile.toString();
	}
	
	/**
	 * Returns the cache directory.
	 * @return the cache directory
	 */
	public abstract String getCacheDirectory();	

	/**
	 * Returns the content of a dummy tile to display to the user in case of an error.
	 * @param key the key
	 * @param error the error message
	 * @return the content of a dummy tile to display to the user in case of an error
	 */
	public Bitmap getErrorMap(CacheKey key, String error) {
		Bitmap bmp = null;
		if (error != null) {
			bmp = Bitmap.createBitmap(getCurrentMap().getMapSizeXInPixels(), 
					getCurrentMap().getMapSizeYInPixels(), Bitmap.Config.ARGB_8888);
			
			Canvas c = new Canvas(bmp);
			c.drawColor(Color.WHITE);
			
			c.drawBitmap(emptyMap, new Rect(0, 0, emptyMap.getWidth(), emptyMap.getHeight()), 
					new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), null);
			
			HelperFunctions.drawTextOnBitmap(key, currentMap, bmp, error);
		}
		else {
			bmp = emptyMap;
		}
		
		return bmp;
	}	
	

	
	private Bitmap readFromCache(String cacheDirectory, byte[] dataCache) {
		Bitmap bmp = null;

			
		if(Settings.isUseNetCache) {
			Bitmap destBmp = null;
			Canvas destCanvas;
			Bitmap editMap = null;			
			FileInputStream is = null;
			
			try {	
				is = new FileInputStream(cacheDirectory);
				
				checkAge(cacheDirectory);
				
				int len = is.read(dataCache);
				
				recrypt(len, arrKey, dataCache);				
				
				destBmp = Bitmap.createBitmap(currentMap.getMapSizeXInPixels(), 
						currentMap.getMapSizeYInPixels(), Bitmap.Config.ARGB_8888);
				
				destCanvas = new Canvas(destBmp);
				
				try{
					editMap = BitmapFactory.decodeByteArray(dataCache, 0, len);
				}catch (Exception ex){
				}
				
				if (editMap == null) {																								
					Log.w(this, "Tile decoding failed for " + cacheDirectory);	
					destBmp.recycle();
					return null;
				}
				
				destCanvas.drawBitmap(editMap, 0, 0 , null);									
				
				return destBmp;
			} catch (FileNotFoundException e) {
				return null;
			}
	
			catch (IOException ex) {
				Log.w(this, "Tile loading failed for " + cacheDirectory, ex);				
			} catch (Exception ex) {
				Log.w(this, "Tile loading failed for " + cacheDirectory, ex);
			} finally {
				if (editMap != null) editMap.recycle();
				if (is != null) { try { is.close(); } catch(Exception e) {}; }				
			}
		}

		return bmp;
	}
	
	
	public void storeInCache(Bitmap destBmp,String cacheDirectory,byte[] dataCache) throws IOException {
		File file;
		ByteArrayOutputStream os = null;
		byte[] buffer;
		FileOutputStream specOs = null;
		
		try {
			file = new File(cacheDirectory);
			file.getParentFile().mkdirs();
			
			os = new ByteArrayOutputStream(dataCache.length);
			destBmp.compress(getMapFormat(), Settings.cacheBmpCompression, os);
		
			buffer = os.toByteArray();
			
			recrypt(buffer.length, arrKey, buffer);
			
			// Additional retry policy:
			for (int i = 0; i < 10; i++) {
				try {
					file.createNewFile();					
					
					if (specOs != null) { try { specOs.close(); } catch(Exception e) {}; }
					specOs = new FileOutputStream(file);
					specOs.write(buffer);
					break;
				}
				catch (IOException Ex) {
					if (i == 9) throw Ex;
				}
			}
			
			Log.d(this, "Saved tile to cache '" + cacheDirectory + "', len=" + buffer.length);				
		} 
		catch (IOException ex) 	{
			Log.w(this, "Could not save tile to cache '" + cacheDirectory + "'.", ex);				
			throw ex;
		}
		catch (Exception e) {			
			Log.w(this, "Could not save tile to cache '" + cacheDirectory + "'.", e);			
		}		
		finally {
			if (os != null) { try { os.close(); } catch(Exception e) {}; }
			if (specOs != null) { try { specOs.close(); } catch(Exception e) {}; }
		}
	}	

	public abstract void checkAge(String cacheDirectory) throws FileNotFoundException;

	
	//---------------------------------------------------------------------
	// Some simple decryption methods
	//---------------------------------------------------------------------
	/**
	 * Fast key recryption.
	 * @param len length of the data buffer
	 * @param arrKey the encryption key
	 * @param arrTile the data buffer we want the values to be decrypted in
	 */
	protected void recrypt(int len, byte[] arrKey, byte[] arrTile){
		// Check if we use encrypted map tiles.
		if (!isEncrypted()) return;
		
		// Find out if native library has been loaded correctly
		if (!NativeLib.isLibError)
		{
			nativeLib.recryptPrep(arrKey, len, arrTile);
			return;
		}
		
		// Java failover
		int iKeySize = arrKey.length;
		byte iTileSize = (byte) (len & 0xFF);		
		byte temps = 0;

		// Swap bytes from both ends, xoring them with the key and the length
		int iM = len - 1;
		byte k = 0;
		for (int j = 0; j < iM; j++, iM--) {
			temps = arrTile[iM];
			k = arrKey[j % iKeySize];
			arrTile[iM] = (byte) (arrTile[j] ^ k ^ iTileSize);
			arrTile[j] = (byte) (temps ^ k ^ iTileSize);
		}
	}		

	/**
	 * Checks if the current <code>MapConfigurator</code> implements encryption or not. 
	 * The default implementation returns <code>true</code>.
	 * @return if the current <code>MapConfigurator</code> implements encryption or not
	 */	
	public boolean isEncrypted() {
		return true;
	}

	/**
	 * Checks if a point is within a polygon using ray casting. Whenever the ray
	 * hits a vertex, it is tilted slightly and the test is repeated.
	 * @param x x coordinate of the point to be checked
	 * @param y y coordinate of the point to be checked
	 * @param xPoly x coordinates of the polygon vertices
	 * @param yPoly y coordinates of the polygon vertices
	 * @return true if the point is within the polygon
	 */
	public static boolean isInside(long x, long y, long[] xPoly, long[] yPoly) {
		int c = -1;
		// Ray to the right of the given coordinate:
		long x1 = x + 1000;
		long y1 = y;

		// Make sure this is really a polygon...
		if (xPoly.length < 3) return false;

		// Loop is used to overcome the problems with rays hitting vertices.
		for (; c < 0; c += intersect1(x, y, x1, y1,
				xPoly[xPoly.length - 1], yPoly[xPoly.length - 1], xPoly[0],
				yPoly[0])) {
			c = 0;
			// Tilt the ray a little more on every attempt
			y1 += 10;

			for (int i = 1; i < xPoly.length && c >= 0; c += intersect1(x, y, x1, y1,
					xPoly[i - 1], yPoly[i - 1], xPoly[i], yPoly[i]), i++) {
			}
		}

		// Point is within polygon when number of intersections are odd.
		return (c & 0x1) == 1;
	}

	private static short intersect1(long ax, long ay, long bx, long by,
			long cx, long cy, long dx, long dy) {
		boolean vrtAB = false;
		boolean vrtCD = false;

		// Slopes of the lines AB and CD; vrtAB / vrtCD mark vertical lines
		float m1 = bx - ax != 0 ? (by - ay) / (float) (bx - ax) : ((vrtAB = true) ? bx : 0);
		float m2 = dx - cx != 0 ? (dy - cy) / (float) (dx - cx) : ((vrtCD = true) ? dx : 0);
		float n1 = ay - m1 * ax;
		float n2 = cy - m2 * cx;

		float x = 0;
		float y = 0;

		if (vrtAB && !vrtCD) {
			x = ax;
			y = m2 * x + n2;
		} else if (!vrtAB && vrtCD) {
			x = cx;
			y = m1 * x + n1;
		} else if (!vrtAB && !vrtCD) {
			x = (n2 - n1) / (m1 - m2);
			y = m1 * x + n1;
		} else {
			return -9999; // both vertical
		}

		// Intesection on endpoint?
		if (x == cx && y == cy)
			return -9999;
		if (x == dx && y == dy)
			return -9999;

		// check if intersection of the lines are part of the line segment
		if (x > Math.max(cx, dx) || x < Math.min(cx, dx))
			return 0;
		if (y > Math.max(cy, dy) || y < Math.min(cy, dy))
			return 0;

		// Forward direction only
		if (x < ax)
			return 0;
		return 1;
	}
}

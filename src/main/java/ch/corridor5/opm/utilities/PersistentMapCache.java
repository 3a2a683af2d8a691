/*
 * Measures and deletes the on-disk tile cache, either as a whole or for one map's subfolder. The
 * cache is a "cache" subdirectory inside the data directory. The no-argument variants use
 * Settings.dataDirectory.
 */
package ch.corridor5.opm.utilities;

import java.io.File;

public class PersistentMapCache {
	/**
	 * Appended directly to the data directory, so that path must end with a separator:
	 * "/data/atlas/" gives "/data/atlas/cache/".
	 */
	public static final String CACHE_DIR = "cache"+File.separator;

	public static long getCacheSize() {
		return getCacheSize(Settings.dataDirectory);
	}

	public static long getCacheSize(final String dataDirectory) {
		// A null, empty or missing directory reports 0 instead of calling getSize.
		if(dataDirectory == null || dataDirectory.length() == 0 || !new File(dataDirectory + CACHE_DIR).exists()) return 0;
		return HelperFunctions.getSize(dataDirectory+CACHE_DIR);
	}
	
	public static long getCacheSizeForMap(String dataDirectory, String mapName) {
		if(dataDirectory == null || dataDirectory.length() == 0 || !new File(dataDirectory + CACHE_DIR + mapName).exists()) return 0;
		return HelperFunctions.getSize(dataDirectory + CACHE_DIR + mapName);
	}

	public static void deleteCache() {
		deleteCache(Settings.dataDirectory);
	}

	public static void deleteCache(final String dataDirectory) {
		// Returns quietly under the same null, empty or missing conditions as getCacheSize.
		if(dataDirectory == null || dataDirectory.length() == 0 || !new File(dataDirectory + CACHE_DIR).exists()) return;
		HelperFunctions.deleteRecursive(dataDirectory+CACHE_DIR, null);
	}
	
	public static void deleteCacheForMap(String dataDirectory, String mapName) {
		// Only the folder's existence is checked here. dataDirectory is not tested for null or
		// empty, so Java string concatenation turns a null into the text "null".
		if(!new File(dataDirectory + CACHE_DIR + mapName).exists()) return;
		HelperFunctions.deleteRecursive(dataDirectory + CACHE_DIR + mapName, null);
	}
}

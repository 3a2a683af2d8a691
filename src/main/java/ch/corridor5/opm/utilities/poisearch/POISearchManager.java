/*
 * Keeps a registry from display names of POI searches to POISearchable classes and creates search
 * instances by name through reflection. The shared instance starts with two built-in searches
 * named by localized string resources, and plugins may add more through registerPlugin. Callers
 * list or check names, ask whether a search is remote, and then call createPOISearch with a
 * listener to get a new instance.
 */
package ch.corridor5.opm.utilities.poisearch;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.outdooractive.shapelayer.OutdoorActiveTourRetrieverTask;
import ch.corridor5.opm.plugins.Plugin;
import ch.corridor5.opm.utilities.Log;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

public class POISearchManager {

    // Utilize "Initialization on Demand" for singleton
    // Not subject to Concurrency problems even if double-checked locking is not used
    private static class SingletonHolder {
        /**
         * Built on the first getInstance call, so the string resources read by the constructor are
         * looked up at that moment.
         */
        private static final POISearchManager instance = new POISearchManager();
    }

    public static POISearchManager getInstance() {
        return SingletonHolder.instance;
    }

    private Hashtable<String, Class<? extends POISearchable>> poiSearchTable;

    public POISearchManager() {
        poiSearchTable = new Hashtable<String, Class<? extends POISearchable>>();
        poiSearchTable.put(OutdoorAtlasApp.getContext().getString(R.string.googlepoisearch), GeocodeRetrieverTask.class);
        poiSearchTable.put(OutdoorAtlasApp.getContext().getString(R.string.outdooractivelayer), OutdoorActiveTourRetrieverTask.class);
    }

	public void registerPlugin(Plugin plugin){
		// The plugin gets the live table and may add or replace entries, which changes what every
		// later lookup sees.
		plugin.registerPOISearch(poiSearchTable);
	}

    public String[] getPOISearches() {
        String[] poiSearchName = new String[poiSearchTable.size()];
        int index = 0;
        // Hashtable key order is unspecified, so the returned names need not follow registration
        // order.
        for (String key : poiSearchTable.keySet()) {
            poiSearchName[index++] = key;
        }

        return poiSearchName;
    }

    public boolean hasPOISearch(String poiSearchName){
    	return poiSearchTable.containsKey(poiSearchName);
    }
    
    public boolean isRemoteSearch(String poiSearchName) {
    	Class<? extends POISearchable> cls = poiSearchTable.get(poiSearchName);
    	boolean retVal = false;

    	try { 
    		// getDeclaredField sees only fields the class itself declares; a class without the
    		// field, or an unknown name where cls is null, ends in the catch and yields false.
    		retVal = cls.getDeclaredField("ISREMOTESEARCH").getBoolean(null);
    	} catch (Exception e) {
    		Log.d(this, "isRemoteSearch exception:", e);
    	}

    	return retVal;
    }

    public Class<? extends POISearchable> getClassForPOISearchName(String poiSearchName) {
        return poiSearchTable.get(poiSearchName);
    }

    @SuppressWarnings("unchecked")
    public POISearchable createPOISearch(OnRetrieverListener listener, String poiSearchName) {
        if (poiSearchName != null) {
            Class<? extends POISearchable> theClass = poiSearchTable.get(poiSearchName);
            if (theClass != null) {
                try {
                    // Each registered class needs a constructor taking exactly one
                    // OnRetrieverListener; otherwise construction throws and null is returned.
                    Constructor ctor = theClass.getDeclaredConstructor(new Class[] { OnRetrieverListener.class });
                    return (POISearchable) ctor.newInstance(listener);
                } catch (Exception e) {
                    Log.w(this, "Creation of POISearchable '" + poiSearchName + "' failed:", e);
                }
            }
        }
        // Reached for a null or unknown name and after a failed construction, which therefore logs
        // twice.
        Log.w(this, "Creation of POISearchable '" + poiSearchName + "' failed:");
        return null;
    }
}

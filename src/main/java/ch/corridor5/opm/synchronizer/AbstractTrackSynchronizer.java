package ch.corridor5.opm.synchronizer;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObject.Attribute;
import ch.corridor5.opm.tracker.DbObject.ObjectType;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.tracker.DbObjectHelper;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base for partner synchronizers. sync() loads remote objects, then local ones, runs the passes
 * that Settings.syncMode allows, counts the outcomes and reports them to every listener.
 */
public abstract class AbstractTrackSynchronizer implements TrackSynchronizer {

	public static final String USERAGENT = "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Win64; x64; Trident/5.0)"; 
	
    /**
     * These counters are only incremented in this class and never reset; sync() builds its report
     * from their current values.
     */
    protected int changedRemoteObjects = 0;
    protected int changedLocalObjects = 0;
    protected int newLocalObjects = 0;
    protected int newRemoteObjects = 0;
    protected int deletedLocalObjects = 0;
    protected int deletedRemoteObjects = 0;
    
    protected abstract void validateLocalTracks(List<DbObject> localTracks);
    
    /**
     * Static, so it is shared by all synchronizers. sync() sets it at the start and clears it
     * after notifying listeners, also after a failed run.
     */
    public static boolean isRunning = false;
	
    /**
     * Returns track logs, then routes, then waypoints. It keeps objects tagged for this partner
     * and untagged ones, which are candidates for upload. Store errors become code -6.
     */
    public List<DbObject> getLocalTracks() throws SynchronizationException {

    	List<DbObject> resultDbObjectList = new ArrayList<DbObject>();
    	
    	try {
			List<DbObject> trackLogList = DbObjectFactory.getInstance().getDbObjects(ObjectType.TrackLog);
			List<DbObject> routeList = DbObjectFactory.getInstance().getDbObjects(ObjectType.Route);
			List<DbObject> waypointList = DbObjectFactory.getInstance().getDbObjects(ObjectType.Waypoint);
			
			// ensure result only contains my sync partner objects
			for (int i=0; i<trackLogList.size(); ) {
				DbObject trackLog = trackLogList.get(i);
				String syncPartner = trackLog.getAttributeValue(Attribute.SyncPartner, "");
				// An empty SyncPartner means the object was never synced, so it stays in the list.
				if ((syncPartner.length() > 0) && (!syncPartner.equals(getPartnerId()))) {
					trackLogList.remove(i);
				} else {
					i++;
				}
			}
			for (int i=0; i<routeList.size(); ) {
				DbObject route = routeList.get(i);
				String syncPartner = route.getAttributeValue(Attribute.SyncPartner, "");
				if ((syncPartner.length() > 0) && (!syncPartner.equals(getPartnerId()))) {
					routeList.remove(i);
				} else {
					i++;
				}
			}
			for (int i=0; i<waypointList.size(); ) {
				DbObject waypoint = waypointList.get(i);
				String syncPartner = waypoint.getAttributeValue(Attribute.SyncPartner, "");
				if ((syncPartner.length() > 0) && (!syncPartner.equals(getPartnerId()))) {
					waypointList.remove(i);
				} else {
					i++;
				}
			}
			
			resultDbObjectList.addAll(trackLogList);
			resultDbObjectList.addAll(routeList);
			resultDbObjectList.addAll(waypointList);
			
			validateLocalTracks(resultDbObjectList);
			
		} catch (DbObjectException e) {
			throw new SynchronizationException(-6, e);
		}
    	
    	return resultDbObjectList;
    }
    
    /**
     * Find a DbObject of the wished list within the given local list.
     * @param remoteObjToFind The remote object
     * @param localDbObjectList The list with local objects
     * @return the local object with the same sync attributes, otherwise null
     */
    protected DbObject findLocalTwin(DbObject remoteObjToFind, List<DbObject> localDbObjectList) {
    	DbObject result = null;
    	    	
    	String remoteSyncId = remoteObjToFind.getAttributeValue(Attribute.SyncId, "");
    	String remoteSyncPartner = remoteObjToFind.getAttributeValue(Attribute.SyncPartner, "");
    	
    	for (DbObject localObj : localDbObjectList) {
    		String localSyncId = localObj.getAttributeValue(Attribute.SyncId, "");
        	String localSyncPartner = localObj.getAttributeValue(Attribute.SyncPartner, "");
    		
        	// The type must match only for a remote waypoint. A remote track log or route can pair
        	// with a local object of another type that shares SyncId and SyncPartner.
        	if ((localObj.getType() == remoteObjToFind.getType()) ||
        		(remoteObjToFind.getType() != ObjectType.Waypoint)) {
        		// There is no empty-key guard here, so a remote object without SyncId and
        		// SyncPartner matches the first local object lacking both. The first match wins.
        		if (remoteSyncId.equals(localSyncId) && remoteSyncPartner.equals(localSyncPartner)) {
        			result = localObj;
        			break;
        		}
        	}
    	}
    	
    	return result;
    }
    
    /**
     * Find a DbObject of the wished list within the given remote list.
     * @param localObjToFind The local object
     * @param remoteObjectList The list with loaded remote objects
     * @return the remote object with the same sync attributes, otherwise null
     */
    protected DbObject findRemoteTwin(DbObject localObjToFind, List<DbObject> remoteObjectList) {
    	String localSyncId = localObjToFind.getAttributeValue(Attribute.SyncId, "");
    	String localSyncPartner = localObjToFind.getAttributeValue(Attribute.SyncPartner, "");
    	// A local object with both keys empty never has a remote twin.
    	if (!localSyncId.equals("") || !localSyncPartner.equals("")) {
	    	for (DbObject remoteObj : remoteObjectList) {
	    		String remoteSyncId = remoteObj.getAttributeValue(Attribute.SyncId, "");
	        	String remoteSyncPartner = remoteObj.getAttributeValue(Attribute.SyncPartner, "");
	    		// Types may differ when the remote object is a route or the local one is a track
	    		// log.
	    		if ((remoteObj.getType() == localObjToFind.getType()) ||
	    			(remoteObj.getType() == ObjectType.Route) ||
	    			(localObjToFind.getType() == ObjectType.TrackLog)) {
	    			if (remoteSyncId.equals(localSyncId) && remoteSyncPartner.equals(localSyncPartner)) {
	    				return remoteObj;
	    			}
	    		}
	    	}
    	}
    	return null;
    }
    
    /**
     * This event is triggered if a new remote object was added. This object is saved locally. 
     * @param newRemoteObject The new remote object to sync
     * @throws SynchronizationException
     */
    public void onNewObjectFromRemote(DbObject newRemoteObject) throws SynchronizationException {
		try {
			newRemoteObject.saveAllWithChildren();
		} catch (DbObjectException e) {
			throw new SynchronizationException(-6, e);
		}
    }

    /**
     * This event is triggered if a local created object shall be synced. The object has no remote sync-ID, yet.
     * @param newLocalObject The local object to sync with the remote source
     * @throws SynchronizationException 
     */
    public abstract void onNewObjectFromLocal(DbObject newLocalObject) throws SynchronizationException;
    
    /**
     * This event is triggered if a local removed object shall be synced. This enables the synchronizer to delete this object on
     * the other side (if possible). 
     * @param remoteObj2Delete The remote object that shall be removed remote
     * @throws SynchronizationException
     */
    public void onDeletedObjectFromLocal(DbObject remoteObj2Delete) throws SynchronizationException {
    }
    
    /**
     * This event is triggered if a remote removed object shall be synced. This enables the synchronizer to delete this object on
     * the local. 
     * @param localObj2Delete The local object that shall be removed local
     * @throws SynchronizationException
     */
    public void onDeletedObjectFromRemote(DbObject localObj2Delete) throws SynchronizationException {
    }
    
    /**
     * Asked only for twins that differ. True keeps the local version; false lets the remote one
     * replace it.
     */
    protected abstract boolean isLocalNewer(DbObject localObj, DbObject remoteObj) throws SynchronizationException;
    
    /**
     * This event is triggered if a local changed object shall be synced. The object has a remote sync-ID and
     * the remote object is older.
     * @param localObjChanged The local object that has changes
     * @param remoteObjOld The remote object that shall be synced (to the new version)
     * @throws SynchronizationException
     */
    public abstract void onChangedObjectFromLocal(DbObject localObjChanged, DbObject remoteObjOld) throws SynchronizationException;

    /**
     * This event is triggered if a remote changed object shall be synced. The object has a local sync-ID and
     * the remote object is newer.
     * @param localObjOld The old local object
     * @param newerRemoteObject The new remote object to sync
     * @throws SynchronizationException 
     */
    public void onChangedObjectFromRemote(DbObject localObjOld, DbObject newerRemoteObject) throws SynchronizationException {
		// Local attributes are copied onto the remote object first, because the old local object
		// is deleted next. The saved object carries SyncUpdate set to the device's current time in
		// milliseconds.
		try {
			// copy attributes 
			copyLocalAttributes(localObjOld, newerRemoteObject);    			
			// 1. delete old local object
			localObjOld.delete();
			// 2. save new remote object as local
   			newerRemoteObject.setAttribute(DbObject.Attribute.SyncUpdate, System.currentTimeMillis());
			newerRemoteObject.saveAllWithChildren();
		} catch (DbObjectException e) {
			throw new SynchronizationException(-6, e);
		}
    }
        
    /**
     * An object counts as new when either SyncPartner or SyncId is empty.
     */
    public boolean isNewLocalObject(DbObject localObj) {
    	String syncId = localObj.getAttributeValue(Attribute.SyncId, "");
    	String syncPartner = localObj.getAttributeValue(Attribute.SyncPartner, "");
    	return (syncPartner == null) || (syncPartner.length() == 0) ||
    		   (syncId == null) || (syncId.length() == 0);
    }
    
    /**
     * Always true here, so a remote object without a local twin is always saved locally. The
     * delete branch of syncRemoteToLocal is reached only through an override.
     */
    public boolean isNewRemoteObject(DbObject remoteObj) {
    	return true;
    }
    
    /**
     * The partner match ignores case, unlike the exact comparisons in getLocalTracks and the twin
     * lookups.
     */
    protected boolean isMySyncObjectOrNew(DbObject dbObject) {
    	String syncPartner = dbObject.getAttributeValue(Attribute.SyncPartner, "");
    	if (getPartnerId().equalsIgnoreCase(syncPartner)) {
    		return true;
    	}
    	return isNewLocalObject(dbObject);
    }
    
    /**
     * Every local attribute overwrites the remote one, then the remote name and comment are put
     * back. Example: with local name A and comment x, and remote name B and comment y, the result
     * has B and y plus all other local attributes.
     */
    protected void copyLocalAttributes(DbObject localObj, DbObject newRemoteObj) throws DbObjectException {
    	String remoteName = newRemoteObj.getName();
    	String remoteComment = newRemoteObj.getAttributeValue(DbObject.Attribute.Comment, "");
   		newRemoteObj.getAttributes().putAll(localObj.getAttributes());
   		newRemoteObj.setName(remoteName);
   		newRemoteObj.setAttribute(DbObject.Attribute.Comment, remoteComment);
    }

    /**
     * Compare two objects (check positions with a minimal difference, names and comment attributes) 
     * @param obj1 First object
     * @param obj2 Second object
     * @return True when both objects are identical (objects IDs are not compared), otherwise false
     * @throws DbObjectException
     */
    protected boolean areObjectsEqual(DbObject obj1, DbObject obj2) throws DbObjectException {
    	// Names and comments must match exactly. Geometry is compared only at the first and last
    	// point and by total length.
    	String v1 = obj1.getName();
    	String v2 = obj2.getName();
    	if (!v1.equals(v2)) return false;
    	
    	v1 = obj1.getAttributeValue(DbObject.Attribute.Comment, "");
    	v2 = obj2.getAttributeValue(DbObject.Attribute.Comment, "");
    	if (!v1.equals(v2)) return false;
    	
    	List<MapPosition> positionList1 = obj1.getAllAsPoints();
    	List<MapPosition> positionList2 = obj2.getAllAsPoints();
    	
    	// both empty - that is fine
    	if ((positionList1.size() == 0) && (positionList2.size() == 0)) {
    		return true;
    	}
    	// only one is empty - not equal
    	if ((positionList1.size() == 0) || (positionList2.size() == 0)) {
    		return false;
    	}
    	
    	// lat-start
    	if (Math.abs(positionList1.get(0).getWGS84Latitude() - positionList2.get(0).getWGS84Latitude()) > 0.01) {
    		return false;
    	}
    	// lon-start
    	if (Math.abs(positionList1.get(0).getWGS84Longitude() - positionList2.get(0).getWGS84Longitude()) > 0.01) {
    		return false;
    	}
    	// lat-end
    	if (Math.abs(positionList1.get(positionList1.size()-1).getWGS84Latitude() - positionList2.get(positionList2.size()-1).getWGS84Latitude()) > 0.01) {
    		return false;
    	}
    	// lon-end
    	if (Math.abs(positionList1.get(positionList1.size()-1).getWGS84Longitude() - positionList2.get(positionList2.size()-1).getWGS84Longitude()) > 0.01) {
    		return false;
    	}
    	// length
    	if (Math.abs(DbObjectHelper.getLength(positionList1) - DbObjectHelper.getLength(positionList2)) > 100) {
    		return false;
    	}
    	
    	return true;
    }
    
    
// synchronization listener ------------------------------------------------------------------------------------------------------------------------------

    private List<SynchronizerStatusListener> listeners = new ArrayList<SynchronizerStatusListener>();

    public void registerListener(SynchronizerStatusListener listener) {
        // There is no duplicate check, so a listener added twice is notified twice.
        listeners.add(listener);
    }
    
    protected void triggerOnCompletion(String title, String description, String longDescription) {
        for (SynchronizerStatusListener l : listeners) {
        	// A listener failure is logged and swallowed, so later listeners still run and sync()
        	// still clears isRunning.
        	try {
				l.onCompletion(this, title, description, longDescription);
			} catch (Exception e) {
				Log.w(this, "Error during onCompletion listener execution:", e);
			}
        }
    }
    
    /**
     * This pass covers shape objects only. The first failure aborts it: store errors become code
     * -2 and anything else -4. Objects already processed stay applied and counted.
     */
    protected void syncRemoteToLocal(List<DbObject> localDbObjects, List<DbObject> remoteDbObjects) throws SynchronizationException {

    	for (DbObject remoteObj : remoteDbObjects) {
    		
    		try {
    		
    		if (!ObjectType.isShape(remoteObj.getType())) {
    			continue;
    		}
    		
    		// remote --> local --------------------------------------------------------------------------------------------------
    		
    		DbObject localTwin = findLocalTwin(remoteObj, localDbObjects);
			
    		if (localTwin == null) {
    			// local twin not found - create it (new object or deleted object was found)
    			if (isNewRemoteObject(remoteObj)) {
	    			// found a remote object that has no local twin --> sync local
	    			onNewObjectFromRemote(remoteObj);
	    			newLocalObjects++;
    			} else {
    				// delete from remote
    				if (Settings.syncIsDelete) {
	    				onDeletedObjectFromLocal(remoteObj);
	    				deletedRemoteObjects++;
    				}
    			}
    		} else {
    			// Nothing is written when the twins are equal or the local one is newer; a newer
    			// local object is left to syncLocalToRemote.
    			if (!areObjectsEqual(localTwin, remoteObj) && !isLocalNewer(localTwin, remoteObj)) {
    				// remote object is newer than its local twin
    				onChangedObjectFromRemote(localTwin, remoteObj);
    				changedLocalObjects++;
    			} 
    		}
    		
        	} catch (DbObjectException e) {
    			throw new SynchronizationException(-2, e);
    		} catch (Exception e) {
    			throw new SynchronizationException(-4, e);
    		}
    	}
    }
    
    /**
     * Follows the same skip rule and error codes as syncRemoteToLocal. It receives the local list
     * loaded before the first pass, so objects saved by that pass are not seen here.
     */
    protected void syncLocalToRemote(List<DbObject> localDbObjects, List<DbObject> remoteDbObjects) throws SynchronizationException {

    	for (DbObject localObj : localDbObjects) {
    		
    		try {
    		
    		// local --> remote --------------------------------------------------------------------------------------------------
    		
    		if (!ObjectType.isShape(localObj.getType())) {
    			continue;
    		}

    		DbObject remoteTwin = findRemoteTwin(localObj, remoteDbObjects);
    		if (remoteTwin == null) {
    			// remote twin not found - create it (new object or deleted object was found)
    			if (isNewLocalObject(localObj)) {
	    			onNewObjectFromLocal(localObj);
	    			newRemoteObjects++;
    			} else {
    				// delete locally
    				if (Settings.syncIsDelete) {
	    				onDeletedObjectFromRemote(localObj);
	    				deletedLocalObjects++;
    				}
    			}
    		} else {
    			// Equality is checked first, so isLocalNewer runs only for twins that differ.
    			if (!areObjectsEqual(remoteTwin, localObj) && isLocalNewer(localObj, remoteTwin)) {
    				// local object is newer        			
    				onChangedObjectFromLocal(localObj, remoteTwin);
    				changedRemoteObjects++;
    			}
    		}
			
        	
	    	} catch (DbObjectException e) {
	    		throw new SynchronizationException(-2, e);
	    	} catch (Exception e) {
	    		throw new SynchronizationException(-4, e);
	    	}
    	}    	
    }
    
    /**
     * Exceptions are logged and reported to listeners instead of being thrown.
     */
    public final void sync() {
    	isRunning = true;
    	
    	Exception exception = null;
    	boolean sucess = false;
    	
    	try {
    		// load both side tracks
        	List<DbObject> remoteDbObjects = getRemoteTracks();
        	List<DbObject> localDbObjects = getLocalTracks();
        	
	    	// synchronize remote to local with conflict handling and object copy -------------------------------------------
	    	if (Settings.syncMode == SyncType.in || Settings.syncMode == SyncType.inout) {
	    		syncRemoteToLocal(localDbObjects, remoteDbObjects);
	    	}
	    	
	    	// synchronize local to remote with conflict handling and object copy --------------------------------------------
	    	if (Settings.syncMode == SyncType.out || Settings.syncMode == SyncType.inout) {
	        	syncLocalToRemote(localDbObjects, remoteDbObjects);
	    	}
	    	
	    	sucess = true;
	    	
	    } catch (SynchronizationException e) {
	    	Log.w(this, "Error during synchronization with " + getPartnerId(), e);
	    	exception = e;
	    } catch (Exception e) {
	    	Log.w(this, "General error during synchronization with " + getPartnerId(), e);
	    	exception = e;
	    }
	    
	    // trigger final notification and logging
	    
	    boolean somethingHappened = false;
	    // Lists only nonzero counts, separated by commas, in the order: new local, changed local,
	    // new remote, changed remote, deleted remote, deleted local.
	    StringBuilder resultText = new StringBuilder("");
	    
	    if (newLocalObjects > 0) {
	    	somethingHappened = true;
	    	resultText.append(String.format(OutdoorAtlasApp.getContext().getString(R.string.sync_result_newlocal), newLocalObjects));
	    }
	    if (changedLocalObjects > 0) {
	    	if (somethingHappened) resultText.append(", ");
	    	resultText.append(String.format(OutdoorAtlasApp.getContext().getString(R.string.sync_result_changedlocal), changedLocalObjects));
	    	somethingHappened = true;
	    }
	    if (newRemoteObjects > 0) {
	    	if (somethingHappened) resultText.append(", ");
	    	resultText.append(String.format(OutdoorAtlasApp.getContext().getString(R.string.sync_result_newremote), newRemoteObjects));
	    	somethingHappened = true;
	    }
	    if (changedRemoteObjects > 0) {
	    	if (somethingHappened) resultText.append(", ");
	    	resultText.append(String.format(OutdoorAtlasApp.getContext().getString(R.string.sync_result_changedremote), changedRemoteObjects));
	    	somethingHappened = true;
	    }
	    if (deletedRemoteObjects > 0) {
	    	if (somethingHappened) resultText.append(", ");
	    	resultText.append(String.format(OutdoorAtlasApp.getContext().getString(R.string.sync_result_deletedremote), deletedRemoteObjects));
	    	somethingHappened = true;
	    }
	    if (deletedLocalObjects > 0) {
	    	if (somethingHappened) resultText.append(", ");
	    	resultText.append(String.format(OutdoorAtlasApp.getContext().getString(R.string.sync_result_deletedlocal), deletedLocalObjects));
	    	somethingHappened = true;
	    }

	    String title = "";
	    String description = "";
	    String longDescription = "";
	    
	    if (!somethingHappened) {
	    	description = OutdoorAtlasApp.getContext().getString(R.string.sync_result_nochanges);
	    } else {
	    	// The completion time uses the default locale's time format.
	    	description = OutdoorAtlasApp.getContext().getString(R.string.sync_result_completedon) + " " 
	        		  + DateFormat.getTimeInstance().format(new Date()) + ".";
	    }
	    
	    if (sucess) {
	    	title = OutdoorAtlasApp.getContext().getString(R.string.sync_end_ok);
	    	longDescription = resultText.toString();
	    } else {
	    	title = OutdoorAtlasApp.getContext().getString(R.string.sync_end_failed);
	    	// On failure the counts text is dropped and description becomes the exception message,
	    	// which may be null.
	    	description = exception.getMessage();	    	
	    	longDescription = null;
	    }
	    
  		triggerOnCompletion(title, description, longDescription);
    	
  		isRunning = false;
    }

    /**
     * Asks each partner factory in a fixed order and returns the first non-null result, or null
     * when none accepts partnerId.
     */
    public static AbstractTrackSynchronizer createSync(String partnerId) {
    	
    	AbstractTrackSynchronizer result = null;
    	
    	result = SchweizMobilTrackSynchronizer.createSync(partnerId);
    	if (result == null) {
    		result = OutdooractiveTrackSynchronizer.createSync(partnerId);
    	}
    	if (result == null) {
    		result = GPSiesTrackSynchronizer.createSync(partnerId);
    	}
    	
    	return result;
    }
}

/*
 * Keeps local tracks in step with the map.schweizmobil.ch portal over HTTPS, filling in the hooks
 * of AbstractTrackSynchronizer. getRemoteTracks calls login, reads the portal's list of id and
 * name pairs, then downloads each track as GPX, turns track logs into routes and tags every object
 * with SyncPartner, SyncId and SyncUpdate. Local changes go the other way: a changed track is
 * deleted on the portal and uploaded again, and the upload stores the new SyncId returned by the
 * portal. Waypoints are refused for upload and delete. All requests go through the shared client
 * from HttpConnectionPool.
 */
package ch.corridor5.opm.synchronizer;

import ch.corridor5.opm.io.GPXExporter;
import ch.corridor5.opm.io.GPXImporter;
import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectHelper;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SchweizMobilTrackSynchronizer extends AbstractTrackSynchronizer {
	public static final String SYNC_ID = "sm";
	public static final String SCHWEIZMOBIL_URL = "map.schweizmobil.ch";
	
	/**
	 * Returns a new instance only when partnerId equals "sm"; any other id, including null, gives
	 * null.
	 */
	public static AbstractTrackSynchronizer createSync(String partnerId) {
		if (SYNC_ID.equals(partnerId))
			return new SchweizMobilTrackSynchronizer();
		else
			return null;
	}

	public String getPartnerId() {
		return SYNC_ID;
	}

	/**
	 * Get tracks from remote portal.
	 * @throws SynchronizationException 
	 */
	public final List<DbObject> getRemoteTracks() throws SynchronizationException {
		// One remote track can add several objects here, because the GPX importer returns a list
		// for each file.
		List<DbObject> trackList = new ArrayList<DbObject>();
		
		try {
			// A failed login throws ERROR_PORTAL_NOLOGIN, and the catch for
			// SynchronizationException below rethrows it unchanged.
			login();
			
			HttpGet request = new HttpGet("https://" + SCHWEIZMOBIL_URL + "/track");
			request.addHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Win64; x64; Trident/5.0)");
			HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(request);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				
				// Track-ID, Track-Name pairs
				// ex.: [["26a1from5","from anywhere "],["4f229angi","KI anywhere "]]
				String data = HelperFunctions.convertResponseToString(response);
				// The cast expects a JSON array at the top level; any other value throws
				// ClassCastException, which the last catch turns into ERROR_GENERAL_ERROR.
				JSONArray jsonArray = (JSONArray) new JSONTokener(data).nextValue();
				
				for (int idx = 0; idx < jsonArray.length(); idx++) {
					// Each entry is a two-element array: index 0 holds the portal's track id and
					// index 1 its display name.
					JSONArray jsonEntry = (JSONArray) jsonArray.get(idx);
					String trackId = jsonEntry.getString(0);
					String trackName = jsonEntry.getString(1);
					
					trackList.addAll(getGPXTrack(trackId, trackName));
				}
			} else {
				// On any status other than 200, the body is consumed so the pooled connection can
				// be reused, and an empty list is returned instead of an error.
				EntityUtils.consume(response.getEntity());
			}

			return trackList;
			
		} catch (IOException ioEx) {
			throw new SynchronizationException(SynchronizationException.ERROR_REMOTE_IOERROR, ioEx);
		} catch (JSONException jsEx) {
			throw new SynchronizationException(SynchronizationException.ERROR_DATA_ERROR, jsEx);
		} catch (SynchronizationException spEx) {
			throw spEx;
		} catch (DbObjectException dbEx) {
			throw new SynchronizationException(SynchronizationException.ERROR_LOCAL_IOERROR, dbEx);
		} catch (Exception ex) {
			throw new SynchronizationException(SynchronizationException.ERROR_GENERAL_ERROR, ex);
		}
	}
	
	/**
	 * Downloads one track's GPX export and imports it into DbObjects. Returns null when the status
	 * is not 200.
	 */
	private List<DbObject> getGPXTrack(String trackId, String trackName) throws Exception {
		HttpGet request = new HttpGet("https://" + SCHWEIZMOBIL_URL + "/track/" + trackId + "/export_gps");
		request.addHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Win64; x64; Trident/5.0)");
		HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(request);
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			
			String data = HelperFunctions.convertResponseToString(response);
			List<DbObject> list = GPXImporter.loadFromStringData(false, data);
			for (int i=0; i<list.size(); i++) {
				DbObject dbObject = list.get(i);
				// Only TrackLog objects are renamed to the portal's track name and converted to
				// routes; other types are tagged as they were imported.
				switch (dbObject.getType()) {
				case TrackLog:
					dbObject.setName(trackName);
					dbObject = DbObjectHelper.convertTrackLogToRoute(dbObject);
					// The converted object replaces the entry in the list. Because dbObject was
					// reassigned, the sync attributes below land on the converted route, not on
					// the original log.
					list.set(i, dbObject);
					break;
					
                default:
					break;
				}
				dbObject.setAttribute(DbObject.Attribute.SyncPartner, getPartnerId());
				dbObject.setAttribute(DbObject.Attribute.SyncId, trackId);
				// SyncUpdate holds the download time in epoch milliseconds.
				dbObject.setAttribute(DbObject.Attribute.SyncUpdate, System.currentTimeMillis());
			}
			
			return list;
		} else {
			EntityUtils.consume(response.getEntity());
			return null;
		}
	}

	@Override
	protected void validateLocalTracks(List<DbObject> localDbObjects) {
		// Removes, in place, every object whose bounding box fails the SchweizMobil area check.
		// idx grows only when an object is kept, because remove shifts the next element into idx.
		// Example: [A outside, B inside] removes A, and B, now at index 0, is checked next.
		for (int idx = 0; idx < localDbObjects.size();) {
			DbObject dbObject = localDbObjects.get(idx);
			MapArea mapArea = dbObject.getBoundingBox();
			if (!HelperFunctions.isSchweizMobilArea(mapArea)) {
				localDbObjects.remove(idx);
			} else {
				idx++;
			}
		}
	}

	@Override
	protected void syncRemoteToLocal(List<DbObject> localDbObjects, List<DbObject> remoteDbObjects) throws SynchronizationException {
		//-- Delete existing POI's
		for (DbObject remoteObj : remoteDbObjects) {
			try {
				if (remoteObj.getType() == DbObject.ObjectType.Waypoint) {
					String syncId = remoteObj.getAttributeValue(DbObject.Attribute.SyncId, "");
					for (int idx = 0; idx < localDbObjects.size(); idx++) {
						DbObject localObj = localDbObjects.get(idx);
						String localSyncId = localObj.getAttributeValue(DbObject.Attribute.SyncId, "*");
						if (localObj.getType() == DbObject.ObjectType.Waypoint 
								&& syncId.equals(localSyncId)) {
							localObj.delete();
							// idx-- undoes the shift caused by the removal so the next element is
							// not skipped. The inherited newLocalObjects counter drops by one for
							// each local object removed.
							localDbObjects.remove(localObj);
							idx--;
							newLocalObjects--;
						}
					}
				}
			} catch (DbObjectException ex) {
				throw new SynchronizationException(SynchronizationException.ERROR_LOCAL_IOERROR, ex);
			} catch (Exception ex) {
				throw new SynchronizationException(SynchronizationException.ERROR_GENERAL_ERROR, ex);
			}
		}
		
		// The base class syncs the trimmed local list against all remote objects.
		super.syncRemoteToLocal(localDbObjects, remoteDbObjects);
	}

	@Override
	public void onNewObjectFromLocal(DbObject newLocalObj)  throws SynchronizationException {
		// Waypoints are rejected inside uploadGPXObject with ERROR_GENERAL_ERROR.
		uploadGPXObject(newLocalObj);
	}

	@Override
	protected boolean isLocalNewer(DbObject localObject, DbObject remoteObject) throws SynchronizationException {
		// Always false, whatever the timestamps: the local copy is never reported as newer than
		// the remote one.
		return false;
	}

	/**
	 * Delete remote track and upload replacement.
	 */
	@Override
	public void onChangedObjectFromLocal(DbObject localObject, DbObject remoteObject) 	throws SynchronizationException {
		// Delete comes first. If it throws, no upload happens, so the portal never holds both the
		// old and the new copy. The upload then sets a fresh SyncId.
		deleteRemoteTrack(localObject);
		uploadGPXObject(localObject);
	}

	@Override
	public void onDeletedObjectFromLocal(DbObject remoteObj2Delete) throws SynchronizationException {
		deleteRemoteTrack(remoteObj2Delete);
	}
	
	@Override
	public void onDeletedObjectFromRemote(DbObject localObj2Delete) throws SynchronizationException {
		try {
			// Removes the local object from storage. A DbObjectException here is reported as
			// ERROR_DATA_ERROR.
			localObj2Delete.delete();
		} catch (DbObjectException ex) {
			throw new SynchronizationException(SynchronizationException.ERROR_DATA_ERROR, ex);
		}
	}
	
	/**
	 * Posts the username and password from Settings as a form. A 200 reply can still mean failure,
	 * so the page is also searched for the portal's error div, and its inner text becomes the
	 * exception message.
	 */
	public final void login() throws SynchronizationException {
		try {
			HttpPost request = new HttpPost("https://" + SCHWEIZMOBIL_URL + "/login");
			request.addHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Win64; x64; Trident/5.0)");
			request.addHeader("Referer", "https://" + SCHWEIZMOBIL_URL + "/signin?lang=de");
	
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    nameValuePairs.add(new BasicNameValuePair("username", Settings.syncUsername));
		    nameValuePairs.add(new BasicNameValuePair("password", Settings.syncPassword));
		    request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    
			HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(request);
			String data = HelperFunctions.convertResponseToString(response);
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.w(this, "Login failed: " + data);
				throw new SynchronizationException(SynchronizationException.ERROR_PORTAL_NOLOGIN);
			}
			
			// Without DOTALL the greedy group 2 stays on one line and runs to the last closing div
			// tag on that line.
			Pattern pattern = Pattern.compile("(<div id=\"errglobalmsg\" class=\"loginErrMsg\" style=\"display:block;\">)(.*)(</div>)");
			Matcher matcher = pattern.matcher(data);
			if(matcher.find()) {
				String errMsg = matcher.group(2);
				throw new SynchronizationException(SynchronizationException.ERROR_PORTAL_NOLOGIN, errMsg);
		    }
		} catch (SynchronizationException spEx) {
			throw spEx;
		} catch (IOException ex) {
			// The IOException is not attached as a cause, so only the generic connection text
			// comes out of getMessage.
			throw new SynchronizationException(SynchronizationException.ERROR_REMOTE_IOERROR);
		}
	}

	/**
	 * Deletes the remote copy named by the object's SyncId. An object without a SyncId sends
	 * nothing and returns normally.
	 */
	private void deleteRemoteTrack(DbObject dbObject)  throws SynchronizationException {
		try {
			// Verify we have a track and not a POI
			if (dbObject.getType() == DbObject.ObjectType.Waypoint) throw new SynchronizationException(SynchronizationException.ERROR_GENERAL_ERROR); // not supported
			
			String syncId = dbObject.getAttributeValue(DbObject.Attribute.SyncId, "");
			if (syncId != null && syncId.length() > 0) {
				HttpDelete request = new HttpDelete("https://" + SCHWEIZMOBIL_URL + "/track/" + syncId + "/delete");
				request.addHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Win64; x64; Trident/5.0)");
			    HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(request);
				// On failure the body is read only to log it. On success it is consumed so the
				// connection is released.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					String data = HelperFunctions.convertResponseToString(response);
					Log.w(this, "Could not delete track. StatusCode=" + response.getStatusLine().getStatusCode() + "\n" + data);
					throw new SynchronizationException(SynchronizationException.ERROR_REMOTE_ERROR);
				} else {
					EntityUtils.consume(response.getEntity());
				}
			}
		} catch (SynchronizationException spEx) {
			throw spEx;
		} catch (IOException ex) {
			throw new SynchronizationException(SynchronizationException.ERROR_REMOTE_IOERROR, ex);
		}
	}

	/**
	 * Exports just this object, by its id, to a GPX string and posts it as multipart with fields
	 * trackname and trackfile. Success requires both HTTP 200 and a JSON success flag.
	 */
	private void uploadGPXObject(DbObject dbObject)  throws SynchronizationException {
		try {
			if (dbObject.getType() == DbObject.ObjectType.Waypoint) {
				throw new SynchronizationException(SynchronizationException.ERROR_GENERAL_ERROR); // not supported
			}
			
			HttpPost request = new HttpPost("https://" + SCHWEIZMOBIL_URL + "/import_track");
			request.addHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Win64; x64; Trident/5.0)");
			request.addHeader("Referer", "http://" + SCHWEIZMOBIL_URL + "/?layers=&bgLayer=pk&scale=2500000&X=631750&Y=189000&lang=de&openMyCh=true");
			
			List<Long> dbObjectList = new ArrayList<Long>();
			dbObjectList.add(Long.valueOf(dbObject.getId()));
			
			StringWriter writer = new StringWriter();
			GPXExporter.export(dbObjectList, writer, null);

			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			entityBuilder.addTextBody("trackname", dbObject.getName())
				.addBinaryBody("trackfile", correctXMLHeader(writer.toString()).getBytes(), ContentType.TEXT_PLAIN, "gpxtrack.gpx");
			HttpEntity httpEntity = entityBuilder.build();
			request.setEntity(httpEntity);
			
		    HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(request);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				String data = HelperFunctions.convertResponseToString(response);
				Log.w(this, "Could not upload track. StatusCode=" + response.getStatusLine().getStatusCode() + "\n" + data);
				throw new SynchronizationException(SynchronizationException.ERROR_REMOTE_ERROR);
			}
			
			String data = HelperFunctions.convertResponseToString(response);
			JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
			// A missing success field counts as failure, because the default is false. The
			// portal's msg text is then attached to the exception.
			boolean success = jsonObject.optBoolean("success", false);
			if (!success) {
				String msg = jsonObject.optString("msg");
				Log.e(this, "Could not upload track. StatusCode=" + response.getStatusLine().getStatusCode() + "\n" + data);
				throw new SynchronizationException(SynchronizationException.ERROR_REMOTE_ERROR, msg);
			}
			
			// Set sync id from response data. Path like '[7fc3fgeps,"trackname" , "owner"]'
			String trackinfo = jsonObject.getString("trackinfo");
			// Takes the text between the first character and the first comma. Example:
			// '[7fc3fgeps,"trackname","owner"]' has its comma at index 10, so substring(1, 10)
			// gives "7fc3fgeps". With no comma, indexOf returns -1 and the call throws, which ends
			// up as ERROR_GENERAL_ERROR.
			String syncId = trackinfo.substring(1, trackinfo.indexOf(','));
			dbObject.setAttribute(DbObject.Attribute.SyncId, syncId);
			dbObject.setAttribute(DbObject.Attribute.SyncPartner, getPartnerId());
			dbObject.setAttribute(DbObject.Attribute.SyncUpdate, System.currentTimeMillis());
			// Persists the three sync attributes. A storage failure here becomes
			// ERROR_LOCAL_IOERROR.
			dbObject.saveAttributes();
			
		} catch (SynchronizationException spEx) {
			throw spEx;
		} catch (DbObjectException ex) {
			throw new SynchronizationException(SynchronizationException.ERROR_LOCAL_IOERROR, ex);
		} catch (JSONException jsEx) {
			throw new SynchronizationException(SynchronizationException.ERROR_DATA_ERROR, jsEx);
		} catch (IOException ex) {
			throw new SynchronizationException(SynchronizationException.ERROR_REMOTE_IOERROR, ex);
		} catch (Exception ex) {
			throw new SynchronizationException(SynchronizationException.ERROR_GENERAL_ERROR, ex);
		}
	}

	/**
	 * Replaces only this exact single-quoted declaration with a double-quoted one; any other
	 * header form passes through unchanged.
	 */
	private static String correctXMLHeader(String xmlData) {
		// Rewrite the xml header with double quotes.
		return xmlData.replace("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>", "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\" ?>");
	}
}

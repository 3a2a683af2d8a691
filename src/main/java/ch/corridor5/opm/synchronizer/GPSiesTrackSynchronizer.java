/*
 * Synchronizes local tracks and routes with a GPSies user account by posting HTML forms and
 * scraping the returned pages. getRemoteTracks logs in, collects the 16-character file ids linked
 * from the user's map page, and downloads each one as GPX through getGPXTrack, which drops
 * waypoints, turns track logs into routes and tags every object with the partner id, file id and
 * time. New local objects are uploaded as multipart GPX, and the file id scraped from the reply is
 * saved back on the object; changed ones are deleted remotely and uploaded again. Every request
 * uses the shared client from HttpConnectionPool, and failures become SynchronizationException
 * codes: -1 I/O, -3 login, -5 rejected request, -6 database, -4 anything else.
 */
package ch.corridor5.opm.synchronizer;

import ch.corridor5.opm.io.GPXExporter;
import ch.corridor5.opm.io.GPXImporter;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectHelper;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * http://www.gpsies.com support synchronization
 */
public class GPSiesTrackSynchronizer extends AbstractTrackSynchronizer {

	public static final String SYNC_ID = "gs";
	public static final String GPSIES_URL = "www.gpsies.com";

	private static final String APIKEY = "YOUR_GPSIES_API_KEY";

	/**
	 * Creates a {@link ch.corridor5.opm.synchronizer.GPSiesTrackSynchronizer} instance if the SyncId matches the {@link GPSiesTrackSynchronizer#SYNC_ID}
	 * @return the instance or NULL if the syncId does not match
	 */
	public static AbstractTrackSynchronizer createSync(String portalId) {
		// A null portalId fails equals, so it yields null like any other unknown id.
		if (SYNC_ID.equals(portalId))
			return new GPSiesTrackSynchronizer();
		return null;
	}

	public GPSiesTrackSynchronizer() {
		super();
	}

	@Override
	public String getPartnerId() {
		return SYNC_ID;
	}

	@Override
	public final void login() throws SynchronizationException {
		try {
			// login with the credentials provided in the settings
			HttpPost request = new HttpPost("https://www.gpsies.com/login.do");
			request.addHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Win64; x64; Trident/5.0)");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("username", Settings.syncUsername));
			nameValuePairs.add(new BasicNameValuePair("password", Settings.syncPassword));
			nameValuePairs.add(new BasicNameValuePair("submitButton", "anmelden"));
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(request);

			// evaluate the result
			String data = HelperFunctions.convertResponseToString(response);
			// The body is read before the status check so that it can go into the warning log.
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.w(this, "Gpsies login failed: " + data);
				throw new SynchronizationException(-3);
			}

			// A 200 status alone does not count as success; the page must also contain the profile
			// marker.
			if (data == null || data.indexOf("fs_userProfile1") == -1) {
				// if the response does not contain an indication of a successful login fail the sync
				Log.w(this, "Gpsies login failed: " + data);
				throw new SynchronizationException(-3);
			}
		} catch (SynchronizationException e) {
			throw e;
		} catch (IOException e) {
			throw new SynchronizationException(-1, e);
		}
	}

	@Override
	public final List<DbObject> getRemoteTracks() throws SynchronizationException {
		List<DbObject> trackList = new ArrayList<DbObject>();
		try {
			// we need to login for this request
			login();

			// get the user's track page and retrieve all the file ids on it
			HttpGet request = new HttpGet("https://www.gpsies.com/mapUser.do?username=" + URLEncoder.encode(Settings.syncUsername, "UTF-8"));
			request.addHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Win64; x64; Trident/5.0)");
			HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(request);
			String data = HelperFunctions.convertResponseToString(response);
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.w(this, "Could not retrieve gpsies track list - status=" + response.getStatusLine().getStatusCode() + "\n" + data);
				throw new SynchronizationException(-5);
			}

			// Each match takes the 16 characters after the link prefix, whatever they are; if the
			// page links the same file twice, it is downloaded twice and its objects appear twice
			// in the result.
			Pattern pattern = Pattern.compile("(?:map\\.do\\?fileId=(.{16}))");
			Matcher matcher = pattern.matcher(data);
			while (matcher.find()) {
				// The prefix "map.do?fileId=" is 14 characters long, so for a match
				// "map.do?fileId=" plus 16 characters, substring(14) leaves just those 16
				// characters, the same as group(1).
				String trackId = matcher.group(0).substring(14);
				trackList.addAll(getGPXTrack(trackId));
			}
		} catch (SynchronizationException e) {
			throw e;
		} catch (IOException e) {
			throw new SynchronizationException(-1, e);
		} catch (DbObjectException e) {
			throw new SynchronizationException(-6, e);
		} catch (Exception e) {
			throw new SynchronizationException(-4, e);
		}
		return trackList;
	}

	@Override
	protected void validateLocalTracks(List<DbObject> localDbObjects) {
		// remove waypoints
		for (int idx = 0; idx < localDbObjects.size();) {
			DbObject localObj = localDbObjects.get(idx);
			if (localObj.getType() == DbObject.ObjectType.Waypoint) {
				localDbObjects.remove(idx);
			} else
				++idx;
		}
	}

	@Override
	public void onNewObjectFromLocal(DbObject newLocalObj) throws SynchronizationException {
		uploadGPXObject(newLocalObj);
	}

	@Override
	protected boolean isLocalNewer(DbObject localObject, DbObject remoteObject) throws SynchronizationException {
		// local objects are never treated as newer than the remote ones
		return false;
	}

	@Override
	public void onChangedObjectFromLocal(DbObject localObject, DbObject remoteObject) throws SynchronizationException {
		// delete the remote track and upload the local one again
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
			// A local delete failure is reported as code -2.
			localObj2Delete.delete();
		} catch (DbObjectException e) {
			throw new SynchronizationException(-2, e);
		}
	}

	private void deleteRemoteTrack(DbObject dbObject) throws SynchronizationException {
		try {
			// With the "" default, an object that was never uploaded has no SyncId, and the method
			// returns without sending any request.
			String syncId = dbObject.getAttributeValue(DbObject.Attribute.SyncId, "");
			if (null != syncId && syncId.length() > 0) {
				HttpPost request = new HttpPost("https://www.gpsies.com/download.do");
				request.addHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Win64; x64; Trident/5.0)");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				// download.do serves both download and delete; here deleteMultipleTracks is
				// "true", where getGPXTrack sends it empty.
				nameValuePairs.add(new BasicNameValuePair("deleteMultipleTracks", "true"));
				nameValuePairs.add(new BasicNameValuePair("fileId", syncId));
				nameValuePairs.add(new BasicNameValuePair("filetype", "gpxTrk"));
				request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(request);

				// evaluate the result
				String data = HelperFunctions.convertResponseToString(response);
				if (response.getStatusLine().getStatusCode() != 200) {
					Log.w(this, "Gpsies delete track failed:" + data);
					throw new SynchronizationException(-5);
				}
			}
		} catch (SynchronizationException e) {
			throw e;
		} catch (IOException e) {
			throw new SynchronizationException(-1, e);
		}
	}

	private void uploadGPXObject(DbObject dbObject) throws SynchronizationException {
		try {
			HttpPost request = new HttpPost("https://www.gpsies.com/upload.do");
			request.addHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Win64; x64; Trident/5.0)");

			// add request parameter, form parameters and boundary delimiter to http entity
			List<Long> dbObjectList = new ArrayList<Long>();
			// The exporter takes a list of ids, so this single object is wrapped in a one-element
			// list.
			dbObjectList.add(dbObject.getId());
			StringWriter writer = new StringWriter();
			GPXExporter.export(dbObjectList, writer, null);
			// getBytes() with no argument encodes the GPX text in the platform default charset.
			HttpEntity entity = MultipartEntityBuilder.create()
					.addBinaryBody("formFile", writer.toString().getBytes(), ContentType.APPLICATION_OCTET_STREAM, "gpxtrack.gpx")
					.addTextBody("filename", dbObject.getName())
					.addTextBody("status", "3")
					.addTextBody("fileDescription", dbObject.getAttributeValue(DbObject.Attribute.Description, ""))
					.addTextBody("websiteUrl", dbObject.getAttributeValue(DbObject.Attribute.Link, ""))
					.addTextBody("trackTypes", "miscellaneous")
					.addTextBody("trackClassifications", "withoutClassification")
					.addTextBody("trackSimplification", "0")
					.addTextBody("uploadButton", "speichern")
					.addTextBody("formFileUrl", "http://")
					.build();
			request.setEntity(entity);

			HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(request);

			// evaluate the result
			String data = HelperFunctions.convertResponseToString(response);
			// Upload succeeds only when the status is 200 and the reply also holds a renderMap
			// link; without the link the method falls through to the failure at the end.
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.e(this, "Could not upload track to gpsies. StatusCode=" + response.getStatusLine().getStatusCode() + "\n" + data);
				throw new SynchronizationException(-5);
			}

			// evaluate id of uploaded track
			Pattern pattern = Pattern.compile("(?:renderMap\\.do\\?fileId=(.{16}))");
			Matcher matcher = pattern.matcher(data);
			// Only the first match is used. "renderMap.do?fileId=" is 20 characters, so
			// substring(20) keeps the 16-character id.
			if (matcher.find()) {
				try {
					// the track id follows "renderMap.do?fileId=" in the response
					String trackId = matcher.group(0).substring(20);
					// update sync id on local object
					dbObject.setAttribute(DbObject.Attribute.SyncId, trackId);
					dbObject.setAttribute(DbObject.Attribute.SyncPartner, getPartnerId());
					dbObject.setAttribute(DbObject.Attribute.SyncUpdate, System.currentTimeMillis());
					dbObject.saveAttributes();
				} catch (Exception e) {
					Log.w(this, "Could not determine track id after gpsies upload:", e);
					throw new SynchronizationException(-5, e);
				}
				return;
			}
			Log.w(this, "GPSies track upload failed:" + data);
			throw new SynchronizationException(-5);
		} catch (SynchronizationException e) {
			throw e;
		} catch (IOException e) {
			throw new SynchronizationException(-1, e);
		} catch (Exception e) {
			throw new SynchronizationException(-4, e);
		}
	}

	/**
	 * Exceptions are passed on unwrapped; getRemoteTracks maps them to its error codes.
	 */
	private List<DbObject> getGPXTrack(String trackId) throws Exception {
		HttpPost request = new HttpPost("https://www.gpsies.com/download.do");
		request.addHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Win64; x64; Trident/5.0)");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		// This is the same endpoint as deleteRemoteTrack, but with deleteMultipleTracks left empty
		// instead of "true".
		nameValuePairs.add(new BasicNameValuePair("deleteMultipleTracks", ""));
		nameValuePairs.add(new BasicNameValuePair("fileId", trackId));
		nameValuePairs.add(new BasicNameValuePair("filetype", "gpxTrk"));
		request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(request);

		// if the request was ok interpret the result as gpx data
		if (response.getStatusLine().getStatusCode() == 200) {
			String data = HelperFunctions.convertResponseToString(response);
			List<DbObject> list = GPXImporter.loadFromStringData(false, data);
			// As in validateLocalTracks, idx stays put after a removal so that the element shifted
			// into its place is checked next.
			for (int idx = 0; idx < list.size();) {
				DbObject dbObject = list.get(idx);
				// remove waypoints
				if (dbObject.getType() == DbObject.ObjectType.Waypoint) {
					list.remove(idx);
					continue;
				} else {
					switch (dbObject.getType()) {
						case TrackLog:
							// The conversion returns a separate object, so the list slot is
							// replaced below and the attributes are set on the converted route.
							dbObject = DbObjectHelper.convertTrackLogToRoute(dbObject);
							// The "$" anchors the pattern, so only a trailing suffix goes: "Alps
							// on GPSies.com" becomes "Alps", and text in the middle stays.
							dbObject.setName(dbObject.getName().replaceAll(" on GPSies.com$", ""));
							list.set(idx, dbObject);
							break;
						default:
							break;
					}
				}
				// Every object kept from one download gets the same trackId, so all of them map to
				// the one remote file.
				dbObject.setAttribute(DbObject.Attribute.SyncPartner, this.getPartnerId());
				dbObject.setAttribute(DbObject.Attribute.SyncId, trackId);
				dbObject.setAttribute(DbObject.Attribute.SyncUpdate, System.currentTimeMillis());
				++idx;
			}
			return list;
		}
		// On a non-200 status the body is still read and thrown away, and the caller gets null
		// instead of a list.
		HelperFunctions.convertResponseToString(response);
		return null;
	}
}

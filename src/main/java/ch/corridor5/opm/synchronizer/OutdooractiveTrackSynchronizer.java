/*
 * Synchronises local tracks and routes with a remote hiking portal over HTTP, using both its web
 * pages and its JSON endpoints. login posts the stored credentials and extracts the user id that
 * getRemoteTracks needs to list tours. Each listed tour is downloaded as GPX, its waypoints are
 * dropped, and its track logs become routes tagged with sync attributes. Local additions and
 * changes go through uploadGPXObject: it uploads a GPX file, fetches a token, then PUTs a GeoJSON
 * tour built by prepareGeoJsonObject and its helpers, and stores the returned id as SyncId.
 * isLocalNewer compares the local update time with the server's lastModified, and changes are
 * applied by deleting the remote copy and uploading again.
 */
package ch.corridor5.opm.synchronizer;

import android.location.Location;

import ch.corridor5.opm.io.GPXExporter;
import ch.corridor5.opm.io.GPXImporter;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObject.Attribute;
import ch.corridor5.opm.tracker.DbObject.ObjectType;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectHelper;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.ISO8601DateParser;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Synchronisation implementation to synchronise with outdooracive.com
 * 
 */
public class OutdooractiveTrackSynchronizer extends AbstractTrackSynchronizer {

	/**
	 * Portal id matched by createSync and written as SyncPartner on every imported or uploaded
	 * object.
	 */
	public final static String SYNC_ID = "oa";
	public final static String OUTDOORACTIVE_URL = "www.outdooractive.com";

	/**
	 * Fixed browser-style User-Agent sent with most requests; the lookup request in isLocalNewer
	 * sends only an Accept header.
	 */
	private static final String USER_AGENT = "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Win64; x64; Trident/5.0)";

	/**
	 * Factory keyed by portal id: returns a new instance only for SYNC_ID and null for any other
	 * value, including null.
	 */
	public static AbstractTrackSynchronizer createSync(String portalId) {
		if (OutdooractiveTrackSynchronizer.SYNC_ID.equals(portalId))
			return new OutdooractiveTrackSynchronizer();
		return null;
	}

	/**
	 * Portal user id, set by login from the login page response and embedded in the track-list
	 * URL; it stays null until a login succeeds.
	 */
	private String userId = null;

	@Override
	public String getPartnerId() {
		return SYNC_ID;
	}

	@Override
	public final List<DbObject> getRemoteTracks() throws SynchronizationException {
		List<DbObject> trackList = new ArrayList<DbObject>();
		
		try {
			// Login must come first, because it sets userId, which the list URL below embeds.
			login();

			// Get the track list
			HttpGet hrm = new HttpGet("https://" + OUTDOORACTIVE_URL + "/de/snippetList.json?type=myTours&id=" + userId + "&sortBy=lastmodified,desc&nObject=999");
			hrm.addHeader("User-Agent", USER_AGENT);

			HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(hrm);

			// A non-200 status is not treated as an error: the entity is consumed and an empty
			// list is returned.
			if (response.getStatusLine().getStatusCode() == 200) {
				String data = HelperFunctions.convertResponseToString(response);
	
				// Get id list
				JSONArray jsonArray = (JSONArray) new JSONTokener(data).nextValue();
				// Entries may be objects with an "id" field or bare values, and both give the id
				// string passed to getGPXTrack. The objects from every tour are appended in list
				// order.
				for (int idx = 0; idx < jsonArray.length(); idx++) {
					JSONObject jsonEntry = jsonArray.optJSONObject(idx);
					String trackId;
					if (jsonEntry != null) {
						trackId = jsonEntry.getString("id");
					} else {
						trackId = jsonArray.get(idx).toString();
					}
					trackList.addAll(getGPXTrack(trackId));
				}
			} else {
				// Consuming the entity closes its content stream, so the pooled client's
				// connection can be reused.
				EntityUtils.consume(response.getEntity());
			}
		} catch (SynchronizationException e) {
			// Rethrown unchanged so its code is not rewrapped as -4 by the generic handler; the
			// other codes are -6 for JSON, -1 for I/O and -2 for database errors.
			throw e;
		} catch (JSONException e) {
			throw new SynchronizationException(-6, e);
		} catch (IOException e) {
			throw new SynchronizationException(-1, e);
		} catch (DbObjectException e) {
			throw new SynchronizationException(-2, e);
		} catch (Exception e) {
			throw new SynchronizationException(-4, e);
		}

		return trackList;
	}

	/**
	 * Downloads one tour as GPX, imports it, and rewrites the imported list in place. It returns
	 * null when the status is not 200.
	 */
	private List<DbObject> getGPXTrack(String trackId) throws Exception {
		// Download track
		HttpGet hrm = new HttpGet("http://alpregio.outdooractive.com/ar-oa-api/de/download.tour.gpx?i=" + trackId);
		hrm.addHeader("User-Agent", USER_AGENT);

		HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(hrm);

		if (response.getStatusLine().getStatusCode() == 200) {
			String data = HelperFunctions.convertResponseToString(response);
			List<DbObject> list = GPXImporter.loadFromStringData(false, data);
			int idx = 0;
			// The index advances only when an element is kept, because removing a waypoint shifts
			// the next element into idx. For example, with [Waypoint, TrackLog] the track log
			// moves to index 0 and is handled on the next pass at idx 0.
			while (idx < list.size()) {
				DbObject dbObject = list.get(idx);
				
				// Handle different objects types
				if (dbObject.getType() == ObjectType.Waypoint) {
					// Waypoints simply get deleted.
					list.remove(idx);
					continue;
				} else {
					switch (dbObject.getType()) {
					case TrackLog: {
						// Convert the trackLog to a route.
						dbObject = convertTrackLogToRouteAndCleanUp(dbObject);
						// convertTrackLogToRouteAndCleanUp returns a new Route and deletes the
						// track log, so the list slot must be replaced with the route before the
						// attributes below are set.
						list.set(idx, dbObject);
						break;
					}
					default:
					}
				}
				
				// General attributes
				dbObject.setAttribute(Attribute.SyncPartner, getPartnerId());
				// Every kept object gets the remote tour id as SyncId, so several objects from one
				// GPX share the same id.
				dbObject.setAttribute(Attribute.SyncId, trackId);
				dbObject.setAttribute(Attribute.SyncUpdate, System.currentTimeMillis());
				idx++;
			}
			return list;
		}
		EntityUtils.consume(response.getEntity());
		return null;
	}

	/**
	 * Drops local waypoints so the local list matches remote lists, from which getGPXTrack removes
	 * every waypoint; it uses the same in-place removal loop.
	 */
	@Override
	protected void validateLocalTracks(List<DbObject> localDbObjects) {
		// Remove all waypoints, since they won't be retreived from the server.
		int idx = 0;
		while (idx < localDbObjects.size()) {
			DbObject localObj = localDbObjects.get(idx);
			if (localObj.getType() == ObjectType.Waypoint)
				localDbObjects.remove(idx);
			else
				idx++;
		}
	}

	/**
	 * Each new local object is uploaded, and the upload stores its assigned SyncId on the object.
	 */
	@Override
	public void onNewObjectFromLocal(DbObject newLocalObj) throws SynchronizationException {
		// TODO: Only upload if not in the ignore list
		uploadGPXObject(newLocalObj);
	}

	/**
	 * Looks up the object's SyncId on the server and returns true only when the local last update
	 * is after the remote lastModified. A missing SyncId, a non-200 response or a response without
	 * a "data" array all end in SynchronizationException(-4).
	 */
	@Override
	protected boolean isLocalNewer(DbObject localObject, DbObject remoteObject) throws SynchronizationException {
		try {
			String syncId = localObject.getAttributeValue(Attribute.SyncId, "");
			if (syncId == null || syncId.length() <= 0) {
				// This is not synchronized to this server.
			} else {
				HttpGet hrm = new HttpGet("https://www.outdooractive.com/api/lookup/" + syncId);
				hrm.addHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
				HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(hrm);
				String data = HelperFunctions.convertResponseToString(response);
				if (response.getStatusLine().getStatusCode() == 200) {
					JSONArray jsonArray = new JSONObject(data).optJSONArray("data");
					if (jsonArray != null) {
						// Only the first entry of "data" is used.
						String lastModified = jsonArray.getJSONObject(0).getString("lastModified");
						
						// Get dates
						Calendar lastLocalChange = Calendar.getInstance();
						lastLocalChange.setTime(new Date(localObject.getLastUpdate()));
						Calendar lastRemoteChange = Calendar.getInstance();
						lastRemoteChange.setTime(new ISO8601DateParser().parse(lastModified));
						
						// Shift the server time by the Europe/Berlin offset
						TimeZone tz = TimeZone.getTimeZone("Europe/Berlin");
						// The parsed server time is moved back by the Berlin offset at that
						// instant. For example, a July value of 12:00 with an offset of 7,200,000
						// ms becomes 10:00 before the comparison; in winter the shift is one hour.
						lastRemoteChange.add(Calendar.MILLISECOND, -tz.getOffset(lastRemoteChange.getTimeInMillis()));
	
						// Compare dates.
						return lastLocalChange.after(lastRemoteChange);
					}
				}
			}
			throw new SynchronizationException(-4);
		} catch (SynchronizationException e) {
			throw e;
		} catch (IOException e) {
			throw new SynchronizationException(-1, e);
		} catch (JSONException e) {
			throw new SynchronizationException(-6, e);
		} catch (Exception e) {
			throw new SynchronizationException(-6, e);
		}
	}

	@Override
	public void onChangedObjectFromLocal(DbObject localObject, DbObject remoteObject) throws SynchronizationException {
		// Changes replace the tour rather than edit it: the remote copy is deleted, then the local
		// object is uploaded anew and gets a fresh SyncId. If the delete throws, no upload
		// happens.
		deleteRemoteTrack(localObject);
		uploadGPXObject(localObject);
	}

	@Override
	public void onDeletedObjectFromLocal(DbObject remoteObj2Delete) throws SynchronizationException {
		deleteRemoteTrack(remoteObj2Delete);
	}

	@Override
	public void onDeletedObjectFromRemote(DbObject localObj2Delete) throws SynchronizationException {
		// A database failure while deleting the local copy is reported as code -2.
		try {
			// Delete the object locally
			localObj2Delete.delete();
		} catch (DbObjectException e) {
			throw new SynchronizationException(-2, e);
		}
	}

	/**
	 * Posts the stored credentials as a URL-encoded form. A non-200 response or a missing user-id
	 * marker logs the response body and raises code -3.
	 */
	@Override
	public final void login() throws SynchronizationException {
		try {
			// Login to page
			HttpPost hrm = new HttpPost("https://" + OUTDOORACTIVE_URL + "/de/community.login.ctrl");
			hrm.addHeader("User-Agent", USER_AGENT);
			hrm.addHeader("Referer", "http://" + OUTDOORACTIVE_URL + "/de/community/anmelden.html");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("email", Settings.syncUsername));
			nameValuePairs.add(new BasicNameValuePair("pass", Settings.syncPassword));
			hrm.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(hrm);
			String data = HelperFunctions.convertResponseToString(response);
			
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.w(this, "Outdooractive login failed: " + data);
				throw new SynchronizationException(-3);
			}
			
			// Extract userId
			Pattern pattern = Pattern.compile("(id=\"oax-login-userid\" value=\")(.*)(\")");
			Matcher matcher = pattern.matcher(data);
			if (matcher.find() == false) {
				Log.w(this, "Outdooractive login pattern not found: " + data);
				throw new SynchronizationException(-3);
			} else {
				userId = matcher.group(2);
			}
		} catch (SynchronizationException e) {
			throw e;
		} catch (IOException e) {
			throw new SynchronizationException(-1, e);
		}
	}

	/**
	 * Objects without a SyncId are skipped without a request. Otherwise a GET on a page path
	 * containing the SyncId removes the tour, and a non-200 status or an I/O failure becomes code
	 * -5.
	 */
	private void deleteRemoteTrack(DbObject dbObject) throws SynchronizationException {
		try {
			String syncId = dbObject.getAttributeValue(Attribute.SyncId, "");
			if (syncId == null || syncId.length() <= 0) {
				// This is not synchronized to this server.
				// TODO: Has been previously deleted?
			} else {
				// Delete track
				HttpGet hrm = new HttpGet("https://" + OUTDOORACTIVE_URL + "/de/wanderung/tessin/neue-route-1/" + syncId + "/loeschen.html");
				hrm.addHeader("User-Agent", USER_AGENT);
				hrm.addHeader("Referer", "http://" + OUTDOORACTIVE_URL + "/de/meine-seite/touren.html");
				HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(hrm);
				// The entity is consumed before the status check, so the connection is released on
				// both paths.
				EntityUtils.consume(response.getEntity());

				if (response.getStatusLine().getStatusCode() != 200) {
					throw new SynchronizationException(-5);
				}
			}
		} catch (SynchronizationException e) {
			throw e;
		} catch (IOException e) {
			throw new SynchronizationException(-5, e);
		}

	}

	/**
	 * Runs four dependent steps in order: a multipart GPX upload whose trimmed response supplies
	 * coordinates and GPX text, a token request, a PUT of the GeoJSON tour using that token, and
	 * finally storing the returned id as SyncId.
	 */
	private void uploadGPXObject(DbObject dbObject) throws SynchronizationException {
		try {
			// Upload
			HttpPost hrm = new HttpPost("https://" + OUTDOORACTIVE_URL + "/upload.gpx.ctrl");
			hrm.addHeader("User-Agent", USER_AGENT);
			hrm.addHeader("Referer", "http://" + OUTDOORACTIVE_URL + "/de/tourenplaner/");

			// Create GPX file
			List<Long> dbObjectList = new ArrayList<Long>();
			dbObjectList.add(Long.valueOf(dbObject.getId()));
			StringWriter writer = new StringWriter();
			GPXExporter.export(dbObjectList, writer, null);

			// The GPX text is sent as a file field with a fixed filename. getBytes() without
			// arguments encodes with the platform default charset.
			HttpEntity entity = MultipartEntityBuilder.create()
					.addBinaryBody("alp-tpwiz-gpx-file", writer.toString().getBytes(), ContentType.create("application/gpx+xml"), "gpxtrack.gpx").build();
			hrm.setEntity(entity);

			HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(hrm);
			String jsonData = HelperFunctions.convertResponseToString(response);

			if (response.getStatusLine().getStatusCode() != 200) {
				Log.e(this, "Could not upload track. StatusCode=" + response.getStatusLine().getStatusCode() + "\n" + jsonData);
				throw new SynchronizationException(-5);
			}

			// Split entity
			String s = jsonData;
			// Strips a fixed 10-character prefix and 11-character suffix to leave the JSON that
			// prepareGeoJsonObject parses. A 100-character body keeps indexes 10 to 88. A body
			// shorter than 21 characters makes substring throw, which ends as code -4.
			jsonData = s.substring(10, s.length() - 11);

			// Get upload token
			HttpGet tokenRequest = new HttpGet("https://" + OUTDOORACTIVE_URL + "/community.token.ctrl");
			tokenRequest.addHeader("User-Agent", USER_AGENT);
			response = HttpConnectionPool.getInstance().getHttpClient().execute(tokenRequest);
			String data = HelperFunctions.convertResponseToString(response);

			if (response.getStatusLine().getStatusCode() != 200) {
				Log.e(this, "Could not upload track. StatusCode=" + response.getStatusLine().getStatusCode() + "\n" + data);
				throw new SynchronizationException(-5);
			}

			JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
			String token = jsonObject.getString("token");
			String status = jsonObject.getString("status");

			// getString above already requires both "token" and "status", so a missing key raises
			// code -6 before this check.
			if (!"ok".equals(status)) {
				Log.e(this, "Could not upload track. StatusCode=" + response.getStatusLine().getStatusCode() + "\n" + data);
				throw new SynchronizationException(-5);
			}

			// Final upload request
			JSONObject geoJson = prepareGeoJsonObject(jsonData, dbObject);
			JSONObject jsonTrack = new JSONObject();
			JSONObject jsonCategory = new JSONObject();
			// Fixed category id sent with every tour.
			jsonCategory.put("id", "5556059");
			jsonTrack.put("category", jsonCategory);
			jsonTrack.put("title", dbObject.getName());
			// The GeoJSON is embedded as a string value, not as a nested object.
			jsonTrack.put("geoJson", geoJson.toString());

			HttpPut put = new HttpPut("https://" + OUTDOORACTIVE_URL + "/api/tour/?lang=de&project=outdooractive&token=" + token);
			put.addHeader("User-Agent", USER_AGENT);
			put.addHeader("Referer", "http://" + OUTDOORACTIVE_URL + "/de/tourenplaner/");
			put.addHeader("Content-Type", "application/json");

			put.setEntity(new StringEntity(jsonTrack.toString(), "utf-8"));

			response = HttpConnectionPool.getInstance().getHttpClient().execute(put);

			data = HelperFunctions.convertResponseToString(response);
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.e(this, "Could not upload track. StatusCode=" + response.getStatusLine().getStatusCode() + "\n" + data);
				throw new SynchronizationException(-5);
			}

			// Get return id
			data = data.substring(9, data.length() - 1);
			JSONObject answer = new JSONObject(data);

			String syncId = answer.getString("id");

			// The sync attributes are set in memory and persisted by saveAttributes; a database
			// failure there is reported as code -2.
			dbObject.setAttribute(Attribute.SyncId, syncId);
			dbObject.setAttribute(Attribute.SyncPartner, getPartnerId());
			dbObject.setAttribute(Attribute.SyncUpdate, System.currentTimeMillis());
			dbObject.saveAttributes();
		} catch (SynchronizationException e) {
			throw e;
		} catch (IOException e) {
			// Unlike getRemoteTracks, I/O failures here map to -5.
			throw new SynchronizationException(-5, e);
		} catch (DbObjectException e) {
			throw new SynchronizationException(-2, e);
		} catch (JSONException e) {
			throw new SynchronizationException(-6, e);
		} catch (Exception e) {
			throw new SynchronizationException(-4, e);
		}
	}

	/**
	 * Turns the JSON returned by the GPX upload, which must contain "coordinates" and "gpx", into
	 * the GeoJSON tour object; any JSON error becomes code -6.
	 */
	private JSONObject prepareGeoJsonObject(String rawTextArea, DbObject dbObject) throws SynchronizationException {
		JSONObject geoJson = new JSONObject();

		try {
			JSONObject textArea = new JSONObject(rawTextArea);
			geoJson.put("type", "MultiLineString");
			geoJson.put("datatype_name", "hikingTourTrail");
			geoJson.put("routingstyle", "network");
			geoJson.put("pace", "medium");
			// "coordinates" must be stored before createNodeInfo runs, because that method reads
			// it back from geoJson.
			geoJson.put("coordinates", convertCoordinates(textArea.getJSONArray("coordinates"), dbObject));
			JSONObject original = new JSONObject();
			original.put("gpx", textArea.getString("gpx"));
			geoJson.put("original", original);

			// For tracklogs, set a few special values
			if (dbObject.getType() == ObjectType.TrackLog) {
				// Only track logs get node info, derived values and a time constraint; routes keep
				// the base fields only.
				geoJson.put("node_info", createNodeInfo(geoJson, dbObject));
				geoJson.put("derivedValues", createDerivedValues(geoJson, dbObject));
				geoJson.put("time_constraint", createTimeConstraints(geoJson, dbObject));
			}

			return geoJson;
		} catch (JSONException e) {
			throw new SynchronizationException(-6, e);
		}
	}

	/**
	 * Takes an array of coordinate pairs and fills in any missing altitudes from the object's own
	 * points. It rebuilds the list so each pair after the first is preceded by the pair before it.
	 */
	private JSONArray convertCoordinates(JSONArray inCoordinates, DbObject dbObject) throws SynchronizationException {
		JSONArray prevCoordPair = null;
		JSONArray outCoordinates = new JSONArray();
		try {

			for (int idx = 0; idx < inCoordinates.length(); idx++) {
				// Recreate data. Changes:
				// - Add a missing altitude to both coordinates of each pair
				// - From the second pair on, emit the previous pair followed by the current one
				JSONArray coordPair = inCoordinates.getJSONArray(idx);

				// The start point of pair idx takes the altitude of point idx, and its end point
				// takes point idx+1. The input arrays are modified in place, and altitudes the
				// object cannot supply become 0.
				if (coordPair.getJSONArray(0).length() < 3) {
					coordPair.getJSONArray(0).put(getAltitude(dbObject, idx));
				}

				if (coordPair.getJSONArray(1).length() < 3) {
					coordPair.getJSONArray(1).put(getAltitude(dbObject, idx + 1));
				}

				// The first pair is never written on its own. Pairs A, B, C give [A, B, B, C], and
				// a single pair gives an empty array.
				if (prevCoordPair != null) {
					outCoordinates.put(prevCoordPair);
					outCoordinates.put(coordPair);
				}

				prevCoordPair = coordPair;
			}

			return outCoordinates;
		} catch (JSONException e) {
			throw new SynchronizationException(-6, e);
		}
	}

	private JSONObject createTimeConstraints(JSONObject geoJson, DbObject dbObject) throws JSONException {

		JSONObject timeConstraints = new JSONObject();
		if (dbObject.getType() == ObjectType.TrackLog) {
			// StartDate is parsed as a long, with 0 given as the fallback when the attribute is
			// absent.
			long start = Long.parseLong(dbObject.getAttributeValue(Attribute.StartDate, Integer.valueOf(0)));
			timeConstraints.put("t", start);
			// The raw offset ignores daylight saving time and is converted from milliseconds to
			// minutes; for example, +3,600,000 ms becomes 60.
			timeConstraints.put("timezoneOffset", TimeZone.getDefault().getRawOffset() / 1000L / 60L);
			timeConstraints.put("type", "departure");
		}

		return timeConstraints;
	}

	// TODO: Replace datatype_name with something from settings
	// TODO: Make pace and style dynamic.
	// TODO: no_turns ?
	private JSONObject createNodeInfo(JSONObject geoJson, DbObject dbObject) throws SynchronizationException {
		// Adds one entry per leg between consecutive entries of the converted coordinates, keyed
		// "0" to "n-2", and only leg 0 gets a datatype and routing engine. Leg idx runs from the
		// timestamp of track-log point idx to that of point idx+1, and indexes past the end give
		// 0.
		JSONObject nodeInfo = new JSONObject();
		try {
			if (dbObject.getType() == ObjectType.TrackLog) {
				JSONArray coordinates = geoJson.getJSONArray("coordinates");
				for (int idx = 0; idx < coordinates.length() - 1; idx++) {
					JSONObject nodeIdx = new JSONObject();
					JSONObject nextLeg = new JSONObject();
					if (idx == 0) {
						nextLeg.put("datatype_name", "hikingTourTrail");
						nextLeg.put("routingengine", "gpx_trk");
					}
					nextLeg.put("time_start", getTrackLogTime(dbObject, idx));
					nextLeg.put("time_end", getTrackLogTime(dbObject, idx + 1));
					nodeIdx.put("nextleg", nextLeg);
					nodeInfo.put(Integer.toString(idx), nodeIdx);
				}
			}
			return nodeInfo;
		} catch (JSONException e) {
			throw new SynchronizationException(-6, e);
		}
	}

	/**
	 * Builds the elevation summary from length, and adds ascent and descent only when ascent is
	 * above -1. Database errors are logged and leave the summary partly filled.
	 */
	private JSONObject createDerivedValues(JSONObject geoJson, DbObject dbObject) throws JSONException {
		JSONObject derivedValues = new JSONObject();
		JSONObject elevSummary = new JSONObject();
		try {
			elevSummary.put("all", true);
			elevSummary.put("d", DbObjectHelper.getLength(dbObject));
			double ascent = DbObjectHelper.getAscent(dbObject);
			if (ascent > -1) {
				elevSummary.put("ascent", ascent);
				elevSummary.put("descent", DbObjectHelper.getDescent(dbObject));
			}
		} catch (DbObjectException e) {
			// Wasn't able to read ascent, descent
			Log.w(this, "Could not read ascent/descent data.", e);
		}
		derivedValues.put("elevationSummary", elevSummary);
		derivedValues.put("attributeSummary", new JSONObject());

		JSONObject durationSumm = new JSONObject();
		if (dbObject.getType() == ObjectType.TrackLog) {
			try {
				long duration = DbObjectHelper.getDuration(dbObject);
				if (duration > -1) {
					durationSumm.put("total_ms", duration);
					JSONObject humanDur = new JSONObject();
					// The duration is split into parts. For example, 3,723,456 ms gives 1 hour,
					// then 123,456 ms left gives 2 minutes, then 3 seconds, and 456 ms remains.
					long hours = duration / 1000 / 60 / 60;
					humanDur.put("hours", hours);
					long minutes = (duration - (1000 * hours * 60 * 60)) / 1000 / 60;
					humanDur.put("minutes", minutes);
					long seconds = (duration - (1000 * hours * 60 * 60) - (1000 * minutes * 60)) / 1000;
					humanDur.put("seconds", seconds);
					// The remaining milliseconds are stored as a double, unlike the other parts.
					double ms = duration - (1000 * hours * 60 * 60) - (1000 * minutes * 60) - (1000 * seconds);
					humanDur.put("ms", ms);
					durationSumm.put("human", humanDur);
				}
			} catch (DbObjectException e) {
				// Wasn't able to read total duration
				Log.w(this, "Could not read ascent/descent data.", e);
			}
		}
		derivedValues.put("durationSummary", durationSumm);

		return derivedValues;
	}

	/**
	 * Returns the altitude of point idx for track logs or routes, and 0 for other types,
	 * out-of-range indexes or points without altitude. Each call reloads the object's full point
	 * list.
	 */
	private double getAltitude(DbObject dbObject, int idx) throws SynchronizationException {
		try {
			if (dbObject.getType() == ObjectType.TrackLog) {
				List<Location> locationList = dbObject.getAllAsTrackLogPoints();
				if (idx < locationList.size()) {
					Location location = locationList.get(idx);
					if (location.hasAltitude()) {
						return location.getAltitude();
					}
				}
			} else if (dbObject.getType() == ObjectType.Route) {
				List<MapPosition> positionList = dbObject.getAllAsPoints();
				if (idx < positionList.size()) {
					MapPosition position = positionList.get(idx);
					if (position.hasAltitude()) {
						return position.getWGS84Altitude();
					}
				}
			}
			return 0;
		} catch (DbObjectException e) {
			Log.w(this, "Could not retrieve tracklog points:", e);
			throw new SynchronizationException(-2);
		}
	}

	/**
	 * Returns the timestamp of track-log point idx, or 0 for other types or out-of-range indexes;
	 * each call reloads the point list.
	 */
	private long getTrackLogTime(DbObject dbObject, int idx) throws SynchronizationException {
		try {
			if (dbObject.getType() == ObjectType.TrackLog) {
				List<Location> locationList = dbObject.getAllAsTrackLogPoints();
				if (idx < locationList.size()) {
					Location location = locationList.get(idx);
					return location.getTime();
				}
			}
			return 0;
		} catch (DbObjectException e) {
			Log.w(this, "Could not retrieve tracklog points:", e);
			throw new SynchronizationException(-2);
		}
	}

	/**
	 * Converts a trackLog into a route. The points of the trackLog are
	 * concatenated. Duplicates at the borders are cleaned up.
	 * 
	 * Also, the trackLog is deleted, since it won't be used anymore.
	 */
	public static DbObject convertTrackLogToRouteAndCleanUp(DbObject trackLog) throws DbObjectException {
		// The first segment is always kept whole; only later segments are checked for a repeated
		// border point.
		boolean isFirst = true;

		// Use positions, so that border points can be compared with equals
		List<MapPosition> positionList = new ArrayList<MapPosition>();

		// Traverse all children of the trackLog
		List<DbObject> segmentList = trackLog.getChildren();
		for (DbObject segment : segmentList) {

			// Skip possible duplicate point at the beginning, unless this is on
			// the very first item.
			// TODO: Check if this duplicate cleanup actually works...
			List<MapPosition> segmentPoints = segment.getAllAsPoints();
			if (isFirst) {
				isFirst = false;
			} else if (!positionList.isEmpty() && !segmentPoints.isEmpty() && positionList.get(positionList.size() - 1).equals(segmentPoints.get(0))) {
				// If the previous segment ends at point P and this segment starts with an equal P,
				// only one P is kept. For example, [A, P] then [P, B] gives [A, P, B].
				segmentPoints.remove(0);
			}
			positionList.addAll(segmentPoints);
		}

		DbObject newRouteDbObject = new DbObject(ObjectType.Route);
		newRouteDbObject.addPoints(positionList);
		// All attributes are copied wholesale, including any sync attributes, and then the name is
		// copied.
		newRouteDbObject.getAttributes().putAll(trackLog.getAttributes());
		newRouteDbObject.setName(trackLog.getName());

		// The track log is deleted before returning, so callers must use the returned route in its
		// place.
		trackLog.delete();

		return newRouteDbObject;
	}
}

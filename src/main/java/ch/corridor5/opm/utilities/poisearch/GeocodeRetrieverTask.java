/*
 * Forward geocodes a free-text place search against the Google geocoding XML service on a
 * background thread and hands the parsed places to an OnRetrieverListener. A caller stores the
 * search text with setStringFilter and then calls execute(), which runs doInBackground with that
 * text. doInBackground builds the request URL, fetches the reply through the shared HTTP client
 * and passes the stream to readStream. readStream turns each result element into a map keyed by
 * the POISearchable result constants, and onPostExecute delivers the list, or null after any
 * failure, on the UI thread.
 */
package ch.corridor5.opm.utilities.poisearch;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.MenuItem;

import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.IconFactory;
import ch.corridor5.opm.utilities.Log;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GeocodeRetrieverTask extends AsyncTask<String, Integer, List<Map<String, Object>>> implements POISearchable {

	/**
	 * Read by reflection in POISearchManager.isRemoteSearch, so its name and static boolean type
	 * must stay as they are.
	 */
	public static final boolean ISREMOTESEARCH = true;
	/**
	 * Placeholders are filled in order: the URL-encoded search text, then the device language code
	 * such as de.
	 */
	public static final String GEOCODE_URL = "https://maps.google.com/maps/api/geocode/xml?address=%s&language=%s&sensor=true";
	public static final String GEOCODE_RESULT = "result";
	public static final String GEOCODE_ADDRESS = "formatted_address";
	public static final String GEOCODE_LOCATION = "location";
	public static final String GEOCODE_LATITUDE = "lat";
	public static final String GEOCODE_LONGITUDE = "lng";
	public static final String GEOCODE_VIEWPORT = "viewport";
	public static final String GEOCODE_SOUTHWEST = "southwest";
	public static final String GEOCODE_NORTHEAST = "northeast";

	private OnRetrieverListener mListener = null;

	public GeocodeRetrieverTask(OnRetrieverListener theListener) {
		mListener = theListener;
	}

	/**************************************************
	 * POI Handling
	 */

	private String stringFilter = "";

	public void setSearchWordPart(boolean searchWordPart) {
		// Stub adapter. Not needed for Geocode search
	}

	public void setStringFilter(String stringFilter) {
		// Used for Geocode search to hold the search string
		this.stringFilter = stringFilter;
	}

	public void setTypeFlagGroups(boolean[] typeSelectArray) {
		// Stub adapter. Not needed for Geocode search
	}

	public void setTypeValueGroups(String[] typeFilterArray) {
		// Stub adapter. Not needed for Geocode search
	}

	public boolean implementsSearchWordPart() {
		// Stub adapter. Not needed for Geocode search
		return false;
	}

	public boolean implementsTypeGroups() {
		// Stub adapter. Not needed for Geocode search
		return false;
	}

	/**
	 * Runs the task with the stored filter as its only parameter, so setStringFilter must be
	 * called first or the empty default text is searched; as with any AsyncTask, an instance can
	 * be started only once.
	 */
	public void execute() {
		this.execute(new String[] { stringFilter });
	};

	// Stub adapter. Not needed for Geocode search
	public void onCreateContextMenu(ContextMenu contextMenu, Map<String, Object> poiItem) {
	};

	public boolean onContextItemSelected(Context context, MenuItem item) {
		return false; // not implemented
	}
	/**************************************************/

	@Override
	protected List<Map<String, Object>> doInBackground(String... poiName) {
		// Stays null if the request or the stream throws, and the listener then receives null
		// instead of a list.
		List<Map<String, Object>> geocodeItems = null;

		try {
			String googleGeocodeLanguage = Locale.getDefault().getLanguage();

			// Only the first parameter is searched; URLEncoder turns spaces into plus signs, so
			// Bern Bahnhof is sent as Bern+Bahnhof.
			String query = String.format(GEOCODE_URL, URLEncoder.encode(poiName[0], "utf-8"), googleGeocodeLanguage);

			HttpGet request = new HttpGet(query);
			HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(request);

			InputStream inputStream = response.getEntity().getContent();

			// The body is read as UTF-8 whatever charset the server declares.
			geocodeItems = readStream(inputStream, "UTF-8");

		} catch (Exception e) {
			Log.d(this, "Could not retrieve geocoded data:", e);
		}

		return geocodeItems;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

		super.onProgressUpdate(values);

	}

	@Override
	protected void onPostExecute(List<Map<String, Object>> theResult) {
		// A cancelled search never reaches the listener, but a null result from a failed request
		// is still passed on.
		if (mListener != null && !isCancelled()) {
			mListener.onRetrieve(theResult);
		}
	}

	// ////
	// Parse the geocode answer
	//

	private List<Map<String, Object>> readStream(final InputStream inputStream, final String encoding) {

		// Each result start tag appends one map and later tags write into the last map, so an
		// address, location or corner tag before the first result makes get(-1) throw and the
		// whole parse return null.
		List<Map<String, Object>> geocodeResult = new ArrayList<Map<String, Object>>();

		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			pullParserFactory.setNamespaceAware(false);
			XmlPullParser parser = pullParserFactory.newPullParser();

			parser.setInput(inputStream, encoding);

			HashMap<String, Object> geocodeItem = null;
			String theText = null;
			// lat and lng keep the most recently parsed coordinates across tags; each location,
			// southwest and northeast end tag builds its position from whatever pair closed last,
			// so the lat and lng tags must close before their enclosing element.
			double lat = 0.0, lng = 0.0;
			String theTag = parser.getName();
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getName is null for text events, so the else branch captures text and theText
				// holds the content read just before each end tag.
				if (theTag != null) {
					if (GEOCODE_RESULT.equals(theTag) && eventType == XmlPullParser.START_TAG) {
						geocodeItem = new HashMap<String, Object>();
						geocodeResult.add(geocodeItem);
					} else if (GEOCODE_ADDRESS.equals(theTag) && eventType == XmlPullParser.END_TAG) {
						geocodeResult.get(geocodeResult.size() - 1).put(POISearchable.RESULT_NAME, theText);
					} else if (GEOCODE_LOCATION.equals(theTag) && eventType == XmlPullParser.END_TAG) {
						// Coordinates are passed longitude first, so lat 46.95 and lng 7.44 become
						// the arguments 7.44, 46.95.
						MapPosition location = new MapPosition(MapPosition.CoordinateSystem.WGS84, lng, lat);
						geocodeResult.get(geocodeResult.size() - 1).put(POISearchable.RESULT_POSITION, location);
						// The icon named google is stored under the RESULT_KANTON key of each
						// located result.
						Bitmap bmp = IconFactory.getInstance().getIconForName("google");
						geocodeResult.get(geocodeResult.size() - 1).put(POISearchable.RESULT_KANTON, bmp);
					} else if (GEOCODE_LATITUDE.equals(theTag) && eventType == XmlPullParser.END_TAG) {
						lat = Double.parseDouble(theText);
					} else if (GEOCODE_LONGITUDE.equals(theTag) && eventType == XmlPullParser.END_TAG) {
						lng = Double.parseDouble(theText);
					} else if (GEOCODE_SOUTHWEST.equals(theTag) && eventType == XmlPullParser.END_TAG) {
						MapPosition southWestPosition = new MapPosition(MapPosition.CoordinateSystem.WGS84, lng, lat);
						// The first corner to close is stored alone as a MapPosition under
						// RESULT_AREA; when the second closes, both form a MapArea with the
						// northeast corner first and the southwest second, whichever order they
						// arrive in.
						Object existingPosition = geocodeResult.get(geocodeResult.size() - 1).get(POISearchable.RESULT_AREA);
						if (existingPosition != null && existingPosition instanceof MapPosition) {
							MapArea a = new MapArea((MapPosition) existingPosition, southWestPosition);
							geocodeResult.get(geocodeResult.size() - 1).put(POISearchable.RESULT_AREA, a);
						} else {
							// Also taken when RESULT_AREA already holds a MapArea, in which case
							// this single corner replaces it.
							geocodeResult.get(geocodeResult.size() - 1).put(POISearchable.RESULT_AREA, southWestPosition);
						}
					} else if (GEOCODE_NORTHEAST.equals(theTag) && eventType == XmlPullParser.END_TAG) {
						MapPosition northEastPosition = new MapPosition(MapPosition.CoordinateSystem.WGS84, lng, lat);
						Object existingPosition = geocodeResult.get(geocodeResult.size() - 1).get(POISearchable.RESULT_AREA);
						if (existingPosition != null && existingPosition instanceof MapPosition) {
							MapArea a = new MapArea(northEastPosition, (MapPosition) existingPosition);
							geocodeResult.get(geocodeResult.size() - 1).put(POISearchable.RESULT_AREA, a);
						} else {
							geocodeResult.get(geocodeResult.size() - 1).put(POISearchable.RESULT_AREA, northEastPosition);
						}
					}
				} else {
					theText = parser.getText();
				}

				// The tag name is re-read after each advance because the next pass decides on the
				// new event's name.
				eventType = parser.next();

				theTag = parser.getName();
			}
		} catch (Exception e) {
			Log.i(this, "Error parsing geocode answer:", e);

			// A parse failure discards any results already collected.
			return null;
		} finally {
			try {
				// Closed on every path, with close errors ignored.
				inputStream.close();
			} catch (Exception e) {
			}
		}
		return geocodeResult;
	}
}

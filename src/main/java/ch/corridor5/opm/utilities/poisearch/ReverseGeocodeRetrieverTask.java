/*
 * Reverse geocodes one map position into address names on a background thread via the Google
 * geocoding XML service and reports them to an OnRetrieverListener. The task is executed with a
 * MapPosition; doInBackground formats its WGS84 latitude and longitude into the request, fetches
 * the reply through the shared HTTP client and passes the stream to readStream. readStream builds
 * maps whose keys are slash-joined type names, such as locality/political, and whose values are
 * formatted addresses. onPostExecute hands the list to the listener on the UI thread.
 */
package ch.corridor5.opm.utilities.poisearch;

import android.os.AsyncTask;

import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ReverseGeocodeRetrieverTask extends AsyncTask<MapPosition, Integer, List<Map<String, Object>>> {

	private OnRetrieverListener mListener = null;
	/**
	 * Latitude comes before longitude; %f prints six decimals, so 46.5 is sent as 46.500000.
	 */
	public static final String GEOCODE_URL = "https://maps.google.com/maps/api/geocode/xml?latlng=%f,%f&sensor=true";
	
	public static final String GEOCODE_ADDRESS = "street_address";
	/**
	 * These keys have the slash-joined form readStream builds from consecutive type tags, so they
	 * match keys in its maps.
	 */
	public static final String GEOCODE_LOCALITY = "locality/political";
	public static final String GEOCODE_SUBLOCALITY = "sublocality/political";
	public static final String GEOCODE_ADMIN_LEVEL1 = "administrative_area_level_1/political";
	public static final String GEOCODE_ADMIN_LEVEL2 = "administrative_area_level_2/political";
	public static final String GEOCODE_COUNTRY = "country/political";
	
	public ReverseGeocodeRetrieverTask(OnRetrieverListener theListener) {
		mListener = theListener;
	}

	
	@Override
	protected List<Map<String, Object>> doInBackground(MapPosition... position) {
		
		// Locale.US keeps the decimal point independent of the device locale
		String query = String.format(Locale.US, GEOCODE_URL, position[0].getWGS84Latitude(), position[0].getWGS84Longitude());
		List<Map<String, Object>> geocodeItems;
		
		try {
	
			HttpGet request = new HttpGet(query);
		    HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(request);
		
		    InputStream inputStream = response.getEntity().getContent();
		    
		    geocodeItems = readStream(inputStream, "UTF-8");
		    
		} catch (Exception e) {
			Log.d(this, "Could not retrieve geocoded data" + e.getMessage());
			// A network failure yields an empty list rather than null, while a parse failure
			// inside readStream still returns null.
			geocodeItems = new ArrayList<Map<String, Object>>();
	    }
		
		return geocodeItems;
	}

	@Override
	protected void onProgressUpdate(Integer... values){
		
		super.onProgressUpdate(values);
		
	}
	
	
	@Override
	protected void onPostExecute(List<Map<String, Object>> theResult){
		if (mListener != null) {
			mListener.onRetrieve(theResult);
		}
	}


	///////////////////////////////////////////////////////////////
	//
	//    Parse Geocode
	//
	///////////////////////////////////////////////////////////////

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> readStream(final InputStream inputStream, final String encoding) {

		List<Map<String, Object>> tourResults = new ArrayList<Map<String, Object>>();
		
		try {
	        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance(); 
	        pullParserFactory.setNamespaceAware(false);
	        XmlPullParser parser = pullParserFactory.newPullParser();            

	        parser.setInput(inputStream, encoding);

	        HashMap<String, Object> geocodeItem = null;
	    	String theText = null;
	    	String theTag = parser.getName();
	        int eventType = parser.getEventType();

	        // Joins the type texts seen since the last address_component tag, e.g. locality then
	        // political give locality/political.
	        String addressStub = null;
	        
	        while (eventType != XmlPullParser.END_DOCUMENT){  
	            // The address_component branch ignores the event type, so the stub resets on both
	            // its opening and closing tag; a formatted_address after a reset is stored under a
	            // null key, which HashMap accepts.
	            if (theTag != null){
	                // Each closing type tag appends a new map, so two type tags add two maps and
	                // the next formatted_address goes only into the second.
	                if ("type".equals(theTag) && eventType == XmlPullParser.END_TAG){
	                	// handle something like the sublocality/locality/... address stub
	                	geocodeItem = new HashMap<String, Object>();
	                	tourResults.add(geocodeItem);

	                	if (addressStub==null){
	                		addressStub = theText;
	                	} else {
		                	addressStub = addressStub + "/" + theText;
	                	} 
	                	
	                } else if ("formatted_address".equals(theTag) && eventType == XmlPullParser.END_TAG){
	                	// create a dictionary entry with the address stub and the full address, e.g.
	                	// locality/political -> Grindelwald
	                	// sublocality/political -> Grindelwald
	                	// administrative_area_level_1/political -> Kanton Bern
	                	tourResults.get( tourResults.size()-1).put(addressStub, theText);
	                	
		            } else if ("address_component".equals(theTag)){
		            	// reset the address stub for the next address
		            	addressStub = null;
		            }
	            } else {
	                // Text events have no name, so theText keeps the content read right before
	                // each end tag.
	                theText = parser.getText();
	            }
	            
	            eventType = parser.next();
	            theTag = parser.getName();                          
 	        }
			
	    } catch (Exception e) {
	    	Log.i(getClass().getName(), "Error parsing geocode answer:" + e.toString());
	        // Any parse error, including a formatted_address before any type tag while the list is
	        // still empty, discards collected entries and yields null.
	        return null;
	    } finally {
	    	try {
				// Closed on every path, with close errors ignored.
				inputStream.close();
			} catch (Exception e) {}
	    }
		
		return tourResults;
	}
	
}

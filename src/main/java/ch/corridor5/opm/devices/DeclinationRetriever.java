/*
 * Fetches the magnetic declination for one position from a web calculator on a background thread
 * and stores it in Settings, together with the position and time of the fetch. doInBackground
 * posts a form request and pulls the value out of the XML reply. onPostExecute shows the value in
 * a Toast on success. A static flag marks a fetch in progress from its start until onPostExecute
 * ends, and isUpdateRequired uses that flag with the stored time and position to decide whether a
 * new fetch is due.
 */
package ch.corridor5.opm.devices;

import android.os.AsyncTask;
import android.widget.Toast;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import java.io.IOException;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * see onPostExecute-note.
 *
 */
public class DeclinationRetriever extends AsyncTask<Void, Void, Integer> {

	private static final String GEOSERVER_URL = "http://www.ngdc.noaa.gov/geomag-web/calculators/calculateDeclination";
	
	/**
	 * Result codes handed from doInBackground to onPostExecute; a parse failure yields null
	 * instead of any of them.
	 */
	private static final int RESULT_OK = 0;
	private static final int RESULT_ERROR = 1;
	private static final int RESULT_OFFLINE = 2;
	public static final long UPDATEINTERVAL = 2592000L;	// 30 days in seconds
	
	private MapPosition getDeclinationForPosition = null;
	
	/**
	 * Static, so it reflects a fetch started by any instance; isUpdateRequired returns false while
	 * it is set.
	 */
	private static boolean isRunning = false;

	public DeclinationRetriever(MapPosition aPosition) {
		getDeclinationForPosition = aPosition;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		isRunning = true;
		Thread.currentThread().setName(this.getClass().getSimpleName());

		try {
			if (HttpConnectionPool.getInstance().isOnline()) {
								
				Calendar nowCal = Calendar.getInstance();
				
				StringBuffer requestUrlString = new StringBuffer();
				requestUrlString.append("browserRequest=true");
				requestUrlString.append("&lat1=");
				// Coordinates are sent unsigned with a hemisphere letter, e.g. latitude -33.9
				// becomes lat1=33.9 with lat1Hemisphere=S; 0 counts as north, and the longitude
				// below is handled the same way with E and W.
				requestUrlString.append(Math.abs(getDeclinationForPosition.getWGS84Latitude()));
				if (getDeclinationForPosition.getWGS84Latitude() >= 0) {
					requestUrlString.append("&lat1Hemisphere=N");
				} else {
					requestUrlString.append("&lat1Hemisphere=S");
				}
				requestUrlString.append("&lon1=");
				requestUrlString.append(Math.abs(getDeclinationForPosition.getWGS84Longitude()));				
				if (getDeclinationForPosition.getWGS84Longitude() >= 0) {
					requestUrlString.append("&lon1Hemisphere=E");
				} else {
					requestUrlString.append("&lon1Hemisphere=W");
				}				
				requestUrlString.append("&model=WMM");
				requestUrlString.append("&startYear=");
				requestUrlString.append(nowCal.get(Calendar.YEAR));
				requestUrlString.append("&startMonth=");					// january = 0
				// A request made on 5 March gets month 2 from Calendar and sends startMonth=3.
				requestUrlString.append(nowCal.get(Calendar.MONTH) + 1);
				requestUrlString.append("&startDay=");
				requestUrlString.append(nowCal.get(Calendar.DAY_OF_MONTH));
				requestUrlString.append("&resultFormat=xml");
				
				HttpPost httpRequest = new HttpPost(GEOSERVER_URL);
				httpRequest.addHeader("Content-Type",
				 "application/x-www-form-urlencoded");

				httpRequest.setEntity(new StringEntity(requestUrlString.toString()));

				HttpResponse httpResp = HttpConnectionPool.getInstance()
						.getHttpClient().execute(httpRequest);

				int intResponse = httpResp.getStatusLine().getStatusCode();
				switch (intResponse) {
				case HttpStatus.SC_OK: {

					 try {
						 
						 	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
						 	factory.setNamespaceAware(false);
						 	XmlPullParser xpp = factory.newPullParser();
						 	xpp.setInput(httpResp.getEntity().getContent(), "UTF-8");
						 	
						 	String value = null;
						 	// The loop remembers the text of the latest TEXT event in value;
						 	// getName returns null for text events, which is how the else branch
						 	// recognises them. At each end tag of declination that text is parsed
						 	// and saved with the position and time, so the last declination
						 	// element in the reply wins.
						 	String el = xpp.getName();
						 	int eventType = xpp.getEventType();
		
						 	while (eventType != XmlPullParser.END_DOCUMENT) {
				        		if (el != null) {
				        			if ("declination".equals(el)) {
				        				if (eventType == XmlPullParser.END_TAG) {
				        					Settings.declination = Float.parseFloat(value);
				        					Settings.lastDeclinCoordX = getDeclinationForPosition.getWGS84Longitude();
				        					Settings.lastDeclinCoordY = getDeclinationForPosition.getWGS84Latitude();
				        					Settings.lastUpdateOfDeclination = System.currentTimeMillis();
				        					Settings.saveSettings();
				        					Log.d(this.getClass().getName(), "Set declination to : " + Settings.declination );
				        				}				        				
				        			}
				        		} else { // TEXT:
				        			value = xpp.getText();
				        		}
				        		eventType = xpp.next();
				        		el = xpp.getName();
						 	}

					 } catch (Exception ex) {
						 Log.w(this.getClass().getName(), "Error parsing geocode answer:", ex);
						 // onPostExecute shows the declination Toast only for RESULT_OK.
						 return null;
					 }
					 // Returned even when the reply held no declination element, in which case
					 // Settings is left unchanged.
					 return RESULT_OK;
				}
				default: {
					return RESULT_ERROR;
				}
				}
			}
		} catch (IOException e) {
			Log.i(this, "IOException in declination retrieval:", e);
		} catch (Exception e) {
			Log.w(this, "Exception in declination retrieval:", e);
		}
		// Reached when the pool reports offline and after any exception other than a parse error,
		// so both cases look the same to onPostExecute.
		return RESULT_OFFLINE;
	}

	/**
	 * Should only be called from UI thread.
	 */
	@Override
    public void onPostExecute(Integer iResultCode) {
		try {
			// The null check is needed because a parse failure returns null, and unboxing it for
			// the comparison would throw.
			if (iResultCode != null && iResultCode == RESULT_OK) {
				Toast.makeText(OutdoorAtlasApp.getContext(), 
						OutdoorAtlasApp.getContext().getString(R.string.declination_update_txt) + " " + Settings.declination, Toast.LENGTH_LONG).show();
			}
		} finally {
			isRunning = false; // if the Toast fails, we don't want to be stuck.
		}
	}
	
	public static boolean isRunning() {
		return isRunning;		
	}
	
	/**
	 * 
	 * @param iposition
	 * @return
	 */
	public static boolean isUpdateRequired(MapPosition iposition) {
		boolean requiresUpdate = false;
		if (!isRunning()) {
			long diffsinceUpdate = System.currentTimeMillis() - Settings.lastUpdateOfDeclination;
			// UPDATEINTERVAL is in seconds and the stored time in milliseconds, so the limit is
			// 2,592,000,000 ms.
			boolean require30DaysUpdate = (diffsinceUpdate >= UPDATEINTERVAL * 1000);
			if (require30DaysUpdate) {
				// require update as more than 30 days have passed until last update.
				requiresUpdate = true;
			} else {
				// ok less than 30 days ago. -> Require a move of more than 1deg since the last update
				if (Math.abs(iposition.getWGS84Longitude() - Settings.lastDeclinCoordX) > 1 ) {
					// Either coordinate differing by more than one degree triggers a fetch, e.g. a
					// last longitude of 8.5 and a current one of 9.6 differ by 1.1.
					requiresUpdate = true;
				} else if (Math.abs(iposition.getWGS84Latitude() - Settings.lastDeclinCoordY) > 1) {
					requiresUpdate = true;
				}
			}
		}
		
		return requiresUpdate;
	}
}

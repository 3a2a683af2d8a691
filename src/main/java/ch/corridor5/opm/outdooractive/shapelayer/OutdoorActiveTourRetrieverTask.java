/*
 * Runs a remote tour search against the outdooractive web API as a background task and hands the
 * parsed results to a listener. A caller sets the query with setStringFilter, then calls the
 * no-argument execute, which passes the query to doInBackground. doInBackground fetches the ids of
 * matching tours, and readResponse then requests their details in batches through readTours. Each
 * tour becomes a map holding its id, title, WGS84 position, a type icon and a type name.
 * onPostExecute delivers the list on the UI thread unless the task was cancelled, while the
 * type-group, word-part and context-menu hooks have empty bodies or return false.
 */
package ch.corridor5.opm.outdooractive.shapelayer;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.MenuItem;

import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.utilities.poisearch.OnRetrieverListener;
import ch.corridor5.opm.utilities.poisearch.POISearchable;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OutdoorActiveTourRetrieverTask extends AsyncTask<String, Integer, List<Map<String, Object>>> implements POISearchable
{
	public static final String SEARCHNAME = "OutdoorActive";
	/**
	 * The %s receives the URL-encoded query and the %d receives Settings.maxSearchResults as the
	 * result limit.
	 */
	public static final String GEOCODE_FULLTEXTSEARCH = "http://www.outdooractive.com/api/search/tour?q=%s&limit=%d";
	/**
	 * The %s receives comma-separated encoded tour ids, so one request can return many tours;
	 * readTour fills it with a single id.
	 */
	public static final String GEOCODE_GETTOURDETAILS = "http://www.outdooractive.com/api/oois/%s?display=minimal";
	public static final boolean ISREMOTESEARCH = true;
	/**
	 * Batch size used by readResponse: for example, 120 ids from the search lead to three detail
	 * requests of 50, 50 and 20 ids.
	 */
	public static final int MAXTOURSPERREQUEST = 50;
	public static final String RESULT_TOURID = "tourid";
	
	private String stringFilter ="";
	
	private OnRetrieverListener mListener = null;
	/**
	 * Holds the last list delivered to the listener; it is assigned only in onPostExecute.
	 */
	private List<Map<String, Object>> resultList = null;
	
	private ProgressDialog progressDialog = null;
	
	public OutdoorActiveTourRetrieverTask(OnRetrieverListener listener)
	{
		mListener = listener;
	}
	
	///////////////////////////////////////////////////////
	// Implementation of POISearchable
	///////////////////////////////////////////////////////
	@Override
	public boolean implementsTypeGroups()
	{
		return false;
	}

	@Override
	public boolean implementsSearchWordPart()
	{
		return false;
	}

	@Override
	public void setTypeFlagGroups(boolean[] groupSelectArray)
	{
	}

	@Override
	public void setTypeValueGroups(String[] typeArray)
	{
	}

	@Override
	public void setSearchWordPart(boolean flag)
	{

	}

	@Override
	public void setStringFilter(String filter)
	{
		stringFilter = filter;
	}
	
	/**
	 * An AsyncTask instance can be executed only once, so each search needs a new task object.
	 */
	@Override
	public void execute()
	{
		execute(new String[]{stringFilter});
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, Map<String, Object> item) 
	{
	}

	@Override
	public boolean onContextItemSelected(Context context, MenuItem item) 
	{
	    return false;
	}

	@Override
	protected List<Map<String, Object>> doInBackground(String... poiName) 
	{
		HttpClient httpClient = HttpConnectionPool.getInstance().getHttpClient();

		List<Map<String, Object>> result = null;
		
		try
		{
			// The wildcard is encoded together with the query, so it reaches the server as %25.
			String searchStr = URLEncoder.encode(poiName[0]+"%", "UTF-8"); // append '%' wildcard
			String searchUrl = String.format(GEOCODE_FULLTEXTSEARCH, searchStr, Settings.maxSearchResults);
			
			HttpGet request = new HttpGet(searchUrl);
			request.setHeader("Accept", "application/json");
			HttpResponse response = httpClient.execute(request);
			result = readResponse(response, "UTF-8");
		}
		catch (Exception e)
		{
			// On any failure here, result stays null, so the listener receives null instead of a
			// list.
			Log.d(this, "Could not retrieve outdooractive poi search data:",e);
		}
		
		return result;
	}
	
	protected void onProgressUpdate(Integer... progress)
	{
	   super.onProgressUpdate(progress);
	}
	
	@Override
	protected void onPostExecute(List<Map<String, Object>> result)
	{
		// Results of a cancelled task are dropped, and resultList keeps its earlier value.
		if(mListener != null && ! isCancelled())
		{
			resultList = result;
			mListener.onRetrieve(result);
		}
	}
	private List<Map<String, Object>> readResponse(HttpResponse response, String responseEncoding)
	{
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

		try
		{
			String responseStr = HelperFunctions.convertResponseToString(response);
	    	JSONTokener jsonData = new JSONTokener(responseStr);    	
	
	    	// The cast throws if the top-level value is not an object; the outer catch then
	    	// returns the still empty list.
	    	JSONObject container = (JSONObject)jsonData.nextValue();
	    	JSONArray data = container.optJSONArray("data");
	    	
	    	// Query the tour details in batches of at most MAXTOURSPERREQUEST ids
	    	for(int queryStart=0;data != null && queryStart < data.length(); ) // Reads all results of the search
	    	{
    	    	// A failing batch is logged and skipped rather than retried, because queryStart
    	    	// has already moved past its ids. Tours of that batch that were added before the
    	    	// failure stay in the result.
    	    	try
    	    	{
	    			int queryEnd = 0;
	    	    	List<String> tourIds = new ArrayList<String>();
	    			for(queryEnd=0; queryStart < data.length() && queryEnd < MAXTOURSPERREQUEST; queryEnd++)
	    			{
    	    			JSONObject obj = (JSONObject)data.get(queryStart++);
    	    			tourIds.add(obj.get("id").toString());
	    			}
	    			// queryEnd is reused as the index into the detail response.
	    			queryEnd = 0;
	    		
	    			// Query data for all tours of this batch
	    			JSONTokener resultTP = readTours(tourIds);
	    			// If readTours returned null, this call throws and only the current batch is
	    			// lost.
	    			JSONObject nextResultTP = (JSONObject)resultTP.nextValue();
	    			JSONArray resultTourList = nextResultTP.getJSONArray("tour");
	    			
    	    		for(;queryEnd < resultTourList.length(); queryEnd++) // Reads all results of the search
    	    		{
	    				JSONObject obj = (JSONObject)resultTourList.get(queryEnd);
	    	
	    				Map<String, Object> resultElem = new HashMap<String, Object>();
	    				resultElem.put(RESULT_TOURID, obj.getString("id"));
	    				resultElem.put("loc_name", obj.getString("title"));
	    				// The geometry is split at its first comma, so "7.5,46.9" gives 7.5 and
	    				// 46.9. Without a comma, indexOf returns -1, substring throws, and the
	    				// remainder of the batch is dropped.
	    				String posStr = obj.getString("geometry");
	    				int pos = posStr.indexOf(",");
	    				resultElem.put("loc_position", new MapPosition(MapPosition.CoordinateSystem.WGS84, Double.parseDouble(posStr.substring(0,pos)),Double.parseDouble(posStr.substring(pos+1))));
	    				posStr.substring(0,pos);
	    				posStr.substring(pos+1);
	    				
	    				// Determine tour type
	    				int typeId = 0;
	    				// A missing category or id leaves typeId at 0, which is then passed to
	    				// both lookups.
	    				try { typeId = obj.getJSONObject("category").getInt("id"); } catch(Throwable t) { }
	    				String typeName = OutdoorActiveTour.getTypeNameForTour(typeId);
	    				Bitmap drawable = OutdoorActiveTour.getIconForTour(typeId);
	    				
	    				// The listener reads the icon under loc_kanton and the type name under
	    				// loc_gemeinde.
	    				resultElem.put("loc_kanton", drawable);
	    				resultElem.put("loc_gemeinde", typeName);
	    				
	    				result.add(resultElem);
    	    		}
    	    	}
    	    	catch (Exception e)
    	    	{
    	    		Log.i(this, "Could not read outdooractive tour data entry:", e);
    	    	}
	    	}
		}
		catch (Exception e)
		{
			Log.w(this, "Could not retrieve outdooractive query results:",e);
		}
		
		return result;
	}

	/**
	 * Joins the encoded ids with commas, so ids 12 and 34 give .../oois/12,34?display=minimal.
	 * Returns a tokener over the response, or null if the request fails.
	 */
	protected JSONTokener readTours(List<String> tourIds)
	{
		JSONTokener jSONTokener = null;		
		boolean isFirst = true;
		String searchStr = "";
		for(String tourId : tourIds)
		{
			if(! isFirst)
				searchStr += ",";
			else
				isFirst = false;
			searchStr += URLEncoder.encode(tourId);
		}
		String searchUrl = String.format(GEOCODE_GETTOURDETAILS, searchStr);
		
		HttpClient httpClient = HttpConnectionPool.getInstance().getHttpClient();
		try
		{
			HttpGet request = new HttpGet(searchUrl);
			request.setHeader("Accept", "application/json");
			HttpResponse response = httpClient.execute(request);
	    	String responseStr = HelperFunctions.convertResponseToString(response, "UTF-8");
	    	jSONTokener = new JSONTokener(responseStr);
		}
		catch (Exception e)
		{
			Log.d(this, "Could not retrieve outdooractive tour data:",e);
		}
		return jSONTokener;
	}

	/**
	 * Fetches a single tour and parses it into a JSON object, returning null if the request or the
	 * parsing fails.
	 */
	protected JSONObject readTour(String tourId)
	{
		JSONObject result = null;
	    JSONTokener jSONTokener = null;		
		HttpClient httpClient = HttpConnectionPool.getInstance().getHttpClient();
		String searchStr = URLEncoder.encode(tourId);
		String searchUrl = String.format(GEOCODE_GETTOURDETAILS, searchStr);
		try
		{
			HttpGet request = new HttpGet(searchUrl);
			request.setHeader("Accept", "application/json");
			HttpResponse response = httpClient.execute(request);
	    	String responseStr = HelperFunctions.convertResponseToString(response, "UTF-8");
	    	jSONTokener = new JSONTokener(responseStr);
			result = (JSONObject)jSONTokener.nextValue();
		}
		catch (Exception e)
		{
			Log.d(this, "Could not retrieve outdooractive tour data:",e);
		}
		return result;
	}
}

/*
 * Requests a walking, cycling or mountain-bike route between two positions from a JSONP routing
 * service and turns the reply into a NavigatedRoute. setTransportType picks the cost preset that
 * later getNavigation calls use. getNavigation builds the query URL, runs it through the shared
 * HTTP client and hands the reply to readResponse, which strips the callback wrapper and reads the
 * first step's geometry and distance. The start position is kept in a field between the two calls
 * so that readResponse can give it an altitude from the route.
 */
package ch.corridor5.opm.navigation;

import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.Log;

import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Outdoor Active Navigation Manager
 */
public class OutdoorActiveNavigationManager implements NavigationManager {
	public static final String MAPQUEST_URL="http://routing.outdooractive.com/routingengine/getroute?jsgeom=%28string%200%201%202%203%29&linref=(waytype)&format=js&fromsnap=%28preset%2047.77314267823516%20hikingTourTrail%29&tosnap=%28preset%2047.77314267823516%20hikingTourTrail%29&app=YOUR_OUTDOORACTIVE_APP_ID&locale=";

	private MapPosition fromPosition=null;
	private TransportType transportType=TransportType.PEDESTRIAN;
	
	/**
	 * Sets the transport type.  BICYCLE uses the cycling preset,
	 * MOUNTAINBIKE the mountainbiking preset and all other values
	 * the hiking preset.
	 * @param type the desired navigation transport type 
	 */
	@Override
	public void setTransportType(TransportType type){
		this.transportType=type;
	}
	
	/**
	 * Convert a navigation request to a navigation response through the 
	 * OutdoorActive open API. 
	 * 
	 * @param fromPosition the navigation starting point
	 * @param toPosition the navigation ending point
	 */
	@Override
	public NavigatedRoute getNavigation(MapPosition fromPosition, MapPosition toPosition){
		// This must be set before readResponse runs, because readResponse fills in the altitude of
		// this same object, so the caller's position is changed in place.
		this.fromPosition=fromPosition;
		
		NavigatedRoute result=null;
		// The bare language code, such as "de", is appended as the locale parameter without any
		// mapping.
		String locale=Locale.getDefault().getLanguage();
		String costff="%28sport-preset%20hikingTourTrail%20network%204.2%29";
		
		switch(this.transportType){
		case BICYCLE:
			costff="%28sport-preset%20cycling%20network%2015%29";
			break;
		case MOUNTAINBIKE:
			costff="%28sport-preset%20mountainbiking%20network%2012%29";
			break;
		default:
			costff="%28sport-preset%20hikingTourTrail%20network%204.2%29";
		}		
		
		StringBuilder buf=new StringBuilder(MAPQUEST_URL);
		buf.append(locale);
		buf.append("&costff=");
		buf.append(costff);
		
		buf.append("&q=from:");
		buf.append(fromPosition.getWGS84Latitude());
		buf.append(",");
		buf.append(fromPosition.getWGS84Longitude());
		buf.append("%20to:");
		buf.append(toPosition.getWGS84Latitude());
		buf.append(",");
		buf.append(toPosition.getWGS84Longitude());
		// This callback name must match the prefix removed in readResponse, or the reply will not
		// parse.
		buf.append("&callback=alp.jsonp[-38304969449]");
		
		try{
			HttpGet request=new HttpGet(buf.toString());

			HttpResponse response=HttpConnectionPool
					.getInstance()
					.getHttpClient()
					.execute(request);

			result=readResponse(response,"UTF-8");
			// readResponse returns null instead of throwing when the reply cannot be parsed.
			if(result!=null){
				result.setFromPosition(fromPosition);
				result.setToPosition(toPosition);
			}
		}
		catch(Exception e){
			Log.d(this,"Could not retrieve navigation:",e);
			result=null;
		}

		return result;
	}

	private NavigatedRoute readResponse(HttpResponse response,String charset){
		NavigatedRoute result=new NavigatedRoute();
		
		try{
			String raw=HelperFunctions.convertResponseToString(response);
			// strip the JSONP callback wrapper
			raw=raw.replace("alp.jsonp[-38304969449] && alp.jsonp[-38304969449](","");
			// A reply without ")" makes lastIndexOf return -1 and substring throw, and the catch
			// below then yields null.
			raw=raw.substring(0,raw.lastIndexOf(")"));
			
			JSONTokener jsonTokener=new JSONTokener(raw);
			JSONObject jsonRoot=(JSONObject)jsonTokener.nextValue();

			// Only the first step of the first leg of the first route is read, and any further
			// routes, legs or steps are ignored.
			JSONArray jsonRoutesArray=jsonRoot.getJSONArray("routes");
			JSONArray jsonLegsArray=jsonRoutesArray.getJSONObject(0).getJSONArray("legs");
			JSONArray jsonStepsArray=jsonLegsArray.getJSONObject(0).getJSONArray("steps");
			JSONObject jsonStep=jsonStepsArray.getJSONObject(0);

			String geom=jsonStep.getString("geom");
			JSONObject distance=jsonStep.getJSONObject("distance");

			boolean firstPoint=true;
			// geometry is a space separated list of "lon,lat,alt,x" tuples
			StringTokenizer outerToken=new StringTokenizer(geom," ");
			while(outerToken.hasMoreTokens()){
				String swap=outerToken.nextToken();
				
				StringTokenizer innerToken=new StringTokenizer(swap,",");
				// Each tuple needs four comma-separated numbers, so "8.5,47.3,410,0" gives lon
				// 8.5, lat 47.3 and altitude 410. A tuple with fewer numbers makes nextToken
				// throw, and the whole route becomes null.
				double lon=Double.parseDouble(innerToken.nextToken());
				double lat=Double.parseDouble(innerToken.nextToken());
				double alt=Double.parseDouble(innerToken.nextToken());
				// the fourth value is parsed but not used
				Double.parseDouble(innerToken.nextToken());
				
				if(firstPoint){
					firstPoint=false;
					// An altitude that the caller has already set is kept.
					if(this.fromPosition.hasAltitude()==false){
						this.fromPosition.setAltitude(MapPosition.CoordinateSystem.WGS84,alt);
					}
				}
				
				result
					.getPointList()
					.add(new MapPosition(MapPosition.CoordinateSystem.WGS84,lon,lat,alt));
			}
			
			result.setCopyrightText("@Outdooractive GmbH & Co. KG");
			result.setDistance(distance.getDouble("value"));
		}
		catch(Exception e){
			Log.w(this,"Could not parse navigation:",e);
			result=null;
		}
		return result;
	}
}

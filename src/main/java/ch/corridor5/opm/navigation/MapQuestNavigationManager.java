package ch.corridor5.opm.navigation;

import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * OpenMapQuest Navigation Manager
 */
public class MapQuestNavigationManager implements NavigationManager {
	/**
	 * Placeholders are filled in order: key, routeType, locale, unit. The callback name here must
	 * match the prefix that readResponse strips from the reply.
	 */
	public static final String MAPQUEST_URL="http://open.mapquestapi.com/directions/v1/route?key=%s&callback=renderAdvancedNarrative&fullShape=true&generalize=0&outFormat=json&routeType=%s&timeType=1&enhancedNarrative=false&shapeFormat=raw&generalize=20&locale=%s&unit=%s&drivingStyle=2&highwayEfficiency=21.0";
	public static final String MAPQUEST_KEY="YOUR_MAPQUEST_KEY";

	private TransportType transportType=TransportType.PEDESTRIAN;
	
	/**
	 * Sets the transport type.  BICYCLE and MOUNTAINBIKE are routed
	 * as bicycle routes, all other values as pedestrian routes.
	 * @param type the desired navigation transport type 
	 */
	@Override
	public void setTransportType(TransportType type){
		this.transportType=type;
	}
	
	/**
	 * Convert a navigation request to a navigation response through the 
	 * MapQuest open API.
	 * 
	 * @param fromPosition the navigation starting point
	 * @param toPosition the navigation ending point
	 */
	@Override
	public NavigatedRoute getNavigation(MapPosition fromPosition, MapPosition toPosition){
		NavigatedRoute result=null;
		
		// Only the language part of the default locale is used. Languages other than these four
		// fall back to "en_US".
		String locale=Locale.getDefault().getLanguage();
		
		if(locale.equals("de")){
			locale="de_DE";
		}
		else if(locale.equals("fr")){
			locale="fr_FR";
		}
		else if(locale.equals("it")){
			locale="it_IT";
		}
		else if(locale.equals("es")){
			locale="es";
		}
		else{
			locale="en_US";
		}
		
		// BRITISH requests "m". Every other format, including NAUTICAL, requests "k".
		String unit="k";
		
		switch(Settings.distanceFormat){
		case BRITISH:
			unit="m";
			break;
		case METRIC:
			unit="k";
			break;
		case NAUTICAL:
			unit="k";
			break;
		}
		String apiTransportType="pedestrian";
		
		switch(this.transportType){
		case BICYCLE:
		case MOUNTAINBIKE:
			apiTransportType="bicycle";
			break;
		default:
			apiTransportType="pedestrian";
		}		
		
		String url=String
				.format(
						MAPQUEST_URL,
						MAPQUEST_KEY,
						apiTransportType,
						locale,
						unit);
		
		// Coordinates go in latitude first, for example "&from=46.9,7.4". They are appended after
		// String.format, so they are not passed through the format pattern.
		url+="&from="+fromPosition.getWGS84Latitude()+","+fromPosition.getWGS84Longitude();
		url+="&to="+toPosition.getWGS84Latitude()+","+toPosition.getWGS84Longitude();
		
		try{
			HttpGet request=new HttpGet(url);

			HttpResponse response=HttpConnectionPool
					.getInstance()
					.getHttpClient()
					.execute(request);

			// readResponse never returns null; a reply that fails to parse throws instead. Any
			// exception here, including a null position, makes getNavigation return null.
			result=readResponse(response,"UTF-8");
			result.setFromPosition(fromPosition);
			result.setToPosition(toPosition);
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
			raw=raw.replace("renderAdvancedNarrative(","");
			// If the reply has no ")", lastIndexOf gives -1 and substring throws. The catch below
			// then rethrows it.
			raw=raw.substring(0,raw.lastIndexOf(")"));
			
			JSONTokener jsonTokener=new JSONTokener(raw);
			JSONObject jsonRoot=(JSONObject)jsonTokener.nextValue();

			JSONObject jsonRoute=jsonRoot.getJSONObject("route");
			JSONObject jsonShape=jsonRoute.getJSONObject("shape");
			JSONArray jsonLatLonArray=jsonShape.getJSONArray("shapePoints");
			// shapePoints is a flat array: lat, lon, lat, lon, and so on. The index moves by two
			// on each pass. An odd length throws on the last read. MapPosition takes lon before
			// lat.
			for(int ii=0;ii<jsonLatLonArray.length();){
				double lat=jsonLatLonArray.getDouble(ii++);
				double lon=jsonLatLonArray.getDouble(ii++);

				MapPosition point=new MapPosition(MapPosition.CoordinateSystem.WGS84,lon,lat);
				result.getPointList().add(point);
			}

			JSONArray jsonLegArray=jsonRoute.getJSONArray("legs");
			// Only the first leg is read.
			JSONObject jsonLeg=jsonLegArray.getJSONObject(0);
			JSONArray jsonManeuverArray=jsonLeg.getJSONArray("maneuvers");
			for(int ii=0;ii<jsonManeuverArray.length();){
				JSONObject jsonManeuver=jsonManeuverArray.getJSONObject(ii++);
				
				NavigationManeuver maneuver=new NavigationManeuver();
				
				// Each maneuver field is optional. A missing or mistyped field leaves that setter
				// uncalled and the maneuver is still added.
				try{maneuver.setMapUrl(jsonManeuver.getString("mapUrl"));}
				catch(Exception e){}
				try{maneuver.setDescription(jsonManeuver.getString("narrative"));}
				catch(Exception e){}
				try{maneuver.setDistance(jsonManeuver.getDouble("distance"));}
				catch(Exception e){}
				try{maneuver.setIconUrl(jsonManeuver.getString("iconUrl"));}
				catch(Exception e){}
				try{
					JSONObject jsonStartPoint=jsonManeuver.getJSONObject("startPoint");
					double lat=jsonStartPoint.getDouble("lat");
					double lon=jsonStartPoint.getDouble("lng");

					MapPosition mapPosition=new MapPosition(MapPosition.CoordinateSystem.WGS84,lon,lat);
					maneuver.setStartPoint(mapPosition);
				}
				catch(Exception e){}
				
				result.getManeuverList().add(maneuver);
			}
			
			// Indexes are matched to maneuvers by position: the i-th value goes to the i-th
			// maneuver. If there are more indexes than maneuvers, get throws. Indexes set before
			// that point stay set.
			jsonManeuverArray=jsonShape.getJSONArray("maneuverIndexes");
			for(int ii=0;ii<jsonManeuverArray.length();){
				int index=jsonManeuverArray.getInt(ii);
				
				result.getManeuverList().get(ii++).setIndex(index);
			}
		}
		catch(Exception e){
			// Parsing failures are logged and rethrown, so no partial route is returned.
			Log.w(this,"Could not parse navigation:",e);
			throw new RuntimeException(e);
		}
		return result;
	}
}

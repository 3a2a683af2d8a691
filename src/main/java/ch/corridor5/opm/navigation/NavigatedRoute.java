package ch.corridor5.opm.navigation;

import ch.corridor5.opm.model.MapPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the route returned by the navigation manager.
 */
public class NavigatedRoute{
	private String copyrightText=null;
	private String copyrightLogoUrl=null;
	private String copyrightAltText=null;
	private double distance=0.0;
	private MapPosition toPosition=null;
	private MapPosition fromPosition=null;
	/**
	 * The list fields are created here and have no setters, so they are never null. Their getters
	 * return these same lists, and callers fill them by adding to them directly.
	 */
	private List<MapPosition> pointList=new ArrayList<MapPosition>();
	private List<MapPosition> locationList=new ArrayList<MapPosition>();
	private List<NavigationManeuver> maneuverList=new ArrayList<NavigationManeuver>();
	
	public MapPosition getToPosition(){
		return toPosition;
	}
	public void setToPosition(MapPosition toPosition){
		this.toPosition=toPosition;
	}
	
	public MapPosition getFromPosition(){
		return fromPosition;
	}
	public void setFromPosition(MapPosition fromPosition){
		this.fromPosition=fromPosition;
	}

	public List<MapPosition> getPointList(){
		return pointList;
	}
	public List<MapPosition> getLocationList(){
		return locationList;
	}
	public List<NavigationManeuver> getManeuverList(){
		return maneuverList;
	}
	
	public String getCopyrightText(){
		return copyrightText;
	}
	public void setCopyrightText(String copyrightText){
		this.copyrightText=copyrightText;
	}
	public String getCopyrightLogoUrl(){
		return copyrightLogoUrl;
	}
	public void setCopyrightLogoUrl(String copyrightLogoUrl){
		this.copyrightLogoUrl=copyrightLogoUrl;
	}
	public String getCopyrightAltText(){
		return copyrightAltText;
	}
	public void setCopyrightAltText(String copyrightAltText){
		this.copyrightAltText=copyrightAltText;
	}
	public double getDistance(){
		return distance;
	}
	public void setDistance(double distance){
		this.distance=distance;
	}

}

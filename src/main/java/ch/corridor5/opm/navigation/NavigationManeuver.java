package ch.corridor5.opm.navigation;

import ch.corridor5.opm.model.MapPosition;

/**
 * One maneuver of a NavigatedRoute, as returned by the navigation manager.
 */
public class NavigationManeuver{
	private String mapUrl=null;
	private String description=null;
	private double distance=0.0;
	private String iconUrl=null;
	private MapPosition startPoint=null;
	/**
	 * Index into NavigatedRoute.getPointList(). -1 until the manager sets it, so a maneuver
	 * without an index matches no point.
	 */
	private int index=-1;
	
	public String getMapUrl(){
		return mapUrl;
	}
	public void setMapUrl(String mapUrl){
		this.mapUrl=mapUrl;
	}
	
	public void setDescription(String description){
		this.description=description;
	}
	
	public void setDistance(double distance){
		this.distance=distance;
	}
	
	public void setIconUrl(String iconUrl){
		this.iconUrl=iconUrl;
	}
	
	public void setStartPoint(MapPosition startPoint){
		this.startPoint=startPoint;
	}
	
	public int getIndex(){
		return index;
	}
	public void setIndex(int index){
		this.index=index;
	}
}

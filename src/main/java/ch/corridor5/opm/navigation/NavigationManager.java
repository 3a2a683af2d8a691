package ch.corridor5.opm.navigation;

import ch.corridor5.opm.model.MapPosition;

/**
 * Interface to receive navigation data.
 */
public interface NavigationManager {
	/**
	 * Both managers shown route BICYCLE and MOUNTAINBIKE specially. NONE and PEDESTRIAN fall
	 * through to pedestrian or hiking routing.
	 */
	public enum TransportType{
		NONE,
		BICYCLE,
		MOUNTAINBIKE,
		PEDESTRIAN
	}
	
	/**
	 * Sets the transport type.
	 * Valid values are NONE, PEDESTRIAN, BICYCLE and MOUNTAINBIKE
	 * @param type the desired navigation transport type 
	 */
	public void setTransportType(TransportType type);

	/**
	 * Convert a navigation request to a navigation response
	 * 
	 * @param fromPosition the navigation starting point
	 * @param toPosition the navigation ending point
	 */
	public NavigatedRoute getNavigation(MapPosition fromPosition, MapPosition toPosition);
}

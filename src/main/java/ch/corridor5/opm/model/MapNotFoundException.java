/*
 * Signals that no map covers a position, keeping that position for callers and appending it to
 * toString() when it is non-null.
 */
package ch.corridor5.opm.model;

public class MapNotFoundException extends Exception {
	private static final long serialVersionUID = 5360871688876708490L;
	private MapPosition position = null;
	
	public MapNotFoundException(MapPosition position) {
		super();
		this.position = position;
	}
	
	public MapPosition getPosition() {
		return position;
	}
	
	@Override
	public String toString() {
		if (position != null) {
			return super.toString() + ":" + position.toString();
		} else {
			return super.toString();
		}
	}
}

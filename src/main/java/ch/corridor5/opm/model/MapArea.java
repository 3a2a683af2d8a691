/*
 * Holds an axis-aligned rectangle given by two opposite MapPosition corners in a list. Corner
 * order is free, since extents, origin and containment all take min/max of the two. Containment
 * tests happen in the first corner's coordinate system, converting the probe when systems differ.
 * Intersection is tested in EPSG on integer rectangles. Merging builds a WGS84 bounding box.
 * Nearly every method reads indexes 0 and 1, so an area built with the empty constructor or
 * emptied by clear throws IndexOutOfBoundsException until two corners exist.
 */
package ch.corridor5.opm.model;

import android.graphics.Rect;

import java.io.Serializable;
import java.util.ArrayList;

public class MapArea implements Serializable {
	private static final long serialVersionUID = 1380241934525845140L;
	
	/**
	 * Expected to hold exactly two corners; nothing here adds a third or checks the count.
	 */
	private ArrayList<MapPosition> positions = new ArrayList<MapPosition>();
	
	public MapArea() {		
	}
	
	/**
	 * Adds the other area's own corner objects rather than new ones, so changes to a corner show
	 * in both areas.
	 */
	public MapArea(MapArea cloneingArea) {
		positions.add(cloneingArea.get(0));
		positions.add(cloneingArea.get(1));		
	}
	
	public MapArea(MapPosition position1, MapPosition position2) {
		positions.add(new MapPosition(position1));
		positions.add(new MapPosition(position2));
	}
	
	public MapPosition get(int i) {
		return positions.get(i);
	}
	
	public int getCount() {
		return positions.size();
	}
	
	public void clear() {
		positions.clear();
	}

	/**
	 * Absolute difference, so corners (2,8) and (6,3) give 4 here and 5 in Y whichever comes
	 * first.
	 */
	public double getDimensionX() {
	    MapPosition pos1 = positions.get(0);
	    MapPosition pos2 = positions.get(1);
	    return Math.abs(pos1.getX() - pos2.getX());
	}
	
	public double getDimensionY() {
        MapPosition pos1 = positions.get(0);
        MapPosition pos2 = positions.get(1);
        return Math.abs(pos1.getY() - pos2.getY());
    }

	/**
	 * The smaller coordinate of the two corners, so with corners (2,8) and (6,3) the origin is
	 * (2,3).
	 */
	public double getX() {
	    MapPosition pos1 = positions.get(0);
	    MapPosition pos2 = positions.get(1);
	    return Math.min(pos1.getX(), pos2.getX());
	}

	public double getY() {
        MapPosition pos1 = positions.get(0);
        MapPosition pos2 = positions.get(1);
        return Math.min(pos1.getY(), pos2.getY());
	}
	
	/**
	 * Plain midpoint of the stored coordinates, with no conversion between systems.
	 */
	public MapPosition getCenter() {
	    double position_x = positions.get(0).getX() + positions.get(1).getX();
        double position_y = positions.get(0).getY() + positions.get(1).getY();
	    return new MapPosition(position_x / 2, position_y / 2);
	}
	
	/**
	 * A null position returns false rather than throwing.
	 */
	public boolean isInside(MapPosition position) {
	    boolean result = false;
	    if (position != null) {
            MapPosition pos1 = positions.get(0);
            MapPosition pos2 = positions.get(1);
            if (pos1.getCartesianSystem() == position.getCartesianSystem() && 
                    pos2.getCartesianSystem() == position.getCartesianSystem()) {
                result = isInside(position, pos1, pos2); 
            } else {
                // convert the position into the system of this area before testing
                MapPosition convertedPosition = new MapPosition(position);
                // Only the first corner's system is used as the target, so the test assumes both
                // corners share it.
                convertedPosition.switchToCartesianSystem(pos1.getCartesianSystem());
                result = isInside(convertedPosition, pos1, pos2);
            }
        }
        return result;
	}
	
	/**
	 * All four edges are inclusive: with corners (0,0) and (10,5), (10,5) is inside but (10.1,5)
	 * is not.
	 */
	private boolean isInside(MapPosition position, MapPosition pos1, MapPosition pos2) {
	    boolean result = false;
        if(position.getX() >= (Math.min(pos1.getX(), pos2.getX())) && 
                position.getY() >= Math.min(pos1.getY(), pos2.getY()) &&
                position.getX() <= (Math.max(pos1.getX(), pos2.getX()))  &&
                position.getY() <= (Math.max(pos1.getY(), pos2.getY()))) { 
                result = true;
        }
        return result;
	}
	
	/**
	 * returns true only if the complete other area is inside of this one
	 * @param otherArea
	 * @return true if both corners of the other area are inside this one
	 */
	public boolean isInside(MapArea otherArea) {
		// Short-circuits, so the second corner is tested only when the first lies inside; a null
		// other area throws.
		return isInside(otherArea.positions.get(0)) ? 
					isInside(otherArea.positions.get(1)) : false;
	}

    /**
     * This method checks if the two areas have an intersection.
     * 
     * The computation is done in EPSG system
     * 
     * @param otherArea
     *            the area to check against
     * @return true if the two areas have an intersection
     */
    public boolean intersects(MapArea otherArea) {
        boolean result = false;
        if(otherArea != null) {
            MapPosition pos1 = get(0).transformTo(MapPosition.CoordinateSystem.EPSG);
            MapPosition pos2 = get(1).transformTo(MapPosition.CoordinateSystem.EPSG);
            MapPosition pos3 = otherArea.get(0).transformTo(MapPosition.CoordinateSystem.EPSG);
            MapPosition pos4 = otherArea.get(1).transformTo(MapPosition.CoordinateSystem.EPSG);
            
            // The int casts truncate toward zero, so sub-unit extents are lost before comparing.
            Rect r1 = new Rect((int)Math.min(pos1.getX(), pos2.getX()), 
                    (int)Math.min(pos1.getY(), pos2.getY()), 
                    (int)Math.max(pos1.getX(), pos2.getX()), 
                    (int)Math.max(pos1.getY(), pos2.getY()));
            
            Rect r2 = new Rect((int)Math.min(pos3.getX(), pos4.getX()), 
                    (int)Math.min(pos3.getY(), pos4.getY()), 
                    (int)Math.max(pos3.getX(), pos4.getX()), 
                    (int)Math.max(pos3.getY(), pos4.getY()));
            
            // Android's Rect.intersect needs a positive overlap, so areas that only touch along an
            // edge, or have zero width, return false; it also shrinks r1, which is only a local
            // copy.
            result = r1.intersect(r2);
        }
        return result;
    }

	/**
	 * With one argument null the other is returned as the same instance, not a new area.
	 */
	public static MapArea mergedAreaOf(MapArea area1, MapArea area2) {
		MapArea result = null;
		if(area1 == null && area2 == null) {
			// result is null
		} else if (area1 != null && area2 == null) {
			result = area1;
		} else if (area2 != null && area1 == null) {
			result = area2;
		} else {
			// Bounding box over all four corners in WGS84, e.g. lat 46–47/lon 7–8 and lat
			// 45.5–46.5/lon 8.5–9 give lon 7–9, lat 45.5–47.
			double minLat = 0, minLon = 0, maxLat = 0, maxLon = 0;
			minLat = Math.min(area1.get(0).getWGS84Latitude(), area1.get(1).getWGS84Latitude());
			minLat = Math.min(minLat, area2.get(0).getWGS84Latitude());
			minLat = Math.min(minLat, area2.get(1).getWGS84Latitude());

			minLon = Math.min(area1.get(0).getWGS84Longitude(), area1.get(1).getWGS84Longitude());
			minLon = Math.min(minLon, area2.get(0).getWGS84Longitude());
			minLon = Math.min(minLon, area2.get(1).getWGS84Longitude());

			maxLat = Math.max(area1.get(0).getWGS84Latitude(), area1.get(1).getWGS84Latitude());
			maxLat = Math.max(maxLat, area2.get(0).getWGS84Latitude());
			maxLat = Math.max(maxLat, area2.get(1).getWGS84Latitude());

			maxLon = Math.max(area1.get(0).getWGS84Longitude(), area1.get(1).getWGS84Longitude());
			maxLon = Math.max(maxLon, area2.get(0).getWGS84Longitude());
			maxLon = Math.max(maxLon, area2.get(1).getWGS84Longitude());

			// Corners are built as (longitude, latitude), lower-left then upper-right.
			result = new MapArea(new MapPosition(MapPosition.CoordinateSystem.WGS84, minLon, minLat), new MapPosition(MapPosition.CoordinateSystem.WGS84, maxLon, maxLat));
		}
		return result;
	}

    public boolean equals(MapArea other) {
        return MapArea.equals(this, other);
    }
	
	/**
	 * Two null areas count as equal; exactly one null counts as unequal.
	 */
	public static boolean equals(MapArea first, MapArea second) {
		boolean result = true;
		if(first == null && second == null) {
			result = true;
		} else if(first == null || second == null) {
			result = false;
		} else {
			// Corners are compared by index, so the same rectangle stored with its corners swapped
			// compares unequal.
			result = first.get(0).equals(second.get(0)) && first.get(1).equals(second.get(1));
		}
		return result;
	}
	
	public static boolean notEqual(MapArea first, MapArea second) {
		return !MapArea.equals(first, second);
	}
	
	public String toString() {
	    // Prints the corners in stored order, joined by " - ".
	    return positions.get(0).toString() + " - " + positions.get(1).toString();
	}
}

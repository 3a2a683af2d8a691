/*
 * Reduces the vertex count of tracks and screen polylines with the JTS
 * TopologyPreservingSimplifier. The tolerance is in the units of the input coordinates: degrees
 * for WGS84 positions and locations, pixels for screen points. Two methods return new arrays;
 * simplifyLocations instead removes the dropped entries from the caller's list in place.
 */
package ch.corridor5.opm.utilities;

import android.graphics.Point;
import android.location.Location;

import ch.corridor5.opm.model.MapPosition;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.simplify.TopologyPreservingSimplifier;

import java.util.List;

public class PolygonSimplifier {
	/**
	 * A tolerance in degrees, because the coordinates it is used with are longitude/latitude.
	 */
	public static final double TRACKLENGTH_SMOOTHING = 5e-05;

	public static MapPosition[] simplifyCoordinates(List<MapPosition> points) {
		// Two or fewer points cannot be simplified further, so they are returned as a plain array
		// copy of the list.
		if (points.size() > 2) {
			Coordinate[] wgs84Coords = new Coordinate[points.size()];
			for (int pi = 0; pi < points.size(); pi++) {
				wgs84Coords[pi] = new Coordinate(points.get(pi).getWGS84Longitude(), points.get(pi).getWGS84Latitude());
			}

			GeometryFactory fact = new GeometryFactory();
			LineString line = fact.createLineString(wgs84Coords);

			LineString result = (LineString) TopologyPreservingSimplifier.simplify(line, TRACKLENGTH_SMOOTHING);

			// The result always keeps the first and last points and keeps the order of the points
			// it retains.
			MapPosition[] resultPoly = new MapPosition[result.getNumPoints()];
			for (int pi = 0; pi < result.getNumPoints(); pi++) {
				resultPoly[pi] = new MapPosition(MapPosition.CoordinateSystem.WGS84, result.getCoordinateN(pi).x, result.getCoordinateN(pi).y);
			}

			return resultPoly;
		}
		return points.toArray(new MapPosition[points.size()]);
	}

	public static Point[] simplifyPoints(Point[] points, double tolerance) {
		try {
			// Lines with five or fewer points are returned unchanged. Any exception is logged, in
			// debug builds only, and the input array is also returned unchanged.
			if  (points.length > 4) {
				Coordinate[] gpsCoords = new Coordinate[points.length];
				for (int pi = 0; pi < points.length; pi++) {
					gpsCoords[pi] = new Coordinate(points[pi].x, points[pi].y);
				}

				GeometryFactory fact = new GeometryFactory();
				LineString line = fact.createLineString(gpsCoords);

				LineString result = (LineString) TopologyPreservingSimplifier.simplify(line, tolerance);

				Point[] resultPoly = new Point[result.getNumPoints()];
				for (int pi = 0; pi < result.getNumPoints(); pi++) {
					// The simplifier keeps input vertices, so this int cast restores the original
					// integer pixel values.
					resultPoly[pi] = new Point((int) result.getCoordinateN(pi).x, (int) result.getCoordinateN(pi).y);
				}

				return resultPoly;
			}
		} catch (Exception e) {
			Log.i(PolygonSimplifier.class, "Exception during track simplification:", e);
		}

		return points;
	}

	public static void simplifyLocations(List<Location> locations) {
		// Works only when Settings.isDilutionDetection is on and there are at least four
		// locations. Otherwise the list is left untouched.
		if (locations.size() > 3 && Settings.isDilutionDetection ) {
			Coordinate[] wgs84Coords = new Coordinate[locations.size()];
			for (int pi = 0; pi < locations.size(); pi++) {
				Location loc = locations.get(pi);
				wgs84Coords[pi] = new Coordinate(loc.getLongitude(), loc.getLatitude());
			}

			GeometryFactory fact = new GeometryFactory();
			LineString line = fact.createLineString(wgs84Coords);

			LineString result = (LineString) TopologyPreservingSimplifier.simplify(line, TRACKLENGTH_SMOOTHING);

			// the index only advances for kept locations, removed ones shift the list
			for (int pi = 0; pi < locations.size(); ) {
				Location loc = locations.get(pi);
				// The kept coordinates are a subsequence of the list, so a match for position pi
				// can only lie at result index 0..pi. Example: list A,B,C,D with result A,C,D. A
				// matches index 0. B finds no match up to ri == pi and is removed. C then matches
				// index 1 and D matches index 2.
				for (int ri = 0; ri <= pi; ri++) {
					if (result.getCoordinateN(ri).x == loc.getLongitude() && result.getCoordinateN(ri).y == loc.getLatitude()) {
						// Marks the matched coordinate with an x value outside the longitude
						// range, so a later location with the same coordinates must match a later
						// result point.
						result.getCoordinateN(ri).x  = -9999;
						pi++;
						break;
					} else {
						// not found that far, remove point from locations-list
						if(ri == pi || ri == result.getNumPoints() - 1) {
							locations.remove(pi);
							break;
						}
					}
				}
			}
		}
	}
}

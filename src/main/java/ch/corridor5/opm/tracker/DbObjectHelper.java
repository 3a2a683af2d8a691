/*
 * Static geometry helpers over track logs and routes. They turn a DbObject into MapPosition lists:
 * a track log gives its segments' points, and a route gives its point list. From those lists they
 * measure length, duration, ascent and descent, the nearest point on the track, the length left
 * from a position and the bearing to the track. The nearest-point search projects onto each
 * segment in X/Y and feeds both the remaining-length and the bearing results.
 * gePositionsAtInterval and getLength both work on PolygonSimplifier output, so they measure the
 * same simplified line. The class keeps no state between calls.
 */
package ch.corridor5.opm.tracker;

import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.PolygonSimplifier;

import java.util.ArrayList;
import java.util.List;

public class DbObjectHelper {

	/**
	 * Minimum altitude difference, in the units of getZ, that getAscent and getDescent count as
	 * one step; smaller wiggles are not counted.
	 */
	public static final double TRACKALTITUDE_SMOOTHING = 20.0;
	
	/**
	 * Returns points spaced intervalMeters apart along the line, at intervalMeters,
	 * 2·intervalMeters and so on from the start; the start point itself is not included. Example:
	 * interval 10 on (0,0)-(30,0) yields (10,0) and (20,0), and nothing at 30 because the loop
	 * needs totalLength + length to exceed dist.
	 */
	public static List<MapPosition> gePositionsAtInterval(List<MapPosition> pointList, double intervalMeters) {
		double totalLength = 0;
		double dist = intervalMeters;
		List<MapPosition> posList = new ArrayList<MapPosition>();
		
		// Points are taken from the simplified line, so the spacing is measured along it rather
		// than along pointList.
		MapPosition[] posArray = PolygonSimplifier.simplifyCoordinates(pointList);
		
		for (int i=1; i<posArray.length; i++) {
			MapPosition pos1 = posArray[i-1];
			MapPosition pos2 = posArray[i];
			double length = MapPosition.distance(pos2, pos1);
			// dist is the distance from the start of the next point to emit and grows by
			// intervalMeters per point, so a positive interval is what lets this loop end; one
			// segment may yield several points or none.
			while (totalLength + length > dist) {
				// length2 is how far along this segment, from pos1, the next point lies.
				double length2 = dist-totalLength;
				double m = (pos2.getY() - pos1.getY()) / (pos2.getX() - pos1.getX());
				// deltaX solves deltaX² + (m·deltaX)² = length2², so the step has length length2
				// along the slope; its sign then follows the segment's X direction.
				double deltaX = Math.sqrt((length2*length2) / (1+m*m));
				if (pos2.getX() < pos1.getX()) {
					deltaX = -deltaX;
				}
				double deltaY = m * deltaX;
				// A vertical segment has an infinite slope, so its Y step is set directly to plus
				// or minus length2.
				if (pos2.getX() == pos1.getX()) {
					deltaY = pos2.getY() < pos1.getY() ? -length2 : length2;
				}
				double resultX = pos1.getX() + deltaX;
				double resultY = pos1.getY() + deltaY;
				posList.add(new MapPosition(pos1.getCartesianSystem(), resultX, resultY));
				dist += intervalMeters;
			}
			totalLength += length;
		}
		
		return posList;
	}
	
	/**
	 * Sums straight-line distances between consecutive points of the simplified line; fewer than
	 * two points give 0.
	 */
	public static double getLength(List<MapPosition> pointList) {
		double length = 0;
		
		MapPosition[] posArray = PolygonSimplifier.simplifyCoordinates(pointList);
		
		for (int i=1; i<posArray.length; i++) {
			MapPosition pos1 = posArray[i-1];
			MapPosition pos2 = posArray[i];
			length += MapPosition.distance(pos2, pos1);
		}
		
		return length;
	}
		
	/**
	 * For a track log, finds the nearest point on each child segment separately and keeps the one
	 * closest to position; a route searches its own point list, and any other type gives null.
	 */
	public static MapPosition getNearestPositionOnTrack(DbObject dbObject, MapPosition position) throws DbObjectException {
		switch (dbObject.getType()) {
		case TrackLog:
			List<DbObject> segments = dbObject.getChildren();
			// Entries stay null for segments without points, and the loop below skips them.
			MapPosition[] closestSegmentPositions = new MapPosition[segments.size()];
			int segmentIndex = 0;
			for (DbObject segmentObject : segments) {
				closestSegmentPositions[segmentIndex++] = getNearestPositionOnTrack(DbObject.convertLocation(segmentObject.getTrackLogPoints()), position); 
			}
			MapPosition result = null;
			double closestDistance = Double.POSITIVE_INFINITY;
			for (MapPosition segmentPosition : closestSegmentPositions) {
				if (segmentPosition != null && position != null) {
					double distance = MapPosition.distance(position, segmentPosition);
					if (distance < closestDistance) {
						closestDistance = distance;
						result = segmentPosition;
					}
				}
			}
			return result;
		case Route:
			return getNearestPositionOnTrack(dbObject.getPoints(), position);
		}
		return null;
	}
	
	/**
	 * For each segment, drops a perpendicular from position onto the segment's line. If its foot
	 * lies within the segment, the foot is the candidate; otherwise both end points are.
	 * The result may be a new object rather than a list element. An empty list gives null.
	 */
	public static MapPosition getNearestPositionOnTrack(List<MapPosition> pointList, MapPosition position) {
		
		double closestDistance = Double.POSITIVE_INFINITY;
		MapPosition result = null;
		
		// A single point is the answer whatever its distance.
		if (pointList.size() == 1) {
			double distance = MapPosition.distance(pointList.get(0),  position);
			if (distance < closestDistance) {
				result = pointList.get(0);
			}
		}
		else if (pointList.size() > 1) {
			for (int i=1; i<pointList.size(); i++) {
				MapPosition pos1 = pointList.get(i-1);
				MapPosition pos2 = pointList.get(i);
				// The foot is pos1 + t * (pos2 - pos1), on the segment for t in [0, 1]. Example:
				// segment (0,0)-(2,2) and position (2,0) give t = 0.5, so the foot is (1,1).
				double dx = pos2.getX() - pos1.getX();
				double dy = pos2.getY() - pos1.getY();
				double t = ((position.getX() - pos1.getX()) * dx + (position.getY() - pos1.getY()) * dy) / (dx * dx + dy * dy);
				MapPosition poi = new MapPosition(pos1.getX() + t * dx, pos1.getY() + t * dy);
				
				// Outside [0, 1] the foot is off the segment, so only the segment's end points are
				// tried; on equal distances the earlier candidate stays.
				if (t >= 0 && t <= 1) {
				
					double distance = MapPosition.distance(poi, position);
					if (distance < closestDistance) {
						closestDistance = distance;
						result = poi;
					}
					
				}
				else {
					double distance = MapPosition.distance(pos1, position);
					if (distance < closestDistance) {
						closestDistance = distance;
						result = pos1;
					}
					
					distance = MapPosition.distance(pos2, position);
					if (distance < closestDistance) {
						closestDistance = distance;
						result = pos2;
					}
				}
				
			}
		}
		
		return result;
	}

	/**
	 * Returns EndDate minus StartDate, or -1 when either attribute is missing; a track log with
	 * segments sums its segments instead.
	 */
	public static long getDuration(DbObject dbObject) throws DbObjectException {
		switch (dbObject.getType()) {
		case TrackLog:
			if (!dbObject.getSegments().isEmpty()) {
				boolean exception = false;
				long duration = 0;
				for (DbObject segment : dbObject.getSegments()) {
					long segDuration = getDuration(segment);
					if (segDuration > -1) {
						duration += segDuration;
					}
					else {
						exception = true;
					}
				}
				// If any segment lacked dates, the track log's own dates replace the sum when both
				// are present; otherwise the partial sum of the dated segments is returned.
				// Example: segment durations 300 and -1 with track dates 1000 and 1900 give 900.
				if (exception) {
					long startDate = Long.parseLong(dbObject.getAttributeValue(DbObject.Attribute.StartDate, -1));
					long endDate = Long.parseLong(dbObject.getAttributeValue(DbObject.Attribute.EndDate, -1));
					if (startDate != -1 && endDate != -1) {
						duration = endDate - startDate;
					}
				}
				return duration;
			}
			// If track log has no segments, then return same as route.
		case Route:
		case Segment:
			// The -1 passed as the default is the value the check below treats as a missing date.
			long startDate = Long.parseLong(dbObject.getAttributeValue(DbObject.Attribute.StartDate, -1));
			long endDate = Long.parseLong(dbObject.getAttributeValue(DbObject.Attribute.EndDate, -1));
			if (startDate != -1 && endDate != -1) {
				return endDate - startDate;
			}
		}
		return -1;
	}
	
	/**
	 * A track log is measured over its segments joined end to end, so the step from one segment's
	 * last point to the next segment's first point counts too; types other than track log and
	 * route give 0.
	 */
	public static double getLength(DbObject dbObject) throws DbObjectException {
		switch (dbObject.getType()) {
		case TrackLog:
			return DbObjectHelper.getLength(concatSegments(dbObject));
		case Route:
			return DbObjectHelper.getLength(dbObject.getPoints());
		}
		return 0.0d;
	}
	
	public static double getRemainingLength(DbObject dbObject, MapPosition position, boolean isForward) throws DbObjectException {
		switch (dbObject.getType()) {
		case TrackLog:
			return getRemainingLength(concatSegments(dbObject), position, isForward);
		case Route:
			return getRemainingLength(dbObject.getPoints(), position, isForward);
		}
		return 0.0d;
	}

	/**
	 * Measures from the nearest point on the track to the end, or to the start when isForward is
	 * false, and adds the straight distance from position to that point; an empty list gives 0.
	 */
	public static double getRemainingLength(List<MapPosition> positionList, MapPosition position, boolean isForward) {
		MapPosition nearestPosition = getNearestPositionOnTrack(positionList, position);
		double distanceToTrack = 0;
		double remaining = 0;
		double totalLength = 0;
		if (nearestPosition != null) {
			// start becomes true at the first list point at or past the nearest position, and fix
			// holds the previous list point.
			boolean start = false;
			MapPosition fix = null;
			for (int i=0; i<positionList.size(); i++) {
				MapPosition trackPoint = positionList.get(i);
				// Counting starts at the nearest point: a list element, or a point on the segment
				// ending here.
				if (!start && (trackPoint == nearestPosition || fix != null && MapPosition.isBetween(fix, trackPoint, nearestPosition))) {
					start = true;
					distanceToTrack = MapPosition.distance(nearestPosition, position);
					remaining = MapPosition.distance(nearestPosition, trackPoint);
				}
				else if (start && fix != null) {
					remaining += MapPosition.distance(fix, trackPoint);
				}
				if (fix != null) {
					totalLength += MapPosition.distance(fix, trackPoint);
				}
				fix = trackPoint;
			}
		}
		// Going backward, the part left is the track before the nearest point. Example: track
		// (0,0),(10,0),(20,0), position (4,3), nearest (4,0) accepted by isBetween at (10,0):
		// distanceToTrack 3, remaining 6 + 10 = 16, totalLength 20, so forward gives 19 and
		// backward 7.
		if (!isForward) { 
			return totalLength - remaining + distanceToTrack;
		}
		else {
			return remaining + distanceToTrack;
		}
	}
	
	public static double getBearingToTrack(DbObject trackDbObject, MapPosition position) throws DbObjectException {
		return getBearingToTrack(trackDbObject.getAllAsPoints(), position);
	}
	
	/**
	 * Finds the nearest track point the same way as getNearestPositionOnTrack, with ties between
	 * end points going to pos1. It returns MapPosition.bearing from position towards that point,
	 * and an empty list gives NaN.
	 */
	public static double getBearingToTrack(List<MapPosition> positionList, MapPosition position) {
		
		double closestDistance = Double.POSITIVE_INFINITY;
		MapPosition nearest = null;
		
		if (positionList.size() == 1) {
			double distance = MapPosition.distance(positionList.get(0),  position);
			if (distance < closestDistance) {
				nearest = positionList.get(0);
			}
		}
		else if (positionList.size() > 1) {
			for (int i=1; i<positionList.size(); i++) {
				MapPosition pos1 = positionList.get(i-1);
				MapPosition pos2 = positionList.get(i);
				double dx = pos2.getX() - pos1.getX();
				double dy = pos2.getY() - pos1.getY();
				double t = ((position.getX() - pos1.getX()) * dx + (position.getY() - pos1.getY()) * dy) / (dx * dx + dy * dy);
				MapPosition poi = new MapPosition(pos1.getX() + t * dx, pos1.getY() + t * dy);
				
				if (t >= 0 && t <= 1) {
				
					double distance = MapPosition.distance(poi, position);
					if (distance < closestDistance) {
						closestDistance = distance;
						nearest = poi;
					}
					
				}
				else {
					double distance1 = MapPosition.distance(pos1, position);
					double distance2 = MapPosition.distance(pos2, position);
					double distance = Math.min(distance1, distance2);
					if (distance < closestDistance) {
						closestDistance = distance;
						if (distance == distance1) {
							nearest = pos1;
						}
						else {
							nearest = pos2;
						}
					}
				}
				
			}
		}
		return nearest != null ? MapPosition.bearing(position, nearest) : Double.NaN;
	}
	
	/**
	 * A track log gives all segment points, in order, in one new list; a route gives what
	 * getPoints returns; any other type gives an empty list.
	 */
	private static List<MapPosition> concatSegments(DbObject trackLogDbObject) throws DbObjectException {
		List<MapPosition> pointList = new ArrayList<MapPosition>();
		switch (trackLogDbObject.getType()) {
		case TrackLog:
			List<DbObject> segments = trackLogDbObject.getSegments();
			for (DbObject segmentDbObject : segments) {
				pointList.addAll(DbObject.convertLocation(segmentDbObject.getTrackLogPoints()));
			}
			break;
		case Route:
			pointList = trackLogDbObject.getPoints();
			break;
		}
		return pointList;
	}
	
	/**
	 * Ascent and descent use the same threshold; see getElevationChange for when the result is -1.
	 */
	public static double getAscent(DbObject trackObject) throws DbObjectException {
		return getElevationChange(concatSegments(trackObject), TRACKALTITUDE_SMOOTHING, true);
	}
	
	public static double getDescent(DbObject trackObject) throws DbObjectException {
		return getElevationChange(concatSegments(trackObject), TRACKALTITUDE_SMOOTHING, false);
	}
	
	/**
	 * Sums altitude steps larger than minElevationChange, counting only rises for ascent and only
	 * the size of drops otherwise; points without altitude are skipped.
	 */
	public static double getElevationChange(List<MapPosition> pointList, double minElevationChange, boolean ascent) {
		double ascentMeters = 0.0d;
		MapPosition lastStep = null;
		int pointsWithoutElevation = 0;
		for (int i=0; i<pointList.size(); i++) {
			MapPosition position = pointList.get(i);
			if (position.hasAltitude()) {
				// The first point with altitude becomes the reference.
				if (lastStep == null) lastStep = position; 
				double eleChange = position.getZ() - lastStep.getZ();
				// The reference moves only after a change beyond the threshold, so a slow climb
				// still counts once it passes it. Example, threshold 20: altitudes 100, 110, 125,
				// 130 give 25 of ascent (100 to 125), and the last 5 stays below the threshold.
				if (Math.abs(eleChange) > minElevationChange) {
					if (ascent) {
						ascentMeters += Math.max(0.0d, position.getZ() - lastStep.getZ());
					}
					else {
						ascentMeters -= Math.min(0.0d, position.getZ() - lastStep.getZ());
					}
					lastStep = position;
				}
			}
			else {
				pointsWithoutElevation++;
			}
		}
		// When more than one point in 20 lacks altitude, the result is -1 instead of the sum: with
		// 100 points, 5 missing still gives the sum, 6 give -1.
		if (pointsWithoutElevation*20 > pointList.size()) {
			ascentMeters = -1;
		}
		return ascentMeters;
	}
	
	/**
	 * Builds a new route from all of the track log's points, its attributes and its name, and
	 * reads all of them before trackLog.delete() is called.
	 */
	public static DbObject convertTrackLogToRoute(DbObject trackLog) throws DbObjectException {
		List<MapPosition> positionList = trackLog.getAllAsPoints();
		DbObject newRouteDbObject = new DbObject(DbObject.ObjectType.Route);
		newRouteDbObject.addPoints(positionList);
		newRouteDbObject.getAttributes().putAll(trackLog.getAttributes());
		newRouteDbObject.setName(trackLog.getName());
		trackLog.delete();
		return newRouteDbObject;
	}
}

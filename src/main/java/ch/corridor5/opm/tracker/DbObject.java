/*
 * Holds one stored map object (track log, route, waypoint, shape, favorite, map book and so on) in
 * memory. Its attributes, points and children are loaded lazily through DbObjectFactory and
 * written back by asynchronous tasks queued on that factory. Points live in two lists: pointList
 * mirrors what is stored, notSavedPointList collects points added since, and getMergedList joins
 * them for reading. On a TrackLog, addTrackLogPoint forwards each point to its last Segment child
 * and creates that child when there is none. Adding points or children recomputes the cached
 * bounding box, and the setters mark the object modified and stamp lastUpdate.
 */
package ch.corridor5.opm.tracker;

import android.location.Location;
import android.util.SparseArray;

import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.Log;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbObject {
	
	public enum Attribute {
			SatsInSolution, AgeOfGPSData, Vdop, Hdop, Pdop, MagneticVariation, Time, GeoidHeight,
			Comment, Description, Link, Source, StartDate, EndDate, IsVisible, IconId, 
			IconIsTranparentBG, LineColor, LineSize, LineStyle, LineHasArrow, LineTransparency, 
			FillColor, FillStyle, FillTransparency,
			Text, FontFamily, FontStyle, FontSize,
			SyncPartner, SyncId, SyncUpdate, 
			FavoriteName, FavoriteMap, FavoriteScale, FavoriteLayers, FavoritePosition, FavoriteMapScale, FavoriteOrder,
			MapName, MapScales, AreaType, AreaData, 	LatestLoad, TotalTiles
	}

	/**
	 * Each type carries a fixed numeric code, and that code is what the object keeps in its type
	 * field; get and getType map it back and return null for a code with no constant.
	 */
	public enum ObjectType {
		TrackLog	(1), //Object=Segment, Attributes, Points=Trackpoints
		Route		(2), //Object=Segment, Attributes, Points=Waypoints & Lines 
		Waypoint	(3), //Object-Attributes, Points
		Segment		(4), //Object-Attributes, Points, Children (optional)
		Triangle	(5), //Object-Attributes, Points
		Rectangle	(6), //Object-Attributes, Points
		Polygon		(7), //Object-Attributes, Points
		Ellipse		(8), //Object-Attributes, Points
		Text		(9), //Object-Attributes, Points
		Icon		(10), //Object-Attributes, Points
		Favorite	(11), //Object-Attributes
		MapBook		(12); //Object-Attributes

		/**
		 * Filled once by the static block, from code to constant; for example, 11 maps to
		 * Favorite.
		 */
		private static final SparseArray<ObjectType> lookup = new SparseArray<ObjectType>();

		static {
			for (ObjectType s : EnumSet.allOf(ObjectType.class))
				lookup.put(s.getCode(), s);
		}

		private int code;

		private ObjectType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static ObjectType get(int code) {
			return lookup.get(code);
		}

		/**
		 * True for every type except Segment, Favorite and MapBook; false for null.
		 */
		public static boolean isShape(ObjectType type) {
			return  (  TrackLog == type
					|| Route == type
					|| Waypoint == type
					|| Triangle == type
					|| Rectangle == type
					|| Polygon == type
					|| Ellipse == type
					|| Text == type
					|| Icon == type);
			
		}
	};
	
	//members and fields
	private long id = 0l;
	private int layer = 0; // order of objects
	private long lastUpdate = System.currentTimeMillis();
	/**
	 * Holds the ObjectType code; it stays 0 under the id-only constructor, and since no constant
	 * uses 0, getType returns null until setType runs.
	 */
	private int type = 0;
	private String name = "";
	private String group = "";
	private MapArea boundingBox = null; //calculated
	// all DbObject not yet saved to DB
	private boolean isNew = false;
	// is deleted from DB - but may be in cache
	private boolean isDeleted = false;
	// whether this Object was modified 
	private boolean isObjectModified = false;

	//lazy loading fields
	private long parentId = 0l;
	/**
	 * Null means not loaded yet: getAttributes, getPoints / getTrackLogPoints and getChildren
	 * fetch these from the factory on first use and cache the result.
	 */
	private Map<Attribute,Object> attributes = null;
	private List pointList = null;
	/**
	 * Points added in memory but not yet written; addPointAndSave and the saving path of
	 * addTrackLogPoint move them into pointList once appended.
	 */
	private List notSavedPointList = new ArrayList();
	private List<DbObject> children = null;

	/**
	 * Constructor for existing DbObjects.
	 * @param id
	 */
	protected DbObject(long id) {
		// Leaves type, attributes, points and children unset, so each of them is filled later by
		// setType or a lazy load.
		this.id = id;
		this.isNew = false;
		this.isDeleted = false;
	}
	
	protected DbObject(long id, ObjectType objectType) {
		// Keeps the given id but marks the object new; unlike the public constructor it leaves
		// attributes and points null, so they are still loaded lazily.
		this.id = id;
		this.isNew = true;
		this.isDeleted = false;
		type = objectType.code;
	}

	public DbObject(ObjectType objectType) {
		// Takes a fresh id from the factory and starts with empty attribute and point maps, so
		// reading them never goes to the database; children are still fetched on first access.
		this.id = DbObjectFactory.getInstance().createNewObjectId();
		this.isNew = true;
		this.isDeleted = false;
		type = objectType.code;
		this.attributes = new HashMap<Attribute,Object>();
		this.pointList = new ArrayList();
	}

	public List<DbObject> getChildren() throws DbObjectException {
		// children are loaded lazily from the db
		if (children == null) {
			// The fetched list is cached, and addChild appends to it directly, so children added
			// in memory appear here before any save.
			children = DbObjectFactory.getInstance().getChildDbObjects(this);
		}
		return children;
	}

	public long getId() {
		return id;
	}

	public int getLayer() {
		return layer;
	}

	public void setLayer(int layer) {
		// Only a real change marks the object modified, whereas setName and setGroup mark it on
		// every call.
		if (layer != this.layer) {
			this.layer = layer;
			isObjectModified = true;
			setLastUpdate(System.currentTimeMillis());
		}
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	protected void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setName(String newName) {
		name = newName;
		isObjectModified = true;
		setLastUpdate(System.currentTimeMillis());
	}

	public String getName() {
		return name;
	}

	public void setGroup(String newGroup) {
		group = newGroup;
		isObjectModified = true;
		setLastUpdate(System.currentTimeMillis());
	}

	public String getGroup() {
		return group;
	}

	public ObjectType getType() {
		return ObjectType.lookup.get(type);
	}

	protected void setType(ObjectType type) {
		this.type = type.code;
	}

	public MapArea getBoundingBox() {
		return boundingBox;
	}

	public long getParentId() {
		return parentId;
	}
	
	public void clearPoints() {
		// Empties both point lists but leaves the cached bounding box as it was.
		if (pointList == null) pointList = new ArrayList(); else pointList.clear();
		notSavedPointList.clear();
	}

	public void setPoints(List newPointList) {
		if (pointList == null) pointList = new ArrayList(); else pointList.clear();
		// The caller's list becomes the unsaved list itself and pointList is emptied, so every
		// point counts as unsaved until written.
		notSavedPointList = newPointList;
		updateCachedBoundingBox();
	}

	protected void setParentId(long id) {
		this.parentId = id;
		isObjectModified = true;
		setLastUpdate(System.currentTimeMillis());
	}
	
	public void addChild(DbObject dbObject) throws DbObjectException {
		List<DbObject> list = getChildren();
		list.add(dbObject);
		// Setting the parent id marks the child modified; nothing is written until one of the save
		// methods queues a task.
		dbObject.setParentId(this.getId());
		updateCachedBoundingBox();
	}

	protected void setBoundingBox(MapArea boundingBox) {
		// Null and equal boxes are ignored, so recomputing an unchanged box neither marks the
		// object modified nor moves lastUpdate.
		if (boundingBox != null && !boundingBox.equals(this.boundingBox)) {
			Log.i(this, "Set new bounding box:" + boundingBox);
			this.boundingBox = boundingBox;
			isObjectModified = true;
			setLastUpdate(System.currentTimeMillis());
		}
	}
	
	protected void setBoundingBoxInternal(MapArea boundingBox) {
		// Sets the box without marking the object modified or touching lastUpdate.
		this.boundingBox = boundingBox;
	}

	public Map<Attribute,Object> getAttributes(long lastLoaded) throws DbObjectException {
		// Bypasses the attributes cache and asks the factory on every call, passing lastLoaded
		// through.
		return DbObjectFactory.getInstance().loadPointAttributesInternal(this, lastLoaded);
	}
	
	public Map<Attribute,Object> getAttributes() throws DbObjectException {
		if (attributes == null) {
			attributes = DbObjectFactory.getInstance().loadAttributesInternal(this);
		}
		return attributes;
	}

	public void setAttribute(DbObject.Attribute attribute, Object value) throws DbObjectException {
		// A null value removes the key; either branch may first load the attribute map from the
		// factory.
		if (value == null)
			getAttributes().remove(attribute);
		else
			getAttributes().put(attribute, value.toString()); //always store as string
	}
	
	/**
	 * Helper method, the segments are stored as "child-DbObjects"
	 * inside each DbObject.
	 * @return List of Segment-Objects
	 * @throws DbObjectException 
	 */
	public List<DbObject> getSegments() throws DbObjectException {
		List<DbObject> children = getChildren();
		List<DbObject> segments = new ArrayList<DbObject>();
		for (DbObject dbObj : children) {
			if (dbObj.getType() == ObjectType.Segment)
				segments.add(dbObj);
		}
		return segments;
	}

	/**
	 * Does nothing while pointList is still unloaded and returns the current box in every case.
	 * For other types it takes the min and max over all merged points. For example, points at lat
	 * 47 / lon 8 and lat 46 / lon 9 give a box from lon 8, lat 46 to lon 9, lat 47; note that
	 * MapPosition takes longitude before latitude.
	 */
	private MapArea updateCachedBoundingBox() {
		if (pointList != null) {

			double bbox_minlat = Double.MAX_VALUE;
			double bbox_maxlat = -Double.MAX_VALUE;
			double bbox_minlon = Double.MAX_VALUE; 
			double bbox_maxlon = -Double.MAX_VALUE; 

			try {
				switch (getType()) {
				case TrackLog:
					MapArea resultingArea = null;
					// Starting from the existing box and merging each segment's freshly computed
					// box means a track log's box can only grow.
					if (getBoundingBox() != null) {
						resultingArea = new MapArea(boundingBox);
					}
					for (DbObject segment : getSegments()) {
						MapArea additionalArea = segment.updateCachedBoundingBox();
						if (resultingArea == null) 
							resultingArea = additionalArea;
						else
							resultingArea = MapArea.mergedAreaOf(resultingArea, additionalArea);
					}
					setBoundingBox(resultingArea);
					break;
				default:
					for (Object object : getMergedList()) {
						double latitude = 0.0;
						double longitude = 0.0;
						// Any point that is not a Location is cast to MapPosition.
						if (object instanceof Location) {
							latitude = ((Location)object).getLatitude();
							longitude = ((Location)object).getLongitude();
						} else {
							latitude = ((MapPosition)object).getWGS84Latitude();
							longitude = ((MapPosition)object).getWGS84Longitude();
						}
						bbox_minlat = Math.min(bbox_minlat, latitude);
						bbox_maxlat = Math.max(bbox_maxlat, latitude);
						bbox_minlon = Math.min(bbox_minlon, longitude);
						bbox_maxlon = Math.max(bbox_maxlon, longitude);
					}
					// With no points the min and max stay at the Double.MAX_VALUE sentinels, so a
					// box is set only when at least one point was seen.
					if (getMergedList().size() > 0) {
						setBoundingBox(new MapArea(
								new MapPosition(MapPosition.CoordinateSystem.WGS84, bbox_minlon, bbox_minlat),
								new MapPosition(MapPosition.CoordinateSystem.WGS84, bbox_maxlon, bbox_maxlat)
						));
					}									
				} // switch
			} catch (DbObjectException e) {
				Log.e(this, "Error during bounding box computation.", e);
			}
		} // points <> null
		return boundingBox;
	}

	/**
	 * @return the points
	 * @throws DbObjectException 
	 */
	public List<MapPosition> getPoints() throws DbObjectException {
		List list = null;
		// TrackLog and Segment read their track log points and convert them; other types load
		// their stored points once. Every branch returns a new list, so changing the result does
		// not change the object.
		switch (getType()) {
		case TrackLog:
			List<Location> locList = getTrackLogPoints();
			list = convertLocation(locList);
			break;
		case Segment:
			locList = getTrackLogPoints();
			list = convertLocation(locList);
			break;
		default:
			if (pointList == null) 
				pointList = DbObjectFactory.getInstance().loadAllPointsInternal(this);
			list = getMergedList();
		}
		return list;
	}

	/**
	 * @return the trackLogPoints
	 * @throws DbObjectException 
	 */
	public List<Location> getTrackLogPoints() throws DbObjectException {
		List list = null;
		// For non-track types this converts getPoints; the two methods call each other only across
		// disjoint type branches, so they never recurse into each other endlessly.
		switch (getType()) {
		case TrackLog:
		case Segment:
			if (pointList == null) {
				pointList = DbObjectFactory.getInstance().loadAllTrackLogPointsInternal(this);
			}
			list = getMergedList();
			break;
		default:
			List<MapPosition> points = getPoints();
			list = convertPosition(points);
			break;
		} 
		return list;
	}

	/*
	 * Returns list of all points added to this DbObject. In case of TrackLog a summary is
	 * done of all the segments.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<MapPosition> getAllAsPoints() throws DbObjectException {
		List<MapPosition> allPoints = null;
        // A track log with no points of its own gathers the points of all its Segment children in
        // order; any other object returns its own points.
        if (getTrackLogPoints().size() == 0) {
        	allPoints = new ArrayList<MapPosition>();
            List <DbObject> children = getSegments();
            for (DbObject child : children) {
                List<Location> childTrackPoints = child.getTrackLogPoints();
                List<MapPosition> childPoints = convertLocation(childTrackPoints);
                allPoints.addAll(childPoints);
            }
        } else {
        	allPoints = getPoints();
        }
        return allPoints;
	}

	public List<Location> getAllAsTrackLogPoints() throws DbObjectException {
		List<Location> allPoints = null;
        // Mirrors getAllAsPoints but decides on getPoints being empty and returns Locations.
        if (getPoints().size() == 0) {
        	allPoints = new ArrayList<Location>();
            List <DbObject> children = getSegments();
            for (DbObject child : children) {
                List<Location> childTrackPoints = child.getTrackLogPoints();
                allPoints.addAll(childTrackPoints);
            }
        } else {
        	List<MapPosition> points = getPoints();
        	allPoints = convertPosition(points);
        }
        return allPoints;
	}
	
	public void removeLatestPointAndSave() throws DbObjectException {
       	// Removes the newest unsaved point first; only when there is none does it drop the last
       	// stored point. It then queues a save of all points.
       	if (notSavedPointList != null && notSavedPointList.size() > 0) 
       		notSavedPointList.remove(notSavedPointList.size() - 1);
       	else if (pointList != null) 
       		pointList.remove(pointList.size() - 1);
        savePoints();
	}
	
	public void addPoint(MapPosition point) throws DbObjectException {
		// Called for its side effect of loading stored points, so both lists are present when the
		// box is recomputed.
		getPoints();
		notSavedPointList.add(point);
		updateCachedBoundingBox();
	}
	
	public void addPoints(List<MapPosition> points) throws DbObjectException {
		getPoints();
		notSavedPointList.addAll(points);
		updateCachedBoundingBox();
	}

	public void addPointAndSave(MapPosition point, Map<Attribute, Object> attributes) throws DbObjectException {
		// All pending unsaved points plus the new one are appended in a single factory call. When
		// stored points are loaded, the same points move from the unsaved list into pointList,
		// with the new point added as a copy.
		List<MapPosition> points = new ArrayList<MapPosition>();
		points.addAll(notSavedPointList);
		points.add(point);
		if (pointList != null) {
			pointList.addAll(notSavedPointList); // keep in sync
			notSavedPointList.clear(); // keep in sync
			pointList.add(new MapPosition(point)); // keep in sync
		}
		DbObjectFactory.getInstance().appendPoints(this, points);
		updateCachedBoundingBox();
		saveDbObject();
	}

	public void addTrackLogPoint(Location point, boolean save) throws DbObjectException {

		// Track log points always go to the last Segment. If there is none, a new one gets
		// StartDate set to the current time and is queued for saving before the point is added to
		// it.
		if (getType() == ObjectType.TrackLog) {
			DbObject segment;
			List<DbObject> segments = getSegments();
			if (segments.isEmpty()) {
				segment = new DbObject(ObjectType.Segment);
				addChild(segment);
				long now = System.currentTimeMillis();
				segment.setAttribute(Attribute.StartDate, now);
				segment.saveAll();
			} else
				segment = segments.get(segments.size() - 1);
			
			segment.addTrackLogPoint(point, save);
			
		} else if (getType() == ObjectType.Segment) {
			// With save, pending points and the new one are appended together and mirrored into
			// pointList if it is loaded; without save, the point only waits in the unsaved list.
			if (save) {
				List<Location> points = new ArrayList<Location>();
				points.addAll(notSavedPointList);
				points.add(point);
				notSavedPointList.clear();
				DbObjectFactory.getInstance().appendTrackLogPoints(this, points);
				if (pointList != null)
					pointList.addAll(points);
			} else {
				notSavedPointList.add(point);
				// queue a placeholder save task for the unsaved points
				DbObjectFactory.getInstance().addAsyncTask(DbObjectFactory.getInstance().new FakeSavePoints(this));
			}
		}
		// Recomputes the box for both branches and, with save, also queues a save of the object
		// record.
		updateCachedBoundingBox();
		if (save)
			saveDbObject();
	}
	
	protected void clearModified() {
		this.isObjectModified = false;
	}
	
	protected boolean isObjectModified() {
		return isObjectModified;
	}

	protected void clearNew() {
		// Clearing the new flag also clears the modified flag.
		isNew = false;
		isObjectModified = false;
	}
	
	public boolean isNew() {
		return isNew;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	/**
	 * Use after deletion in the DB
	 */
	protected void setDeleted() {
		isDeleted = true;
		isNew = false;
		isObjectModified = false;
		// The lists and children are cleared only when points were loaded.
		if (pointList != null) {
			pointList.clear();
			notSavedPointList.clear();
			if (children != null)
				this.children.clear();
		}
	}

	public void delete() throws DbObjectException {
		// Children are deleted first, recursively, and each queues its own delete task before this
		// object's task is queued.
		deleteAllChildren();
		DbObjectFactory.getInstance().addAsyncTask(DbObjectFactory.getInstance().new DeleteAll(this));
	}

	/**
	 * Each save method only queues a task on the factory; the write happens later.
	 */
	public void saveAll() {
		DbObjectFactory.getInstance().addAsyncTask(DbObjectFactory.getInstance().new SaveAll(this));
	}
	
	public void saveAllWithChildren() throws DbObjectException {
		// Queues the children's saves before this object's own save.
		List<DbObject> children = getChildren();
		for (DbObject dbObjectChild : children) 
			dbObjectChild.saveAll();
		updateCachedBoundingBox();
		saveAll();
	}
	
	public void saveDbObject() {
		DbObjectFactory.getInstance().addAsyncTask(DbObjectFactory.getInstance().new SaveObject(this));
	}
	
	public void saveAttributes() {
		DbObjectFactory.getInstance().addAsyncTask(DbObjectFactory.getInstance().new SaveAttributes(this, null));
	}
	
	public void savePoints() {
		DbObjectFactory.getInstance().addAsyncTask(DbObjectFactory.getInstance().new SaveAllPoints(this));
	}

	private void deleteAllChildren() throws DbObjectException {
		try {
			// Reads children from the factory rather than the cached list; any failure is wrapped
			// in a DbObjectException.
			List<DbObject> children = DbObjectFactory.getInstance().getChildDbObjects(this);
			for (DbObject dbObjectChild : children)
				dbObjectChild.delete();
		} catch (Exception e) {
			throw new DbObjectException(e);
		}
	}

	public static List<MapPosition> convertLocation(List<Location> locations) {
		List<MapPosition> points = new ArrayList<MapPosition>();

		for (Location l : locations) {
			MapPosition mp = new MapPosition(l); 
			points.add(mp);
		}

		return points;
	}

	public static List<Location> convertPosition(List<MapPosition> mapPositions) {
		List<Location> locations = new ArrayList<Location>();

		for (MapPosition mp : mapPositions) {
			// The resulting Location carries only longitude, latitude and, when the position has
			// one, altitude.
			Location l = new Location("");
			l.setLongitude(mp.getWGS84Longitude());
			l.setLatitude(mp.getWGS84Latitude());
			if (mp.hasAltitude())
				l.setAltitude(mp.getWGS84Altitude());
			locations.add(l);
		}

		return locations;
	}

	public String getAttributeValue(ch.corridor5.opm.tracker.DbObject.Attribute attribute, Object defaultValue) {
		String value = null;
		try {
			value = DbObject.getAttributeValue(getAttributes(), attribute, defaultValue);
		} catch (DbObjectException e) {
			// If loading the attributes fails, the default's string form is returned instead.
			value = defaultValue == null ? null : defaultValue.toString();
		}
		return value;
	}
	
	public static String getAttributeValue(Map<DbObject.Attribute, Object> attributes, ch.corridor5.opm.tracker.DbObject.Attribute attribute, Object defaultValue) {
		String value = null;
		
		Object object = attributes.get(attribute);
		// Returns the stored value's string form, otherwise the default's, or null when both are
		// null.
		value = object==null ? (defaultValue==null ? null : defaultValue.toString()) : object.toString();
		return value;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("dbObject id=");
		// Any exception is swallowed and leaves a truncated string; getAllAsPoints here can
		// trigger lazy loading of points and children.
		try {
			buffer.append(getId());
			buffer.append(", name=");
			buffer.append(getName());
			buffer.append(", group=");
			buffer.append(getGroup());
			buffer.append(", type=");
			buffer.append(getType().name());
			buffer.append(", parentId=");
			buffer.append(getParentId());
			buffer.append(", numPoints=");
			buffer.append(getAllAsPoints().size());
			buffer.append(", bbox=");
			if (getBoundingBox() != null)
				buffer.append(getBoundingBox());
			else
				buffer.append("null");
			if (attributes != null) {
				buffer.append(", attributes=");
				buffer.append(attributes.toString());
			}
		} catch (Exception ex) {
			//ignore
		}
		return buffer.toString();
	}

	private List getMergedList() {
		List mergedList = new ArrayList();
		if (pointList != null)
			mergedList.addAll(pointList);
		if (notSavedPointList != null)
			mergedList.addAll(notSavedPointList);
		return mergedList;
	}
	
	@Override
	/**
	 * Compare DbObject, either by ID or recursively.
	 * @param Object The other Object, expacted to be instance of DbObject
	 * @return
	 */
	public boolean equals (Object o) {
		// Equality is delegated to compareTo and therefore includes the deep comparison; hashCode
		// is constant to match.
		return o instanceof DbObject && compareTo(o) == 0;
	}

	@Override
	public int hashCode() {
		// Objects with different ids can still be equal by deep comparison, so the hash is the
		// same for all instances.
		return 0;
	}

	@SuppressWarnings("unchecked")
	public int compareTo (Object o) {
		// A non-DbObject argument fails this cast before the try block. The result is 0 for the
		// same id or for equal attributes, children, points and track points. Every other case,
		// including null or a load failure, gives 1, so the value signals equality only and never
		// a negative ordering.
		DbObject dbObject = (DbObject)o;
		int result = 1;
		
		try {
			if (dbObject != null) {
				if (dbObject.getId() == this.getId()) { //short-cut
					result = 0;
				} else { // now the fun begins ...
					if (getAttributes().equals(dbObject.getAttributes())
							&& getChildren().equals(dbObject.getChildren())
							&& getAllAsPoints().equals(dbObject.getAllAsPoints())
							&& getAllAsTrackLogPoints().equals(dbObject.getAllAsTrackLogPoints())
							) {
						result = 0;
					}
				}
			}
		} catch (Exception e) {
			Log.e(this, "Error during comparison of DbObjects:", e);
		}
		return result;
	}


}

/*
 * Persists map objects in an SQLite file: each has one Object row, its attributes sit in Attribute
 * rows, and its coordinates are packed up to 1,000 per blob row in Points. For TrackLog and
 * Segment objects, per-location GPS data goes into matching TrackLog rows. Reads run on the
 * caller's thread and pass through readCache, so every caller gets one shared instance per id, and
 * in-memory state (including the deleted flag) overrides the stored row. Most writes are queued as
 * PendingUpdate tasks in writeCacheList and run in queue order by a single worker thread started
 * with the singleton. Task constructors fire the early listener event on the caller's thread, and
 * execute fires the post event after the database write. The bulk update and delete methods and
 * clearDatabase skip the queue and write directly on the calling thread.
 */
package ch.corridor5.opm.tracker;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.os.Bundle;

import ch.corridor5.opm.db.AbstractDbFactory;
import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.DbObject.Attribute;
import ch.corridor5.opm.utilities.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DbObjectFactory extends AbstractDbFactory implements Runnable {

	/**
	 * Opened as getDatabaseDirectory() joined directly to this name, both in createDatabase and
	 * upgradeDatabase, so the directory string has to end with a separator.
	 */
	private static final String DBFILENAME = "tracks.db";
	/**
	 * Shared by all id generation; supplies the 0..99 low digits in createNewObjectId.
	 */
	private static Random rnd = new Random();
	/**
	 * Last id handed out; only read and written inside the synchronized createNewObjectId.
	 */
	private long lastObjectId = 0;
	/**
	 * Points per blob row. A Points blob holds 12 bytes per point (three floats) and a TrackLog
	 * blob 24 (a long time, three floats and an int satellite count), so full rows are 12,000 and
	 * 24,000 bytes. The append methods find the open row as pointCount / 1000.
	 */
	public static final int MAXPOINTS_PER_ROW = 1000;
	/**
	 * The attributes that have their own column in the Attribute table; all others are stored as
	 * JSON in the data column. bulkUpdateAttributes only sets these, writing each enum constant's
	 * name() as the column name, except IconIsTranparentBG, whose column is iconIsTransparentBG.
	 */
	private List<DbObject.Attribute> validBulkAttrList = new ArrayList<DbObject.Attribute>();
	/**
	 * Checked by run() to leave its loop; while it is false the worker waits for new tasks
	 * indefinitely.
	 */
	private boolean terminateSignal = false;
	/**
	 * Every object read from the database or queued as new, keyed by id. Readers hand out these
	 * instances, not fresh copies, so in-memory edits and the deleted flag win over the stored
	 * row. Entries leave only through deleteFromCache and clearDatabase.
	 */
	private Map<Long, DbObject> readCache = new Hashtable<Long, DbObject>();
	/**
	 * FIFO of queued writes: appended by addAsyncTask, drained from index 0 by run(). Synchronized,
	 * because callers on other threads (an import's thread) append while the worker removes.
	 */
	private List<PendingUpdate> writeCacheList = Collections.synchronizedList(new ArrayList<PendingUpdate>());
	/**
	 * Copy-on-write, so the trigger methods can iterate while other threads register or unregister
	 * listeners.
	 */
	private List<DbObjectChangeListener> listenerList = new CopyOnWriteArrayList<DbObjectChangeListener>();

	/**
	 * The holder class is initialised on the first getInstance call, so the database check and the
	 * worker thread start lazily and only once.
	 */
	private static class SingletonHolder {
		private static final DbObjectFactory instance = new DbObjectFactory();
	}

	public static DbObjectFactory getInstance() {
		return SingletonHolder.instance;
	}

	private DbObjectFactory() {
		// A fresh install gets the full schema; otherwise upgradeDatabase only checks for the Data
		// table.
		if (!isInstalled()) {
			createDatabase();
		} else {
			upgradeDatabase();
		}
		// The same eight attributes that insertAttributesInternal writes to their own columns
		// rather than to JSON.
		validBulkAttrList.add(Attribute.IsVisible);
		validBulkAttrList.add(Attribute.LineColor);
		validBulkAttrList.add(Attribute.LineHasArrow);
		validBulkAttrList.add(Attribute.LineSize);
		validBulkAttrList.add(Attribute.LineStyle);
		validBulkAttrList.add(Attribute.LineTransparency);
		validBulkAttrList.add(Attribute.IconId);
		validBulkAttrList.add(Attribute.IconIsTranparentBG);
		// Started last, after the list is filled: the one worker thread that drains writeCacheList
		// until terminateSignal is set.
		new Thread(this, "DbObjectFactory Thread").start();
	}

	/**
	 * Creates the initial SQLite database file.
	 */
	private void createDatabase() {
		SQLiteDatabase db = null;
		try {
			// mkdirs creates missing parent directories and simply returns false when the
			// directory already exists.
			new File(getDatabaseDirectory()).mkdirs();
			db = SQLiteDatabase.openOrCreateDatabase(getDatabaseDirectory()
					+ getDatabaseFilename(), null);
			// A NULL sequence_nr marks the object-level attribute row; rows with a number belong
			// to that sequence. The eight named columns hold the common style attributes as text,
			// and data holds the rest as a JSON object.
			db.execSQL("CREATE TABLE Attribute (fkObjectId INTEGER, sequence_nr INTEGER, iconId VARCHAR, iconIsTransparentBG VARCHAR, lineColor VARCHAR, lineSize VARCHAR, lineStyle VARCHAR, lineHasArrow VARCHAR, lineTransparency VARCHAR, isVisible VARCHAR, data VARCHAR)");
			// In this class, Data is only created, probed by upgradeDatabase and emptied by
			// clearDatabase.
			db.execSQL("CREATE TABLE Data (fkObjectId INTEGER, type INTEGER, binarydata BLOB)");
			// The bbox columns hold the minimum (1) and maximum (2) corner. Insert and update
			// write them normalised, so the area queries can compare lon1/lat1 against upper
			// bounds and lon2/lat2 against lower ones.
			db.execSQL("CREATE TABLE Object (id INTEGER, parentId INTEGER, type INTEGER, layer INTEGER, name VARCHAR, grp VARCHAR, lastUpdate INTEGER, bbox_wgs84_lat1 DOUBLE, bbox_wgs84_lon1 DOUBLE, bbox_wgs84_lat2 DOUBLE, bbox_wgs84_lon2 DOUBLE)");
			// Points and TrackLog rows are paired by fkObjectId and sequence_nr, and each row
			// carries up to MAXPOINTS_PER_ROW packed entries.
			db.execSQL("CREATE TABLE Points (fkObjectId INTEGER, sequence_nr INTEGER, pointData BLOB)");
			db.execSQL("CREATE TABLE TrackLog (fkObjectId INTEGER, sequence_nr INTEGER, gpsLogData BLOB)");
			db.execSQL("CREATE TABLE WorkoutLog (fkObjectId INTEGER, sequence_nr INTEGER, workoutLogData BLOB)");

			// The unique id index makes a second insert of the same id fail in
			// insertObjectInternal.
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS IDX_Object_id ON Object(id)");
			db.execSQL("CREATE INDEX IF NOT EXISTS IDX_Object_parentid ON Object(parentid)");
			db.execSQL("CREATE INDEX IF NOT EXISTS IDX_Object_type ON Object(type)");
			db.execSQL("CREATE INDEX IF NOT EXISTS IDX_Object_name ON Object(name)");
			db.execSQL("CREATE INDEX IF NOT EXISTS IDX_Object_grp ON Object(grp)");

			db.execSQL("CREATE INDEX IF NOT EXISTS IDX_Attribute_id ON Attribute(fkObjectId)");
			db.execSQL("CREATE INDEX IF NOT EXISTS IDX_Attribute_sequence_nr ON Attribute(sequence_nr)");

			db.execSQL("CREATE INDEX IF NOT EXISTS IDX_Points_id ON Points(fkObjectId)");
			db.execSQL("CREATE INDEX IF NOT EXISTS IDX_Points_sequence_nr ON Points(sequence_nr)");

			db.execSQL("CREATE INDEX IF NOT EXISTS IDX_TrackLog_id ON TrackLog(fkObjectId)");

			db.execSQL("CREATE INDEX IF NOT EXISTS IDX_WorkoutLog_id ON WorkoutLog(fkObjectId)");

			db.execSQL("CREATE INDEX IF NOT EXISTS IDX_Data_id ON Data(fkObjectId)");

		} catch (Exception e) {
			// The failure is only logged; the constructor carries on and the worker thread still
			// starts.
			Log.e(this, "Could not create tracks database:", e);
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Upgrades the database to the latest schema.
	 * Does not consider incremental updates!
	 */
	private void upgradeDatabase() {
		SQLiteDatabase db = null;
		try{
			db = SQLiteDatabase.openOrCreateDatabase(getDatabaseDirectory()+ getDatabaseFilename(), null);
			// Whether the Data table exists is the only schema test made.
			Cursor resultSet = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='Data'", new String[]{});
			boolean isTableExisting=resultSet.moveToNext();
			resultSet.close();
			// Closed and nulled before any rebuild, so no handle stays open on the file while it
			// is deleted and recreated, and the finally block does not close it a second time.
			db.close();
			db=null;
			if (!isTableExisting) {
				// Data table missing: recreate the whole database
				deleteDatabase();
				createDatabase();
			}
		} catch (Exception e) {
			Log.e(this, "Could not upgrade track database:", e);
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	public String getDatabaseName() {
		return "tracks-db.ch";
	}

	public String getDatabaseFilename() {
		return DBFILENAME;
	}

	public void registerListener(DbObjectChangeListener listener) {
		// The contains check keeps one listener from being called twice per event.
		if (!listenerList.contains(listener)) {
			listenerList.add(listener);
		}
	}

	public void unregisterListener(DbObjectChangeListener listener) {
		listenerList.remove(listener);
	}

	/**
	 * Current milliseconds times 100 plus 0..99, so ids grow with creation time: at 1,000,000 ms
	 * the id lies in 100,000,000..100,000,099. Each id is greater than the one made before it, so
	 * ids made in the same millisecond do not clash.
	 */
	protected synchronized long createNewObjectId() {
		// Math.max keeps the sequence rising even when the clock steps back or two calls fall in
		// one millisecond. After id 100,000,050, a clock value giving 100,000,020 yields
		// 100,000,051.
		lastObjectId = Math.max(lastObjectId + 1, System.currentTimeMillis() * 100 + rnd.nextInt(100));
		return lastObjectId;
	}

	public boolean hasChildDbObjects(DbObject dbObject)
			throws DbObjectException {
		// Loads and caches every child only to test the count; a cached child marked deleted is
		// not counted.
		List<DbObject> childList = getDbObjects("parentId = " + dbObject.getId(), new String[] {}, "id ASC", -1, -1);
		return childList.size() > 0;
	}

	public List<DbObject> getChildDbObjects(DbObject dbObject)
			throws DbObjectException {
		return getDbObjects("parentId = " + dbObject.getId(), new String[] {},
				"id ASC", -1, -1);
	}

	public List<DbObject> getDbObjects(MapArea mapArea)
	throws DbObjectException {
		StringBuilder stringBuilder = new StringBuilder();
		// Sorting the two corners into min and max lets callers pass them in either order.
		double minX = Math.min(mapArea.get(0).getWGS84Longitude(),mapArea.get(1).getWGS84Longitude());
		double maxX = Math.max(mapArea.get(0).getWGS84Longitude(),mapArea.get(1).getWGS84Longitude());
		double minY = Math.min(mapArea.get(0).getWGS84Latitude(),mapArea.get(1).getWGS84Latitude());
		double maxY = Math.max(mapArea.get(0).getWGS84Latitude(),mapArea.get(1).getWGS84Latitude());

		// An object's longitude span matches when it straddles minX, straddles maxX, or lies
		// strictly between them; latitude is tested the same way, and both must hold. For an area
		// of lon 7..8, a box of 6..7.5 straddles 7, a box of 7.2..7.8 lies inside, and a box of
		// 9..10 fails all three.
		stringBuilder.append("(");
		stringBuilder.append("(bbox_wgs84_lon1 < ");
		stringBuilder.append(minX);
		stringBuilder.append(" AND bbox_wgs84_lon2 > ");
		stringBuilder.append(minX);
		stringBuilder.append(") ");
		stringBuilder.append("OR (bbox_wgs84_lon1 < ");
		stringBuilder.append(maxX);
		stringBuilder.append(" AND bbox_wgs84_lon2 > ");
		stringBuilder.append(maxX);
		stringBuilder.append(") OR (bbox_wgs84_lon1 > ");
		stringBuilder.append(minX);
		stringBuilder.append(" AND bbox_wgs84_lon2 < ");
		stringBuilder.append(maxX);
		stringBuilder.append(")) AND (");
		stringBuilder.append("(bbox_wgs84_lat1 < ");
		stringBuilder.append(minY);
		stringBuilder.append(" AND bbox_wgs84_lat2 > ");
		stringBuilder.append(minY);
		stringBuilder.append(") ");
		stringBuilder.append("OR (bbox_wgs84_lat1 < ");
		stringBuilder.append(maxY);
		stringBuilder.append(" AND bbox_wgs84_lat2 > ");
		stringBuilder.append(maxY);
		stringBuilder.append(") OR (bbox_wgs84_lat1 > ");
		stringBuilder.append(minY);
		stringBuilder.append(" AND bbox_wgs84_lat2 < ");
		stringBuilder.append(maxY);
		stringBuilder.append("))");
		// No root filter and no ordering: children inside the area are returned too, and cached
		// new objects whose insert is still queued are not.
		return getDbObjects(stringBuilder.toString(),new String[]{}, null, -1,-1);
	}

	/**
	 * This method can be called for objects in the cache and resets the internal coordinate system of the loaded dbobject points to
	 * the current coordinate system, regardless what was saved in the database.
	 */
	public void switchCoordinateSystem()
	{
		// Iterates a snapshot, so objects put into readCache meanwhile do not disturb the loop.
		Map<Long, DbObject> copiedMap = new HashMap<Long, DbObject>(readCache);
		for (DbObject dbObject : copiedMap.values()) {
			try{
				for (MapPosition position : dbObject.getPoints()) {
					position.resetCoordinateSystem();
				}
			}catch (Exception e) {
				Log.i(this, "Error during resetting dbobject points.", e);
			}
		}
	}
	
	public List<DbObject> getDbObjects() throws DbObjectException {
		// An empty selection gives a query with no WHERE clause, so every Object row with a known
		// type is listed.
		return getDbObjects("", new String[] {}, "id ASC", -1, -1);
	}

	public List<DbObject> getRootDbObjects() throws DbObjectException {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("parentId = 0");
		List<DbObject> rootDbObjectList = getDbObjects(stringBuilder
				.toString(), new String[] {}, "id ASC", -1, -1);
		// A snapshot of the cache minus the objects already found, so nothing is listed twice.
		// What remains is searched for roots that exist only in memory, such as new objects whose
		// insert is still queued.
		Map<Long, DbObject> copiedMap = new HashMap<Long, DbObject>(readCache);
		for (DbObject dbObject : rootDbObjectList) {
			copiedMap.remove(dbObject.getId());
		}
		for (DbObject dbObject : copiedMap.values()) {
			// parentId 0 marks a root, the same test as the SQL condition above.
			if (!dbObject.isDeleted() && dbObject.getParentId() == 0L) {
				rootDbObjectList.add(dbObject);
			}
		}
		return rootDbObjectList;
	}

	/**
	 * The SQL uses a plain overlap test with strict bounds: box.lon1 < maxX and box.lon2 > minX,
	 * the same for latitude. For lon 7..8, a box 7.9..9 matches. Cache-only objects are added when
	 * they are not deleted, have parent 0, are of a shape type and have a bounding box that
	 * intersects the area.
	 */
	public List<DbObject> getRootDbObjects(MapArea mapArea)
			throws DbObjectException {
		List<DbObject> rootDbObjectList = getDbObjects("parentId = 0"
				+ " AND bbox_wgs84_lon1 < "
				+ Math.max(mapArea.get(0).getWGS84Longitude(), mapArea.get(1)
						.getWGS84Longitude())
				+ " AND bbox_wgs84_lon2 > "
				+ Math.min(mapArea.get(0).getWGS84Longitude(), mapArea.get(1)
						.getWGS84Longitude())
				+ " AND bbox_wgs84_lat1 < "
				+ Math.max(mapArea.get(0).getWGS84Latitude(), mapArea.get(1)
						.getWGS84Latitude())
				+ " AND bbox_wgs84_lat2 > "
				+ Math.min(mapArea.get(0).getWGS84Latitude(), mapArea.get(1)
						.getWGS84Latitude()), new String[] {}, "id ASC", -1,
				-1);
		// Same merge as getRootDbObjects(): the cache snapshot minus the found ids supplies
		// objects not yet in the table.
		Map<Long, DbObject> copiedMap = new HashMap<Long, DbObject>(readCache);
		for (DbObject dbObject : rootDbObjectList) {
			copiedMap.remove(dbObject.getId());
		}
		for (DbObject dbObject : copiedMap.values()) {
			// The shape-type and bounding-box checks take the place of the SQL range test, which
			// these in-memory objects never went through.
			if (!dbObject.isDeleted()
					&& dbObject.getParentId() == 0L
					&& DbObject.ObjectType.isShape(dbObject.getType())
					&& dbObject.getBoundingBox() != null
					&& dbObject.getBoundingBox().intersects(mapArea)) {
				rootDbObjectList.add(dbObject);
			}
		}
		return rootDbObjectList;
	}

	public List<DbObject> getDbObjects(long timestamp) throws DbObjectException {
		StringBuilder stringBuilder = new StringBuilder();
		// Strictly older than timestamp, newest first.
		stringBuilder.append("lastUpdate < ?");
		return getDbObjects(stringBuilder.toString(), new String[] { Long
				.toString(timestamp) }, "lastUpdate DESC", -1, -1);
	}

	public List<DbObject> getDbObjects(DbObject.ObjectType objectType)
			throws DbObjectException {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("type = ?");
		// The type code is bound as text and compared against the INTEGER type column.
		return getDbObjects(stringBuilder.toString(), new String[] { Integer
				.toString(objectType.getCode()) }, "name ASC", -1, -1);
	}

	public List<DbObject> getDbObjects(DbObject.ObjectType objectType,
			int offset, int limit) throws DbObjectException {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("type = ?");
		// offset and limit page through the objects of this type in name order.
		return getDbObjects(stringBuilder.toString(), new String[] { Integer
				.toString(objectType.getCode()) }, "name ASC", offset, limit);
	}

	public int getDbObjectsCount(DbObject.ObjectType objectType)
			throws DbObjectException {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("type = ?");
		return getDbObjectsCount(stringBuilder.toString(), new String[] { Integer
				.toString(objectType.getCode()) });
	}
	
	public int getDbObjectsCount(String selection, String[] values) throws DbObjectException {
		Cursor resultSet = null;
		SQLiteDatabase database = null;
		try {
			database = getDatabase(1);
			resultSet = database.query("Object", new String[] { "COUNT(*)" },
					selection, values, null, null, null);
			if (!resultSet.moveToNext()) {
				return 0;
			}
			// COUNT(*) yields one row even when nothing matches, so this reads the count, 0 in
			// that case.
			return resultSet.getInt(0);
		} catch (Exception e) {
			// Unlike getDbObjects, failures here reach the caller as DbObjectException.
			throw new DbObjectException(e);
		} finally {
			if (resultSet != null) {
				resultSet.close();
			}
			close(database);
		}
	}

	public List<DbObject> getDbObjects(String selection, String[] values,
			String orderBy, int offset, int limit) throws DbObjectException {
		SQLiteDatabase database = null;
		// Paging is applied only when both offset and limit are 0 or more, and it is appended to
		// the ORDER BY text. For example, "name ASC LIMIT 20, 10" skips 20 rows and returns the
		// next 10.
		if (offset > -1 && limit > -1) {
			if (orderBy == null || orderBy.length() == 0) {
				orderBy = "LIMIT " + offset + ", " + limit;
			} else {
				orderBy = orderBy + " LIMIT " + offset + ", " + limit;
			}
		}
		List<DbObject> dbObjectList = new ArrayList<DbObject>();
		try {
			database = getDatabase(SQLiteDatabase.OPEN_READONLY);
			Cursor resultSet = database.query("Object", new String[] { "id",
					"type", "layer", "name", "grp", "lastUpdate",
					"bbox_wgs84_lon1", "bbox_wgs84_lat1", "bbox_wgs84_lon2",
					"bbox_wgs84_lat2", "parentId" }, selection, values, null,
					null, orderBy);
			while (resultSet.moveToNext()) {
				// Rows whose type code has no ObjectType are skipped entirely.
				if (DbObject.ObjectType.get(resultSet.getInt(1)) != null) {
					// A cached instance is used instead of the row's values; this keeps unsaved
					// edits and shares one object per id.
					DbObject dbObject = readCache.get(resultSet.getLong(0));
					if (dbObject == null) {
						dbObject = new DbObject(resultSet.getLong(0));
						dbObject.setLastUpdate(resultSet.getLong(5));
						dbObject.setLayer(resultSet.getInt(2));
						dbObject.setName(resultSet.getString(3));
						dbObject.setGroup(resultSet.getString(4));
						dbObject.setType(DbObject.ObjectType.get(resultSet
								.getInt(1)));
						// A bounding box is built only when all four corner columns are set.
						// Otherwise the object has none, and neither the SQL range tests nor the
						// in-memory intersection in getRootDbObjects can match it.
						if (!resultSet.isNull(6) && !resultSet.isNull(7)
								&& !resultSet.isNull(8) && !resultSet.isNull(9)) {
							MapPosition position1 = new MapPosition(
									MapPosition.CoordinateSystem.WGS84,
									resultSet.getDouble(6), resultSet
											.getDouble(7));
							MapPosition position2 = new MapPosition(
									MapPosition.CoordinateSystem.WGS84,
									resultSet.getDouble(8), resultSet
											.getDouble(9));
							dbObject.setBoundingBoxInternal(new MapArea(
									position1, position2));
						} else {
							dbObject.setBoundingBoxInternal(null);
						}
						// A NULL parentId is read as 0, the root marker used by getRootDbObjects.
						if (!resultSet.isNull(10)) {
							dbObject.setParentId(resultSet.getLong(10));
						} else {
							dbObject.setParentId(0);
						}
						// Values just copied from the row are not edits, so the modified flag is
						// reset before caching.
						dbObject.clearModified();
						readCache.put(dbObject.getId(), dbObject);
						dbObjectList.add(dbObject);
					} else {
						// Cached objects marked deleted are hidden even while their row still
						// exists, since their delete may still be waiting in the queue.
						if (!dbObject.isDeleted()) {
							dbObjectList.add(dbObject);
						}
					}
				}
			}
			resultSet.close();
		} catch (Exception e) {
			// Errors are logged, not thrown, so the caller gets whatever objects were read before
			// the failure.
			Log.e(this, "Could not read db objects:", e);
		} finally {
			close(database);
		}
		return dbObjectList;
	}

	public DbObject getDbObject(long dbObjectId) throws DbObjectException {
		DbObject dbObject = null;
		SQLiteDatabase database = null;
		// A cache hit skips the query. A cached object marked deleted counts as missing, even if
		// its row is still stored.
		dbObject = readCache.get(dbObjectId);
		if (dbObject != null) {
			if (dbObject.isDeleted()) {
				throw new DbObjectNotFoundException();
			}
		} else {
			try {
				database = getDatabase(SQLiteDatabase.OPEN_READONLY);
				Cursor resultSet = database.query("Object", new String[] { "id",
						"type", "layer", "name", "grp", "lastUpdate",
						"bbox_wgs84_lon1", "bbox_wgs84_lat1", "bbox_wgs84_lon2",
						"bbox_wgs84_lat2", "parentId" }, "id = ?",
						new String[] { Long.toString(dbObjectId) }, null, null,
						null);
				// No row has this id, so the cursor is closed before signalling not found.
				if (!resultSet.moveToNext()) {
					resultSet.close();
					throw new DbObjectNotFoundException();
				}
				if (DbObject.ObjectType.get(resultSet.getInt(1)) != null) {
					dbObject = new DbObject(resultSet.getLong(0));
					dbObject.setLastUpdate(resultSet.getLong(5));
					dbObject.setLayer(resultSet.getInt(2));
					dbObject.setName(resultSet.getString(3));
					dbObject.setGroup(resultSet.getString(4));
					dbObject.setType(DbObject.ObjectType
							.get(resultSet.getInt(1)));
					if (!resultSet.isNull(6) && !resultSet.isNull(7)
							&& !resultSet.isNull(8) && !resultSet.isNull(9)) {
						MapPosition position1 = new MapPosition(
								MapPosition.CoordinateSystem.WGS84, resultSet
										.getDouble(6), resultSet.getDouble(7));
						MapPosition position2 = new MapPosition(
								MapPosition.CoordinateSystem.WGS84, resultSet
										.getDouble(8), resultSet.getDouble(9));
						dbObject.setBoundingBoxInternal(new MapArea(
								position1, position2));
					} else {
						dbObject.setBoundingBoxInternal(null);
					}
					if (!resultSet.isNull(10)) {
						dbObject.setParentId(resultSet.getLong(10));
					} else {
						dbObject.setParentId(0);
					}
					dbObject.clearModified();
				}
				resultSet.close();
				// Cached, so later lookups of this id return the same instance.
				readCache.put(dbObject.getId(), dbObject);
			} finally {
				// There is no catch block, so query errors propagate as they are, while the handle
				// is still closed.
				close(database);
			}
		}
		return dbObject;
	}

	public void appendTrackLogPoints(DbObject dbObject,
			List<Location> locationList) {
		// Queued: the points reach the database when the worker runs the task, while OnChange
		// fires now for stored objects.
		addAsyncTask(new AppendTrkLogPoints(dbObject, locationList));
	}

	private long appendTrackLogPointsInternal(DbObject dbObject,
			List<Location> locationList, int oldSize) throws DbObjectException {
		SQLiteDatabase database = null;
		// Index of the row holding point number oldSize, the last and partly filled row. For
		// example, 2,500 existing points give row 2 with 500 points in it.
		Long sequenceNr = new Long(oldSize / MAXPOINTS_PER_ROW);
		try {
			database = getDatabase(SQLiteDatabase.OPEN_READWRITE);
			// Both the open Points row and its TrackLog twin are read back, so new entries are
			// appended after the existing ones.
			Cursor resultSetPoints = database.query("Points",
					new String[] { "pointData" },
					"fkObjectId = ? AND sequence_nr = ?", new String[] {
							Long.toString(dbObject.getId()),
							Long.toString(sequenceNr) }, null, null,
					"sequence_nr ASC");
			Cursor resultSetTrackLogPoints = database.query("TrackLog",
					new String[] { "gpsLogData" },
					"fkObjectId = ? AND sequence_nr = ?", new String[] {
							Long.toString(dbObject.getId()),
							Long.toString(sequenceNr) }, null, null,
					"sequence_nr ASC");
			ByteArrayOutputStream boutPoints = new ByteArrayOutputStream();
			DataOutputStream doutPoints = new DataOutputStream(boutPoints);
			ByteArrayOutputStream boutTrackLog = new ByteArrayOutputStream();
			DataOutputStream doutTrackLog = new DataOutputStream(boutTrackLog);
			// Rows exist only when the open row already has points. At an exact multiple such as
			// 3,000, row 3 is absent and both buffers start empty.
			if (resultSetPoints.moveToNext()) {
				resultSetTrackLogPoints.moveToNext();
				doutPoints.write(resultSetPoints.getBlob(0));
				doutTrackLog.write(resultSetTrackLogPoints.getBlob(0));
			}
			resultSetPoints.close();
			resultSetTrackLogPoints.close();
			// The reloaded rows are deleted here and written again whole further down, old and new
			// entries together.
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("DELETE FROM Points WHERE fkObjectId=");
			stringBuilder.append(dbObject.getId());
			stringBuilder.append(" AND sequence_nr = ");
			stringBuilder.append(sequenceNr);
			database.execSQL(stringBuilder.toString());
			stringBuilder = new StringBuilder();
			stringBuilder.append("DELETE FROM TrackLog WHERE fkObjectId=");
			stringBuilder.append(dbObject.getId());
			stringBuilder.append(" AND sequence_nr = ");
			stringBuilder.append(sequenceNr);
			database.execSQL(stringBuilder.toString());
			// counter must equal the number of points already in the reloaded row so that each row
			// is closed at exactly 1000 points: the point count before the append modulo 1000.
			int counter = oldSize % MAXPOINTS_PER_ROW;
			SQLiteStatement statementPoints = database
					.compileStatement("INSERT INTO Points(fkObjectId, sequence_nr, pointData) VALUES(?, ?, ?)");
			SQLiteStatement statementTrackLog = database
					.compileStatement("INSERT INTO TrackLog(fkObjectId, sequence_nr, gpsLogData) VALUES(?, ?, ?)");
			// Each location adds 12 bytes to the Points buffer and 24 to the TrackLog buffer.
			// Absent values are stored as NaN (or -1 satellites), so loadAllTrackLogPointsInternal
			// can leave them unset.
			for (Location location : locationList) {
				doutPoints.writeFloat((float) location.getLongitude());
				doutPoints.writeFloat((float) location.getLatitude());
				if (location.hasAltitude()) {
					doutPoints.writeFloat((float) location.getAltitude());
				} else {
					doutPoints.writeFloat(Float.NaN);
				}
				doutTrackLog.writeLong(location.getTime());
				if (location.hasAccuracy()) {
					doutTrackLog.writeFloat(location.getAccuracy());
				} else {
					doutTrackLog.writeFloat(Float.NaN);
				}
				if (location.hasBearing()) {
					doutTrackLog.writeFloat(location.getBearing());
				} else {
					doutTrackLog.writeFloat(Float.NaN);
				}
				if (location.hasSpeed()) {
					doutTrackLog.writeFloat(location.getSpeed());
				} else {
					doutTrackLog.writeFloat(Float.NaN);
				}
				// The satellite count is taken from the extras Bundle only when present; -1 marks
				// it as unknown.
				if (location.getExtras() != null
						&& location.getExtras().get("satellites") != null) {
					doutTrackLog.writeInt(location.getExtras().getInt(
							"satellites"));
				} else {
					doutTrackLog.writeInt(-1);
				}
				// The row is full: both buffers are flushed under the same sequence number, which
				// is advanced on the second bind so the Points and TrackLog rows stay paired.
				if (++counter == MAXPOINTS_PER_ROW) {
					statementPoints.bindLong(1, dbObject.getId());
					statementPoints.bindLong(2, sequenceNr);
					statementPoints.bindBlob(3, boutPoints.toByteArray());
					statementPoints.execute();
					doutPoints.close();
					boutPoints = new ByteArrayOutputStream();
					doutPoints = new DataOutputStream(boutPoints);
					statementTrackLog.bindLong(1, dbObject.getId());
					statementTrackLog.bindLong(2, sequenceNr++);
					statementTrackLog.bindBlob(3, boutTrackLog.toByteArray());
					statementTrackLog.execute();
					doutTrackLog.close();
					boutTrackLog = new ByteArrayOutputStream();
					doutTrackLog = new DataOutputStream(boutTrackLog);
					counter = 0;
				}
			}
			// A partly filled last row is written under the current number; this also restores the
			// reloaded row when the list was empty.
			if (counter > 0) {
				statementPoints.bindLong(1, dbObject.getId());
				statementPoints.bindLong(2, sequenceNr);
				statementPoints.bindBlob(3, boutPoints.toByteArray());
				statementPoints.execute();
				statementTrackLog.bindLong(1, dbObject.getId());
				statementTrackLog.bindLong(2, sequenceNr);
				statementTrackLog.bindBlob(3, boutTrackLog.toByteArray());
				statementTrackLog.execute();
			}
			boutPoints.close();
			doutPoints.close();
			statementPoints.close();
			boutTrackLog.close();
			doutTrackLog.close();
			statementTrackLog.close();
		} catch (Exception e) {
			// Wrapped with the object; the worker that runs the task only logs it.
			throw new DbObjectException(e, dbObject);
		} finally {
			close(database);
		}
		// Number of the last row touched; the queued tasks ignore it.
		return sequenceNr;
	}

	public void appendPoints(DbObject dbObject, List<MapPosition> positionList) {
		// Queued like appendTrackLogPoints, but only Points rows are written.
		addAsyncTask(new AppendPoints(dbObject, positionList));
	}

	private long appendPointsInternal(DbObject dbObject,
			List<MapPosition> positionList, int oldSize) throws DbObjectException {
		SQLiteDatabase database = null;
		// Same row arithmetic as the track log append: oldSize / 1000 picks the open row and
		// oldSize % 1000 gives how full it is.
		Long sequenceNr = new Long(oldSize / MAXPOINTS_PER_ROW);
		try {
			database = getDatabase(SQLiteDatabase.OPEN_READWRITE);
			Cursor resultSetPoints = database.query("Points",
					new String[] { "pointData" },
					"fkObjectId = ? AND sequence_nr = ?", new String[] {
							Long.toString(dbObject.getId()),
							Long.toString(sequenceNr) }, null, null,
					"sequence_nr ASC");
			ByteArrayOutputStream boutPoints = new ByteArrayOutputStream();
			DataOutputStream doutPoints = new DataOutputStream(boutPoints);
			// The open row's existing points go into the buffer first, and the new ones follow.
			if (resultSetPoints.moveToNext()) {
				doutPoints.write(resultSetPoints.getBlob(0));
			}
			resultSetPoints.close();
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("DELETE FROM Points WHERE fkObjectId=");
			stringBuilder.append(dbObject.getId());
			stringBuilder.append(" AND sequence_nr = ");
			stringBuilder.append(sequenceNr);
			database.execSQL(stringBuilder.toString());
			// Seeded from the point count before the append, which modulo 1000 is the number of
			// points in the reloaded row.
			int counter = oldSize % MAXPOINTS_PER_ROW;
			SQLiteStatement statementPoints = database
					.compileStatement("INSERT INTO Points(fkObjectId, sequence_nr, pointData) VALUES(?, ?, ?)");
			for (MapPosition position : positionList) {
				doutPoints.writeFloat((float) position.getWGS84Longitude());
				doutPoints.writeFloat((float) position.getWGS84Latitude());
				if (position.hasAltitude()) {
					doutPoints.writeFloat((float) position.getWGS84Altitude());
				} else {
					doutPoints.writeFloat(Float.NaN);
				}
				// At 1,000 entries the row is written and sequenceNr moves on. With oldSize 2,500
				// and 700 new points, 500 complete row 2 and 200 start row 3.
				if (++counter == MAXPOINTS_PER_ROW) {
					statementPoints.bindLong(1, dbObject.getId());
					statementPoints.bindLong(2, sequenceNr++);
					statementPoints.bindBlob(3, boutPoints.toByteArray());
					statementPoints.execute();
					doutPoints.close();
					boutPoints = new ByteArrayOutputStream();
					doutPoints = new DataOutputStream(boutPoints);
					counter = 0;
				}
			}
			if (counter > 0) {
				statementPoints.bindLong(1, dbObject.getId());
				statementPoints.bindLong(2, sequenceNr);
				statementPoints.bindBlob(3, boutPoints.toByteArray());
				statementPoints.execute();
			}
			boutPoints.close();
			doutPoints.close();
			statementPoints.close();
		} catch (Exception e) {
			throw new DbObjectException(e, dbObject);
		} finally {
			close(database);
		}
		return sequenceNr;
	}

	public void deleteAllTrackLogAndPoints(DbObject dbObject) {
		// Queued; the worker clears Points, TrackLog, WorkoutLog and the per-sequence Attribute
		// rows of the object.
		addAsyncTask(new DeletePoints(dbObject));
	}

	protected void deleteAllTrackLogAndPointsInternal(DbObject dbObject)
			throws DbObjectException {
		SQLiteDatabase database = null;
		try {
			database = getDatabase(SQLiteDatabase.OPEN_READWRITE);
			SQLiteStatement deleteStmt = database
					.compileStatement("DELETE FROM Points WHERE fkObjectId=?");
			deleteStmt.bindLong(1, dbObject.getId());
			deleteStmt.execute();
			deleteStmt = database
					.compileStatement("DELETE FROM TrackLog WHERE fkObjectId=?");
			deleteStmt.bindLong(1, dbObject.getId());
			deleteStmt.execute();
			deleteStmt = database
					.compileStatement("DELETE FROM WorkoutLog WHERE fkObjectId=?");
			deleteStmt.bindLong(1, dbObject.getId());
			deleteStmt.execute();
			// Only Attribute rows with a sequence number are removed. The object-level row (NULL)
			// survives, so saving points keeps the object's own attributes but drops per-sequence
			// ones.
			deleteStmt = database
					.compileStatement("DELETE FROM Attribute WHERE sequence_nr IS NOT NULL AND fkObjectId=?");
			deleteStmt.bindLong(1, dbObject.getId());
			deleteStmt.execute();
			deleteStmt.close();
		} catch (Exception e) {
			throw new DbObjectException(e, dbObject);
		} finally {
			close(database);
		}
	}

	protected void saveAllPointsInternal(DbObject dbObject)
			throws DbObjectException {
		SQLiteDatabase database = null;
		try {
			// Starts from empty storage, so rows from an earlier, longer point list do not linger.
			// This also removes TrackLog and per-sequence attribute rows.
			deleteAllTrackLogAndPointsInternal(dbObject);
			database = getDatabase(SQLiteDatabase.OPEN_READWRITE);
			SQLiteStatement statement = database
					.compileStatement("INSERT INTO Points(fkObjectId, sequence_nr, pointData) VALUES(?, ?, ?)");
			// Rows are numbered from 0 and filled 1,000 points at a time. For example, 2,345
			// points give rows 0, 1 and 2 holding 1,000, 1,000 and 345.
			long sequenceNr = 0;
			int counter = 0;
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			for (MapPosition position : dbObject.getPoints()) {
				dout.writeFloat((float) position.getWGS84Longitude());
				dout.writeFloat((float) position.getWGS84Latitude());
				// A NaN altitude stands for none; loadAllPointsInternal passes it on unchanged as
				// z.
				if (position.hasAltitude()) {
					dout.writeFloat((float) position.getWGS84Altitude());
				} else {
					dout.writeFloat(Float.NaN);
				}
				if (++counter == MAXPOINTS_PER_ROW) {
					statement.bindLong(1, dbObject.getId());
					statement.bindLong(2, sequenceNr++);
					statement.bindBlob(3, bout.toByteArray());
					statement.execute();
					counter = 0;
					bout.close();
					dout.close();
					bout = new ByteArrayOutputStream();
					dout = new DataOutputStream(bout);
				}
			}
			if (counter > 0) {
				statement.bindLong(1, dbObject.getId());
				statement.bindLong(2, sequenceNr);
				statement.bindBlob(3, bout.toByteArray());
				statement.execute();
			}
			bout.close();
			dout.close();
			statement.close();
		} catch (Exception e) {
			throw new DbObjectException(e, dbObject);
		} finally {
			close(database);
		}
	}

	protected List<MapPosition> loadAllPointsInternal(DbObject dbObject)
			throws DbObjectException {
		SQLiteDatabase database = null;
		try {
			List<MapPosition> pointList = new ArrayList<MapPosition>();
			database = getDatabase(SQLiteDatabase.OPEN_READONLY);
			// sequence_nr order restores the original point order across rows.
			Cursor resultSet = database.query("Points",
					new String[] { "pointData" }, "fkObjectId = ?",
					new String[] { Long.toString(dbObject.getId()) }, null,
					null, "sequence_nr ASC");
			while (resultSet.moveToNext()) {
				byte[] asBytes = resultSet.getBlob(0);
				ByteArrayInputStream bin = new ByteArrayInputStream(asBytes);
				DataInputStream din = new DataInputStream(bin);
				// Each point is three floats. available() on a byte-array stream is the count of
				// bytes left, so the loop ends at the end of the blob.
				while (din.available() > 0) {
					float x = din.readFloat();
					float y = din.readFloat();
					float z = din.readFloat();
					MapPosition position = new MapPosition(
							MapPosition.CoordinateSystem.WGS84, x, y, z);
					pointList.add(position);
				}
				din.close();
				bin.close();
			}
			resultSet.close();
			return pointList;
		} catch (Exception e) {
			throw new DbObjectException(e, dbObject);
		} finally {
			close(database);
		}
	}

	protected void saveAllTrackLogInternal(DbObject dbObject)
			throws DbObjectException {
		SQLiteDatabase database = null;
		try {
			// Clears all stored points first, as saveAllPointsInternal does, then writes Points
			// and TrackLog rows in pairs.
			deleteAllTrackLogAndPointsInternal(dbObject);
			database = getDatabase(SQLiteDatabase.OPEN_READWRITE);
			SQLiteStatement statementPoints = database
					.compileStatement("INSERT INTO Points(fkObjectId, sequence_nr, pointData) VALUES(?, ?, ?)");
			SQLiteStatement statementTrackLog = database
					.compileStatement("INSERT INTO TrackLog(fkObjectId, sequence_nr, gpsLogData) VALUES(?, ?, ?)");
			long sequenceNr = 0;
			int counter = 0;
			ByteArrayOutputStream boutPoints = new ByteArrayOutputStream();
			DataOutputStream doutPoints = new DataOutputStream(boutPoints);
			ByteArrayOutputStream boutTrackLog = new ByteArrayOutputStream();
			DataOutputStream doutTrackLog = new DataOutputStream(boutTrackLog);
			// Same per-location layout as appendTrackLogPointsInternal; the two must stay
			// identical for loadAllTrackLogPointsInternal to read rows written by either.
			for (Location location : dbObject.getTrackLogPoints()) {
				doutPoints.writeFloat((float) location.getLongitude());
				doutPoints.writeFloat((float) location.getLatitude());
				if (location.hasAltitude()) {
					doutPoints.writeFloat((float) location.getAltitude());
				} else {
					doutPoints.writeFloat(Float.NaN);
				}
				doutTrackLog.writeLong(location.getTime());
				if (location.hasAccuracy()) {
					doutTrackLog.writeFloat(location.getAccuracy());
				} else {
					doutTrackLog.writeFloat(Float.NaN);
				}
				if (location.hasBearing()) {
					doutTrackLog.writeFloat(location.getBearing());
				} else {
					doutTrackLog.writeFloat(Float.NaN);
				}
				if (location.hasSpeed()) {
					doutTrackLog.writeFloat(location.getSpeed());
				} else {
					doutTrackLog.writeFloat(Float.NaN);
				}
				if (location.getExtras() != null
						&& location.getExtras().get("satellites") != null) {
					doutTrackLog.writeInt(location.getExtras().getInt(
							"satellites"));
				} else {
					doutTrackLog.writeInt(-1);
				}
				if (++counter == MAXPOINTS_PER_ROW) {
					statementPoints.bindLong(1, dbObject.getId());
					statementPoints.bindLong(2, sequenceNr);
					statementPoints.bindBlob(3, boutPoints.toByteArray());
					statementPoints.execute();
					doutPoints.close();
					boutPoints = new ByteArrayOutputStream();
					doutPoints = new DataOutputStream(boutPoints);
					statementTrackLog.bindLong(1, dbObject.getId());
					// Incremented only on this second bind, so both rows of a pair share one
					// number.
					statementTrackLog.bindLong(2, sequenceNr++);
					statementTrackLog.bindBlob(3, boutTrackLog.toByteArray());
					statementTrackLog.execute();
					doutTrackLog.close();
					boutTrackLog = new ByteArrayOutputStream();
					doutTrackLog = new DataOutputStream(boutTrackLog);
					counter = 0;
				}
			}
			if (counter > 0) {
				statementPoints.bindLong(1, dbObject.getId());
				statementPoints.bindLong(2, sequenceNr);
				statementPoints.bindBlob(3, boutPoints.toByteArray());
				statementPoints.execute();
				statementTrackLog.bindLong(1, dbObject.getId());
				statementTrackLog.bindLong(2, sequenceNr);
				statementTrackLog.bindBlob(3, boutTrackLog.toByteArray());
				statementTrackLog.execute();
			}
			boutPoints.close();
			doutPoints.close();
			statementPoints.close();
			boutTrackLog.close();
			doutTrackLog.close();
			statementTrackLog.close();
		} catch (Exception e) {
			throw new DbObjectException(e, dbObject);
		} finally {
			close(database);
		}
	}

	protected List<Location> loadAllTrackLogPointsInternal(DbObject dbObject)
			throws DbObjectException {
		SQLiteDatabase database = null;
		try {
			List<Location> pointList = new ArrayList<Location>();
			database = getDatabase(SQLiteDatabase.OPEN_READONLY);
			Cursor resultSetPoints = database.query("Points",
					new String[] { "pointData" }, "fkObjectId = ?",
					new String[] { Long.toString(dbObject.getId()) }, null,
					null, "sequence_nr ASC");
			// Both cursors use the same order, so the nth Points row meets the nth TrackLog row.
			Cursor resultSetTrackLogPoints = database.query("TrackLog",
					new String[] { "gpsLogData" }, "fkObjectId = ?",
					new String[] { Long.toString(dbObject.getId()) }, null,
					null, "sequence_nr ASC");
			while (resultSetPoints.moveToNext()) {
				// Advanced in step with the Points cursor. Each TrackLog row must hold as many
				// entries as its Points row, because entries are read pairwise from both streams.
				resultSetTrackLogPoints.moveToNext();
				byte[] asBytesPoints = resultSetPoints.getBlob(0);
				byte[] asBytesTrackLog = resultSetTrackLogPoints.getBlob(0);
				ByteArrayInputStream binPoints = new ByteArrayInputStream(
						asBytesPoints);
				DataInputStream dinPoints = new DataInputStream(binPoints);
				ByteArrayInputStream binTrackLog = new ByteArrayInputStream(
						asBytesTrackLog);
				DataInputStream dinTrackLog = new DataInputStream(binTrackLog);
				while (dinPoints.available() > 0) {
					Location location = new Location("Outdoor Atlas");
					location.setLongitude(dinPoints.readFloat());
					location.setLatitude(dinPoints.readFloat());
					// NaN altitude, accuracy, bearing and speed were written for absent values, so
					// they stay unset here and the Location reports them as missing.
					float altitude = dinPoints.readFloat();
					if (!Float.isNaN(altitude)) {
						location.setAltitude(altitude);
					}
					location.setTime(dinTrackLog.readLong());
					float accuracy = dinTrackLog.readFloat();
					float bearing = dinTrackLog.readFloat();
					float speed = dinTrackLog.readFloat();
					int sats = dinTrackLog.readInt();
					if (!Float.isNaN(accuracy)) {
						location.setAccuracy(accuracy);
					}
					if (!Float.isNaN(bearing)) {
						location.setBearing(bearing);
					}
					if (!Float.isNaN(speed)) {
						location.setSpeed(speed);
					}
					// -1 marks a missing satellite count; only real counts get a new extras
					// Bundle.
					if (sats > -1) {
						location.setExtras(new Bundle());
						location.getExtras().putInt("satellites", sats);
					}
					pointList.add(location);
				}
				dinPoints.close();
				binPoints.close();
				dinTrackLog.close();
				binTrackLog.close();
			}
			resultSetPoints.close();
			resultSetTrackLogPoints.close();
			return pointList;
		} catch (Exception e) {
			throw new DbObjectException(e, dbObject);
		} finally {
			close(database);
		}
	}

	/**
	 * Runs on the calling thread, not through the queue. With isExclude, the given ids are the
	 * ones left out: every other object updated before now that matches excludeCriteria (raw SQL
	 * appended as is, the values of its ? in criteriaArgs) is updated; an empty list then selects
	 * all such objects. All Attribute rows of the selected objects change, per-point rows included.
	 */
	public void bulkUpdateAttributes(List<Long> dbObjectIdList,
			boolean isExclude, String excludeCriteria,
			Map<Attribute, Object> attributeMap, String... criteriaArgs) throws DbObjectException {
		SQLiteDatabase database = null;
		try {
			// getInstance() returns this same singleton, so this is the factory's own database.
			database = DbObjectFactory.getInstance().getDatabase(
					SQLiteDatabase.OPEN_READWRITE);
			List<Long> updateList = dbObjectIdList;
			if (isExclude) {
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("SELECT id FROM Object WHERE ");
				// With an empty id list the NOT IN clause is left out, and only the time and the
				// criteria limit the selection.
				if (!dbObjectIdList.isEmpty()) {
					stringBuilder.append(" id NOT IN (");
					boolean isFirst = true;
					for (long dbObjectId : dbObjectIdList) {
						if (isFirst) {
							isFirst = false;
						} else {
							stringBuilder.append(",");
						}
						stringBuilder.append(dbObjectId);
					}
					stringBuilder.append(") AND ");
				}
				// Only objects last updated before this call are selected. With ids 5 and 7 and no
				// criteria, the query is SELECT id FROM Object WHERE id NOT IN (5,7) AND
				// lastUpdate < the current time.
				stringBuilder.append(" lastUpdate < ");
				stringBuilder.append(System.currentTimeMillis());
				if (excludeCriteria != null && excludeCriteria.length() > 0) {
					stringBuilder.append(" AND ");
					stringBuilder.append(excludeCriteria);
				}
				updateList = new ArrayList<Long>();
				Cursor resultSet = database.rawQuery(stringBuilder.toString(),
						criteriaArgs);
				while (resultSet.moveToNext()) {
					updateList.add(resultSet.getLong(0));
				}
				resultSet.close();
			}
			boolean isFirst = true;
			StringBuilder stringBuilder = new StringBuilder();
			List<Object> bindArgs = new ArrayList<Object>();
			stringBuilder.append("UPDATE Attribute SET ");
			// Values are bound as their toString text, in list order, matching the order of the ?
			// placeholders.
			for (Attribute attribute : validBulkAttrList) {
				if (attributeMap.containsKey(attribute)) {
					if (isFirst) {
						isFirst = false;
					} else {
						stringBuilder.append(",");
					}
					stringBuilder.append(attribute == Attribute.IconIsTranparentBG ? "iconIsTransparentBG" : attribute.name().toString());
					stringBuilder.append("=? ");
					bindArgs.add(attributeMap.get(attribute).toString());
				}
			}
			isFirst = true;
			stringBuilder.append("WHERE fkObjectId IN (");
			for (long dbObjectId : updateList) {
				if (isFirst) {
					isFirst = false;
				} else {
					stringBuilder.append(",");
				}
				stringBuilder.append(dbObjectId);
				// Cached objects receive the whole attributeMap, including keys not written to
				// SQL, and their OnChange fires before the UPDATE runs.
				DbObject updateObj = readCache.get(dbObjectId);
				if (updateObj != null) {
					updateObj.getAttributes().putAll(attributeMap);
					triggerDbObjectChange(updateObj);
				}
			}
			stringBuilder.append(")");
			// Only Attribute rows change; the Object rows, including lastUpdate, stay as they
			// were.
			database.execSQL(stringBuilder.toString(), bindArgs.toArray());
			// OnPostChange follows the write, once per cached object.
			for (long dbObjectId : updateList) {
				DbObject updateObj = readCache.get(dbObjectId);
				if (updateObj != null) {
					triggerDbObjectPostChange(updateObj);
				}
			}
		} catch (Exception e) {
			throw new DbObjectException(e);
		} finally {
			DbObjectFactory.getInstance().close(database);
		}
	}

	/**
	 * Runs on the calling thread. isExclude works as in bulkUpdateAttributes; the values of the ?
	 * in excludeCriteria follow it. Cached objects are marked deleted and kept in readCache so
	 * readers filter them out.
	 */
	public void bulkDeleteInternal(List<Long> dbObjectIdList,
			boolean isExclude, String excludeCriteria, String... criteriaArgs)
			throws DbObjectException {
		SQLiteDatabase database = null;
		try {
			database = DbObjectFactory.getInstance().getDatabase(
					SQLiteDatabase.OPEN_READWRITE);
			List<Long> deletionList = dbObjectIdList;
			if (isExclude) {
				StringBuilder stringBuilder = new StringBuilder();
				// With ids 5 and 7, the query reads SELECT id FROM Object WHERE id NOT IN (5,7)
				// AND lastUpdate < the current time, plus AND and the criteria when given.
				stringBuilder.append("SELECT id FROM Object WHERE id NOT IN (");
				boolean isFirst = true;
				for (long dbObjectId : dbObjectIdList) {
					if (isFirst) {
						isFirst = false;
					} else {
						stringBuilder.append(",");
					}
					stringBuilder.append(dbObjectId);
				}
				stringBuilder.append(") AND lastUpdate < ");
				stringBuilder.append(System.currentTimeMillis());
				if (excludeCriteria != null && excludeCriteria.length() > 0) {
					stringBuilder.append(" AND ");
					stringBuilder.append(excludeCriteria);
				}
				deletionList = new ArrayList<Long>();
				Cursor resultSet = database.rawQuery(stringBuilder.toString(),
						criteriaArgs);
				while (resultSet.moveToNext()) {
					deletionList.add(resultSet.getLong(0));
				}
				resultSet.close();
			}
			boolean isFirst = true;
			StringBuilder stringBuilder = new StringBuilder();
			for (long dbObjectId : deletionList) {
				if (isFirst) {
					isFirst = false;
				} else {
					stringBuilder.append(",");
				}
				stringBuilder.append(dbObjectId);
				// Objects never inserted get the deleted flag but no OnDelete, matching DeleteAll.
				DbObject deleteObj = readCache.get(dbObjectId);
				if (deleteObj != null) {
					boolean wasNew = deleteObj.isNew();
					deleteObj.setDeleted();
					if (!wasNew) {
						triggerDbObjectDelete(deleteObj);
					}
				}
			}
			// The closing bracket is added once; each DELETE below supplies its own opening "IN ("
			// before the shared id list.
			stringBuilder.append(")");
			// Rows are removed from Object and four dependent tables, per-sequence and
			// object-level attributes alike.
			database.execSQL("DELETE FROM Object WHERE id IN ("
					+ stringBuilder.toString());
			database.execSQL("DELETE FROM Points WHERE fkObjectId IN ("
					+ stringBuilder.toString());
			database.execSQL("DELETE FROM Attribute WHERE fkObjectId IN ("
					+ stringBuilder.toString());
			database.execSQL("DELETE FROM TrackLog WHERE fkObjectId IN ("
					+ stringBuilder.toString());
			database.execSQL("DELETE FROM WorkoutLog WHERE fkObjectId IN ("
					+ stringBuilder.toString());
		} catch (Exception e) {
			throw new DbObjectException(e);
		} finally {
			DbObjectFactory.getInstance().close(database);
		}
	}

	protected void deleteAllInternal(DbObject dbObject) throws DbObjectException {
		SQLiteDatabase database = null;
		try {
			database = DbObjectFactory.getInstance().getDatabase(
					SQLiteDatabase.OPEN_READWRITE);
			// Removes the object's rows from the five tables, then drops the cache entry that
			// DeleteAll marked deleted earlier.
			database.execSQL("DELETE FROM Object WHERE id="
					+ dbObject.getId());
			database.execSQL("DELETE FROM Points WHERE fkObjectId="
					+ dbObject.getId());
			database.execSQL("DELETE FROM Attribute WHERE fkObjectId="
					+ dbObject.getId());
			database.execSQL("DELETE FROM TrackLog WHERE fkObjectId="
					+ dbObject.getId());
			database.execSQL("DELETE FROM WorkoutLog WHERE fkObjectId="
					+ dbObject.getId());
			DbObjectFactory.getInstance().deleteFromCache(
					dbObject.getId());
		} catch (Exception e) {
			throw new DbObjectException(e, dbObject);
		} finally {
			DbObjectFactory.getInstance().close(database);
		}
	}

	protected void updateObjectInternal(DbObject dbObject)
			throws DbObjectException {
		SQLiteDatabase database = null;
		Double dblat1 = null;
		Double dblon1 = null;
		Double dblat2 = null;
		Double dblon2 = null;
		try {
			database = DbObjectFactory.getInstance().getDatabase(
					SQLiteDatabase.OPEN_READWRITE);
			MapArea mapArea = dbObject.getBoundingBox();
			// Corners are normalised so column 1 holds the minimum and column 2 the maximum, as
			// the area queries require; with no box, all four columns are written as NULL.
			if (mapArea != null) {
				dblon1 = Math
						.min(mapArea.get(0).getWGS84Longitude(), mapArea.get(1)
								.getWGS84Longitude());
				dblon2 = Math
						.max(mapArea.get(0).getWGS84Longitude(), mapArea.get(1)
								.getWGS84Longitude());
				dblat1 = Math
						.min(mapArea.get(0).getWGS84Latitude(), mapArea.get(1)
								.getWGS84Latitude());
				dblat2 = Math
						.max(mapArea.get(0).getWGS84Latitude(), mapArea.get(1)
								.getWGS84Latitude());
			}
			ContentValues values = new ContentValues();
			values.put("parentId", dbObject.getParentId());
			values.put("type", dbObject.getType().getCode());
			values.put("layer", dbObject.getLayer());
			values.put("name", dbObject.getName());
			values.put("grp", dbObject.getGroup());
			values.put("lastUpdate", dbObject.getLastUpdate());
			values.put("bbox_wgs84_lon1", dblon1);
			values.put("bbox_wgs84_lat1", dblat1);
			values.put("bbox_wgs84_lon2", dblon2);
			values.put("bbox_wgs84_lat2", dblat2);
			int rowCount = database.update("Object", values, "id=?",
					new String[] { Long.toString(dbObject.getId()) });
			// Exactly one row must change. Zero means the Object row is gone, and the exception is
			// wrapped again with the object by the catch below.
			if(rowCount!=1){
				throw new DbObjectException();
			}
		} catch (Exception e) {
			throw new DbObjectException(e, dbObject);
		} finally {
			DbObjectFactory.getInstance().close(database);
		}
	}

	protected void insertObjectInternal(DbObject dbObject)
			throws DbObjectException {
		SQLiteDatabase database = null;
		Double dblat1 = null;
		Double dblon1 = null;
		Double dblat2 = null;
		Double dblon2 = null;
		try {
			database = DbObjectFactory.getInstance().getDatabase(
					SQLiteDatabase.OPEN_READWRITE);
			MapArea mapArea = dbObject.getBoundingBox();
			if (mapArea != null) {
				dblon1 = Math
						.min(mapArea.get(0).getWGS84Longitude(), mapArea.get(1)
								.getWGS84Longitude());
				dblon2 = Math
						.max(mapArea.get(0).getWGS84Longitude(), mapArea.get(1)
								.getWGS84Longitude());
				dblat1 = Math
						.min(mapArea.get(0).getWGS84Latitude(), mapArea.get(1)
								.getWGS84Latitude());
				dblat2 = Math
						.max(mapArea.get(0).getWGS84Latitude(), mapArea.get(1)
								.getWGS84Latitude());
			}
			// Arguments are bound in column order; a duplicate id fails on the unique index and
			// surfaces as DbObjectException.
			database
					.execSQL(
							"INSERT INTO Object(id, parentId, type, layer, name, grp, lastUpdate, bbox_wgs84_lon1, bbox_wgs84_lat1, bbox_wgs84_lon2, bbox_wgs84_lat2) VALUES(?,?,?,?,?,?,?,?,?,?,?)",
							new Object[] { dbObject.getId(),
									dbObject.getParentId(),
									dbObject.getType().getCode(),
									dbObject.getLayer(), dbObject.getName(),
									dbObject.getGroup(),
									dbObject.getLastUpdate(), dblon1, dblat1,
									dblon2, dblat2 });
		} catch (Exception e) {
			throw new DbObjectException(e, dbObject);
		} finally {
			DbObjectFactory.getInstance().close(database);
		}
	}

	private void insertAttributesInternal(DbObject dbObject, Long sequenceNr,
			Map<Attribute, Object> attributeMap) throws DbObjectException {
		SQLiteDatabase database = null;
		try {
			database = DbObjectFactory.getInstance().getDatabase(
					SQLiteDatabase.OPEN_READWRITE);
			SQLiteStatement statement = database
					.compileStatement("INSERT INTO Attribute(fkObjectId, sequence_nr, iconId, iconIsTransparentBG, lineColor, lineSize, lineStyle, lineHasArrow, lineTransparency, isVisible, data) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			statement.bindLong(1, dbObject.getId());
			JSONObject jsonObject = new JSONObject();
			// Non-column attributes with a value go into one JSON object under their enum name, as
			// text, and null values are dropped. The data column always receives the JSON text,
			// "{}" when there is nothing to store.
			for (Attribute name : attributeMap.keySet()) {
				switch (name) {
				case IsVisible:
				case IconId:
				case IconIsTranparentBG:
				case LineColor:
				case LineSize:
				case LineStyle:
				case LineHasArrow:
				case LineTransparency:
					// Column attributes are skipped here and bound to their own columns below.
					continue;
				default:
					Object value = attributeMap.get(name);
					if (value != null) {
						jsonObject.put(name.name(), value.toString());
					}
				}
			}
			// A NULL sequence number stores the object-level row read by loadAttributesInternal; a
			// number stores the row for that sequence.
			if(sequenceNr!=null){
				statement.bindLong(2, sequenceNr);
			}else{
				statement.bindNull(2);
			}
			// Each column gets the value's text, or NULL when the attribute is absent.
			if (attributeMap.get(Attribute.IconId) != null) {
				statement.bindString(3, attributeMap.get(Attribute.IconId).toString());
			} else {
				statement.bindNull(3);
			}
			if (attributeMap.get(Attribute.IconIsTranparentBG) != null) {
				statement.bindString(4, attributeMap.get(Attribute.IconIsTranparentBG).toString());
			} else {
				statement.bindNull(4);
			}
			if (attributeMap.get(Attribute.LineColor) != null) {
				statement.bindString(5, attributeMap.get(Attribute.LineColor).toString());
			} else {
				statement.bindNull(5);
			}
			if (attributeMap.get(Attribute.LineSize) != null) {
				statement.bindString(6, attributeMap.get(Attribute.LineSize).toString());
			} else {
				statement.bindNull(6);
			}
			if (attributeMap.get(Attribute.LineStyle) != null) {
				statement.bindString(7, attributeMap.get(Attribute.LineStyle).toString());
			} else {
				statement.bindNull(7);
			}
			if (attributeMap.get(Attribute.LineHasArrow) != null) {
				statement.bindString(8, attributeMap.get(Attribute.LineHasArrow).toString());
			} else {
				statement.bindNull(8);
			}
			if (attributeMap.get(Attribute.LineTransparency) != null) {
				statement.bindString(9, attributeMap.get(Attribute.LineTransparency).toString());
			} else {
				statement.bindNull(9);
			}
			if (attributeMap.get(Attribute.IsVisible) != null) {
				statement.bindString(10, attributeMap.get(Attribute.IsVisible).toString());
			} else {
				statement.bindNull(10);
			}
			statement.bindString(11, jsonObject.toString());
			statement.execute();
			statement.close();
		} catch (Exception e) {
			throw new DbObjectException(e, dbObject);
		} finally {
			DbObjectFactory.getInstance().close(database);
		}
	}

	protected Map<Attribute, Object> loadPointAttributesInternal(
			DbObject dbObject, long sequenceNr) throws DbObjectException {
		SQLiteDatabase database = null;
		try {
			Map<Attribute, Object> attrList = new HashMap<Attribute, Object>();
			database = DbObjectFactory.getInstance().getDatabase(
					SQLiteDatabase.OPEN_READONLY);
			Cursor resultSet = database.query("Attribute", new String[] {
					"iconId", "iconIsTransparentBG", "lineColor", "lineSize",
					"lineStyle", "lineHasArrow", "lineTransparency",
					"isVisible", "data", }, "fkObjectId = ? AND sequence_nr = ?", new String[] {
					Long.toString(dbObject.getId()), Long.toString(sequenceNr) }, null, null, null);
			// Only the first matching row is read; if there is none, the map stays empty.
			if (resultSet.moveToNext()) {
				JSONObject jsonObject = (JSONObject) new JSONTokener(resultSet
						.getString(8)).nextValue();
				Iterator<String> namesIterator = jsonObject.keys();
				while (namesIterator.hasNext()) {
					String name = namesIterator.next();
					String value = jsonObject.getString(name);
					// valueOf fails on a key with no matching Attribute, which ends the whole load
					// as DbObjectException. Values come back as strings, whatever type was stored.
					attrList.put(Attribute.valueOf(name), value);
				}
				// Column values are put after the JSON ones, so they win on a shared key.
				if (!resultSet.isNull(0))
					attrList.put(Attribute.IconId,
							resultSet.getString(0));
				if (!resultSet.isNull(1))
					attrList.put(Attribute.IconIsTranparentBG,
							resultSet.getString(1));
				if (!resultSet.isNull(2))
					attrList.put(Attribute.LineColor, resultSet
							.getString(2));
				if (!resultSet.isNull(3))
					attrList.put(Attribute.LineSize, resultSet
							.getString(3));
				if (!resultSet.isNull(4))
					attrList.put(Attribute.LineStyle, resultSet
							.getString(4));
				if (!resultSet.isNull(5))
					attrList.put(Attribute.LineHasArrow,
							resultSet.getString(5));
				if (!resultSet.isNull(6))
					attrList.put(Attribute.LineTransparency,
							resultSet.getString(6));
				if (!resultSet.isNull(7))
					attrList.put(Attribute.IsVisible, resultSet
							.getString(7));
			}
			resultSet.close();
			return attrList;
		} catch (Exception e) {
			throw new DbObjectException(e);
		} finally {
			DbObjectFactory.getInstance().close(database);
		}
	}

	protected Map<Attribute, Object> loadAttributesInternal(
			DbObject dbObject) throws DbObjectException {
		SQLiteDatabase database = null;
		try {
			Map<Attribute, Object> attrList = new HashMap<Attribute, Object>();
			database = DbObjectFactory.getInstance().getDatabase(
					SQLiteDatabase.OPEN_READONLY);
			Cursor resultSet = database.query("Attribute", new String[] {
					"iconId", "iconIsTransparentBG", "lineColor", "lineSize",
					"lineStyle", "lineHasArrow", "lineTransparency",
					"isVisible", "data", }, "fkObjectId = ? AND sequence_nr IS NULL", new String[] {
					Long.toString(dbObject.getId())}, null, null, null);
			// Same decoding as loadPointAttributesInternal, applied to the row whose sequence_nr
			// is NULL.
			if (resultSet.moveToNext()) {
				JSONObject jsonObject = (JSONObject) new JSONTokener(resultSet
						.getString(8)).nextValue();
				Iterator<String> namesIterator = jsonObject.keys();
				while (namesIterator.hasNext()) {
					String name = namesIterator.next();
					String value = jsonObject.getString(name);
					attrList.put(Attribute.valueOf(name), value);
				}
				if (!resultSet.isNull(0))
					attrList.put(Attribute.IconId,
							resultSet.getString(0));
				if (!resultSet.isNull(1))
					attrList.put(Attribute.IconIsTranparentBG,
							resultSet.getString(1));
				if (!resultSet.isNull(2))
					attrList.put(Attribute.LineColor, resultSet
							.getString(2));
				if (!resultSet.isNull(3))
					attrList.put(Attribute.LineSize, resultSet
							.getString(3));
				if (!resultSet.isNull(4))
					attrList.put(Attribute.LineStyle, resultSet
							.getString(4));
				if (!resultSet.isNull(5))
					attrList.put(Attribute.LineHasArrow,
							resultSet.getString(5));
				if (!resultSet.isNull(6))
					attrList.put(Attribute.LineTransparency,
							resultSet.getString(6));
				if (!resultSet.isNull(7))
					attrList.put(Attribute.IsVisible, resultSet
							.getString(7));
			}
			resultSet.close();
			return attrList;
		} catch (Exception e) {
			throw new DbObjectException(e);
		} finally {
			DbObjectFactory.getInstance().close(database);
		}
	}

	private void deleteAttributesInternal(DbObject dbObject, Long sequenceNr) throws DbObjectException{
		SQLiteDatabase database = null;
		try {
			database = DbObjectFactory.getInstance().getDatabase(
					SQLiteDatabase.OPEN_READWRITE);
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("DELETE FROM Attribute WHERE fkObjectId=");
			stringBuilder.append(dbObject.getId());
			// null selects the object-level row; a number selects that sequence's row only.
			if (sequenceNr == null) {
				stringBuilder.append(" AND sequence_nr IS NULL");
			} else {
				stringBuilder.append(" AND sequence_nr =");
				stringBuilder.append(sequenceNr);
			}
			database.execSQL(stringBuilder.toString());
		} catch (Exception e) {
			throw new DbObjectException(e, dbObject);
		} finally {
			DbObjectFactory.getInstance().close(database);
		}
	}

	public void clearDatabase() throws DbObjectException {
		SQLiteDatabase database = null;
		try {
			database = DbObjectFactory.getInstance().getDatabase(
					SQLiteDatabase.OPEN_READWRITE);
			// All six tables are emptied and the cache cleared; no listener is notified.
			database.execSQL("DELETE FROM TrackLog");
			database.execSQL("DELETE FROM Points");
			database.execSQL("DELETE FROM Attribute");
			database.execSQL("DELETE FROM Object");
			database.execSQL("DELETE FROM Data");
			database.execSQL("DELETE FROM WorkoutLog");
			readCache.clear();
		} catch (Exception e) {
			throw new DbObjectException(e);
		} finally {
			DbObjectFactory.getInstance().close(database);
		}
	}

	protected void deleteFromCache(long dbObjectId) {
		readCache.remove(dbObjectId);
	}

	/**
	 * Lets readers find a new object before the worker has inserted its row.
	 */
	private void newObjectToCache(final DbObject dbObject) {
		readCache.put(dbObject.getId(), dbObject);
	}

	private void triggerDbObjectChange(DbObject dbObject) {
		Log.d(this, "DbObject change event triggered for " + dbObject.getId());
		DbObject parentObj = null;
		// The parent also gets OnChange. A failed parent lookup is swallowed, and then only the
		// object itself is reported.
		if (dbObject.getParentId() > -1) {
			try{
				parentObj = getDbObject(dbObject.getParentId());
			}catch (Exception e) {}
		}
		// Listeners run on the thread that triggers: the constructing thread for task pre-events,
		// the worker for post-events.
		for (DbObjectChangeListener listener : listenerList) {
			listener.OnChange(dbObject);
			if(parentObj!=null){
				listener.OnChange(parentObj);
			}
		}
	}

	private void triggerDbObjectPostChange(DbObject dbObject) {
		Log.d(this, "DbObject post change event triggered for "
				+ dbObject.getId());
		for (DbObjectChangeListener listener : listenerList) {
			listener.OnPostChange(dbObject);
		}
	}

	private void triggerDbObjectDelete(DbObject dbObject) {
		Log
				.d(this, "DbObject delete event triggered for  "
						+ dbObject.getId());
		for (DbObjectChangeListener listener : listenerList) {
			listener.OnDelete(dbObject);
		}
	}

	private void triggerDbObjectCreate(DbObject dbObject) {
		Log
				.d(this, "DbObject creation event triggered for "
						+ dbObject.getId());
		for (DbObjectChangeListener listener : listenerList) {
			listener.OnCreate(dbObject);
		}
	}

	private void triggerDbObjectPostCreation(DbObject dbObject) {
		Log.d(this, "DbObject post creation event triggered for "
				+ dbObject.getId());
		for (DbObjectChangeListener listener : listenerList) {
			listener.OnPostCreation(dbObject);
		}
	}

	public int getPendingUpdatesCount() {
		// The task currently executing was already removed from the list and is not counted.
		return writeCacheList.size();
	}

	protected void addAsyncTask(PendingUpdate pendingUpdate) {
		// Added before notifying. run() checks the list again under the same lock before waiting,
		// so a task added between its first check and wait() is not missed.
		writeCacheList.add(pendingUpdate);
		synchronized (this) {
			this.notify();
		}
	}

	@Override
	public void run() {
		while (true) {
			if (writeCacheList.isEmpty()) {
				try {
					if (!terminateSignal) {
						synchronized (this) {
							// Checked again while holding the monitor that addAsyncTask notifies
							// on, which closes the gap after the unlocked check.
							if (writeCacheList.isEmpty()) {
								// Spurious wake-ups and interrupts simply lead back to the top of
								// the loop.
								wait();
							}
						}
					}
				} catch (Exception ignored) {
				}
				if (terminateSignal) {
					break;
				}
				continue;
			}
			try {
				// Tasks run strictly in queue order, one at a time.
				PendingUpdate pendingUpdate = writeCacheList.remove(0);
				pendingUpdate.execute();
			} catch (Exception e) {
				// A failing task is logged and dropped; later tasks still run.
				Log.e(this, "Could not write pending updates to database.", e);
			}
		}
	}

	/**
	 * An inner class, so subclass constructors can fire events on the caller's thread while
	 * execute() runs later on the worker.
	 */
	protected abstract class PendingUpdate {
		private DbObject dbObject = null;

		protected PendingUpdate(DbObject dbObject) {
			this.dbObject = dbObject;
		}

		public abstract void execute() throws Exception;

		public DbObject getDbObject() {
			return dbObject;
		}
	}

	protected class DeleteAll extends PendingUpdate {

		protected DeleteAll(DbObject dbObject) {
			super(dbObject);
			// Marked deleted at once, so readers stop returning the object while the delete waits
			// in the queue; OnDelete fires only for objects that were already stored.
			boolean wasNew = dbObject.isNew();
			dbObject.setDeleted();
			if (!wasNew) {
				triggerDbObjectDelete(dbObject);
			}
		}

		@Override
		public void execute() throws Exception {
			// A never-inserted object has no rows; its cache entry stays in place, marked deleted.
			if (!getDbObject().isNew()) {
				getInstance().deleteAllInternal(getDbObject());
			}
			Log.d(this, "Deleted db object id=" + getDbObject().getId());
		}
	}

	protected class SaveAllPoints extends PendingUpdate {

		protected SaveAllPoints(DbObject dbObject) {
			super(dbObject);
			if (!dbObject.isNew()) {
				triggerDbObjectChange(dbObject);
			}
		}

		@Override
		public void execute() throws Exception {
			// TrackLog and Segment objects keep their locations in paired Points and TrackLog
			// rows; every other type writes only Points.
			if (getDbObject().getType() == DbObject.ObjectType.TrackLog) {
				getInstance().saveAllTrackLogInternal(getDbObject());
			} else if (getDbObject().getType() == DbObject.ObjectType.Segment) {
				getInstance().saveAllTrackLogInternal(getDbObject());
			} else {
				getInstance().saveAllPointsInternal(getDbObject());
			}
			if (!getDbObject().isNew()) {
				triggerDbObjectPostChange(getDbObject());
			}
			Log.d(this, "Saving all tracklog points to db object id="
					+ getDbObject().getId());
		}
	}

	protected class FakeSavePoints extends PendingUpdate {

		protected FakeSavePoints(DbObject dbObject) {
			super(dbObject);
			if (!dbObject.isNew()) {
				triggerDbObjectChange(dbObject);
			}
		}

		@Override
		public void execute() throws Exception {
			// Writes nothing: it only delivers OnPostChange through the queue, after every task
			// queued before it.
			if (!getDbObject().isNew()) {
				triggerDbObjectPostChange(getDbObject());
			}
		}
	}

	protected class DeletePoints extends PendingUpdate {

		protected DeletePoints(DbObject dbObject) {
			super(dbObject);
			if (!dbObject.isNew()) {
				triggerDbObjectChange(dbObject);
			}
		}

		@Override
		public void execute() throws Exception {
			getInstance().deleteAllTrackLogAndPointsInternal(getDbObject());
			if (!getDbObject().isNew()) {
				triggerDbObjectPostChange(getDbObject());
			}
			Log.d(this, "Deleted all points from db object id="
					+ getDbObject().getId());
		}
	}

	protected class AppendTrkLogPoints extends PendingUpdate {

		private int oldSize = 0;
		private List<Location> locationList = null;

		protected AppendTrkLogPoints(DbObject dbObject,
				List<Location> locationList) {
			super(dbObject);
			try {
				// The track log size is read when the task is queued; on failure 0 is used, so the
				// append starts at row 0.
				oldSize = dbObject.getTrackLogPoints().size();
			} catch (DbObjectException e) {
				oldSize = 0;
				Log.w(this, "Could not get tracklog points for db object id="
						+ getDbObject().getId());
			}
			this.locationList = locationList;
			if (!dbObject.isNew()) {
				triggerDbObjectChange(dbObject);
			}
		}

		@Override
		public void execute() throws Exception {
			getInstance().appendTrackLogPointsInternal(getDbObject(),
					locationList, oldSize);
			if (!getDbObject().isNew()) {
				triggerDbObjectPostChange(getDbObject());
			}
			Log.d(this, "Appended tracklog point to db object id="
					+ getDbObject().getId());
		}
	}

	protected class AppendPoints extends PendingUpdate {

		private int oldSize = 0;
		private List<MapPosition> positionList = null;

		protected AppendPoints(DbObject dbObject, List<MapPosition> positionList) {
			super(dbObject);
			try {
				// The object already holds the new positions, so subtracting them gives the count
				// before the append. For example, 2,050 points including 50 new give oldSize
				// 2,000: row 2, empty.
				oldSize = dbObject.getPoints().size() - positionList.size();
			} catch (DbObjectException e) {
				oldSize = 0;
				Log.w(this, "Could not get points for db object id="
						+ getDbObject().getId());
			}
			this.positionList = positionList;
			if (!dbObject.isNew()) {
				triggerDbObjectChange(dbObject);
			}
		}

		@Override
		public void execute() throws Exception {
			getInstance().appendPointsInternal(getDbObject(), positionList,
					oldSize);
			if (!getDbObject().isNew()) {
				triggerDbObjectPostChange(getDbObject());
			}
			Log.d(this, "Appended points to db object id="
					+ getDbObject().getId());
		}
	}

	protected class SaveObject extends PendingUpdate {

		protected SaveObject(DbObject dbObject) {
			super(dbObject);
			// New objects enter the cache and fire OnCreate now; stored objects fire OnChange only
			// when modified.
			if (dbObject.isNew()) {
				newObjectToCache(dbObject);
				triggerDbObjectCreate(dbObject);
			} else if (dbObject.isObjectModified()) {
				triggerDbObjectChange(dbObject);
			}
		}

		@Override
		public void execute() throws Exception {
			boolean isCreated = false;
			if (getDbObject().isNew()) {
				getInstance().insertObjectInternal(getDbObject());
				// clearNew follows the insert, so later tasks update the row instead of inserting
				// it again.
				getDbObject().clearNew();
				isCreated = true;
			} else if (getDbObject().isObjectModified()) {
				getInstance().updateObjectInternal(getDbObject());
				getDbObject().clearModified();
			}
			if(isCreated)
			{
				triggerDbObjectPostCreation(getDbObject());
			}else{
				// OnPostChange fires here even when nothing was modified and no write took place.
				triggerDbObjectPostChange(getDbObject());
			}
			Log.d(this, "Object saved for db object id="
					+ getDbObject().getId());
		}
	}

	protected class SaveAll extends PendingUpdate {

		protected SaveAll(DbObject dbObject) {
			super(dbObject);
			if (dbObject.isNew()) {
				newObjectToCache(dbObject);
				triggerDbObjectCreate(dbObject);
			} else {
				triggerDbObjectChange(dbObject);
			}
		}

		@Override
		public void execute() throws Exception {
			boolean isCreated = false;
			if (getDbObject().isNew()) {
				getInstance().insertObjectInternal(getDbObject());
				getDbObject().clearNew();
				isCreated = true;
			} else if (getDbObject().isObjectModified()) {
				getInstance().updateObjectInternal(getDbObject());
				getDbObject().clearModified();
			}
			// An existing object's object-level attribute row is replaced; a new object has none
			// yet.
			if (!isCreated) {
				getInstance().deleteAttributesInternal(getDbObject(), null);
			}
			getInstance().insertAttributesInternal(getDbObject(), null,
					getDbObject().getAttributes());
			// The point save runs after the attribute write and also deletes the per-sequence
			// attribute rows.
			if (getDbObject().getType() == DbObject.ObjectType.TrackLog) {
				getInstance().saveAllTrackLogInternal(getDbObject());
			} else if (getDbObject().getType() == DbObject.ObjectType.Segment) {
				getInstance().saveAllTrackLogInternal(getDbObject());
			} else {
				getInstance().saveAllPointsInternal(getDbObject());
			}
			if(isCreated)
			{
				triggerDbObjectPostCreation(getDbObject());
			}else{
				triggerDbObjectPostChange(getDbObject());
			}
			Log.d(this, "All saved for db object id=" + getDbObject().getId());
		}
	}

	protected class SaveAttributes extends PendingUpdate {
		private Long sequenceNr = null;
		
		protected SaveAttributes(DbObject dbObject, Long sequenceNr) {
			super(dbObject);
			this.sequenceNr = sequenceNr;
			if (!dbObject.isNew()) {
				triggerDbObjectChange(dbObject);
			}
		}

		@Override
		public void execute() throws Exception {
			// Delete then insert replaces the row for this sequence number, or the object-level
			// row when it is null.
			getInstance().deleteAttributesInternal(getDbObject(), sequenceNr);
			getInstance().insertAttributesInternal(getDbObject(), sequenceNr, getDbObject().getAttributes());
			if (!getDbObject().isNew()) {
				triggerDbObjectPostChange(getDbObject());
			}
			Log.d(this, "Attributes saved for db object id="
					+ getDbObject().getId());
		}
	}

}

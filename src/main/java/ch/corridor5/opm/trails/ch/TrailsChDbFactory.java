/*
 * Opens and prepares the SQLite file that stores the trail tiles, as a lazily built singleton. On
 * first access the constructor either creates the Tiles and SchweizMobil tables, when no database
 * is installed yet, or upgrades an existing file. Callers then get connections through the
 * inherited AbstractDbFactory methods, as TrailLayer does with getDatabase() and close().
 */
package ch.corridor5.opm.trails.ch;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ch.corridor5.opm.db.AbstractDbFactory;
import ch.corridor5.opm.utilities.Log;

import java.io.File;

/*
 * Trail database tables:
 * 
 * CREATE TABLE 'Tiles' ('id' VARCHAR(8) PRIMARY KEY NOT NULL UNIQUE, 'PointsWaWe' VARCHAR(16384), 'PointsBeWa' VARCHAR(16384), 'PointsAlRo' VARCHAR(16384)); 
 * 
 * CREATE TABLE 'SchweizMobil' ('id' VARCHAR(8) PRIMARY KEY NOT NULL UNIQUE, 'bikeland' VARCHAR(16384), 'skatingland' VARCHAR(16384), 'kanuland' VARCHAR(16384),'veloland' VARCHAR(16384),'wanderland' VARCHAR(16384)); 
 */
public class TrailsChDbFactory extends AbstractDbFactory {

	private static final String DBFILENAME = "trailsch.db";

	// Singleton Holder
	private static class SingletonHolder {
		/**
		 * The holder class is loaded only on the first getInstance() call, so the schema work runs
		 * once and the JVM makes it thread-safe.
		 */
		private static final TrailsChDbFactory instance = new TrailsChDbFactory();
	}

	public static TrailsChDbFactory getInstance() {
		return SingletonHolder.instance;
	}

	private TrailsChDbFactory() {
		if(!isInstalled()) {
			createDatabase();
		} else {
			upgradeDatabase();
		}
	}

	/**
	 * Adds the SchweizMobil table to older files that lack it, found by a lookup in sqlite_master,
	 * and creates both id indexes. IF NOT EXISTS lets this run again on every start without error.
	 */
	private void upgradeDatabase() {
		SQLiteDatabase db = null;
		Cursor rs = null;
		try {
			db = SQLiteDatabase.openOrCreateDatabase(getDatabaseDirectory()+getDatabaseFilename(), null);
			rs = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='SchweizMobil'", new String[0]);
			if(!rs.moveToNext()){
			    db.execSQL("CREATE TABLE 'SchweizMobil' ('id' VARCHAR(8) PRIMARY KEY NOT NULL UNIQUE, 'bikeland' VARCHAR(16384), 'skatingland' VARCHAR(16384), 'kanuland' VARCHAR(16384),'veloland' VARCHAR(16384),'wanderland' VARCHAR(16384))");
			}
			db.execSQL("CREATE INDEX IF NOT EXISTS IDX_SchweizMobil_id ON SchweizMobil(id)");
			db.execSQL("CREATE INDEX IF NOT EXISTS IDX_Tiles_id ON Tiles(id)");
			rs.close();
			rs = null;
		} catch (Exception e) {
			Log.e(this, "Could not upgrade trail database:", e);
		} finally {
			// Failures while closing are swallowed so that a failed upgrade still leaves the
			// factory usable.
			try {
				if (rs != null) rs.close();
				rs = null;
				if (db != null) db.close();
				db = null;
			} catch (Exception e) {}
		}
	}

	private void createDatabase() {
		SQLiteDatabase db = null;
		try {
			// The directory must exist before SQLite can create the file in it.
			new File(getDatabaseDirectory()).mkdirs();
			db = SQLiteDatabase.openOrCreateDatabase(getDatabaseDirectory()+getDatabaseFilename(), null);
			db.execSQL("CREATE TABLE 'Tiles' ('id' VARCHAR(8) PRIMARY KEY NOT NULL UNIQUE, 'PointsWaWe' VARCHAR(16384), 'PointsBeWa' VARCHAR(16384), 'PointsAlRo' VARCHAR(16384))");
			db.execSQL("CREATE TABLE 'SchweizMobil' ('id' VARCHAR(8) PRIMARY KEY NOT NULL UNIQUE, 'bikeland' VARCHAR(16384), 'skatingland' VARCHAR(16384), 'kanuland' VARCHAR(16384),'veloland' VARCHAR(16384),'wanderland' VARCHAR(16384))");
		} catch (Exception e) {
			Log.e(this, "Could not create trail database:", e);
		} finally {
			try {
				if (db != null) db.close();
				db = null;
			} catch (Exception e) {
			}
		}
	}

	@Override
	public String getDatabaseName() {
		// Name reported to the AbstractDbFactory base class; the file on disk uses DBFILENAME
		// instead.
		return "trails-db.ch";
	}

	@Override
	public String getDatabaseFilename() {
		return DBFILENAME;
	}	

}

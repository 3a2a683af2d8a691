package ch.corridor5.opm.db;

import android.database.sqlite.SQLiteDatabase;

import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base for database factories. Hands out a shared read-only handle and an
 * exclusive read/write handle.
 */
public abstract class AbstractDbFactory {

	public static final String DBDIRECTORY = "db";

	// COUNT OF THREADS THAT HAVE THE DB HANDLE IN USE FOR READING
	private int mReadRefCounter = 0;

	// HANDLE FOR READ ONLY DB ACCESS
	private SQLiteDatabase mDataBaseRead = null;

	// HANDLE FOR EXCLUSIVE READ/WRITE ACCESS
	private SQLiteDatabase mDataBaseReadWrite = null;

	/**
	 * Held from a successful read/write getDatabase until close() is called with that handle.
	 * ReentrantLock lets only the owning thread unlock, so close() must run on the thread that
	 * acquired it.
	 */
	private ReentrantLock writeMutex = new ReentrantLock();

	/**
	 * Starts as null so the first getDatabase always sees a changed location and records the
	 * current directory.
	 */
	private String lastDatabaseDirectory = null;
	
	/**
	 * Close the database. You must match this call eventually 
	 * for all your calls to getDatabase().
	 *
	 * @param iDatabase 
	 *            SQLiteDatabase handle
	 */
	public void close(SQLiteDatabase iDatabase) {
		if (iDatabase == null) {
			return;
		}
		synchronized (this) {
			// Handles are matched by identity. A read handle only counts down; it stays open for
			// later readers.
			if (iDatabase == mDataBaseRead) {
				mReadRefCounter--;
				if (mReadRefCounter < 0) {
					Log.w(this, "Closed db too many times.", new IllegalStateException());
					mReadRefCounter = 0;
				}
			} else if  (iDatabase == mDataBaseReadWrite) {
				// Each successful read/write getDatabase must be matched by exactly one close();
				// the lock is reentrant, so nested acquisitions need one close each.
				writeMutex.unlock();
			}
		}
	}

	/**
	 * Opens the database in the given mode.
	 *
	 * @param aDbAccess 
	 *            SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.OPEN_READONLY
	 * @return Database handle, or null on error or for an unsupported mode.
	 */
	public SQLiteDatabase getDatabase(int aDbAccess) {
		
		// Runs before either branch, so handles opened under an old directory are closed before
		// any are reused.
		checkIfLocationChanged();
		
		SQLiteDatabase returnDatabase = null;
		switch (aDbAccess) {
		case SQLiteDatabase.OPEN_READWRITE:
			
			if (writeMutex.isLocked()) {
				Log.d(this, "Database " + getDatabaseName()
							+ " is locked - waiting! ("
							+ Thread.currentThread().getName() + ")");
			}
			// Blocks until the current writer calls close().
			writeMutex.lock();

			try {
				if (mDataBaseReadWrite == null) {
					String completePathAndFilename = getDatabaseDirectory()
							+ getDatabaseFilename();
					mDataBaseReadWrite = SQLiteDatabase.openDatabase(
							completePathAndFilename, null, aDbAccess);
				}
				
				Log.d(this, "Database " + getDatabaseName()
						+ " exclusively acquired. ("
						+ Thread.currentThread().getName() + ")");
			} catch (Exception e) {
				Log.e(this, "Could not open database "
						+ getDatabaseName() + " for writing.", e);
				// On failure the lock is released and null is returned. Passing that null to
				// close() is a no-op.
				mDataBaseReadWrite = null;
				writeMutex.unlock();
			}

			returnDatabase = mDataBaseReadWrite;
			break;
		case SQLiteDatabase.OPEN_READONLY:
			synchronized (this) {
				mReadRefCounter++;

				// Only the first reader opens the file; later readers share the same handle.
				if (mReadRefCounter == 1) {
					// FIRST THREAD:
					// GET NEW DATABASE OBJECT / OPEN DB

					try {
						if (mDataBaseRead == null) {
							String completePathAndFilename = getDatabaseDirectory()
									+ getDatabaseFilename();
							mDataBaseRead = SQLiteDatabase.openDatabase(
									completePathAndFilename, null, aDbAccess);
						}
					} catch (Exception e) {
						Log.e(this, "Could not open database for read.", e);
						mDataBaseRead = null;
						// The count is undone so the next reader tries to open the file again.
						mReadRefCounter--;
					}
				}
				returnDatabase = mDataBaseRead;
			}
			break;
		default:
			break;
		}
		return returnDatabase;
	}

	/**
	 * 
	 * @return the data directory followed by the db directory and a separator
	 */
	public String getDatabaseDirectory() {
		String completePathAndFilename = Settings.dataDirectory + DBDIRECTORY
				+ File.separator;
		return completePathAndFilename;
	}

	public boolean deleteDatabase() {
		// Deletion is refused, returning false, while any reader is counted or a writer holds the
		// lock.
		if (mReadRefCounter == 0 && !writeMutex.isLocked()) {
			File file = new File(getDatabaseDirectory()
					+ getDatabaseFilename());
			return file.delete();
		} else {
			return false;
		}
	}

	/**
	 * Is the database already installed? We check only for
	 * existence, not content.
	 *
	 * @return true if the database could be opened
	 */
	public boolean isInstalled() {
		SQLiteDatabase checkDB = null;
		boolean checkDBExists = Boolean.TRUE;

		try {
			checkDB = SQLiteDatabase.openDatabase(getDatabaseDirectory()
					+ getDatabaseFilename(), null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (Exception e) {
			checkDBExists = Boolean.FALSE;
		} finally {
			// The test handle is closed at once so this check never keeps the file open.
			if (checkDBExists && checkDB != null) {
				checkDB.close();
			}
		}

		return checkDBExists;
	}

	/**
	 * Returns the name of this database for debugging purpose.
	 */
	public abstract String getDatabaseName();

	/**
	 * The sqlite file name, e.g. filename.sqlite
	 * 
	 * @return
	 */
	public abstract String getDatabaseFilename();

	/**
	 * Closes the open handles if the database directory has changed. The r/w
	 * handle is only closed if it is not locked.
	 */
	private synchronized void checkIfLocationChanged() {

		// Settings.dataDirectory can change while handles are open.
		if (!getDatabaseDirectory().equals(lastDatabaseDirectory)) {
			boolean databaseClosed = true;
			if (mReadRefCounter > 0) {
				databaseClosed = false;
			} else if (mDataBaseRead != null) {
				try {
					mDataBaseRead.close();
					mDataBaseRead = null;
				} catch (Exception e) {

				}
			}
			if (!writeMutex.isHeldByCurrentThread() && writeMutex.tryLock()) {
				try {
					if (mDataBaseReadWrite != null) {
						try {
							mDataBaseReadWrite.close();
							mDataBaseReadWrite = null;
						} catch (Exception e) {

						}
					}
				} finally {
					writeMutex.unlock();
				}
			} else {
				// A locked read/write handle is kept open. lastDatabaseDirectory is then left
				// unchanged, so the check repeats on later calls until the writer has released it.
				databaseClosed = false;
			}
			if (databaseClosed) {
				Log.i(this, "Database location has changed meanwhile from "
						+ lastDatabaseDirectory + " to " + getDatabaseDirectory());
				lastDatabaseDirectory = getDatabaseDirectory();
			}
		}
	}
}

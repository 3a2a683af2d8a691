/*
 * Keeps a local SQLite datastore in the app's files directory with three tables: purchase orders,
 * name/value attributes and plugin records. A lazily built singleton sets up the schema when it is
 * first created. Depending on the inherited isInstalled check, it either creates all tables or
 * adds the rawData column to an existing Purchased table. Each data method opens its own
 * connection through the inherited getDatabase, runs one query or statement, and closes the
 * connection in a finally block, so no connection is held between calls. Failures are logged and
 * swallowed: lookups return null or a possibly partial list, and writes simply leave the data as
 * it was.
 */
package ch.corridor5.opm.billing;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.db.AbstractDbFactory;
import ch.corridor5.opm.plugins.PluginManager;
import ch.corridor5.opm.utilities.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Relies on AbstractDbFactory for isInstalled, getDatabase(flags) and close(database); the three
 * overrides below tell that base class where the file lives.
 */
public class LicenseDbFactory extends AbstractDbFactory {

	/**
	 * These are the keys used for rows of the Attributes table; only ATTRIBUTE_LATESTCHECK is read
	 * or written inside this class, and the rest are public so callers can pass them to
	 * setAttributeValue and getAttributeValue.
	 */
	public static final String ATTRIBUTE_ACCESSKEY = "accessKey";
	public static final String ATTRIBUTE_LATESTCHECK = "latestCheck";
	public static final String ATTRIBUTE_PUBLICKEY = "publicKey";
	public static final String ATTRIBUTE_GEOPORTAILSUBEND = "geoportailSubEnd";
	public static final String ATTRIBUTE_SWISSTOPOCREDITS = "swisstopoCredits";
	public static final String ATTRIBUTE_REBIRTHDATE = "rebirthDate";

	/**
	 * The holder idiom defers construction, and therefore schema creation or upgrade, to the first
	 * call; the JVM initialises SingletonHolder once, so concurrent first calls still build a
	 * single instance.
	 */
	public static LicenseDbFactory getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Appended directly to getDatabaseDirectory() when building the path, while getDatabaseName()
	 * returns the same name without the extension.
	 */
	private final static String DBFILENAME = "datastore.db";

	/**
	 * Private, so schema setup runs once per process, as a side effect of building the singleton.
	 */
	private LicenseDbFactory() {

		if (!isInstalled()) {
			this.createDatabase();
		} else {
			this.upgradeDatabase();
		}
	}

	/**
	 * Creates the full current schema, including rawData, so a fresh install never needs
	 * upgradeDatabase.
	 */
	private void createDatabase() {

		SQLiteDatabase database = null;

		try {
			StringBuilder dbPathBuilder = new StringBuilder();

			dbPathBuilder.append(this.getDatabaseDirectory());
			dbPathBuilder.append(this.getDatabaseFilename());

			// The path is the plain concatenation of directory and filename, with no separator
			// added here.
			database = SQLiteDatabase.openOrCreateDatabase(dbPathBuilder.toString(), null);

			database.execSQL("CREATE TABLE Purchased(orderId VARCHAR, productId VARCHAR, purchaseDate INTEGER, purchaseState VARCHAR, payload VARCHAR, token VARCHAR, signature VARCHAR, latestCheck INTEGER, rawData VARCHAR)");

			// The unique index on orderId makes a second insert with the same orderId fail with a
			// constraint error, which addPurchaseOrder only logs; updates and deletes also key on
			// orderId.
			database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS IDX_Purchased_orderId ON Purchased(orderId)");

			database.execSQL("CREATE INDEX IF NOT EXISTS IDX_Purchased_productId ON Purchased(productId)");

			database.execSQL("CREATE INDEX IF NOT EXISTS IDX_Purchased_purchaseState ON Purchased(purchaseState)");

			// Holds at most one row per name because of the unique index below, which is why
			// setAttributeValue deletes before it inserts.
			database.execSQL("CREATE TABLE Attributes(name VARCHAR, value VARCHAR, timestamp INTEGER)");

			database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS IDX_Attributes_name ON Attributes(name)");
			
			// The timestamp column is VARCHAR here, unlike the INTEGER timestamps of the other
			// tables, and it stores whatever string the plugin Bundle carries.
			database.execSQL("CREATE TABLE Plugins(name VARCHAR, version VARCHAR, jarDir VARCHAR, className VARCHAR, basePkg VARCHAR, status VARCHAR, timestamp VARCHAR, dataDir VARCHAR)");

			// The unique name means addPlugin fails for a name that already exists, so
			// updatePlugin removes the old row first.
			database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS IDX_Plugins_name ON Plugins(name)");

		} catch (final Exception e) {
			// Any failure stops the remaining statements and is only logged; the constructor still
			// completes and the singleton is handed out.
			Log.e(this, "Could not create datastore:", e);
		} finally {

			if (database != null) {

				try {
					database.close();
				} catch (final Exception e2) {
					// IGNORE FOR NOW...
				}
			}
		}

	}

	/**
	 * <p>
	 * Adds the rawData column to the Purchased table if it is missing.
	 * </p>
	 */
	private void upgradeDatabase() {

		SQLiteDatabase database = null;

		try {

			// Just in case...
			final File dbDir = new File(this.getDatabaseDirectory());
			// Ensures the directory exists before openOrCreateDatabase; mkdirs simply returns
			// false when it is already there.
			dbDir.mkdirs();

			StringBuilder dbPathBuilder = new StringBuilder();

			dbPathBuilder.append(this.getDatabaseDirectory());
			dbPathBuilder.append(this.getDatabaseFilename());

			database = SQLiteDatabase.openOrCreateDatabase(dbPathBuilder.toString(), null);

			// Probe query: selecting rawData throws SQLiteException when the column does not
			// exist, and that exception is what triggers the ALTER below; no rows are read.
			Cursor resultSet = database.rawQuery("SELECT rawData FROM Purchased", new String[] {});

			resultSet.close();

		} catch (final SQLiteException sle) {
			// Reached only when the probe failed. If the Purchased table itself is missing, the
			// ALTER also fails and is just logged.
			try {
				database.execSQL("ALTER TABLE Purchased ADD COLUMN rawData VARCHAR");
			} catch (final Exception e) {
				Log.e(this, "Could not update trail database:", e);
			}
		} catch (final Exception e) {
			Log.e(this, "Could not update trail database:", e);
		} finally {

			if (database != null) {
				try {
					database.close();
				} catch (final Exception e) {
					// IGNORE FOR NOW...
				}
			}
		}
	}

	@Override
	public String getDatabaseDirectory() {
		return OutdoorAtlasApp.getContext().getFilesDir().getAbsolutePath();
	}

	@Override
	public String getDatabaseName() {
		return "datastore";
	}

	@Override
	public String getDatabaseFilename() {
		return DBFILENAME;
	}

	/**
	 * Returns 0 when the attribute is absent or not a number; for example, a stored "12345" gives
	 * 12345, while null or "abc" makes parseLong throw and the default stays.
	 */
	public long getLatestInstallationCheck() {

		// NOTE: default is 0 when nothing found which is fine...
		long latestCheck = 0L;

		final String latestValue = this.getAttributeValue(LicenseDbFactory.ATTRIBUTE_LATESTCHECK);

		try {
			latestCheck = Long.parseLong(latestValue);
		} catch (final Exception e) {
			// IGNORE FOR NOW...
		}

		return latestCheck;
	}

	/**
	 * Stores the value as a decimal string; setAttributeValue also records its own write time in
	 * the row's timestamp column.
	 */
	public void setLatestInstallationCheck(long timestamp) {

		final String latestValue = Long.toString(timestamp);

		this.setAttributeValue(LicenseDbFactory.ATTRIBUTE_LATESTCHECK, latestValue);
	}

	/**
	 * Works as an upsert built from a delete followed by an insert, and passing a null value just
	 * removes the attribute. The two statements are not in a transaction, so a failing insert
	 * leaves the name with no row. A null name makes bindString throw, which is logged.
	 */
	public void setAttributeValue(String name, String value) {

		SQLiteDatabase database = null;

		try {

			database = this.getDatabase(SQLiteDatabase.OPEN_READWRITE);

			// Remove what ever is there...
			SQLiteStatement deleteStmt = database.compileStatement("DELETE FROM Attributes WHERE name=?");
			deleteStmt.bindString(1, name);
			deleteStmt.execute();
			deleteStmt.close();

			if (value != null) {
				SQLiteStatement updateStmt = database.compileStatement("INSERT INTO Attributes(name, value, timestamp) VALUES(?, ?, ?)");
				updateStmt.bindString(1, name);
				updateStmt.bindString(2, value);
				updateStmt.bindLong(3, System.currentTimeMillis());
				updateStmt.execute();
				updateStmt.close();
			}

		} catch (final Exception e) {
			Log.e(this, "Could not update attribute value in datastore.", e);
		} finally {
			this.close(database);
		}
	}

	/**
	 * Returns null both when no row exists and when the read fails. The early return still runs
	 * the finally block, so the cursor and the database are closed on every path.
	 */
	public String getAttributeValue(String name) {

		String value = null;

		Cursor resultSet = null;
		SQLiteDatabase database = null;

		try {

			database = this.getDatabase(SQLiteDatabase.OPEN_READONLY);

			resultSet = database.query("Attributes",
					new String[] { "value" },
					"name = ?",
					new String[] { name },
					null, null, null);

			// The unique index on name guarantees at most one row, so a single moveToNext is
			// enough.
			if (!resultSet.moveToNext()) {
				return null;
			}

			value = resultSet.getString(0);

		} catch (final Exception e) {
			Log.e(this, "Could not read attribute value from datastore.", e);
		} finally {

			if (resultSet != null) {
				resultSet.close();
			}

			this.close(database);
		}

		return value;
	}

	/**
	 * Does a prefix match: for example, "maps" becomes "maps%" and matches both "maps" and
	 * "maps_monthly". The query has no ORDER BY, so the row picked among several matches is
	 * whatever SQLite returns first.
	 */
	public PurchaseOrder getPurchaseOrderByBaseProductId(String baseProductId) {

		PurchaseOrder purchaseOrder = null;

		Cursor resultSet = null;
		SQLiteDatabase database = null;

		try {
			// LIKE in SQLite ignores ASCII case by default, and any % or _ inside baseProductId
			// also acts as a wildcard.
			final String productId = baseProductId + "%";

			database = this.getDatabase(SQLiteDatabase.OPEN_READONLY);

			resultSet = database.query("Purchased",
					new String[] { "orderId", "productId", "purchaseDate", "purchaseState", "payload", "token", "signature", "latestCheck", "rawData" },
					"productId LIKE ?",
					new String[] { productId },
					null, null, null);

			if (!resultSet.moveToNext()) {
				return null;
			}

			// NOTE: only the first matching purchase order is returned...
			purchaseOrder = new PurchaseOrder(resultSet);

		} catch (final Exception e) {
			Log.e(this, "Could not read purchased products from datastore.", e);
		} finally {

			if (resultSet != null) {
				resultSet.close();
			}

			this.close(database);
		}

		return purchaseOrder;
	}

	/**
	 * Exact productId match; several orders can share a productId, and only the first returned row
	 * is mapped.
	 */
	public PurchaseOrder getPurchaseOrderByProductId(String productId) {

		PurchaseOrder purchaseOrder = null;

		Cursor resultSet = null;
		SQLiteDatabase database = null;

		try {

			database = this.getDatabase(SQLiteDatabase.OPEN_READONLY);

			resultSet = database.query("Purchased",
					new String[] { "orderId", "productId", "purchaseDate", "purchaseState", "payload", "token", "signature", "latestCheck", "rawData" },
					"productId = ?",
					new String[] { productId },
					null, null, null);

			if (!resultSet.moveToNext()) {
				return null;
			}

			// NOTE: only the first matching purchase order is returned...
			purchaseOrder = new PurchaseOrder(resultSet);

		} catch (final Exception e) {
			Log.e(this, "Could not read purchased products from datastore.", e);
		} finally {

			if (resultSet != null) {
				resultSet.close();
			}

			this.close(database);
		}

		return purchaseOrder;
	}

	/**
	 * orderId is unique by index, so there is at most one match; null is returned when it is
	 * absent or the read fails.
	 */
	public PurchaseOrder getPurchaseOrder(String orderId) {

		PurchaseOrder purchaseOrder = null;

		Cursor resultSet = null;
		SQLiteDatabase database = null;

		try {

			database = this.getDatabase(SQLiteDatabase.OPEN_READONLY);

			resultSet = database.query("Purchased",
					new String[] { "orderId", "productId", "purchaseDate", "purchaseState", "payload", "token", "signature", "latestCheck", "rawData" },
					"orderId = ?",
					new String[] { orderId },
					null, null, null);

			if (!resultSet.moveToNext()) {
				return null;
			}

			purchaseOrder = new PurchaseOrder(resultSet);

		} catch (final Exception e) {
			Log.e(this, "Could not read purchased products from datastore.", e);
		} finally {

			if (resultSet != null) {
				resultSet.close();
			}

			this.close(database);
		}

		return purchaseOrder;
	}

	/**
	 * Collects every order whose stored state name is CHECK or IMPORTED, matched against enum
	 * name() strings as written by addPurchaseOrder. The result is empty when nothing matches. On
	 * an error during iteration it holds only the rows read before the error.
	 */
	public List<PurchaseOrder> getPurchaseOrders2BChecked() {

		Cursor resultSet = null;
		SQLiteDatabase database = null;

		final List<PurchaseOrder> purchaseOrderList = new ArrayList<PurchaseOrder>();

		try {

			database = this.getDatabase(SQLiteDatabase.OPEN_READONLY);

			resultSet = database.query("Purchased",
					new String[] { "orderId", "productId", "purchaseDate", "purchaseState", "payload", "token", "signature", "latestCheck", "rawData" },
					"purchaseState = ? OR purchaseState = ?",
					new String[] { LicenseManager.PurchaseState.CHECK.name(), LicenseManager.PurchaseState.IMPORTED.name() },
					null, null, null);

			while (resultSet.moveToNext()) {
				final PurchaseOrder purchaseOrder = new PurchaseOrder(resultSet);
				purchaseOrderList.add(purchaseOrder);
			}

		} catch (final Exception e) {
			Log.e(this, "Could not read purchased products from datastore.", e);
		} finally {

			if (resultSet != null) {
				resultSet.close();
			}

			this.close(database);
		}

		return purchaseOrderList;
	}

	/**
	 * latestCheck is always stamped with the current time, not taken from the order. Android's
	 * bindString throws on null, so any null field, such as rawData, aborts the insert and is only
	 * logged.
	 */
	public void addPurchaseOrder(PurchaseOrder pruchaseOrder) {

		SQLiteDatabase database = null;

		try {

			database = this.getDatabase(SQLiteDatabase.OPEN_READWRITE);

			SQLiteStatement updateStmt = database
					.compileStatement("INSERT INTO Purchased(orderId, productId, purchaseDate, purchaseState, payload, token, signature, latestCheck, rawData) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)");
			updateStmt.bindString(1, pruchaseOrder.getOrderId());
			updateStmt.bindString(2, pruchaseOrder.getProductId());
			updateStmt.bindLong(3, pruchaseOrder.getPurchaseDate());
			updateStmt.bindString(4, pruchaseOrder.getPurchaseState().name());
			updateStmt.bindString(5, pruchaseOrder.getPayload());
			updateStmt.bindString(6, pruchaseOrder.getToken());
			updateStmt.bindString(7, pruchaseOrder.getSignature());
			updateStmt.bindLong(8, System.currentTimeMillis());
			updateStmt.bindString(9, pruchaseOrder.getRawData());

			updateStmt.execute();
			updateStmt.close();

		} catch (final Exception e) {
			Log.e(this, "Could not insert purchase order into datastore.", e);
		} finally {
			this.close(database);
		}
	}

	/**
	 * <p>
	 * Updates the product id, the purchase date, the purchase state, the payload,
	 * the token, the signature, the last check and the raw data of the provided
	 * {@link PurchaseOrder}.
	 * </p>
	 *
	 * @param pruchaseOrder The {@link PurchaseOrder} that needs updating.
	 */
	public void updatePurchaseOrder(PurchaseOrder pruchaseOrder) {

		// Matches on orderId; if no row has that id, the UPDATE changes nothing and reports no
		// error. The latestCheck column again gets the current time rather than a value from the
		// order.
		SQLiteDatabase database = null;

		try {

			database = this.getDatabase(SQLiteDatabase.OPEN_READWRITE);

			SQLiteStatement updateStmt = database
					.compileStatement("UPDATE Purchased SET productId=?, purchaseDate=?, purchaseState=?, payload=?, token=?, signature=?, latestCheck=?, rawData=? WHERE orderId=?");
			updateStmt.bindString(1, pruchaseOrder.getProductId());
			updateStmt.bindLong(2, pruchaseOrder.getPurchaseDate());
			updateStmt.bindString(3, pruchaseOrder.getPurchaseState().name());
			updateStmt.bindString(4, pruchaseOrder.getPayload());
			updateStmt.bindString(5, pruchaseOrder.getToken());
			updateStmt.bindString(6, pruchaseOrder.getSignature());
			updateStmt.bindLong(7, System.currentTimeMillis());
			updateStmt.bindString(8, pruchaseOrder.getRawData());
			updateStmt.bindString(9, pruchaseOrder.getOrderId());

			updateStmt.execute();
			updateStmt.close();

		} catch (final Exception e) {
			Log.e(this, "Could not udpate purchase order into datastore.", e);
		} finally {
			this.close(database);
		}
	}

	/**
	 * <p>
	 * Deletes all purchases in the datastore.
	 * </p>
	 */
	public void deleteAllPurchaseOrders() {
		// Removes every row of Purchased but leaves the Attributes and Plugins tables untouched.
		SQLiteDatabase database = null;

		try {

			database = this.getDatabase(SQLiteDatabase.OPEN_READWRITE);

			SQLiteStatement updateStmt = database.compileStatement("DELETE FROM Purchased");
			updateStmt.execute();
			updateStmt.close();

		} catch (final Exception e) {
			Log.e(this, "Could not delete purchases in datastore.", e);
		} finally {
			this.close(database);
		}

	}

	/**
	 * <p>
	 * Deletes a purchase order by its order id.
	 * </p>
	 *
	 * @param pruchaseOrder The {@link PurchaseOrder} to delete.
	 */
	public void deletePurchaseOrder(PurchaseOrder pruchaseOrder) {

		// Deletes by orderId only, so the other fields of the passed order are ignored.
		SQLiteDatabase database = null;

		try {

			database = this.getDatabase(SQLiteDatabase.OPEN_READWRITE);

			SQLiteStatement updateStmt = database.compileStatement("DELETE FROM Purchased WHERE orderId = ?");
			updateStmt.bindString(1, pruchaseOrder.getOrderId());
			updateStmt.execute();
			updateStmt.close();

		} catch (final Exception e) {
			Log.e(this, "Could not delete purchase in datastore.", e);
		} finally {
			this.close(database);
		}
	}
	
	/**
	 * Returns a record only when its status equals PluginManager.PluginResult.OK.name(), so a
	 * stored plugin with any other status yields null, just like a missing one.
	 */
	public Bundle getPlugin(String pluginName) {

		Bundle plugin = null;

		Cursor resultSet = null;
		SQLiteDatabase database = null;

		try {

			database = this.getDatabase(SQLiteDatabase.OPEN_READONLY);

			resultSet = database.query("Plugins",
					new String[] { "name", "version", "jarDir", "className", "basePkg", "status", "timestamp", "dataDir" },
					"name = ? AND status = ?",
					new String[] { pluginName, PluginManager.PluginResult.OK.name() },
					null, null, null);

			if (!resultSet.moveToNext()) {
				return null;
			}

			// Bundle keys do not match the column names (jarDir goes to plugin.pluginjar,
			// className to plugin.pluginclass, basePkg to plugin.package); addPlugin reads the
			// same keys back, so both sides must change together.
			plugin = new Bundle();
			plugin.putString("plugin.name", resultSet.getString(0));
			plugin.putString("plugin.version", resultSet.getString(1));
			plugin.putString("plugin.pluginjar", resultSet.getString(2));
			plugin.putString("plugin.pluginclass", resultSet.getString(3));
			plugin.putString("plugin.package", resultSet.getString(4));
			plugin.putString("plugin.status", resultSet.getString(5));
			plugin.putString("plugin.timestamp", resultSet.getString(6));
			plugin.putString("plugin.datadir", resultSet.getString(7));

		} catch (final Exception e) {
			Log.e(this, "Could not read plugin from datastore.", e);
		} finally {

			if (resultSet != null) {
				resultSet.close();
			}

			this.close(database);
		}

		return plugin;
	}
	
	/**
	 * Same OK-status filter and key mapping as getPlugin, applied to every row; the list is empty
	 * when none match or the read fails.
	 */
	public List<Bundle> getValidPlugins() {

		Cursor resultSet = null;
		SQLiteDatabase database = null;

		final List<Bundle> pluginList = new ArrayList<Bundle>();

		try {

			database = this.getDatabase(SQLiteDatabase.OPEN_READONLY);

			resultSet = database.query("Plugins",
					new String[] { "name", "version", "jarDir", "className", "basePkg", "status", "timestamp", "dataDir" },
					"status = ?",
					new String[] { PluginManager.PluginResult.OK.name() },
					null, null, null);

			while (resultSet.moveToNext()) {
				final Bundle plugin = new Bundle();
				plugin.putString("plugin.name", resultSet.getString(0));
				plugin.putString("plugin.version", resultSet.getString(1));
				plugin.putString("plugin.pluginjar", resultSet.getString(2));
				plugin.putString("plugin.pluginclass", resultSet.getString(3));
				plugin.putString("plugin.package", resultSet.getString(4));
				plugin.putString("plugin.status", resultSet.getString(5));
				plugin.putString("plugin.timestamp", resultSet.getString(6));
				plugin.putString("plugin.datadir", resultSet.getString(7));

				pluginList.add(plugin);
			}

		} catch (final Exception e) {
			Log.e(this, "Could not read plugins from datastore.", e);
		} finally {

			if (resultSet != null) {
				resultSet.close();
			}

			this.close(database);
		}

		return pluginList;
	}

	/**
	 * Deletes regardless of status, and it is a no-op when the name is absent.
	 */
	public void deletePlugin(String pluginName) {
		SQLiteDatabase database = null;

		try {

			database = this.getDatabase(SQLiteDatabase.OPEN_READWRITE);

			SQLiteStatement updateStmt = database.compileStatement("DELETE FROM Plugins WHERE name = ?");
			updateStmt.bindString(1, pluginName);
			updateStmt.execute();
			updateStmt.close();

		} catch (final Exception e) {
			Log.e(this, "Could not delete plugin in datastore.", e);
		} finally {
			this.close(database);
		}
	}
	
	/**
	 * All eight keys must be present with String values; a missing key gives null and bindString
	 * throws, so nothing is inserted. An existing name fails the unique index.
	 */
	public void addPlugin(Bundle plugin) {

		SQLiteDatabase database = null;

		try {

			database = this.getDatabase(SQLiteDatabase.OPEN_READWRITE);

			SQLiteStatement updateStmt = database
					.compileStatement("INSERT INTO Plugins(name, version, jarDir, className, basePkg, status, timestamp, dataDir) VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
			updateStmt.bindString(1, plugin.getString("plugin.name"));
			updateStmt.bindString(2, plugin.getString("plugin.version"));
			updateStmt.bindString(3, plugin.getString("plugin.pluginjar"));
			updateStmt.bindString(4, plugin.getString("plugin.pluginclass"));
			updateStmt.bindString(5, plugin.getString("plugin.package"));
			updateStmt.bindString(6, plugin.getString("plugin.status"));
			updateStmt.bindString(7, plugin.getString("plugin.timestamp"));
			updateStmt.bindString(8, plugin.getString("plugin.datadir"));

			updateStmt.execute();
			updateStmt.close();

		} catch (final Exception e) {
			Log.e(this, "Could not insert plugin into datastore.", e);
		} finally {
			this.close(database);
		}
	}
	
	/**
	 * Replaces the record in two separate connections, keyed by the bundle's plugin.name. If
	 * addPlugin fails after the delete, the plugin record is gone.
	 */
	public void updatePlugin(Bundle plugin) {
		this.deletePlugin(plugin.getString("plugin.name"));
		this.addPlugin(plugin);
	}

	/**
	 * Runs the same DELETE as deleteAllPurchaseOrders; only the logged message differs.
	 */
	public void resetPurchases() {

		SQLiteDatabase database = null;

		try {

			database = this.getDatabase(SQLiteDatabase.OPEN_READWRITE);

			SQLiteStatement updateStmt = database.compileStatement("DELETE FROM Purchased");
			updateStmt.execute();
			updateStmt.close();

		} catch (final Exception e) {
			Log.e(this, "Could not clear purchase products in datastore.", e);
		} finally {
			this.close(database);
		}
	}

	/**
	 * <p>
	 * An instance holder.
	 * </p>
	 */
	private static class SingletonHolder {
		/**
		 * Built when SingletonHolder is first touched, which happens only inside getInstance.
		 */
		private final static LicenseDbFactory instance = new LicenseDbFactory();
	}

}

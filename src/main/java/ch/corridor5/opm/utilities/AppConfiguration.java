/*
 * Keeps app settings in an Android SharedPreferences store behind one shared instance, with a
 * typed get/set pair for each setting, keyed by the PREF_ constants. Callers get the instance from
 * getInstance and must attach a store with setPreferences before any accessor runs. Each
 * convenience accessor passes through the generic setValueForKeyAs* and getValueForKeyAs* methods
 * at the end of the class. Most numeric and string getters treat a missing key (read as -1 or
 * null) as unset, write the caller's default back and return it, so later calls see that default.
 * Boolean getters only pass their default through. Writes commit at once unless lock has been
 * called; in that case they collect in one shared editor until unlock commits them together.
 */
package ch.corridor5.opm.utilities;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.navigation.NavigationManager;
import ch.corridor5.opm.subactivities.settings.MultiSelectListPreference;
import ch.corridor5.opm.synchronizer.TrackSynchronizer;

import java.util.ArrayList;
import java.util.List;

/**
 * getInstance creates the shared instance lazily. Apart from the store reference and the optional
 * batch editor it has no state, so every caller sees the same settings and the same batch state.
 */
public class AppConfiguration {
	/**
	 * Set on the first getInstance call. The class has no way to clear it, so the instance lasts
	 * for the life of the class.
	 */
	private static AppConfiguration mInstance = null;
	/**
	 * Must be set through setPreferences before any getter or unbatched setter runs, because each
	 * of them dereferences it; an earlier call ends in a NullPointerException.
	 */
	private SharedPreferences preferences = null;
	/**
	 * Non-null only between lock and unlock. While it is set, the generic setters stage their
	 * edits here instead of committing them, so reads through preferences see those edits only
	 * after unlock commits.
	 */
	private SharedPreferences.Editor editor = null;
	
	/**
	 * These are the names under which each value lives in the store. Renaming a string leaves what
	 * was saved under the old one unread. A key must also keep the type it was first written with,
	 * since SharedPreferences throws ClassCastException when, for example, getInt meets a String.
	 * PREF_DATASTORAGE, PREF_WGS84DISPLAYFORMAT and PREF_CALIB_ALTITUDE hold numbers written as
	 * strings.
	 */
	public static final String PREF_LASTPOSITION_X = "lastcoordx";
	public static final String PREF_LASTPOSITION_Y = "lastcoordy";
	public static final String PREF_DECL_COORDX = "declinationcoordx";
	public static final String PREF_DECL_COORDY = "declinationcoordy";
	public static final String PREF_DATASTORAGE = "datastorage";
	public static final String PREF_WGS84DISPLAYFORMAT = "wgs84displayformat";
	public static final String PREF_CALIB_ALTITUDE = "calibratedaltitude";
	public static final String PREF_LASTMAP = "lastmap";
	public static final String PREF_LASTSAVEDIR = "lastsavedir";
	public static final String PREF_LASTLOADDIR = "lastloaddir";
	public static final String PREF_TRACKROOT_DIR = "trackrootdirectory";
	public static final String PREF_CUSTOMSTORAGELOCATION = "custstoragedir";
	public static final String PREF_LASTVERSIONINFO = "lastversioninfo";
	public static final String PREF_ROTATESOURCE = "rotatesource";
	public static final String PREF_LOCATIONPROVIDER = "locationprovider";
	public static final String PREF_FULLSCREEN = "isfullscreen";
	public static final String PREF_ISSHOWHDOPONMAP = "isshowhdoponmap";
	public static final String PREF_BACKLIGHTON = "keepbacklighton";
	public static final String PREF_USETONEFORALERTING = "usetoneforalerting";
	public static final String PREF_USEBAROINSTEADGPS = "usebarometerinsteadgps";
	public static final String PREF_USECOMPASS = "isusecompass";
	public static final String PREF_LASTMSGCHECK = "lastmsgcheck";
	public static final String PREF_GPSMINTIME = "gpsmintime";
	public static final String PREF_GPSMINDISTANCE = "gpsmindistance";
	public static final String PREF_LASTSCALE = "lastscale";
	public static final String PREF_VIBRATEON = "isvibrateon";
	public static final String PREF_ISSHOWCOMPASSOVERLAY = "isshowcompassoverlay";
	public static final String PREF_ISSHOWCOMPASSALERTS = "isshowcompassalerts";
	public static final String PREF_ISSHOWZOOMBUTTONS = "isshowzoombuttons";
	public static final String PREF_LASTMSGID = "lastmessageid";
	public static final String PREF_FOLLOWCORRIDOR = "followcorridor";
	public static final String PREF_CACHEBMPCOMPRESSION = "cachebmpcompression";
	public static final String PREF_CALIB_PRESSURE = "calibratedpressure";
	public static final String PREF_LASTSHAPELAYER = "lastshapelayer";
	public static final String PREF_OVLPACITY = "overlayopacity";
	public static final String PREF_OVLPACITYLIGHT = "overlayopacitylight";
	public static final String PREF_OVLPACITYSUPERLIGHT = "overlayopacitysuperlight";
	public static final String PREF_DISTANCEFORMAT = "distanceformat";
	public static final String PREF_POIDEFAULTDATABASE = "poidefaultdatabase";
	public static final String PREF_MAPDLGSTATE = "mapdlgstate";
    public static final String PREF_PROXIMITYDISTANCE = "proximitydistance";
	public static final String PREF_DECL_LASTUPDATE = "lastupdatedeclination";
	public static final String PREF_DECLINATION = "declination";
	public static final String PREF_SCHWEIZMOBILCAT = "schweizmobilcatfilter";
	public static final String PREF_SCHWEIZMOBILTYPE = "schweizmobiltypefilter";
	public static final String PREF_TOTALMAPDOWNLOADS = "totalmapdownloads";
	public static final String PREF_MACADDRESS = "mcadr";
	public static final String PREF_DILUTIONDETECTION = "dilutiondetection";
	public static final String PREF_COORDDISPLAYFORMAT = "coorddisplayformat";
	public static final String PREF_SPEEDFORMAT = "speedformat";
	public static final String PREF_BEARINGFORMAT = "bearingformat";
	public static final String PREF_PATHOPTEPSILON = "pathoptepsilon";
	public static final String PREF_LIVETRACKINTERVAL = "livetrackinterval";
	public static final String PREF_LIVETRACKPWD = "livetrackpwd";
	public static final String PREF_LIVETRACKID = "livetrackid";
	public static final String PREF_ISFRESHINSTALLATION = "isfreshinstallation";
	public static final String PREF_ALERTTONE = "alerttone";
	public static final String PREF_USENETCACHE = "isusenetcache";
	public static final String PREF_APPSHOPLASTMSGID = "appshoplastmsgid";
	
	/**
	 * Keys in this block come in pairs. The -cacherefreshinterval key holds a long read through
	 * the -1 sentinel getters, and the -cacherefresh key holds a boolean read with a caller
	 * default.
	 */
	public static final String PREF_ESPCACHETIMEOUT = "esp-cacherefreshinterval";
	public static final String PREF_ESPUSETIMEOUT = "esp-cacherefresh";
	public static final String PREF_SWISSTOPOCACHETIMEOUT = "swisstopo-cacherefreshinterval";
	public static final String PREF_SWISSTOPOUSETIMEOUT = "swisstopo-cacherefresh";
	public static final String PREF_GBCACHETIMEOUT = "gb-cacherefreshinterval";
	public static final String PREF_GBUSETIMEOUT = "gb-cacherefresh";
	public static final String PREF_MTPCACHETIMEOUT = "mtp-cacherefreshinterval";
	public static final String PREF_MTPUSETIMEOUT = "mtp-cacherefresh";
	public static final String PREF_NZLCACHETIMEOUT = "nzl-cacherefreshinterval";
	public static final String PREF_NZLUSETIMEOUT = "nzl-cacherefresh";
	public static final String PREF_OAATCACHETIMEOUT = "oaat-cacherefreshinterval";
	public static final String PREF_OAATUSETIMEOUT = "oaat-cacherefresh";
	public static final String PREF_OACHCACHETIMEOUT = "oach-cacherefreshinterval";
	public static final String PREF_OACHUSETIMEOUT = "oach-cacherefresh";
	public static final String PREF_OADECACHETIMEOUT = "oade-cacherefreshinterval";
	public static final String PREF_OADEUSETIMEOUT = "oade-cacherefresh";
	public static final String PREF_OAITCACHETIMEOUT = "oait-cacherefreshinterval";
	public static final String PREF_OAITUSETIMEOUT = "oait-cacherefresh";
	public static final String PREF_OAMJCACHETIMEOUT = "oamj-cacherefreshinterval";
	public static final String PREF_OAMJUSETIMEOUT = "oamj-cacherefresh";
	public static final String PREF_OCMCACHETIMEOUT = "ocm-cacherefreshinterval";
	public static final String PREF_OCMUSETIMEOUT = "ocm-cacherefresh";
	public static final String PREF_OPMCACHETIMEOUT = "cpm-cacherefreshinterval";
	public static final String PREF_OPMUSETIMEOUT = "opm-cacherefresh";
	public static final String PREF_OSMCACHETIMEOUT = "osm-cacherefreshinterval";
	public static final String PREF_OSMUSETIMEOUT = "osm-cacherefresh";
	public static final String PREF_FRCACHETIMEOUT = "fr-cacherefreshinterval";
	public static final String PREF_FRUSETIMEOUT = "fr-cacherefresh";
	
	public static final String PREF_ISRETRIEVEGEOCODES = "isretrievegeocodes";
	public static final String PREF_GPSMARKERCOLOR = "colorgpspositionindicator";
	public static final String PREF_ISNODOWNLOADMAPS = "isnodownloadmaps";
	public static final String PREF_ISRESTOREREQUESTDONE = "isrestorerequestdone";
	
	/**
	 * The mode keys below store an enum constant's name(). Renaming a constant of
	 * TrackSynchronizer.SyncType or NavigationManager.TransportType therefore makes an already
	 * saved value unreadable by valueOf.
	 */
	public static final String PREF_SYNCUSERNAME = "syncusername";
	public static final String PREF_SYNCPASSWORD = "syncpassword";
	public static final String PREF_SYNCPORTAL = "syncportal";
	public static final String PREF_ROUTINGMODE = "routingmode";
	public static final String PREF_SYNCMODE = "syncmode";
	public static final String PREF_SYNCISDELETE = "syncisdelete";
	public static final String PREF_SYNCISACTIVE = "syncisactive";

	/**
	 * Returns the shared instance and builds it on the first call. A new instance has no store
	 * until setPreferences is called, so getInstance alone cannot read or write settings.
	 */
	static public AppConfiguration getInstance() {
		if (mInstance == null)
			mInstance = new AppConfiguration();
		return mInstance;
	}
	
	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private AppConfiguration() {	
	}	
	

	/**
	 * Starts a batch: later setter calls write into one shared editor and nothing is committed
	 * until unlock. Calling lock again while a batch is open keeps the existing editor, so the
	 * first unlock commits everything staged so far and ends the batch.
	 */
	public void lock() {
		if (editor == null)
			editor = preferences.edit();
	}
	
	/**
	 * Commits in one write every edit staged since lock, then puts the setters back to committing
	 * per call. There must be an open batch: without an earlier lock the editor is null and commit
	 * throws NullPointerException. Defaults that getters write back during the batch are also held
	 * until this point.
	 */
	public void unlock() {
		editor.commit();
		editor = null;	
	}
	
	/**
	 * Replaces the store for every user of the shared instance. An editor opened by lock belongs
	 * to the previous store and keeps receiving writes until unlock.
	 */
	public void setPreferences(SharedPreferences preferences) {
		this.preferences = preferences;
	}
	
	/**
	 * Gives direct access to the store. Reads through it skip the -1 and null sentinel rules that
	 * the typed getters apply.
	 */
	public SharedPreferences getPreferences() {
		return preferences;
	}
	
	/****************************
	 *  Convenience functions
	 *  Use to set and get frequently used
	 *  values.
	 ****************************/
	
	public double getLastCoordinateX(double defaultCoordX) {
		// The double getter reads a float and uses -1 as the missing marker, so an unset key and a
		// stored -1.0 both take the branch below. The default is then written back and returned by
		// later reads.
		double coordX = getValueForKeyAsDouble(PREF_LASTPOSITION_X);
		if (coordX == -1.0) {
			coordX = defaultCoordX;
			// Writing the default here means the first caller's default wins. For example, a first
			// call with 600000.0 stores it, and a later call passing 0.0 still returns 600000.0.
			setLastCoordinateX(coordX);
		}
		// Values pass through a float on the way in, which keeps only about seven significant
		// digits; 600000.3 stored this way reads back as 600000.3125.
		return coordX;	
	}
	
	public void setLastCoordinateX(double coordx) {
		setValueForKeyAsDouble(PREF_LASTPOSITION_X, coordx);
	}
	
	/**
	 * Same sentinel and write-back rule as getLastCoordinateX, but on its own key. Because the two
	 * coordinates are stored apart, one can be set while the other still gets the default.
	 */
	public double getLastCoordinateY(double defaultCoordY) {
		double coordY = getValueForKeyAsDouble(PREF_LASTPOSITION_Y);
		if (coordY == -1.0) {
			coordY = defaultCoordY;
			setLastCoordinateY(coordY);
		}
		return coordY;	
	}
	
	public void setLastCoordinateY(double coordy) {
		setValueForKeyAsDouble(PREF_LASTPOSITION_Y, coordy);
	}
	
	/**
	 * Uses a separate pair of keys from the position coordinates, with the same float rounding and
	 * the same -1 sentinel.
	 */
	public double getLastDeclinationCoordY(double defaultCoordY) {
		double coordY = getValueForKeyAsDouble(PREF_DECL_COORDY);
		if (coordY == -1.0) {
			coordY = defaultCoordY;
			setLastDeclinationCoordY(coordY);
		}
		return coordY;	
	}
	
	public void setLastDeclinationCoordY(double coordy) {
		setValueForKeyAsDouble(PREF_DECL_COORDY, coordy);
	}
	
	public double getLastDeclinationCoordX(double defaultCoordX) {
		double coordX = getValueForKeyAsDouble(PREF_DECL_COORDX);
		if (coordX == -1.0) {
			coordX = defaultCoordX;
			setLastDeclinationCoordX(coordX);
		}
		return coordX;	
	}
	
	public void setLastDeclinationCoordX(double coordx) {
		setValueForKeyAsDouble(PREF_DECL_COORDX, coordx);
	}
	
	/**
	 * Stored as a decimal string, not an int, so getDataStorage has to parse it and any other
	 * reader must use getString on this key.
	 */
	public void setDataStorage(int value) {
		setValueForKeyAsString(PREF_DATASTORAGE, Integer.toString(value));
	}
	
	public int getDataStorage() {		
		// Here -1 means both "not stored" and "unparsable". A missing key gives null,
		// Integer.parseInt(null) throws NumberFormatException, the empty catch swallows it, and
		// value stays -1.
		int value = -1;
		try {
			value = Integer.parseInt(getValueForKeyAsString(PREF_DATASTORAGE));
		} catch (Exception e) {}
		if (value == -1) {
			// The fallback is HelperFunctions.getDefaultDataStorage converted by
			// StorageDrive.asInteger. It is saved so later calls skip this branch. A stored "-1"
			// also ends up here and is overwritten.
			value = HelperFunctions.StorageDrive.asInteger(HelperFunctions.getDefaultDataStorage());
			setDataStorage(value);
		}
		return value;
	}
	
	public void setWGS84DisplayFormat(int value) {
		setValueForKeyAsString(PREF_WGS84DISPLAYFORMAT, Integer.toString(value));
	}
	
	/**
	 * Any parse failure, whether a missing key or a non-numeric string, writes the caller's
	 * default over the stored text and returns that default. A stored integer string is returned
	 * as parsed.
	 */
	public int getWGS84DisplayFormat(int defaultValue) {			
		int value = defaultValue;
		try {
			value = Integer.parseInt(getValueForKeyAsString(PREF_WGS84DISPLAYFORMAT));
		} catch (Exception e) {
			// Only the catch path writes. A value that parses, even one far from the default, is
			// never touched.
			setWGS84DisplayFormat(value);
		}	
		return value;
	}

	public void setCalibratedAltitude(int value) {
		setValueForKeyAsString(PREF_CALIB_ALTITUDE, Integer.toString(value));
	}
	
	/**
	 * Same parse-or-reset rule as getWGS84DisplayFormat. Because the key holds a string, negative
	 * altitudes such as -12, and even -1, round-trip without meeting the -1 sentinel of the int
	 * getters.
	 */
	public int getCalibratedAltitude(int defaultValue) {			
		int value = defaultValue;
		try {
			value = Integer.parseInt(getValueForKeyAsString(PREF_CALIB_ALTITUDE));
		} catch (Exception e) {
			setCalibratedAltitude(value);
		}	
		return value;
	}
		
	/**
	 * String getters use null as the missing marker. When the key is absent, the default is stored
	 * and returned. If the default is itself null, setValueForKeyAsString removes the key instead,
	 * so the key stays absent and every call takes this branch again.
	 */
	public String getLastVersionInfo(String defaultValue) {
		String version = getValueForKeyAsString(PREF_LASTVERSIONINFO);
		if (version == null) {
			setLastVersionInfo(defaultValue);
		} else {
			// toString on a String returns the same object, so the stored text is returned as it
			// is.
			defaultValue = version.toString();
		}
		return defaultValue;
	}
	
	public void setLastVersionInfo(String defaultValue) {
		setValueForKeyAsString(PREF_LASTVERSIONINFO, defaultValue);
	}
	
	public String getSyncUsername(String defaultValue) {
		String username = getValueForKeyAsString(PREF_SYNCUSERNAME);
		if (username == null) {
			setSyncUsername(defaultValue);
		} else {
			defaultValue = username.toString();
		}
		return defaultValue;
	}
	
	public void setSyncUsername(String username) {
		setValueForKeyAsString(PREF_SYNCUSERNAME, username);
	}
	
	public String getSyncPassword(String defaultValue) {
		String pwd = getValueForKeyAsString(PREF_SYNCPASSWORD);
		if (pwd == null) {
			setSyncPassword(defaultValue);
		} else {
			defaultValue = pwd.toString();
		}
		return defaultValue;
	}
	
	public void setSyncPassword(String password) {
		setValueForKeyAsString(PREF_SYNCPASSWORD, password);
	}
	
	/**
	 * The portal address is kept and returned as a plain string, unlike getAlertTone, so nothing
	 * is parsed or checked here.
	 */
	public String getSyncPortal(String defaultValue) {
		String uri = getValueForKeyAsString(PREF_SYNCPORTAL);
		if (uri == null) {
			setSyncPortal(defaultValue);
		} else {
			defaultValue = uri.toString();
		}
		return defaultValue;
	}
	
	public void setSyncPortal(String defaultUri) {
		setValueForKeyAsString(PREF_SYNCPORTAL, defaultUri);
	}
	
	/**
	 * This string getter never writes its default back. A missing key returns the default without
	 * storing it, so the key stays absent until setMacAddress is called.
	 */
	public String getMacAddress(String defaultValue) {
		String mcAdress = getValueForKeyAsString(PREF_MACADDRESS);
		if (mcAdress != null) {
			defaultValue = mcAdress.toString();
		} 
		return defaultValue;
	}
	
	public void setMacAddress(String defaultMacAddress) {
		setValueForKeyAsString(PREF_MACADDRESS, defaultMacAddress);
	}
	
	/**
	 * Decodes the stored string with MultiSelectListPreference.unpack and copies each item into a
	 * new list of String. When the key is absent, the caller's own list object is returned and
	 * nothing is stored.
	 */
	public List<String> getSchweizMobilTypes(List<String> defaultValue) {
		List<String> data = new ArrayList<String>();
		CharSequence encodedString = getValueForKeyAsString(PREF_SCHWEIZMOBILTYPE);
		if (encodedString != null) {
			CharSequence[] values = MultiSelectListPreference.unpack(encodedString);	
			for (CharSequence item : values) {
				data.add(item.toString());
			}
			// Once the key exists, the default has no part in the result; whatever unpack produced
			// is returned.
			defaultValue = data;
		}
		return defaultValue;
	}
	
	/**
	 * Same decoding as getSchweizMobilTypes, applied to the category key. This class has no setter
	 * for either key, so whatever writes them must use the packed form that unpack reads.
	 */
	public List<String> getSchweizMobilCategory(List<String> defaultValue) {
		List<String> data = new ArrayList<String>();
		CharSequence encodedString = getValueForKeyAsString(PREF_SCHWEIZMOBILCAT);
		if (encodedString != null) {
			CharSequence[] values = MultiSelectListPreference.unpack(encodedString);	
			for (CharSequence item : values) {
				data.add(item.toString());
			}
			defaultValue = data;
		}
		
		return defaultValue;
	}

	public String getMapDlgServiceState(String defaultValue) {
		String state = getValueForKeyAsString(PREF_MAPDLGSTATE);
		if (state == null) {
			setMapDlgServiceState(defaultValue);
		} else {
			defaultValue = state.toString();
		}
		return defaultValue;
	}
	
	public void setMapDlgServiceState(String state) {
		setValueForKeyAsString(PREF_MAPDLGSTATE, state);
	}
	
	/**
	 * Int getters read -1 for an absent key, so an id of -1 cannot really be stored: saving it
	 * makes the next call treat the key as unset and overwrite it with the default.
	 */
	public int getLastMsgId(int defaultValue) {
		int msgId = getValueForKeyAsInt(PREF_LASTMSGID);
		if (msgId == -1) {
			setLastMsgId(defaultValue);
		} else {
			defaultValue = msgId;
		}
		return defaultValue;
	}
	
	public void setLastMsgId(int lastId) {
		setValueForKeyAsInt(PREF_LASTMSGID, lastId);
	}
	
	public String getTracksDirectory() {
		String defaultValue;
		String trackRootDir = getValueForKeyAsString(PREF_TRACKROOT_DIR);
		if (trackRootDir == null) {
			// With no stored directory, Environment.getExternalStorageDirectory() is used and persisted.
			// Later calls return it even if no caller ever set one.
			defaultValue = Environment.getExternalStorageDirectory().getAbsolutePath();
			setTracksDirectory(defaultValue);
		} else {
			defaultValue = trackRootDir.toString();
		}
		return defaultValue;
	}
	
	public void setTracksDirectory(String newTrackDirectory) {
		setValueForKeyAsString(PREF_TRACKROOT_DIR, newTrackDirectory);
	}
	
	public String getCustomDataDirectory() {
		String defaultValue;
		String custDataDir = getValueForKeyAsString(PREF_CUSTOMSTORAGELOCATION);
		if (custDataDir == null) {
			// Same fallback as getTracksDirectory: the external storage directory is used and persisted when
			// nothing is stored.
			defaultValue = Environment.getExternalStorageDirectory().getAbsolutePath();
			setCustomDataDirectory(defaultValue);
		} else {
			defaultValue = custDataDir.toString();
		}
		return defaultValue;
	}
	
	public void setCustomDataDirectory(String newCustomDataDirectory) {
		setValueForKeyAsString(PREF_CUSTOMSTORAGELOCATION, newCustomDataDirectory);
	}
	
	/**
	 * The last map, POI database and shape layer names below follow the same null-default rule.
	 * The first non-null default passed is saved and takes priority over later ones.
	 */
	public String getLastMap(String defaultValue) {
		String mapName = getValueForKeyAsString(PREF_LASTMAP);
		if (mapName == null) {
			setLastMap(defaultValue);
		} else {
			defaultValue = mapName.toString();
		}
		return defaultValue;
	}
	
	public void setLastMap(String mapName) {
		setValueForKeyAsString(PREF_LASTMAP, mapName);
	}
	
	public String getPOIDefaultDatabase(String defaultValue) {
		String poiDatabase = getValueForKeyAsString(PREF_POIDEFAULTDATABASE);
		if (poiDatabase == null) {
			setPOIDefaultDatabase(defaultValue);
		} else {
			defaultValue = poiDatabase.toString();
		}
		return defaultValue;
	}
	
	public void setPOIDefaultDatabase(String database) {
		setValueForKeyAsString(PREF_POIDEFAULTDATABASE, database);
	}
	
	public String getLastShapeLayer(String defaultValue) {
		String shapeLayer = getValueForKeyAsString(PREF_LASTSHAPELAYER);
		if (shapeLayer == null) {
			setLastShapeLayer(defaultValue);
		} else {
			defaultValue = shapeLayer.toString();
		}
		return defaultValue;
	}
	
	public void setLastShapeLayer(String shapeLayer) {
		setValueForKeyAsString(PREF_LASTSHAPELAYER, shapeLayer);
	}
	
	/**
	 * Held as a float like the coordinates. For example, a first call with 25000.0 stores and
	 * returns it, and later calls return 25000.0 whatever default they pass.
	 */
	public double getLastScale(double defaultValue) {
		double scale = getValueForKeyAsDouble(PREF_LASTSCALE);
		if (scale == -1) {
			setLastMapScale(defaultValue);
		} else {
			defaultValue = scale;
		}
		return defaultValue;
	}

	public void setLastMapScale(double scale) {
		setValueForKeyAsDouble(PREF_LASTSCALE, scale);
	}
	
	/**
	 * Same float storage as getLastScale. A small epsilon such as 0.1 comes back as
	 * 0.10000000149011612, so comparing the result with == against the double literal 0.1 fails.
	 */
	public double getPathOptimizerEpsilon(double defaultValue) {
		double scale = getValueForKeyAsDouble(PREF_PATHOPTEPSILON);
		if (scale == -1) {
			setPathOptimizerEpsilon(defaultValue);
		} else {
			defaultValue = scale;
		}
		return defaultValue;
	}

	public void setPathOptimizerEpsilon(double scale) {
		setValueForKeyAsDouble(PREF_PATHOPTEPSILON, scale);
	}
	
	/**
	 * The URI is kept as its string form and rebuilt with Uri.parse on each read, so each call
	 * returns a new Uri object. When nothing is stored, the default goes through setAlertTone,
	 * which calls toString on it, so a null default throws NullPointerException here.
	 */
	public Uri getAlertTone(Uri defaultValue) {
		String uriStr = getValueForKeyAsString(PREF_ALERTTONE);
		if (uriStr == null) {
			setAlertTone(defaultValue);
		} else {
			defaultValue = Uri.parse(uriStr.toString());
		}
		return defaultValue;
	}
	
	/**
	 * uri must be non-null. Unlike the null-removes rule of setValueForKeyAsString, this method
	 * offers no way to clear the key.
	 */
	public void setAlertTone(Uri uri) {
		String uriStr = uri.toString();
		setValueForKeyAsString(PREF_ALERTTONE, uriStr);
	}
	
	public String getLocationProvider(String defaultValue) {
		String locationProvider = getValueForKeyAsString(PREF_LOCATIONPROVIDER);
		if (locationProvider == null) {
			setLocationProvider(defaultValue);
		} else {
			defaultValue = locationProvider.toString();
		}
		return defaultValue;
	}
	
	public void setLocationProvider(String locationProvider) {
		setValueForKeyAsString(PREF_LOCATIONPROVIDER, locationProvider);
	}
	
	/**
	 * The live tracking id and password are separate string keys with the same first-default-wins
	 * rule. Nothing here ties them together or checks their content.
	 */
	public String getLiveTrackingId(String defaultValue) {
		String trackingId = getValueForKeyAsString(PREF_LIVETRACKID);
		if (trackingId == null) {
			setLiveTrackingId(defaultValue);
		} else {
			defaultValue = trackingId.toString();
		}
		return defaultValue;
	}
	
	public void setLiveTrackingId(String trackingId) {
		setValueForKeyAsString(PREF_LIVETRACKID, trackingId);
	}
	
	public String getLiveTrackingPwd(String defaultValue) {
		String pwd = getValueForKeyAsString(PREF_LIVETRACKPWD);
		if (pwd == null) {
			setLiveTrackingPwd(defaultValue);
		} else {
			defaultValue = pwd.toString();
		}
		return defaultValue;
	}
	
	public void setLiveTrackingPwd(String pwd) {
		setValueForKeyAsString(PREF_LIVETRACKPWD, pwd);
	}
	
	
	
	/**
	 * All three opacity accessors share the -1 int sentinel, so 0 can be stored but -1 cannot.
	 */
	public int getShapeOpacity(int defaultValue) {
		int value = getValueForKeyAsInt(PREF_OVLPACITY);
		if (value == -1) {
			setShapeOpacity(defaultValue);
		} else {
			defaultValue = value;
		}
		return defaultValue;
	}
	
	public void setProximityDistance(int value) {
        setValueForKeyAsInt(PREF_PROXIMITYDISTANCE, value);		
	}
	
	/**
	 * The parameter is both the default and the result. Example: with the key unset, a call with
	 * 50 stores and returns 50, and a later call with 100 still returns 50.
	 */
	public int getProximityDistance(int value) {
        int distance = getValueForKeyAsInt(PREF_PROXIMITYDISTANCE);
        if (distance == -1) {
            setProximityDistance(value);
        } else {
        	value = distance;
        }
        return value;       
	}
	
	public void setShapeOpacity(int value) {
		setValueForKeyAsInt(PREF_OVLPACITY, value);
	}
	
	/**
	 * Only values read back from the store are limited. With the key unset, the default is stored
	 * and returned without the limit; a stored 95 is returned as 85 while 95 stays in the store.
	 */
	public int getCacheBmpCompression(int defaultValue) {
		int value = getValueForKeyAsInt(PREF_CACHEBMPCOMPRESSION);
		if (value == -1) {
			setCacheBmpCompression(defaultValue);
		} else {
			// stored values are capped at 85
			defaultValue = Math.min(value, 85);
		}
		return defaultValue;
	}
	
	public void setCacheBmpCompression(int value) {
		setValueForKeyAsInt(PREF_CACHEBMPCOMPRESSION, value);
	}
	
	
	/**
	 * Returns the larger of the stored count and the default, without saving the larger one.
	 * Example: stored 10 with default 25 returns 25 and leaves 10 stored; stored 40 with default
	 * 25 returns 40.
	 */
	public long getTotalMapDownloads(long defaultValue) {			
		long value = getValueForKeyAsLong(PREF_TOTALMAPDOWNLOADS);
		if (value == -1) {
			setTotalMapDownloads(defaultValue);
		} else {
			if (value >= defaultValue)
				defaultValue = value;
		}	
		return defaultValue;
	}
	
	public void setAppShopLastMsgId(int value) {
		setValueForKeyAsInt(PREF_APPSHOPLASTMSGID, value);
	}
	
	/**
	 * Same int sentinel rule as getLastMsgId, on a separate key, so the two ids move
	 * independently.
	 */
	public int getAppShopLastMsgId(int defaultValue) {			
		int value = getValueForKeyAsInt(PREF_APPSHOPLASTMSGID);
		if (value == -1) {
			setAppShopLastMsgId(defaultValue);
		} else {
			defaultValue = value;
		}	
		return defaultValue;
	}
	
	public void setTotalMapDownloads(long value) {
		setValueForKeyAsLong(PREF_TOTALMAPDOWNLOADS, value);
	}
	
	public long getLastMsgCheck(long defaultValue) {			
		long value = getValueForKeyAsLong(PREF_LASTMSGCHECK);
		if (value == -1) {
			setLastMsgCheck(defaultValue);
		} else {
			defaultValue = value;
		}	
		return defaultValue;
	}
	
	public void setLastMsgCheck(long lastCheck) {
		setValueForKeyAsLong(PREF_LASTMSGCHECK, lastCheck);
	}
	
	/**
	 * Returned exactly as stored, with no unit conversion, unlike getGpsMinTime, which scales
	 * stored seconds to milliseconds.
	 */
	public long getLiveTrackingInterval(long defaultValue) {			
		long value = getValueForKeyAsLong(PREF_LIVETRACKINTERVAL);
		if (value == -1) {
			setLiveTrackingInterval(defaultValue);
		} else {
			defaultValue = value;
		}	
		return defaultValue;
	}
	
	public void setLiveTrackingInterval(long lastCheck) {
		setValueForKeyAsLong(PREF_LIVETRACKINTERVAL, lastCheck);
	}
	
	/**
	 * Long-backed with the -1 sentinel. Any other long, including 0, is kept and returned
	 * unchanged.
	 */
	public long getLastDeclinationUpdate(long defaultValue) {
		long value = getValueForKeyAsLong(PREF_DECL_LASTUPDATE);
		if (value == -1) {
			setLastDeclinationUpdate(defaultValue);
		} else {
			defaultValue = value;
		}
		return defaultValue;
	}
	
	public void setLastDeclinationUpdate(long msTimeNow) {
		setValueForKeyAsLong(PREF_DECL_LASTUPDATE, msTimeNow);
	}
	
	/**
	 * @return time in ms.
	 */
	public long getGpsMinTime(long defaultValue) {
	
		// The stored value is in seconds and the result is in milliseconds, so this getter and
		// setGpsMinTime must change together.
		long gpsMinTime = getValueForKeyAsLong(PREF_GPSMINTIME);
		if (gpsMinTime == -1) {
			// The default is in milliseconds and goes through setGpsMinTime, which divides by
			// 1000. A first call with 5000 stores 5 and returns 5000; a default of 500 stores 0,
			// so later calls return 0 instead of 500.
			setGpsMinTime(defaultValue);
		} else {
			// A stored 60 is read as 1 second before scaling, so it returns 1000 ms rather than
			// 60000 ms. Any other stored value, such as 30, returns 30000.
			if (gpsMinTime == 60)
				gpsMinTime = 1;
			defaultValue = gpsMinTime * 1000;
		}
		return defaultValue;
	}
	
	/**
	 * Set gps min. time in ms. Stored 
	 * value is in seconds.
	 */
	public void setGpsMinTime(long gpsMinTime) {
		// Integer division truncates toward zero, so 1500 ms becomes 1 s and reads back as 1000
		// ms. An input of -1000 stores -1, which the getter then treats as unset.
		gpsMinTime = gpsMinTime / 1000;		
		setValueForKeyAsLong(PREF_GPSMINTIME, gpsMinTime);
	}
	
	public float getCalibratedPressure(float defaultValue) {
		
		// Float getters share the -1 sentinel, so a stored value of exactly -1.0 cannot be told
		// apart from no value.
		float value = getValueForKeyAsFloat(PREF_CALIB_PRESSURE);
		if (value == -1) {
			setCalibratedPressure(defaultValue);
		} else {
			defaultValue = value;
		}	
		return defaultValue;
	}
	
	public void setCalibratedPressure(float pressure) {	
		setValueForKeyAsFloat(PREF_CALIB_PRESSURE, pressure);
	}
	
	public float getGpsMinDistance(float defaultValue) {			
		float value = getValueForKeyAsFloat(PREF_GPSMINDISTANCE);
		if (value == -1) {
			setGpsMinDistance(defaultValue);
		} else {
			defaultValue = value;
		}	
		return defaultValue;
	}
	
	public void setGpsMinDistance(float minDistance) {	
		setValueForKeyAsFloat(PREF_GPSMINDISTANCE, minDistance);
	}
	
	/**
	 * A stored declination of exactly -1.0 reads as unset and is replaced by the default, while
	 * values such as -1.5 or -0.9 round-trip.
	 */
	public float getDeclination(float defaultDeclination) {
		
		float storedDeclination = getValueForKeyAsFloat(PREF_DECLINATION);
		if (storedDeclination == -1) {
			setDeclination(defaultDeclination);
		} else {
			defaultDeclination = storedDeclination;
		}	
		return defaultDeclination;
	}
	
	public void setDeclination(float declination) {	
		setValueForKeyAsFloat(PREF_DECLINATION, declination);
	}
	
	/**
	 * Boolean getters pass the caller's default straight to SharedPreferences and store nothing.
	 * Unlike the numeric and string getters, the default is not fixed on first use, and each call
	 * may get a different default until a setter runs.
	 */
	public boolean getIsShowZoomButtons(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_ISSHOWZOOMBUTTONS, defaultValue);
	}
	
	public void setIsShowZoomButtons(boolean value) {
		setValueForKeyAsBoolean(PREF_ISSHOWZOOMBUTTONS, value);
	}
	
	public boolean getIsSyncActive(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_SYNCISACTIVE, defaultValue);
	}
	
	public void setIsSyncActive(boolean value) {
		setValueForKeyAsBoolean(PREF_SYNCISACTIVE, value);
	}
	
	public boolean getIsSyncDelete(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_SYNCISDELETE, defaultValue);
	}
	
	public void setIsSyncDelete(boolean value) {
		setValueForKeyAsBoolean(PREF_SYNCISDELETE, value);
	}
	
	/**
	 * The flag and the matching interval use two independent keys. Nothing here requires the
	 * interval to be set when the flag is true, or the reverse.
	 */
	public boolean getIsUseOCMTimeout(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_OCMUSETIMEOUT, defaultValue);
	}
	
	public void setIsUseOCMTimeout(boolean value) {
		setValueForKeyAsBoolean(PREF_OCMUSETIMEOUT, value);
	}
	
	public boolean isUseBarometerInsteadGPS(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_USEBAROINSTEADGPS, defaultValue);
	}
	
	public void setUseBarometerInsteadGPS(boolean value) {
		setValueForKeyAsBoolean(PREF_USEBAROINSTEADGPS, value);
	}
	
	/**
	 * Cache intervals are stored in whatever unit callers pass. As with every long getter, a
	 * stored -1 is treated as unset and overwritten with the default.
	 */
	public long getOCMCacheTimeout(long defaultValue) {			
		long value = getValueForKeyAsLong(PREF_OCMCACHETIMEOUT);
		if (value == -1) {
			setOCMCacheTimeout(defaultValue);
		} else {
			defaultValue = value;
		}	
		return defaultValue;
	}
	
	public void setOCMCacheTimeout(long value) {
		setValueForKeyAsLong(PREF_OCMCACHETIMEOUT, value);
	}
	
	public boolean getIsRestoreRequestDone(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_ISRESTOREREQUESTDONE, defaultValue);
	}
	
	public void setIsRestoreRequestDone(boolean value) {
		setValueForKeyAsBoolean(PREF_ISRESTOREREQUESTDONE, value);
	}
	
	public boolean getIsUseOPMTimeout(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_OPMUSETIMEOUT, defaultValue);
	}
	
	public void setIsUseOPMTimeout(boolean value) {
		setValueForKeyAsBoolean(PREF_OPMUSETIMEOUT, value);
	}
	
	public long getOPMCacheTimeout(long defaultValue) {			
		long value = getValueForKeyAsLong(PREF_OPMCACHETIMEOUT);
		if (value == -1) {
			setOPMCacheTimeout(defaultValue);
		} else {
			defaultValue = value;
		}	
		return defaultValue;
	}
	
	public void setOPMCacheTimeout(long value) {
		setValueForKeyAsLong(PREF_OPMCACHETIMEOUT, value);
	}
	
	public boolean getIsUseOSMTimeout(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_OSMUSETIMEOUT, defaultValue);
	}
	
	public void setIsUseOSMTimeout(boolean value) {
		setValueForKeyAsBoolean(PREF_OSMUSETIMEOUT, value);
	}
	
	public long getOSMCacheTimeout(long defaultValue) {			
		long value = getValueForKeyAsLong(PREF_OSMCACHETIMEOUT);
		if (value == -1) {
			setOSMCacheTimeout(defaultValue);
		} else {
			defaultValue = value;
		}	
		return defaultValue;
	}
	
	public void setOSMCacheTimeout(long value) {
		setValueForKeyAsLong(PREF_OSMCACHETIMEOUT, value);
	}
	
	public boolean getUseToneForAlerting(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_USETONEFORALERTING, defaultValue);
	}
	
	public void setUseToneForAlerting(boolean value) {
		setValueForKeyAsBoolean(PREF_USETONEFORALERTING, value);
	}
	
	public long getOADECacheTimeout(long defaultValue) {			
		long value = getValueForKeyAsLong(PREF_OADECACHETIMEOUT);
		if (value == -1) {
			setOADECacheTimeout(defaultValue);
		} else {
			defaultValue = value;
		}	
		return defaultValue;
	}
	
	public void setOADECacheTimeout(long value) {
		setValueForKeyAsLong(PREF_OADECACHETIMEOUT, value);
	}
	
	public boolean getIsUseOADETimeout(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_OADEUSETIMEOUT, defaultValue);
	}
	
	public void setIsUseOADETimeout(boolean value) {
		setValueForKeyAsBoolean(PREF_OADEUSETIMEOUT, value);
	}
	
	public long getOACHCacheTimeout(long defaultValue) {			
		long value = getValueForKeyAsLong(PREF_OACHCACHETIMEOUT);
		if (value == -1) {
			setOACHCacheTimeout(defaultValue);
		} else {
			defaultValue = value;
		}	
		return defaultValue;
	}
	
	public void setOACHCacheTimeout(long value) {
		setValueForKeyAsLong(PREF_OACHCACHETIMEOUT, value);
	}
	
	public boolean getIsUseOACHTimeout(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_OACHUSETIMEOUT, defaultValue);
	}
	
	public void setIsUseOACHTimeout(boolean value) {
		setValueForKeyAsBoolean(PREF_OACHUSETIMEOUT, value);
	}
	
	public long getOAATCacheTimeout(long defaultValue) {			
		long value = getValueForKeyAsLong(PREF_OAATCACHETIMEOUT);
		if (value == -1) {
			setOAATCacheTimeout(defaultValue);
		} else {
			defaultValue = value;
		}	
		return defaultValue;
	}
	
	public void setOAATCacheTimeout(long value) {
		setValueForKeyAsLong(PREF_OAATCACHETIMEOUT, value);
	}
	
	public boolean getIsUseOAATTimeout(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_OAATUSETIMEOUT, defaultValue);
	}
	
	public void setIsUseOAATTimeout(boolean value) {
		setValueForKeyAsBoolean(PREF_OAATUSETIMEOUT, value);
	}
	
	public long getOAMJCacheTimeout(long defaultValue) {			
		long value = getValueForKeyAsLong(PREF_OAMJCACHETIMEOUT);
		if (value == -1) {
			setOAMJCacheTimeout(defaultValue);
		} else {
			defaultValue = value;
		}	
		return defaultValue;
	}
	
	public void setOAMJCacheTimeout(long value) {
		setValueForKeyAsLong(PREF_OAMJCACHETIMEOUT, value);
	}
	
	public boolean getIsUseOAMJTimeout(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_OAMJUSETIMEOUT, defaultValue);
	}
	
	public void setIsUseOAMJTimeout(boolean value) {
		setValueForKeyAsBoolean(PREF_OAMJUSETIMEOUT, value);
	}
	
	public long getOAITCacheTimeout(long defaultValue) {			
		long value = getValueForKeyAsLong(PREF_OAITCACHETIMEOUT);
		if (value == -1) {
			setOAITCacheTimeout(defaultValue);
		} else {
			defaultValue = value;
		}	
		return defaultValue;
	}
	
	public void setOAITCacheTimeout(long value) {
		setValueForKeyAsLong(PREF_OAITCACHETIMEOUT, value);
	}
	
	public boolean getIsUseOAITTimeout(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_OAITUSETIMEOUT, defaultValue);
	}
	
	public void setIsUseOAITTimeout(boolean value) {
		setValueForKeyAsBoolean(PREF_OAITUSETIMEOUT, value);
	}
	
	public long getMTPCacheTimeout(long defaultValue) {			
		long value = getValueForKeyAsLong(PREF_MTPCACHETIMEOUT);
		if (value == -1) {
			setMTPCacheTimeout(defaultValue);
		} else {
			defaultValue = value;
		}	
		return defaultValue;
	}
	
	public void setMTPCacheTimeout(long value) {
		setValueForKeyAsLong(PREF_MTPCACHETIMEOUT, value);
	}
	
	/**
	 * Same interval pattern as the other cache timeout getters. The matching flag accessors appear
	 * further down, and the pairing rests only on the key strings.
	 */
	public long getNZLCacheTimeout(long defaultValue) {			
		long value = getValueForKeyAsLong(PREF_NZLCACHETIMEOUT);
		if (value == -1) {
			setNZLCacheTimeout(defaultValue);
		} else {
			defaultValue = value;
		}	
		return defaultValue;
	}
	
	public void setNZLCacheTimeout(long value) {
		setValueForKeyAsLong(PREF_NZLCACHETIMEOUT, value);
	}
	
	public boolean getIsUseNZLTimeout(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_NZLUSETIMEOUT, defaultValue);
	}
	
	public void setIsUseNZLTimeout(boolean value) {
		setValueForKeyAsBoolean(PREF_NZLUSETIMEOUT, value);
	}
	
	public boolean getIsUseMTPTimeout(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_MTPUSETIMEOUT, defaultValue);
	}
	
	public void setIsUseMTPTimeout(boolean value) {
		setValueForKeyAsBoolean(PREF_MTPUSETIMEOUT, value);
	}
	
	public long getGBCacheTimeout(long defaultValue) {			
		long value = getValueForKeyAsLong(PREF_GBCACHETIMEOUT);
		if (value == -1) {
			setGBCacheTimeout(defaultValue);
		} else {
			defaultValue = value;
		}	
		return defaultValue;
	}
	
	public void setGBCacheTimeout(long value) {
		setValueForKeyAsLong(PREF_GBCACHETIMEOUT, value);
	}
	
	public boolean getIsUseGBTimeout(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_GBUSETIMEOUT, defaultValue);
	}
	
	public void setIsUseGBTimeout(boolean value) {
		setValueForKeyAsBoolean(PREF_GBUSETIMEOUT, value);
	}
	
	public long getSwisstopoCacheTimeout(long defaultValue) {			
		long value = getValueForKeyAsLong(PREF_SWISSTOPOCACHETIMEOUT);
		if (value == -1) {
			setSwisstopoCacheTimeout(defaultValue);
		} else {
			defaultValue = value;
		}	
		return defaultValue;
	}
	
	public void setSwisstopoCacheTimeout(long value) {
		setValueForKeyAsLong(PREF_SWISSTOPOCACHETIMEOUT, value);
	}
	
	public boolean getIsUseSwisstopoTimeout(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_SWISSTOPOUSETIMEOUT, defaultValue);
	}
	
	public void setIsUseSwisstopoTimeout(boolean value) {
		setValueForKeyAsBoolean(PREF_SWISSTOPOUSETIMEOUT, value);
	}
	
	/**
	 * Like every timeout pair, the interval uses the long sentinel rule and the flag uses the
	 * boolean default rule. A caller cannot tell from the interval alone whether it was ever set
	 * by the user or just seeded by a default.
	 */
	public long getESPCacheTimeout(long defaultValue) {			
		long value = getValueForKeyAsLong(PREF_ESPCACHETIMEOUT);
		if (value == -1) {
			setESPCacheTimeout(defaultValue);
		} else {
			defaultValue = value;
		}	
		return defaultValue;
	}
	
	public void setESPCacheTimeout(long value) {
		setValueForKeyAsLong(PREF_ESPCACHETIMEOUT, value);
	}
	
	public boolean getIsUseESPTimeout(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_ESPUSETIMEOUT, defaultValue);
	}
	
	public void setIsUseESPTimeout(boolean value) {
		setValueForKeyAsBoolean(PREF_ESPUSETIMEOUT, value);
	}
	
	public long getFRCacheTimeout(long defaultValue) {			
		long value = getValueForKeyAsLong(PREF_FRCACHETIMEOUT);
		if (value == -1) {
			setFRCacheTimeout(defaultValue);
		} else {
			defaultValue = value;
		}	
		return defaultValue;
	}
	
	public void setFRCacheTimeout(long value) {
		setValueForKeyAsLong(PREF_FRCACHETIMEOUT, value);
	}
	
	public boolean getIsUseFRTimeout(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_FRUSETIMEOUT, defaultValue);
	}
	
	public void setIsUseFRTimeout(boolean value) {
		setValueForKeyAsBoolean(PREF_FRUSETIMEOUT, value);
	}
	
	
	/**
	 * Backed by PREF_OVLPACITYLIGHT even though the method names the GPS marker. Values are not
	 * range-checked on read or write.
	 */
	public int getGpsMarkerOpacity(int defaultValue) {
		int value = getValueForKeyAsInt(PREF_OVLPACITYLIGHT);
		if (value == -1) {
			setGpsMarkerOpacity(defaultValue);
		} else {
			defaultValue = value;
		}
		return defaultValue;
	}
	
	public void setGpsMarkerOpacity(int value) {
		setValueForKeyAsInt(PREF_OVLPACITYLIGHT, value);
	}
	
	public void setColorGpsPositionIndicator(int value) {
		setValueForKeyAsInt(PREF_GPSMARKERCOLOR, value);
	}
	
	/**
	 * An ARGB value with all bits set, 0xFFFFFFFF, equals -1 as an int. It therefore reads back as
	 * unset, and the default is returned and stored in its place.
	 */
	public int getColorGpsPositionIndicator(int defaultValue) {
		int value = getValueForKeyAsInt(PREF_GPSMARKERCOLOR);
		if (value == -1) {
			setColorGpsPositionIndicator(defaultValue);
		} else {
			defaultValue = value;
		}
		return defaultValue;
	}
	
	public int getFollowCorridorOpacity(int defaultValue) {
		int value = getValueForKeyAsInt(PREF_OVLPACITYSUPERLIGHT);
		if (value == -1) {
			setFollowCorridorOpacity(defaultValue);
		} else {
			defaultValue = value;
		}
		return defaultValue;
	}
	
	public void setFollowCorridorOpacity(int value) {
		setValueForKeyAsInt(PREF_OVLPACITYSUPERLIGHT, value);
	}
	
	/**
	 * Int-backed. Every stored value except -1 is returned unchanged, including other negatives.
	 */
	public int getFollowCorridor(int defaultValue) {
		int followCorridor = getValueForKeyAsInt(PREF_FOLLOWCORRIDOR);
		if (followCorridor == -1) {
			setFollowCorridor(defaultValue);
		} else {
			defaultValue = followCorridor;
		}
		return defaultValue;
	}
	
	public void setFollowCorridor(int value) {
		setValueForKeyAsInt(PREF_FOLLOWCORRIDOR, value);
	}
	
	
	public boolean getIsNoDownloadMaps(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_ISNODOWNLOADMAPS, defaultValue);
	}
	
	public void setIsNoDownloadMaps(boolean value) {
		setValueForKeyAsBoolean(PREF_ISNODOWNLOADMAPS, value);
	}
	
	public boolean getIsShowCompassAlerts(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_ISSHOWCOMPASSALERTS, defaultValue);
	}
	
	public void setIsShowCompassAlerts(boolean value) {
		setValueForKeyAsBoolean(PREF_ISSHOWCOMPASSALERTS, value);
	}
	
	public boolean getIsShowCompassOverlay(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_ISSHOWCOMPASSOVERLAY, defaultValue);
	}
	
	public void setIsShowCompassOverlay(boolean value) {
		setValueForKeyAsBoolean(PREF_ISSHOWCOMPASSOVERLAY, value);
	}
	
	public boolean getIsRetrieveGeocodes(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_ISRETRIEVEGEOCODES, defaultValue);
	}
	
	public void setIsRetrieveGeocodes(boolean value) {
		setValueForKeyAsBoolean(PREF_ISRETRIEVEGEOCODES, value);
	}
	
	public boolean getIsVibrateOn(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_VIBRATEON, defaultValue);
	}
	
	public void setIsVibrateOn(boolean value) {
		setValueForKeyAsBoolean(PREF_VIBRATEON, value);
	}
	
	public boolean getIsUseNetCache(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_USENETCACHE, defaultValue);
	}
	
	public void setIsUseNetCache(boolean value) {
		setValueForKeyAsBoolean(PREF_USENETCACHE, value);
	}
	
	/**
	 * Stored as the enum constant's name and rebuilt with valueOf, which throws
	 * IllegalArgumentException if the saved name matches no constant, for example after a rename.
	 * A null default throws NullPointerException in setRotateSource, which calls name().
	 */
	public Settings.RotationSource getRotateSource(Settings.RotationSource defaultValue) {
		String source = getValueForKeyAsString(PREF_ROTATESOURCE);
		if (source == null) { 
			setRotateSource(defaultValue);
		} else {
			defaultValue = Settings.RotationSource.valueOf(source.toString());
		}
		return defaultValue;
	}
	
	public void setRotateSource(Settings.RotationSource source) {
		setValueForKeyAsString(PREF_ROTATESOURCE, source.name());
	}
	
	public void setRoutingMode(NavigationManager.TransportType type) {
		setValueForKeyAsString(PREF_ROUTINGMODE, type.name());
	}
	
	/**
	 * Same name round-trip as getRotateSource. A stored name that no longer exists in
	 * NavigationManager.TransportType makes valueOf throw instead of falling back to the default.
	 */
	public NavigationManager.TransportType getRoutingMode(NavigationManager.TransportType defaultValue) {
		String sType = getValueForKeyAsString(PREF_ROUTINGMODE);
		if (sType == null) { 
			setRoutingMode(defaultValue);
		} else {
			defaultValue = NavigationManager.TransportType.valueOf(sType.toString());
		}
		return defaultValue;
	}
	
	public void setSyncMode(TrackSynchronizer.SyncType type) {
		setValueForKeyAsString(PREF_SYNCMODE, type.name());
	}
	
	/**
	 * The default must be non-null when the key is unset, because setSyncMode calls name() on it
	 * before anything is stored.
	 */
	public TrackSynchronizer.SyncType getSyncMode(TrackSynchronizer.SyncType defaultValue) {
		String sType = getValueForKeyAsString(PREF_SYNCMODE);
		if (sType == null) { 
			setSyncMode(defaultValue);
		} else {
			defaultValue = TrackSynchronizer.SyncType.valueOf(sType.toString());
		}
		return defaultValue;
	}
	
	/**
	 * A stored value that is not a SpeedFormat constant name throws from valueOf; the default is
	 * used only when the key is absent.
	 */
	public Settings.SpeedFormat getSpeedFormat(Settings.SpeedFormat defaultValue) {
		String format = getValueForKeyAsString(PREF_SPEEDFORMAT);
		
		if (format == null) {
			setSpeedFormat(defaultValue);
		} else {
			defaultValue = Settings.SpeedFormat.valueOf(format.toString());
		}
		return defaultValue;
	}
	
	public void setSpeedFormat(Settings.SpeedFormat value) {
		setValueForKeyAsString(PREF_SPEEDFORMAT, value.name());
	}
	
	public Settings.BearingFormat getBearingFormat(Settings.BearingFormat defaultValue) {
		String format = getValueForKeyAsString(PREF_BEARINGFORMAT);
		if (format == null) {
			setBearingFormat(defaultValue);
		} else {
			defaultValue = Settings.BearingFormat.valueOf(format.toString());
		}
		return defaultValue;
	}
	
	public void setBearingFormat(Settings.BearingFormat value) {
		setValueForKeyAsString(PREF_BEARINGFORMAT, value.name());
	}
	
	public Settings.DistanceFormat getDistanceFormat(Settings.DistanceFormat defaultValue) {
		String format = getValueForKeyAsString(PREF_DISTANCEFORMAT);
		if (format == null) {
			setDistanceFormat(defaultValue);
		} else {
			defaultValue = Settings.DistanceFormat.valueOf(format.toString());
		}
		return defaultValue;
	}
	
	public void setDistanceFormat(Settings.DistanceFormat value) {
		setValueForKeyAsString(PREF_DISTANCEFORMAT, value.name());
	}
	
	public void setCoordinatesDisplayFormat(MapPosition.CoordinateSystem value) {
		setValueForKeyAsString(PREF_COORDDISPLAYFORMAT, value.name());
	}
	
	/**
	 * Reads PREF_COORDDISPLAYFORMAT, a string key separate from the numeric-string
	 * PREF_WGS84DISPLAYFORMAT. Nothing here keeps the two in step.
	 */
	public MapPosition.CoordinateSystem getCoordinatesDisplayFormat(MapPosition.CoordinateSystem defaultValue) {
		String format = getValueForKeyAsString(PREF_COORDDISPLAYFORMAT);
		if (format == null) {
			setCoordinatesDisplayFormat(defaultValue);
		} else {
			defaultValue = MapPosition.CoordinateSystem.valueOf(format.toString());
		}
		return defaultValue;
	}
	
	public boolean getIsShowHDOPOnMap(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_ISSHOWHDOPONMAP, defaultValue);
	}
	
	public void setIsShowHDOPOnMap(boolean value) {
		setValueForKeyAsBoolean(PREF_ISSHOWHDOPONMAP, value);
	}
	
	public boolean getIsDilutionDetection(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_DILUTIONDETECTION, defaultValue);
	}
	
	public void setIsDilutionDetection(boolean value) {
		setValueForKeyAsBoolean(PREF_DILUTIONDETECTION, value);
	}
	
	public boolean getIsFullscreen(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_FULLSCREEN, defaultValue);
	}
	
	public void setIsFullscreen(boolean value) {
		setValueForKeyAsBoolean(PREF_FULLSCREEN, value);
	}
	
	public boolean getKeepBacklightOn(boolean defaultValue) {
		return getValueForKeyAsBoolean(PREF_BACKLIGHTON, defaultValue);
	}
	
	public void setKeepBacklightOn(boolean value) {
		setValueForKeyAsBoolean(PREF_BACKLIGHTON, value);
	}
	
	
	/*********************************
	 * 
	 *  Generic setters
	 *	Set value for key
	 * 
	 **********************************/
	// Note that sharedpreferences only store 
	// flat values. No serialized objects can
	// be stored.
	
	/**
	 * Generic setter for strings. A null value removes the key.
	 * @param aKey
	 * @param value
	 */
	public void setValueForKeyAsString(String aKey, String value) {
		// Uses the batch editor while lock is active. Otherwise it opens its own editor and
		// commits at the end, so each call outside a batch is a separate synchronous commit.
		SharedPreferences.Editor ed = editor;
		if (editor == null)
			ed = preferences.edit();	
		if (value != null)
			ed.putString(aKey, value);
		else 
			ed.remove(aKey);
		// Only the editor opened by this call is committed. With a batch open, the change waits
		// for unlock.
		if (editor == null)
			ed.commit();
	}
	
	/**
	 * Generic setter for primitives
	 * @param aKey
	 * @param value
	 */
	public void setValueForKeyAsInt(String aKey, int value) {
		// Stores any int unchecked, including -1, which the int getter then reports as missing.
		SharedPreferences.Editor ed = editor;
		if (editor == null)
			ed = preferences.edit();
		ed.putInt(aKey, value);
		if (editor == null)
			ed.commit();
	}

	/**
	 * Generic setter for primitives
	 * @param aKey
	 * @param value
	 */
	public void setValueForKeyAsLong(String aKey, long value) {
		// Same editor handling as the string setter. A primitive cannot be null, so there is no
		// removal path here.
		SharedPreferences.Editor ed = editor;
		if (editor == null)
			ed = preferences.edit();
		ed.putLong(aKey, value);
		if (editor == null)
			ed.commit();
	}
 
	
	/**
	 * Generic setter for primitives
	 * @param aKey
	 * @param value
	 */
	public void setValueForKeyAsBoolean(String aKey, boolean value) {
		// Booleans have no sentinel, so every value round-trips exactly.
		SharedPreferences.Editor ed = editor;
		if (editor == null)
			ed = preferences.edit();
		ed.putBoolean(aKey, value);
		if (editor == null)
			ed.commit();
	}
	
	/**
	 * Generic setter for primitives. The value is stored as float.
	 * @param aKey
	 * @param anDouble
	 */
	public void setValueForKeyAsDouble(String aKey, double anDouble) {
		SharedPreferences.Editor ed = editor;
		if (editor == null)
			ed = preferences.edit();
		// The narrowing cast to float turns doubles beyond float range into infinity and drops
		// fine detail; for example 600000.3 becomes 600000.3125.
		ed.putFloat(aKey, (float) anDouble);
		if (editor == null)
			ed.commit();
	}
	
	/**
	 * Generic setter for primitives
	 * @param aKey
	 * @param value
	 */
	public void setValueForKeyAsFloat(String aKey, float value) {
		// Writes the same float type that the double setter uses, so a key written here can be
		// read by getValueForKeyAsDouble as well.
		SharedPreferences.Editor ed = editor;
		if (editor == null)
			ed = preferences.edit();
		ed.putFloat(aKey, value);
		if (editor == null)
			ed.commit();
	}
	
	/*********************************
	 * 
	 *  Generic getters
	 *	Get value for key
	 *	Numeric getters return -1 if the key is not set.
	 * 
	 **********************************/
	
	public String getValueForKeyAsString(String aKey) {
		// Returns null for a missing key, and the string getters above use that null as their
		// unset marker. A key holding a non-String value makes getString throw ClassCastException.
		return preferences.getString(aKey, null);
	}

	/**
	 * Public and takes the caller's default, unlike the private numeric getters, which fix -1 as
	 * their default.
	 */
	public boolean getValueForKeyAsBoolean(String aKey, boolean defaultValue) {
		return preferences.getBoolean(aKey, defaultValue);
	}

	/**
	 * Every int accessor above compares against this -1. Changing the default here would mean
	 * changing each of those comparisons too.
	 */
	private int getValueForKeyAsInt(String aKey) {
		return preferences.getInt(aKey, -1);
	}
	
	/**
	 * Supplies the -1 that the long accessors, including the timeout and GPS time getters, compare
	 * against.
	 */
	private long getValueForKeyAsLong(String aKey) {
		return preferences.getLong(aKey, -1);
	}
	
	/**
	 * The float is widened to double exactly. The result still carries any rounding done when the
	 * value was written as a float.
	 */
	private double getValueForKeyAsDouble(String aKey) {
		return preferences.getFloat(aKey, -1);
	}
	
	/**
	 * Reads the same stored float type as getValueForKeyAsDouble, so a key written by either float
	 * setter can be read by either getter.
	 */
	private float getValueForKeyAsFloat(String aKey) {
		return preferences.getFloat(aKey, -1);
	}
	
}

/*
 * Holds the app's configuration as public static fields with built-in defaults, read and written
 * directly by the rest of the program without any instance. loadSettings copies persisted values
 * from the AppConfiguration singleton into these fields, handing each getter the field's current
 * value. saveSettings writes the fields back one by one between lock() and unlock(). Until
 * loadSettings has run, every field holds its initializer. Several fields, such as the thread
 * counts, DPI corrections, file dialog paths and some overlay colors, are not written by
 * saveSettings and exist only in memory.
 */
package ch.corridor5.opm.utilities;

import android.graphics.Color;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;

import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.model.openstreetmap.OpenStreetMapConfigurator;
import ch.corridor5.opm.navigation.NavigationManager;
import ch.corridor5.opm.synchronizer.TrackSynchronizer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Application configuration settings are stored to this
 */
public class Settings {

	/**
	 * Application identifiers
	 */
	public static String PACKAGE = SwissOnAndroid.class.getPackage().getName();
	/**
	 * APP_TAG and APP_HEADER are static final Strings with constant initializers, so the compiler
	 * inlines them into every class that reads them; changing one means recompiling those readers
	 * too.
	 */
	public final static String APP_TAG = "Outdoor Atlas";
	public final static String APP_HEADER = "android@vendor.example";
	public static final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
	
	/**
	 * Product server and shop URLs used by the app.
	 */
	public static final String PRODUCT_SERVER = "http://appserver.vendor.example/";
	public static final String PRODUCTLIST_URL = "http://www.vendor.example/outdoor-atlas/shop/";

	/*
	 * Cache files ending 
	 */
	public static final String CACHE_EXTENSION = ".opm";
	
	/**
	 * Alpha value to be used with the contour map. The contour lines
	 * should be visible but not dominate the map.
	 */
	public static final int MAPCONTOURS_ALPHA = 130; 
	
	/**
	 * Number of worker threads for tile loading and map downloads.
	 */
	public static int numberOfTileLoaderThreads = 2;
	/**
	 * Neither thread count is read or written by loadSettings or saveSettings, so both stay at 2
	 * unless other code assigns them while the app runs.
	 */
	public static int numberOfDownloadWorkerThreads = 2;
	
	/**
	 * Setting for the local map download service
	 */
	public static String mapDlgServiceState = null;
	
	/**
	 * Connection parameters 
	 */
	public static final long CONNECTIONCREATION_TIMEOUT = 30000;
	/**
	 * The connection pool size and the three timeouts are fixed constants, not user preferences;
	 * neither loadSettings nor saveSettings touches them.
	 */
	public static final int CONNECTION_POOLSIZE = 100;
	public static final int CONNECTIONESTABLISH_TIMEOUT = 0;// timeout for connection open
	public static final int CONNECTIONSOCKET_TIMEOUT = 50000; // timeout for a read
	
	/**
	 * Color for text/shape selection background in alert dialogs
	 */
	public static final int BGRND_SHAPETEXTSELECTION = Color.parseColor("#FFEFC1"); 
	
	/**
	 * DPI correction factors for map scaling.
	 */
	public static float mapDpiCorrection = 1.0f;
	/**
	 * The two float factors start at the neutral value 1.0, and bmpDpiCorrection starts at 254,
	 * the same value as DEFAULT_BMP_DPI below; none of the three is persisted by saveSettings.
	 */
	public static float screenDpiCorrection = 1.0f;
	public static int bmpDpiCorrection = 254;
	
	/**
	 * Timing parameters for the GPS alerting
	 */
	public static final long GPSUPDATE_TIMEOUT=300000; // 5 minutes
	/**
	 * Both intervals are in milliseconds, as their trailing notes show: 300000 / 60000 = 5 minutes
	 * and 120000 / 60000 = 2 minutes.
	 */
	public static final long MIN_TOAST_INTERVAL = 120000; // 2 minutes

	/**
	 * Flag is true if the pro version of this app is in use.
	 */
	public static boolean isProVersionEnabled = false;
	
	/*
	 * Application state definitions for the main view activity
	 */
	public static final int DEFAULT_BMP_DPI = 254; // default map image DPI
	/**
	 * Of this group, only routingMode round-trips through AppConfiguration; isDebugBuild,
	 * isShowRuler and mapCoordSystem keep their initial values unless other code sets them.
	 */
	public static boolean isDebugBuild = false;
	public static boolean isShowRuler = true;
	public static NavigationManager.TransportType routingMode = NavigationManager.TransportType.NONE; 
	public static MapPosition.CoordinateSystem mapCoordSystem = MapPosition.CoordinateSystem.LV03;
	
	/*
	 * Default coordinate display definitions and formats
	 */
	public static MapPosition.CoordinateSystem defaultCoordDisplay = MapPosition.CoordinateSystem.WGS84;
	/**
	 * defaultCoordDisplay and wgs84DisplayFormat are both loaded and saved; wgs84DisplayFormat is
	 * a plain int with 0 as its starting value rather than an enum, so its valid range is set
	 * wherever it is interpreted.
	 */
	public static int wgs84DisplayFormat = 0;
	
	/*
	 * Misc settings and user preferences
	 */
	public static boolean isDilutionDetection = true;	
	/**
	 * internalGPSDilution is not persisted, unlike isDilutionDetection, which both loadSettings
	 * and saveSettings handle.
	 */
	public static float internalGPSDilution = 1.0f;		

	/*
	 * Last location, map selection and map scale, restored on restart.
	 */
	public static double lastCoordinateY = 46.951081;
	/**
	 * On the first load these initializers are what getLastCoordinateX and getLastCoordinateY
	 * receive. X holds 7.438637 and Y holds 46.951081, so swapping them would change the starting
	 * position handed to the configuration.
	 */
	public static double lastCoordinateX =  7.438637;
	/**
	 * lastScale is a double initialized from the float literal 1.0f, which widens exactly to 1.0.
	 */
	public static double lastScale = 1.0f;
	/**
	 * SCALENAMES[1] is the array's second entry and is read during class initialization; if that
	 * array had fewer than two elements, the first use of Settings would fail with an
	 * ExceptionInInitializerError caused by an ArrayIndexOutOfBoundsException.
	 */
	public static String lastMap = OpenStreetMapConfigurator.SCALENAMES[1];

    /*
     * Storage information
     */
    public static int dataStorage = 0;
    /**
     * This initial value is the system root directory plus a separator. loadSettings replaces it
     * with a directory derived from dataStorage. saveSettings does not write dataDirectory, so
     * after each load it comes from dataStorage rather than from a stored path.
     */
    public static String dataDirectory = Environment.getRootDirectory()+File.separator;;
    public static String customDataDirectory = null;
	/**
	 * tracksDirectory is loaded without a fallback argument, unlike most fields, and every load
	 * copies it into both file dialog paths.
	 */
	public static String tracksDirectory = null;
	
	/*
	 * Width of the follow route corridor in meters.
	 */
	public static int followRouteCorridorMeters = 50;		
	
	/*
	 * Opacity and color definitions for overlays.
	 */
	public static int overlayHighlightOpacity = 0xFF;
	/**
	 * These opacities use the 0–255 alpha range, as MAPCONTOURS_ALPHA does: 0xFF = 255 is fully
	 * opaque, 0xAA = 170 about 67 %, 0x5A = 90 about 35 %, 48 about 19 %, and 130 about 51 %.
	 * shapeOpacity, gpsMarkerOpacity and followCorridorOpacity are persisted;
	 * overlayHighlightOpacity and compassOpacity are not.
	 */
	public static int shapeOpacity = 0xAA; 	
	public static int gpsMarkerOpacity = 0x5A; 	
	public static int compassOpacity = 0xFF; 
	public static int followCorridorOpacity = 48; 	
	/**
	 * Of the three colors, only colorGPSPositionIndicator is loaded and saved; colorGotoWaypoint
	 * and colorHighlightedTrack stay at their Color constants unless other code changes them.
	 */
	public static int colorGotoWaypoint = Color.BLUE;			// blue
	public static int colorHighlightedTrack = Color.YELLOW;// default yellow
	public static int colorGPSPositionIndicator = Color.RED;
	
	/*
	 * Sensor and location provider parameters
	 */
	public static boolean keepBacklightOn = true;
	/**
	 * locationProvider starts as the platform's GPS provider name; it is persisted together with
	 * gpsMinTime and gpsMinDistance.
	 */
	public static String locationProvider = LocationManager.GPS_PROVIDER;	
	public static long gpsMinTime = 1000;
	public static float gpsMinDistance = 5.0f;
	
	/*
	 * Alerting settings
	 */
	public static Uri alertTone = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
	/**
	 * The alertTone field above names android.provider.Settings in full because, inside this
	 * class, the simple name Settings refers to this class itself.
	 */
	public static boolean useToneForAlerting = true;
	public static boolean isVibrateOn = false;
	public static boolean isFullscreen = false;
	public static int proximityDistance = 6;

	/*
	 * Default path size
	 */
	public static float defaultPathSize = 2;
	
	/*
	 * Rotation source
	 */
	public enum RotationSource { NONE, GPS, COMPASS }	
	/**
	 * rotateSource holds one of the three RotationSource values, starting at COMPASS, and is
	 * passed to getRotateSource on load and setRotateSource on save.
	 */
	public static RotationSource rotateSource = RotationSource.COMPASS;
	public static boolean isShowHDOPOnMap = false;
	
	/*
	 * Internet cache management and map downloads
	 */
	public static boolean isUseNetCache = true;
	/**
	 * isUseNetCache and isNoDownloadMaps are independent flags, and both are persisted.
	 */
	public static boolean isNoDownloadMaps = false;
	

	/* 
	 * Epsilon of the path optimizer
	 */
	public static double pathOptimizerEpsilon = 2.0;		
	
	/*
	 * File dialog parameters
	 */
	public static String saveFileDlgPath = null;
	/**
	 * Both dialog paths are reset to tracksDirectory on every loadSettings and are not saved, so a
	 * folder chosen in a file dialog lasts only until the next load.
	 */
	public static String loadFileDlgPath = null;
	
	/*
	 * Geocode retrieval
	 */
	public static long maxSearchResults = 50;
	/**
	 * maxSearchResults (50) is not persisted, while isRetrieveGeocodes is.
	 */
	public static boolean isRetrieveGeocodes = true;
	
	/*
	 * Compass alert settings
	 */
	public static boolean isShowCompassAlerts = true;
	public static boolean isShowCompassOverlay = true;
	
	/*
	 * Map cache timeout settings
	 */
	public static boolean ocmUseTimeout = false;
	/**
	 * Each map source has a pair of fields: a flag for whether its cache timeout applies, and the
	 * timeout value, 30 for the first three sources and 300 for the others. The pairs are read and
	 * written one at a time through dedicated getters and setters. A new pair needs matching lines
	 * in both loadSettings and saveSettings; otherwise its values are neither restored nor stored.
	 */
	public static long ocmCacheTimeout = 30;
	public static boolean osmUseTimeout = false;
	public static long osmCacheTimeout = 30;
	public static boolean opmUseTimeout = false;
	public static long opmCacheTimeout = 30;
	public static boolean oadeUseTimeout = false;
	public static long oadeCacheTimeout = 300;
	public static boolean oaatUseTimeout = false;
	public static long oaatCacheTimeout = 300;
	public static boolean oamjUseTimeout = false;
	public static long oamjCacheTimeout = 300;
	public static boolean oaitUseTimeout = false;
	public static long oaitCacheTimeout = 300;
	public static boolean oachUseTimeout = false;
	public static long oachCacheTimeout = 300;
	public static boolean mtpUseTimeout = false;
	public static long mtpCacheTimeout = 300;
	public static boolean nzlUseTimeout = false;
	public static long nzlCacheTimeout = 300;
	public static boolean swisstopoUseTimeout = false;
	public static long swisstopoCacheTimeout = 300;
	public static boolean espUseTimeout = false;
	public static long espCacheTimeout = 300;
	public static boolean frUseTimeout = false;
	public static long frCacheTimeout = 300;
	public static boolean gbUseTimeout = false;
	public static long gbCacheTimeout = 300;
	public static boolean flUseTimeout = false;
	public static long flCacheTimeout = 300;
	
	/*
	 * Map download statistics
	 */
	public static long totalMapDownloads = 0;
	
	/*
	 * Cache bitmap compression quality
	 */
	public static int cacheBmpCompression = 92;
	
	/*
	 * General formatting and configuration settings
	 */
	public enum DistanceFormat { METRIC, BRITISH, NAUTICAL };
	/**
	 * Each format enum is persisted through its own getter and setter; the defaults are METRIC,
	 * KMH and DEGREE.
	 */
	public static DistanceFormat distanceFormat = DistanceFormat.METRIC;
	public enum SpeedFormat { KNOTS, KMH, MPH, MPS };
	public static SpeedFormat speedFormat = SpeedFormat.KMH;
	public enum BearingFormat { DEGREE, ARTPROMILLE, GON};
	public static BearingFormat bearingFormat = BearingFormat.DEGREE;
	/**
	 * declination and lastUpdateOfDeclination both start at 0. The two coordinate fields are
	 * handed to their getters as their own current values, in the same way as lastCoordinateX and
	 * lastCoordinateY.
	 */
	public static float declination = 0;
	public static long lastUpdateOfDeclination = 0;
	public static double lastDeclinCoordX = 46.951081;
	public static double lastDeclinCoordY =  7.438637;
	
	/*
	 * Barometer calibration values
	 */
	public static int calibratedAltitude = 0;
	/**
	 * calibratedPressure starts at SensorManager.PRESSURE_STANDARD_ATMOSPHERE (1013.25 hPa) and
	 * calibratedAltitude at 0. Before any calibration is stored, the pair therefore describes
	 * standard atmospheric pressure at altitude 0.
	 */
	public static float calibratedPressure = SensorManager.PRESSURE_STANDARD_ATMOSPHERE;
	
	/*
	 * Poi search result state values
	 */
	public static String poiDefaultDatabase = "";
	
	/**
	 * UI elements and configuration
	 */
	public static boolean isShowZoomButtons = true;
	/**
	 * lastShapeLayer is kept as the string "2300", not as a number; both it and
	 * isRestoreRequestDone are loaded and saved.
	 */
	public static String lastShapeLayer = "2300";
	public static boolean isRestoreRequestDone = false;
	
	/*
	 * Global application state values
	 */
	public static int inAppShopLastMsgId = 0;	
	/**
	 * The message ids, version string and lastMsgCheck (a long starting at 0) are persisted, as
	 * are useBarometerInsteadGPS and macAddress.
	 */
	public static String lastVersionInfo = "";
	public static int lastMsgId = 0;
	public static long lastMsgCheck = 0;
	public static boolean useBarometerInsteadGPS = false;
	public static String macAddress = null;
	/**
	 * isSnapToResolution is neither loaded nor saved here.
	 */
	public static boolean isSnapToResolution = true;	
	
	/*
	 * SchweizMobil route types and categories
	 */
	public static List<String> schweizMobilTypes = new ArrayList<String>();
	/**
	 * Both lists start empty, and loadSettings fills them with default codes. The fields are then
	 * replaced with whatever the AppConfiguration getters return, so a reference to a list taken
	 * before loading may not be the list Settings holds afterwards. saveSettings does not write
	 * either list.
	 */
	public static List<String> schweizMobilCategories = new ArrayList<String>();
	
	/*
	 * Synchronization settings
	 */
	public static TrackSynchronizer.SyncType syncMode = TrackSynchronizer.SyncType.in;
	/**
	 * All six sync fields are loaded and saved. syncPortal starts as null, while username and
	 * password start as empty strings, so code reading them must handle both cases.
	 */
	public static String syncUsername = "";
	public static String syncPassword = "";
	public static String syncPortal = null;
	public static boolean syncIsActive = false;
	public static boolean syncIsDelete = false;
	
	/*
	 * Remote live tracking settings
	 */
	public static String liveTrackingID = null;
	public static String liveTrackingPwd = null;
	/**
	 * liveTrackingInterval starts at 3, and the ID and password start as null; all three are
	 * loaded and saved together.
	 */
	public static long liveTrackingInterval = 3;
	
	/**
	 * Loads all configuration values and assigns them to global values
	 * to be accessed by all other classes.
	 */
	public static void loadSettings()
	{
		/**
		 * Loads all preference entries and assigns them to the global values 
		 */
		     
		customDataDirectory = AppConfiguration.getInstance().getCustomDataDirectory();

		// dataStorage must be read before dataDirectory is computed, because getDataDirectory
		// works from the stored int converted through StorageDrive.asStorageDrive. Reversing the
		// two steps would derive the directory from the initial value 0 instead.
		dataStorage = AppConfiguration.getInstance().getDataStorage();
		dataDirectory = HelperFunctions.getDataDirectory(
				HelperFunctions.StorageDrive.asStorageDrive(dataStorage));
		
		// Each getter from here on receives the field's current value. On the first call that
		// value is the initializer above; on a later call it comes from the previous load or from
		// code that changed the field since.
		lastCoordinateX = AppConfiguration.getInstance().getLastCoordinateX(Settings.lastCoordinateX);
		lastCoordinateY = AppConfiguration.getInstance().getLastCoordinateY(Settings.lastCoordinateY);
		lastScale = AppConfiguration.getInstance().getLastScale(Settings.lastScale);
		lastMap = AppConfiguration.getInstance().getLastMap(Settings.lastMap);		
		
		// The timeout pairs are read flag first, then value, each with its own current value as
		// the argument.
		ocmUseTimeout = AppConfiguration.getInstance().getIsUseOCMTimeout(ocmUseTimeout);
		ocmCacheTimeout = AppConfiguration.getInstance().getOCMCacheTimeout(ocmCacheTimeout);
		osmUseTimeout = AppConfiguration.getInstance().getIsUseOSMTimeout(osmUseTimeout);
		osmCacheTimeout = AppConfiguration.getInstance().getOSMCacheTimeout(osmCacheTimeout);
		opmUseTimeout = AppConfiguration.getInstance().getIsUseOPMTimeout(opmUseTimeout);
		opmCacheTimeout = AppConfiguration.getInstance().getOPMCacheTimeout(opmCacheTimeout);
		oadeUseTimeout = AppConfiguration.getInstance().getIsUseOADETimeout(oadeUseTimeout);
		oadeCacheTimeout = AppConfiguration.getInstance().getOADECacheTimeout(oadeCacheTimeout);
		oaatUseTimeout = AppConfiguration.getInstance().getIsUseOAATTimeout(oaatUseTimeout);
		oaatCacheTimeout = AppConfiguration.getInstance().getOAATCacheTimeout(oaatCacheTimeout);
		mtpUseTimeout = AppConfiguration.getInstance().getIsUseMTPTimeout(mtpUseTimeout);
		mtpCacheTimeout = AppConfiguration.getInstance().getMTPCacheTimeout(mtpCacheTimeout);
		nzlUseTimeout = AppConfiguration.getInstance().getIsUseNZLTimeout(nzlUseTimeout);
		nzlCacheTimeout = AppConfiguration.getInstance().getNZLCacheTimeout(nzlCacheTimeout);
		oamjUseTimeout = AppConfiguration.getInstance().getIsUseOAMJTimeout(oamjUseTimeout);
		oamjCacheTimeout = AppConfiguration.getInstance().getOAMJCacheTimeout(oamjCacheTimeout);
		oaitUseTimeout = AppConfiguration.getInstance().getIsUseOAITTimeout(oaitUseTimeout);
		oaitCacheTimeout = AppConfiguration.getInstance().getOAITCacheTimeout(oaitCacheTimeout);
		oachUseTimeout = AppConfiguration.getInstance().getIsUseOACHTimeout(oachUseTimeout);
		oachCacheTimeout = AppConfiguration.getInstance().getOACHCacheTimeout(oachCacheTimeout);
		swisstopoUseTimeout = AppConfiguration.getInstance().getIsUseSwisstopoTimeout(swisstopoUseTimeout);
		swisstopoCacheTimeout = AppConfiguration.getInstance().getSwisstopoCacheTimeout(swisstopoCacheTimeout);
		espUseTimeout = AppConfiguration.getInstance().getIsUseESPTimeout(espUseTimeout);
		espCacheTimeout = AppConfiguration.getInstance().getESPCacheTimeout(espCacheTimeout);
		frUseTimeout = AppConfiguration.getInstance().getIsUseFRTimeout(frUseTimeout);
		frCacheTimeout = AppConfiguration.getInstance().getFRCacheTimeout(frCacheTimeout);
		gbUseTimeout = AppConfiguration.getInstance().getIsUseGBTimeout(gbUseTimeout);
		gbCacheTimeout = AppConfiguration.getInstance().getGBCacheTimeout(gbCacheTimeout);
		
		distanceFormat = AppConfiguration.getInstance().getDistanceFormat(distanceFormat);
		speedFormat = AppConfiguration.getInstance().getSpeedFormat(speedFormat);
		bearingFormat = AppConfiguration.getInstance().getBearingFormat(bearingFormat);
		cacheBmpCompression = AppConfiguration.getInstance().getCacheBmpCompression(cacheBmpCompression);
		
		// tracksDirectory is read before the dialog paths are assigned, so both dialog paths start
		// each session at the tracks folder.
		tracksDirectory = AppConfiguration.getInstance().getTracksDirectory();
		saveFileDlgPath = tracksDirectory;
		loadFileDlgPath = tracksDirectory;
		
		// The GPS request values are read here as a group; followRouteCorridorMeters, the
		// opacities and the position color follow.
		locationProvider = AppConfiguration.getInstance().getLocationProvider(locationProvider);
		gpsMinDistance = AppConfiguration.getInstance().getGpsMinDistance(gpsMinDistance);
		gpsMinTime = AppConfiguration.getInstance().getGpsMinTime(gpsMinTime);
		
		followRouteCorridorMeters =AppConfiguration.getInstance().getFollowCorridor(followRouteCorridorMeters);	

		shapeOpacity = AppConfiguration.getInstance().getShapeOpacity(shapeOpacity);
		gpsMarkerOpacity = AppConfiguration.getInstance().getGpsMarkerOpacity(gpsMarkerOpacity);
		colorGPSPositionIndicator = AppConfiguration.getInstance().getColorGpsPositionIndicator(colorGPSPositionIndicator);
		followCorridorOpacity = AppConfiguration.getInstance().getFollowCorridorOpacity(followCorridorOpacity);
		
		// This block restores the alerting and display flags, each handed its current value as
		// above.
		keepBacklightOn = AppConfiguration.getInstance().getKeepBacklightOn(keepBacklightOn);
		isDilutionDetection = AppConfiguration.getInstance().getIsDilutionDetection(isDilutionDetection);
		isRetrieveGeocodes = AppConfiguration.getInstance().getIsRetrieveGeocodes(isRetrieveGeocodes);
		isShowCompassAlerts = AppConfiguration.getInstance().getIsShowCompassAlerts(isShowCompassAlerts);
		isShowCompassOverlay = AppConfiguration.getInstance().getIsShowCompassOverlay(isShowCompassOverlay);
		alertTone = AppConfiguration.getInstance().getAlertTone(alertTone);
		useToneForAlerting = AppConfiguration.getInstance().getUseToneForAlerting(useToneForAlerting);
		isVibrateOn = AppConfiguration.getInstance().getIsVibrateOn(isVibrateOn);
		isFullscreen = AppConfiguration.getInstance().getIsFullscreen(isFullscreen);
		
		locationProvider = AppConfiguration.getInstance().getLocationProvider(locationProvider);				

		isShowHDOPOnMap = AppConfiguration.getInstance().getIsShowHDOPOnMap(isShowHDOPOnMap);
		pathOptimizerEpsilon = AppConfiguration.getInstance().getPathOptimizerEpsilon(pathOptimizerEpsilon);
		isUseNetCache = AppConfiguration.getInstance().getIsUseNetCache(isUseNetCache);
		isNoDownloadMaps = AppConfiguration.getInstance().getIsNoDownloadMaps(isNoDownloadMaps);
		proximityDistance = AppConfiguration.getInstance().getProximityDistance(proximityDistance);
		rotateSource = AppConfiguration.getInstance().getRotateSource(rotateSource);
		defaultCoordDisplay = AppConfiguration.getInstance().getCoordinatesDisplayFormat(defaultCoordDisplay);
		wgs84DisplayFormat = AppConfiguration.getInstance().getWGS84DisplayFormat(wgs84DisplayFormat);
		// totalMapDownloads is a long counter; saveSettings writes its current value back, so
		// increments made during the session are kept only if a save follows.
		totalMapDownloads = AppConfiguration.getInstance().getTotalMapDownloads(totalMapDownloads);

		isShowZoomButtons = AppConfiguration.getInstance().getIsShowZoomButtons(isShowZoomButtons);
		poiDefaultDatabase = AppConfiguration.getInstance().getPOIDefaultDatabase(poiDefaultDatabase);
		lastShapeLayer = AppConfiguration.getInstance().getLastShapeLayer(Settings.lastShapeLayer);
		isRestoreRequestDone = AppConfiguration.getInstance().getIsRestoreRequestDone(Settings.isRestoreRequestDone);
		
		inAppShopLastMsgId = AppConfiguration.getInstance().getAppShopLastMsgId(Settings.inAppShopLastMsgId);
		lastVersionInfo = AppConfiguration.getInstance().getLastVersionInfo(Settings.lastVersionInfo);
		lastMsgId = AppConfiguration.getInstance().getLastMsgId(Settings.lastMsgId);
		lastMsgCheck = AppConfiguration.getInstance().getLastMsgCheck(Settings.lastMsgCheck);
		mapDlgServiceState = AppConfiguration.getInstance().getMapDlgServiceState(Settings.mapDlgServiceState);

		// macAddress is read from the stored configuration here, not queried from the device.
		macAddress = AppConfiguration.getInstance().getMacAddress(Settings.macAddress);
		
		// Clearing first stops repeated loads from piling up duplicate entries. The types list
		// receives five default codes and the categories list three, and only then are both handed
		// to AppConfiguration, so these defaults are what the getters receive.
		schweizMobilTypes.clear();
		schweizMobilTypes.add("b");
		schweizMobilTypes.add("w");
		schweizMobilTypes.add("s");
		schweizMobilTypes.add("v");
		schweizMobilTypes.add("k");
		schweizMobilCategories.clear();
		schweizMobilCategories.add("n");
		schweizMobilCategories.add("r");
		schweizMobilCategories.add("l");
		// The returned lists replace the fields outright, so the field may afterwards refer to a
		// different list object than the one filled above.
		schweizMobilTypes = AppConfiguration.getInstance().getSchweizMobilTypes(schweizMobilTypes);
		schweizMobilCategories = AppConfiguration.getInstance().getSchweizMobilCategory(schweizMobilCategories);
		
		// Barometer choice, declination, calibration, routing, sync and live tracking values are
		// restored in that order, each from its own current value.
		useBarometerInsteadGPS = AppConfiguration.getInstance().isUseBarometerInsteadGPS(useBarometerInsteadGPS);
		declination = AppConfiguration.getInstance().getDeclination(declination);
		lastUpdateOfDeclination = AppConfiguration.getInstance().getLastDeclinationUpdate(lastUpdateOfDeclination);
		lastDeclinCoordX = AppConfiguration.getInstance().getLastDeclinationCoordX(lastDeclinCoordX);
		lastDeclinCoordY = AppConfiguration.getInstance().getLastDeclinationCoordY(lastDeclinCoordY);
		
		calibratedAltitude = AppConfiguration.getInstance().getCalibratedAltitude(calibratedAltitude);
		calibratedPressure = AppConfiguration.getInstance().getCalibratedPressure(calibratedPressure);
		
		routingMode = AppConfiguration.getInstance().getRoutingMode(routingMode);
		
		syncMode = AppConfiguration.getInstance().getSyncMode(syncMode);
		syncIsActive = AppConfiguration.getInstance().getIsSyncActive(syncIsActive);
		syncIsDelete = AppConfiguration.getInstance().getIsSyncDelete(syncIsDelete);
		syncUsername = AppConfiguration.getInstance().getSyncUsername(syncUsername);
		syncPassword = AppConfiguration.getInstance().getSyncPassword(syncPassword);
		syncPortal = AppConfiguration.getInstance().getSyncPortal(syncPortal);
		
		liveTrackingID = AppConfiguration.getInstance().getLiveTrackingId(liveTrackingID);
		liveTrackingPwd = AppConfiguration.getInstance().getLiveTrackingPwd(liveTrackingPwd);
		liveTrackingInterval = AppConfiguration.getInstance().getLiveTrackingInterval(liveTrackingInterval);
	}

	/**
	 * Stores all settings to the application configuration.
	 */
	public static void saveSettings()
	{
		// lock() is called before the try block, so the finally block's unlock() runs only after
		// lock() has returned, and every setter below runs while the lock is held.
		AppConfiguration.getInstance().lock();
		// An Exception from any setter stops the remaining setters, leaves the earlier ones
		// applied, and is logged below rather than rethrown. The caller gets no return value or
		// flag showing that the save was incomplete.
		try {
			// Global application state values
			AppConfiguration.getInstance().setMapDlgServiceState(mapDlgServiceState);
			// dataDirectory is not written alongside dataStorage and customDataDirectory, because
			// loadSettings derives it from dataStorage.
			AppConfiguration.getInstance().setTracksDirectory(tracksDirectory);
			AppConfiguration.getInstance().setDataStorage(dataStorage);
			AppConfiguration.getInstance().setCustomDataDirectory(customDataDirectory);
			
			AppConfiguration.getInstance().setIsUseOCMTimeout(ocmUseTimeout);
			AppConfiguration.getInstance().setOCMCacheTimeout(ocmCacheTimeout);
			AppConfiguration.getInstance().setIsUseOSMTimeout(osmUseTimeout);
			AppConfiguration.getInstance().setOSMCacheTimeout(osmCacheTimeout);
			AppConfiguration.getInstance().setIsUseOPMTimeout(opmUseTimeout);
			AppConfiguration.getInstance().setOPMCacheTimeout(opmCacheTimeout);
			AppConfiguration.getInstance().setIsUseOADETimeout(oadeUseTimeout);
			AppConfiguration.getInstance().setOADECacheTimeout(oadeCacheTimeout);
			AppConfiguration.getInstance().setIsUseOAATTimeout(oaatUseTimeout);
			AppConfiguration.getInstance().setOAATCacheTimeout(oaatCacheTimeout);
			AppConfiguration.getInstance().setIsUseMTPTimeout(mtpUseTimeout);
			AppConfiguration.getInstance().setMTPCacheTimeout(mtpCacheTimeout);
			AppConfiguration.getInstance().setIsUseNZLTimeout(nzlUseTimeout);
			AppConfiguration.getInstance().setNZLCacheTimeout(nzlCacheTimeout);
			AppConfiguration.getInstance().setIsUseOAMJTimeout(oamjUseTimeout);
			AppConfiguration.getInstance().setOAMJCacheTimeout(oamjCacheTimeout);
			AppConfiguration.getInstance().setIsUseOAITTimeout(oaitUseTimeout);
			AppConfiguration.getInstance().setOAITCacheTimeout(oaitCacheTimeout);
			AppConfiguration.getInstance().setIsUseOACHTimeout(oachUseTimeout);
			AppConfiguration.getInstance().setOACHCacheTimeout(oachCacheTimeout);
			AppConfiguration.getInstance().setIsUseSwisstopoTimeout(swisstopoUseTimeout);
			AppConfiguration.getInstance().setSwisstopoCacheTimeout(swisstopoCacheTimeout);
			AppConfiguration.getInstance().setIsUseESPTimeout(espUseTimeout);
			AppConfiguration.getInstance().setESPCacheTimeout(espCacheTimeout);
			AppConfiguration.getInstance().setIsUseFRTimeout(frUseTimeout);
			AppConfiguration.getInstance().setFRCacheTimeout(frCacheTimeout);
			AppConfiguration.getInstance().setIsUseGBTimeout(gbUseTimeout);
			AppConfiguration.getInstance().setGBCacheTimeout(gbCacheTimeout);
						
			// The last map, scale and coordinates are stored here so that the next loadSettings
			// can restore the same view.
			AppConfiguration.getInstance().setLastMap(lastMap);
			AppConfiguration.getInstance().setLastMapScale(lastScale);
			AppConfiguration.getInstance().setLastCoordinateX(lastCoordinateX);
			AppConfiguration.getInstance().setLastCoordinateY(lastCoordinateY);
				
			AppConfiguration.getInstance().setLocationProvider(locationProvider);			
			AppConfiguration.getInstance().setGpsMinDistance(gpsMinDistance);
			AppConfiguration.getInstance().setGpsMinTime(gpsMinTime);
			
			AppConfiguration.getInstance().setKeepBacklightOn(keepBacklightOn);
			AppConfiguration.getInstance().setShapeOpacity(shapeOpacity);
			AppConfiguration.getInstance().setGpsMarkerOpacity(gpsMarkerOpacity);
			AppConfiguration.getInstance().setColorGpsPositionIndicator(colorGPSPositionIndicator);
			AppConfiguration.getInstance().setFollowCorridorOpacity(followCorridorOpacity);			
			AppConfiguration.getInstance().setLocationProvider(locationProvider);	
			
			AppConfiguration.getInstance().setAlertTone(alertTone);
			AppConfiguration.getInstance().setUseToneForAlerting(useToneForAlerting);
			AppConfiguration.getInstance().setIsVibrateOn(isVibrateOn);
			AppConfiguration.getInstance().setIsFullscreen(isFullscreen);
			AppConfiguration.getInstance().setFollowCorridor(followRouteCorridorMeters);	
			
			AppConfiguration.getInstance().setIsDilutionDetection(isDilutionDetection);
			AppConfiguration.getInstance().setIsShowHDOPOnMap(isShowHDOPOnMap);
			AppConfiguration.getInstance().setPathOptimizerEpsilon(pathOptimizerEpsilon);
			AppConfiguration.getInstance().setIsUseNetCache(isUseNetCache);
			AppConfiguration.getInstance().setIsNoDownloadMaps(isNoDownloadMaps);
			AppConfiguration.getInstance().setIsRetrieveGeocodes(isRetrieveGeocodes);
			AppConfiguration.getInstance().setIsShowCompassAlerts(isShowCompassAlerts);
			AppConfiguration.getInstance().setIsShowCompassOverlay(isShowCompassOverlay);
			AppConfiguration.getInstance().setDistanceFormat(distanceFormat);
			AppConfiguration.getInstance().setSpeedFormat(speedFormat);
			AppConfiguration.getInstance().setBearingFormat(bearingFormat);
			AppConfiguration.getInstance().setProximityDistance(proximityDistance);
			AppConfiguration.getInstance().setCacheBmpCompression(cacheBmpCompression);
			
			AppConfiguration.getInstance().setRotateSource(rotateSource);
			AppConfiguration.getInstance().setCoordinatesDisplayFormat(defaultCoordDisplay);
			AppConfiguration.getInstance().setWGS84DisplayFormat(wgs84DisplayFormat);
			// Persisting totalMapDownloads here is what makes the counter survive a restart.
			AppConfiguration.getInstance().setTotalMapDownloads(totalMapDownloads);

			AppConfiguration.getInstance().setIsShowZoomButtons(isShowZoomButtons);
			AppConfiguration.getInstance().setPOIDefaultDatabase(poiDefaultDatabase);
			AppConfiguration.getInstance().setLastShapeLayer(lastShapeLayer);
			AppConfiguration.getInstance().setIsRestoreRequestDone(isRestoreRequestDone);
			
			AppConfiguration.getInstance().setAppShopLastMsgId(inAppShopLastMsgId);
			AppConfiguration.getInstance().setLastVersionInfo(lastVersionInfo);
			AppConfiguration.getInstance().setLastMsgId(lastMsgId);
			AppConfiguration.getInstance().setLastMsgCheck(lastMsgCheck);
			
			AppConfiguration.getInstance().setMacAddress(macAddress);
			AppConfiguration.getInstance().setUseBarometerInsteadGPS(useBarometerInsteadGPS);
			
			AppConfiguration.getInstance().setDeclination(declination);
			AppConfiguration.getInstance().setLastDeclinationUpdate(lastUpdateOfDeclination);
			AppConfiguration.getInstance().setLastDeclinationCoordX(lastDeclinCoordX);
			AppConfiguration.getInstance().setLastDeclinationCoordY(lastDeclinCoordY);			

			AppConfiguration.getInstance().setCalibratedAltitude(calibratedAltitude);
			AppConfiguration.getInstance().setCalibratedPressure(calibratedPressure);
			
			AppConfiguration.getInstance().setRoutingMode(routingMode);
			
			AppConfiguration.getInstance().setSyncMode(syncMode);
			AppConfiguration.getInstance().setIsSyncActive(syncIsActive);
			AppConfiguration.getInstance().setIsSyncDelete(syncIsDelete);
			AppConfiguration.getInstance().setSyncUsername(syncUsername);
			AppConfiguration.getInstance().setSyncPassword(syncPassword);
			AppConfiguration.getInstance().setSyncPortal(syncPortal);
			
			AppConfiguration.getInstance().setLiveTrackingId(liveTrackingID);
			AppConfiguration.getInstance().setLiveTrackingPwd(liveTrackingPwd);
			AppConfiguration.getInstance().setLiveTrackingInterval(liveTrackingInterval);
		} catch (Exception ex) {
			// The exception is logged with Settings.class and the message, and execution continues
			// into the finally block.
			Log.i(Settings.class, "Exception while saving settings:", ex); 
		} finally {
			// unlock() runs after a complete save and after a caught exception alike, so a failing
			// setter does not leave AppConfiguration locked.
			AppConfiguration.getInstance().unlock();
		}
	}
}

/*
 * Maps short icon name strings to decoded Android bitmaps and keeps each decoded bitmap in one
 * cache shared through a single, lazily created instance. Callers get that instance from
 * getInstance, then ask getIconForName for one bitmap or use the list methods: two return name
 * strings only, and the other two build bitmap lists by calling getIconForName once per name. A
 * lookup first checks the cache. Only on a miss does it pick a drawable resource through a chain
 * of string comparisons and decode it, with density scaling taken from Settings.bmpDpiCorrection.
 * putIconForName lets callers store or replace a bitmap under any name, and that entry takes
 * precedence over the built-in mapping on later lookups.
 */
package ch.corridor5.opm.utilities;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The static instance holds the one bitmap cache for the process. The constructor is private, so
 * getInstance is the only way code outside the class reaches the cache.
 */
public class IconFactory {

	/**
	 * Keys accepted by getIconForName. The string value, not the constant name, is both the cache
	 * key and the value compared in the decoding chain, so changing a value changes which names
	 * resolve. The value does not always equal the drawable's file name; for example ICON_1ST_AID
	 * loads first_aid. The key-to-resource mapping therefore exists only in getIconForName.
	 */
	public static final String ICON_ARROW 			= "arrow";
	/**
	 * ICON_POINT, ICON_FLAG and ICON_STAR appear in getAllIconNames and getAllIcons but are left
	 * out of both waypoint lists.
	 */
	public static final String ICON_POINT 			= "point";
	public static final String ICON_FLAG  			= "flag";
	/**
	 * Waypoint is the last entry of both waypoint lists and sits after the alphabetical run in the
	 * full lists.
	 */
	public static final String ICON_WAYPOINT		= "waypoint";
	public static final String ICON_STAR			= "star";
	/**
	 * The key is wikipedia, but getIconForName decodes it from the drawable wikipedialabel.
	 */
	public static final String ICON_WIKIPEDIA		= "wikipedia";
	public static final String ICON_WEATHER			= "weather";
	public static final String ICON_WEATHER_BKG		= "weather_bkg";
	public static final String ICON_WEBCAM			= "webcam";
	public static final String ICON_SNOWINFO		= "snowinfo";
	/**
	 * Each of these station keys has the same text as the drawable it loads; for example
	 * stations_marker_zug decodes R.drawable.stations_marker_zug. They appear only in the full
	 * lists.
	 */
	public static final String ICON_STATIONS_BKG	= "stations_bkg";
	public static final String ICON_STATIONS_TRAIN	= "stations_marker_zug";
	public static final String ICON_STATIONS_SHIP	= "stations_marker_schiff";
	public static final String ICON_STATIONS_BUS	= "stations_marker_bus";
	public static final String ICON_STATIONS_CCAR	= "stations_marker_seilbahn";
	public static final String ICON_STATIONS_STAND	= "stations_marker_standseilbahn";

	/**
	 * alpentaxi_car loads the drawable of the same name, while alpentaxi_ccar loads
	 * alpentaxi_cablecar, so the two keys do not follow one naming rule.
	 */
	public static final String ICON_ALPENTAXI_CAR	= "alpentaxi_car";
	public static final String ICON_ALPENTAXI_CCAR	= "alpentaxi_ccar";

	/**
	 * This block and the later ones, through ICON_ZOO, make up most of the 90 waypoint entries.
	 * The waypoint lists take every key here except ICON_BUG and ICON_GOOGLE, add the four keys
	 * from ICON_1ST_AID to ICON_ANCHOR, and end with ICON_WAYPOINT.
	 */
	public static final String ICON_BADGE			= "badge";
	public static final String ICON_BALL			= "ball";
	public static final String ICON_BEACH 	 		= "beach";
	public static final String ICON_BELL 			= "bell";
	public static final String ICON_BIKETRAIL 		= "bike_trail";
	public static final String ICON_BOAT_RAMP 		= "boat_ramp";
	public static final String ICON_BOATING 		= "boating";
	public static final String ICON_BOWLING 		= "bowling";
	public static final String ICON_BOX 			= "box";
	public static final String ICON_BRIDGE 			= "bridge";
	/**
	 * Bug appears only in the full lists; both waypoint lists skip it between bridge and building.
	 */
	public static final String ICON_BUG 			= "bug";
	public static final String ICON_BUILDING		= "building";
	public static final String ICON_CAMP 			= "camp";

	public static final String ICON_CAR 			= "car";
	public static final String ICON_CAR_RENTAL 		= "car_rental";
	public static final String ICON_CAR_REPAIR 		= "car_repair";

	public static final String ICON_CEMETERY 		= "cemetery";
	public static final String ICON_CHURCH 			= "church";
	public static final String ICON_CIRCLEX 		= "circle_x";
	public static final String ICON_CIVIL 			= "civil";
	public static final String ICON_CROS_SQUARE 	= "cros_square";
	public static final String ICON_CROSSING 		= "crossing";
	public static final String ICON_DAM 			= "dam";
	public static final String ICON_DANGER 			= "danger";
	public static final String ICON_DEER 			= "deer";
	public static final String ICON_DIVE1 			= "dive1";
	public static final String ICON_DIVE2 			= "dive2";
	public static final String ICON_DOLLAR 			= "dollar";
	public static final String ICON_DOT 			= "dot";
	public static final String ICON_DRINKING_WTR 	= "drinking_wtr";
	public static final String ICON_FACES 			= "faces";
	public static final String ICON_FASTFOOD 		= "fastfood";
	public static final String ICON_FIL_CIRCLE 		= "fil_circle";
	public static final String ICON_FISH 			= "fish";
	public static final String ICON_FITNESS 		= "fitness";
	public static final String ICON_FOREST 			= "forest";
	public static final String ICON_FUEL 			= "fuel";
	public static final String ICON_GAS_PLUS 		= "gas_plus";
	public static final String ICON_GEOCACHE 		= "geocache";
	public static final String ICON_GEOCACHE_FND 	= "geocache_fnd";
	public static final String ICON_GLIDER 			= "glider";
	public static final String ICON_GOLF 			= "golf";
	public static final String ICON_HELIPORT 		= "heliport";
	public static final String ICON_HOUSE			= "house";
	public static final String ICON_INFO			= "info";
	public static final String ICON_KNIFE			= "knife";
	public static final String ICON_LODGING			= "lodging";
	public static final String ICON_LRG_CTY			= "lrg_cty";
	public static final String ICON_MED_CTY			= "med_cty";
	public static final String ICON_MILITARY		= "military";
	public static final String ICON_MINE			= "mine";
	public static final String ICON_MOB				= "mob";
	public static final String ICON_MOVIE			= "movie";
	public static final String ICON_MUSEUM			= "museum";
	public static final String ICON_PARACHUTE		= "parachute";
	public static final String ICON_PARK			= "park";
	public static final String ICON_PARKING			= "parking";
	public static final String ICON_PHARMACY 		= "pharmacy";
	public static final String ICON_PHONE 			= "phone";
	public static final String ICON_PICNIC 			= "picnic";
	public static final String ICON_PIZZA 			= "pizza";
	public static final String ICON_POST_OFC 		= "post_ofc";
	public static final String ICON_RESTROOMS 		= "restrooms";
	public static final String ICON_RV_PARK 		= "rv_park";
	public static final String ICON_SCENIC 			= "scenic";
	public static final String ICON_SCHOOL 			= "school";
	public static final String ICON_SHORT_TOWER 	= "short_tower";
	public static final String ICON_SHOWERS 		= "showers";
	public static final String ICON_SHPNG_CART 		= "shpng_cart";
	public static final String ICON_SKIING 			= "skiing";
	public static final String ICON_SKULL 			= "skull";
	public static final String ICON_SML_CTY 		= "sml_cty";
	public static final String ICON_STADIUM 		= "stadium";
	public static final String ICON_STORE 			= "store";
	public static final String ICON_SUMMIT 			= "summit";
	public static final String ICON_SWIMMING 		= "swimming";
	public static final String ICON_TALL_TOWER 		= "tall_tower";
	public static final String ICON_TOLL_BOOTH 		= "toll_booth";
	public static final String ICON_TRAIL_HEAD 		= "trail_head";
	public static final String ICON_TRCBCK 			= "trcbck";
	public static final String ICON_TRUCK_STOP 		= "truck_stop";
	public static final String ICON_TUNNEL 			= "tunnel";
	/**
	 * The constant name reads ULTRALLIGHT, but the stored value and the drawable are both
	 * ultralight. Callers must use the constant name exactly as spelled here.
	 */
	public static final String ICON_ULTRALLIGHT		= "ultralight";
	public static final String ICON_WINEGLASS		= "wineglass";
	public static final String ICON_WRECK 			= "wreck";
	public static final String ICON_ZOO 			= "zoo";
	/**
	 * Google is the last entry of getAllIconNames and getAllIcons and is absent from the waypoint
	 * lists.
	 */
	public static final String ICON_GOOGLE 			= "google";

	/**
	 * These four keys come first in all four list methods. Their values start with a digit or sort
	 * before the rest, and 1st_aid is decoded from the drawable first_aid.
	 */
	public static final String ICON_1ST_AID			= "1st_aid";
	public static final String ICON_AIRPORT			= "airport";
	public static final String ICON_AMUSE_PK		= "amuse_pk";
	public static final String ICON_ANCHOR			= "anchor";

	/**
	 * Numbered keys, each decoded from the drawable of identical name. They appear only in the two
	 * full lists, in ascending numeric order.
	 */
	public static final String ICON_BIG5610			= "big5610";
	public static final String ICON_BIG12000		= "big12000";
	public static final String ICON_BIG12010		= "big12010";
	public static final String ICON_BIG12020		= "big12020";
	public static final String ICON_BIG12030		= "big12030";
	public static final String ICON_BIG12040		= "big12040";
	public static final String ICON_BIG12050		= "big12050";
	public static final String ICON_BIG12060		= "big12060";
	public static final String ICON_BIG12070		= "big12070";
	public static final String ICON_BIG12080		= "big12080";
	public static final String ICON_BIG12090		= "big12090";
	public static final String ICON_BIG12100		= "big12100";
	public static final String ICON_BIG12120		= "big12120";
	public static final String ICON_BIG12130		= "big12130";
	public static final String ICON_BIG12150		= "big12150";
	public static final String ICON_BIG12200		= "big12200";
	public static final String ICON_BIG12220		= "big12220";
	public static final String ICON_BIG12280		= "big12280";
	public static final String ICON_BIG12300		= "big12300";
	public static final String ICON_BIG12320		= "big12320";
	public static final String ICON_BIG12360		= "big12360";
	public static final String ICON_BIG12370		= "big12370";
	public static final String ICON_BIG12400		= "big12400";
	public static final String ICON_BIG12410		= "big12410";
	public static final String ICON_BIG12510		= "big12510";
	public static final String ICON_BIG13000		= "big13000";

	/**
	 * The values tour and hikr load the drawables touricon and hikrlabel, and hikr_bkg loads
	 * hikr_bkg. getAllIcons includes hikr_bkg, but getAllIconNames does not.
	 */
	public static final String ICON_TOURICON		= "tour";
	public static final String ICON_HIKRICON		= "hikr";
	public static final String ICON_HIKR_BKG		= "hikr_bkg";

	/**
	 * Set only by getInstance on its first call and never cleared in this class. The cache inside
	 * it therefore lives as long as the class stays loaded.
	 */
	private static IconFactory instance = null;

	/**
	 * Hashtable throws NullPointerException for a null key or value. For that reason
	 * getIconForName returns early on a null name and stores only non-null bitmaps. Nothing in
	 * this class removes entries, so every bitmap stays in memory once decoded, and repeated
	 * lookups return the same object.
	 */
	private Hashtable<String, Bitmap> bitmapCache = new Hashtable<String, Bitmap>();
	
	/**
	 * Private so that getInstance alone creates the object; no state is set up here beyond the
	 * field initializer of the cache.
	 */
	private IconFactory() {
		super();
	}
	
	/**
	 * Creates the instance only while the static field is still null. Every later call returns the
	 * object created first, with its filled cache.
	 */
	public static IconFactory getInstance() {
		if(instance == null) {
			instance = new IconFactory();
		}
		return instance;
	}
	

	/**
	 * Builds a new list of 137 name strings on each call. It does not touch the cache or decode
	 * anything, so it is far cheaper than getAllIcons. It has no hikr_bkg entry, and its station
	 * keys run train, cable car, ship, bus, while getAllIcons runs ship, bus, cable car. Because
	 * of both differences, index i here does not always name the bitmap at index i of getAllIcons.
	 */
	public List<String> getAllIconNames() {
		List<String> iconNamesList = new ArrayList<String>();
		iconNamesList.add(ICON_1ST_AID);
		iconNamesList.add(ICON_AIRPORT);
		iconNamesList.add(ICON_AMUSE_PK);
	    iconNamesList.add(ICON_ANCHOR);
		// Arrow sits in alphabetical position here; like flag, point and star further down, it is
		// missing from the waypoint names.
		iconNamesList.add(ICON_ARROW);
		iconNamesList.add(ICON_BADGE);
		iconNamesList.add(ICON_BALL);
		iconNamesList.add(ICON_BEACH);
		iconNamesList.add(ICON_BELL);
		iconNamesList.add(ICON_BIKETRAIL);
		iconNamesList.add(ICON_BOAT_RAMP);
		iconNamesList.add(ICON_BOATING);
		iconNamesList.add(ICON_BOWLING);
		iconNamesList.add(ICON_BOX);
		iconNamesList.add(ICON_BRIDGE);
		iconNamesList.add(ICON_BUG);
		iconNamesList.add(ICON_BUILDING);
		iconNamesList.add(ICON_CAMP);
		iconNamesList.add(ICON_CAR);
		iconNamesList.add(ICON_CAR_RENTAL);
		iconNamesList.add(ICON_CAR_REPAIR);
		iconNamesList.add(ICON_CEMETERY);
		iconNamesList.add(ICON_CHURCH);
		iconNamesList.add(ICON_CIRCLEX);
		iconNamesList.add(ICON_CIVIL);
		iconNamesList.add(ICON_CROS_SQUARE);
		iconNamesList.add(ICON_CROSSING);
		iconNamesList.add(ICON_DAM);
		iconNamesList.add(ICON_DANGER);
		iconNamesList.add(ICON_DEER);
		iconNamesList.add(ICON_DIVE1);
		iconNamesList.add(ICON_DIVE2);
		iconNamesList.add(ICON_DOLLAR);
		iconNamesList.add(ICON_DOT);
		iconNamesList.add(ICON_DRINKING_WTR);
		iconNamesList.add(ICON_FACES);
		iconNamesList.add(ICON_FASTFOOD);
		iconNamesList.add(ICON_FIL_CIRCLE);
		iconNamesList.add(ICON_FISH);
		iconNamesList.add(ICON_FITNESS);
		iconNamesList.add(ICON_FLAG);
		iconNamesList.add(ICON_FOREST);
		iconNamesList.add(ICON_FUEL);
		iconNamesList.add(ICON_GAS_PLUS);
		iconNamesList.add(ICON_GEOCACHE);
		iconNamesList.add(ICON_GEOCACHE_FND);
		iconNamesList.add(ICON_GLIDER);
		iconNamesList.add(ICON_GOLF);
		iconNamesList.add(ICON_HELIPORT);
		iconNamesList.add(ICON_HOUSE);
		iconNamesList.add(ICON_INFO);
		iconNamesList.add(ICON_KNIFE);
		iconNamesList.add(ICON_LODGING);
		iconNamesList.add(ICON_LRG_CTY);
		iconNamesList.add(ICON_MED_CTY);
		iconNamesList.add(ICON_MILITARY);
		iconNamesList.add(ICON_MINE);
		iconNamesList.add(ICON_MOB);
		iconNamesList.add(ICON_MOVIE);
		iconNamesList.add(ICON_MUSEUM);
		iconNamesList.add(ICON_PARACHUTE);
		iconNamesList.add(ICON_PARK);
		iconNamesList.add(ICON_PARKING);
		iconNamesList.add(ICON_PHARMACY);
		iconNamesList.add(ICON_PHONE);
		iconNamesList.add(ICON_PICNIC);
		iconNamesList.add(ICON_PIZZA);
		iconNamesList.add(ICON_POINT);
		iconNamesList.add(ICON_POST_OFC);
		iconNamesList.add(ICON_RESTROOMS);
		iconNamesList.add(ICON_RV_PARK);
		iconNamesList.add(ICON_SCENIC);
		iconNamesList.add(ICON_SCHOOL);
		iconNamesList.add(ICON_SHORT_TOWER);
		iconNamesList.add(ICON_SHOWERS);
		iconNamesList.add(ICON_SHPNG_CART);
		iconNamesList.add(ICON_SKIING);
		iconNamesList.add(ICON_SKULL);
		iconNamesList.add(ICON_SML_CTY);
		iconNamesList.add(ICON_STADIUM);
		iconNamesList.add(ICON_STAR);
		iconNamesList.add(ICON_STORE);
		iconNamesList.add(ICON_SUMMIT);
		iconNamesList.add(ICON_SWIMMING);
		iconNamesList.add(ICON_TALL_TOWER);
		iconNamesList.add(ICON_TOLL_BOOTH);
		iconNamesList.add(ICON_TRAIL_HEAD);
		iconNamesList.add(ICON_TRCBCK);
		iconNamesList.add(ICON_TRUCK_STOP);
		iconNamesList.add(ICON_TUNNEL);
		iconNamesList.add(ICON_ULTRALLIGHT);
		iconNamesList.add(ICON_WINEGLASS);
		iconNamesList.add(ICON_WRECK);
		iconNamesList.add(ICON_ZOO);
		// From waypoint on, the list leaves alphabetical order and groups the content keys:
		// wikipedia, weather, webcam, snow info, then stations.
		iconNamesList.add(ICON_WAYPOINT);
		iconNamesList.add(ICON_WIKIPEDIA);
		iconNamesList.add(ICON_WEATHER);
		iconNamesList.add(ICON_WEATHER_BKG);
		iconNamesList.add(ICON_WEBCAM);
		iconNamesList.add(ICON_SNOWINFO);
		// Station order in this list is background, train, cable car, ship, bus, funicular keys as
		// named. getAllIcons places cable car after bus, so the two lists differ in position from
		// the third station entry until stand, where they line up again.
		iconNamesList.add(ICON_STATIONS_BKG);
		iconNamesList.add(ICON_STATIONS_TRAIN);
		iconNamesList.add(ICON_STATIONS_CCAR);
		iconNamesList.add(ICON_STATIONS_SHIP);
		iconNamesList.add(ICON_STATIONS_BUS);
		iconNamesList.add(ICON_STATIONS_STAND);
		iconNamesList.add(ICON_ALPENTAXI_CAR);
		iconNamesList.add(ICON_ALPENTAXI_CCAR);
		// The 26 numbered keys follow in the same order as in getAllIcons, so positions differ
		// only by the station swap above.
		iconNamesList.add(ICON_BIG5610);
		iconNamesList.add(ICON_BIG12000);
		iconNamesList.add(ICON_BIG12010);
		iconNamesList.add(ICON_BIG12020);
		iconNamesList.add(ICON_BIG12030);
		iconNamesList.add(ICON_BIG12040);
		iconNamesList.add(ICON_BIG12050);
		iconNamesList.add(ICON_BIG12060);
		iconNamesList.add(ICON_BIG12070);
		iconNamesList.add(ICON_BIG12080);
		iconNamesList.add(ICON_BIG12090);
		iconNamesList.add(ICON_BIG12100);
		iconNamesList.add(ICON_BIG12120);
		iconNamesList.add(ICON_BIG12130);
		iconNamesList.add(ICON_BIG12150);
		iconNamesList.add(ICON_BIG12200);
		iconNamesList.add(ICON_BIG12220);
		iconNamesList.add(ICON_BIG12280);
		iconNamesList.add(ICON_BIG12300);
		iconNamesList.add(ICON_BIG12320);
		iconNamesList.add(ICON_BIG12360);
		iconNamesList.add(ICON_BIG12370);
		iconNamesList.add(ICON_BIG12400);
		iconNamesList.add(ICON_BIG12410);
		iconNamesList.add(ICON_BIG12510);
		iconNamesList.add(ICON_BIG13000);
		// Tour and hikr are followed directly by google. hikr_bkg is not offered as a name, so
		// this list ends one entry shorter than getAllIcons.
		iconNamesList.add(ICON_TOURICON);
		iconNamesList.add(ICON_HIKRICON);
		iconNamesList.add(ICON_GOOGLE);
		return iconNamesList;
	}
	
	/**
	 * Returns the 90 names offered for waypoints, in the same order as getWaypointIcons, so index
	 * i here names the bitmap at index i there. Any edit to one of the two lists needs the same
	 * edit at the same position in the other. Like getAllIconNames, it only builds strings, and a
	 * new list is returned on each call.
	 */
	public List<String> getWaypointIconNames() {
		List<String> iconNamesList = new ArrayList<String>();
		iconNamesList.add(ICON_1ST_AID);
		iconNamesList.add(ICON_AIRPORT);
		iconNamesList.add(ICON_AMUSE_PK);
	    iconNamesList.add(ICON_ANCHOR);
		iconNamesList.add(ICON_BADGE);
		iconNamesList.add(ICON_BALL);
		iconNamesList.add(ICON_BEACH);
		iconNamesList.add(ICON_BELL);
		iconNamesList.add(ICON_BIKETRAIL);
		iconNamesList.add(ICON_BOAT_RAMP);
		iconNamesList.add(ICON_BOATING);
		iconNamesList.add(ICON_BOWLING);
		iconNamesList.add(ICON_BOX);
		iconNamesList.add(ICON_BRIDGE);
		iconNamesList.add(ICON_BUILDING);
		iconNamesList.add(ICON_CAMP);
		iconNamesList.add(ICON_CAR);
		iconNamesList.add(ICON_CAR_RENTAL);
		iconNamesList.add(ICON_CAR_REPAIR);
		iconNamesList.add(ICON_CEMETERY);
		iconNamesList.add(ICON_CHURCH);
		iconNamesList.add(ICON_CIRCLEX);
		iconNamesList.add(ICON_CIVIL);
		iconNamesList.add(ICON_CROS_SQUARE);
		iconNamesList.add(ICON_CROSSING);
		iconNamesList.add(ICON_DAM);
		iconNamesList.add(ICON_DANGER);
		iconNamesList.add(ICON_DEER);
		iconNamesList.add(ICON_DIVE1);
		iconNamesList.add(ICON_DIVE2);
		iconNamesList.add(ICON_DOLLAR);
		iconNamesList.add(ICON_DOT);
		iconNamesList.add(ICON_DRINKING_WTR);
		iconNamesList.add(ICON_FACES);
		iconNamesList.add(ICON_FASTFOOD);
		iconNamesList.add(ICON_FIL_CIRCLE);
		iconNamesList.add(ICON_FISH);
		iconNamesList.add(ICON_FITNESS);
		iconNamesList.add(ICON_FOREST);
		iconNamesList.add(ICON_FUEL);
		iconNamesList.add(ICON_GAS_PLUS);
		iconNamesList.add(ICON_GEOCACHE);
		iconNamesList.add(ICON_GEOCACHE_FND);
		iconNamesList.add(ICON_GLIDER);
		iconNamesList.add(ICON_GOLF);
		iconNamesList.add(ICON_HELIPORT);
		iconNamesList.add(ICON_HOUSE);
		iconNamesList.add(ICON_INFO);
		iconNamesList.add(ICON_KNIFE);
		iconNamesList.add(ICON_LODGING);
		iconNamesList.add(ICON_LRG_CTY);
		iconNamesList.add(ICON_MED_CTY);
		iconNamesList.add(ICON_MILITARY);
		iconNamesList.add(ICON_MINE);
		iconNamesList.add(ICON_MOB);
		iconNamesList.add(ICON_MOVIE);
		iconNamesList.add(ICON_MUSEUM);
		iconNamesList.add(ICON_PARACHUTE);
		iconNamesList.add(ICON_PARK);
		iconNamesList.add(ICON_PARKING);
		iconNamesList.add(ICON_PHARMACY);
		iconNamesList.add(ICON_PHONE);
		iconNamesList.add(ICON_PICNIC);
		iconNamesList.add(ICON_PIZZA);
		iconNamesList.add(ICON_POST_OFC);
		iconNamesList.add(ICON_RESTROOMS);
		iconNamesList.add(ICON_RV_PARK);
		iconNamesList.add(ICON_SCENIC);
		iconNamesList.add(ICON_SCHOOL);
		iconNamesList.add(ICON_SHORT_TOWER);
		iconNamesList.add(ICON_SHOWERS);
		iconNamesList.add(ICON_SHPNG_CART);
		iconNamesList.add(ICON_SKIING);
		iconNamesList.add(ICON_SKULL);
		iconNamesList.add(ICON_SML_CTY);
		iconNamesList.add(ICON_STADIUM);
		iconNamesList.add(ICON_STORE);
		iconNamesList.add(ICON_SUMMIT);
		iconNamesList.add(ICON_SWIMMING);
		iconNamesList.add(ICON_TALL_TOWER);
		iconNamesList.add(ICON_TOLL_BOOTH);
		iconNamesList.add(ICON_TRAIL_HEAD);
		iconNamesList.add(ICON_TRCBCK);
		iconNamesList.add(ICON_TRUCK_STOP);
		iconNamesList.add(ICON_TUNNEL);
		iconNamesList.add(ICON_ULTRALLIGHT);
		iconNamesList.add(ICON_WINEGLASS);
		iconNamesList.add(ICON_WRECK);
		iconNamesList.add(ICON_ZOO);
		// Waypoint ends the list; getWaypointIcons also ends with it, which keeps the final index,
		// 89, matched in both.
		iconNamesList.add(ICON_WAYPOINT);
		return iconNamesList;
	}
	
	/**
	 * Calls getIconForName for the same 90 names in the same order as getWaypointIconNames. The
	 * first call decodes each bitmap not yet cached, up to 90 resource decodes. Later calls only
	 * read the cache but still build a new list. A name whose decode returned null adds a null
	 * element at its own position instead of shifting the rest, so indices keep matching the names
	 * list.
	 */
	public List<Bitmap> getWaypointIcons() {
		List<Bitmap> iconList = new ArrayList<Bitmap>();
		// Each element is the Bitmap object held in the cache, not a copy. A caller that recycles
		// or alters one element changes what every other user of that icon sees.
		iconList.add(getIconForName(ICON_1ST_AID));
		iconList.add(getIconForName(ICON_AIRPORT));
		iconList.add(getIconForName(ICON_AMUSE_PK));
	    iconList.add(getIconForName(ICON_ANCHOR));
		iconList.add(getIconForName(ICON_BADGE));
		iconList.add(getIconForName(ICON_BALL));
		iconList.add(getIconForName(ICON_BEACH));
		iconList.add(getIconForName(ICON_BELL));
		iconList.add(getIconForName(ICON_BIKETRAIL));
		iconList.add(getIconForName(ICON_BOAT_RAMP));
		iconList.add(getIconForName(ICON_BOATING));
		iconList.add(getIconForName(ICON_BOWLING));
		iconList.add(getIconForName(ICON_BOX));
		iconList.add(getIconForName(ICON_BRIDGE));
		iconList.add(getIconForName(ICON_BUILDING));
		iconList.add(getIconForName(ICON_CAMP));
		iconList.add(getIconForName(ICON_CAR));
		iconList.add(getIconForName(ICON_CAR_RENTAL));
		iconList.add(getIconForName(ICON_CAR_REPAIR));
		iconList.add(getIconForName(ICON_CEMETERY));
		iconList.add(getIconForName(ICON_CHURCH));
		iconList.add(getIconForName(ICON_CIRCLEX));
		iconList.add(getIconForName(ICON_CIVIL));
		iconList.add(getIconForName(ICON_CROS_SQUARE));
		iconList.add(getIconForName(ICON_CROSSING));
		iconList.add(getIconForName(ICON_DAM));
		iconList.add(getIconForName(ICON_DANGER));
		iconList.add(getIconForName(ICON_DEER));
		iconList.add(getIconForName(ICON_DIVE1));
		iconList.add(getIconForName(ICON_DIVE2));
		iconList.add(getIconForName(ICON_DOLLAR));
		iconList.add(getIconForName(ICON_DOT));
		iconList.add(getIconForName(ICON_DRINKING_WTR));
		iconList.add(getIconForName(ICON_FACES));
		iconList.add(getIconForName(ICON_FASTFOOD));
		iconList.add(getIconForName(ICON_FIL_CIRCLE));
		iconList.add(getIconForName(ICON_FISH));
		iconList.add(getIconForName(ICON_FITNESS));
		iconList.add(getIconForName(ICON_FOREST));
		iconList.add(getIconForName(ICON_FUEL));
		iconList.add(getIconForName(ICON_GAS_PLUS));
		iconList.add(getIconForName(ICON_GEOCACHE));
		iconList.add(getIconForName(ICON_GEOCACHE_FND));
		iconList.add(getIconForName(ICON_GLIDER));
		iconList.add(getIconForName(ICON_GOLF));
		iconList.add(getIconForName(ICON_HELIPORT));
		iconList.add(getIconForName(ICON_HOUSE));
		iconList.add(getIconForName(ICON_INFO));
		iconList.add(getIconForName(ICON_KNIFE));
		iconList.add(getIconForName(ICON_LODGING));
		iconList.add(getIconForName(ICON_LRG_CTY));
		iconList.add(getIconForName(ICON_MED_CTY));
		iconList.add(getIconForName(ICON_MILITARY));
		iconList.add(getIconForName(ICON_MINE));
		iconList.add(getIconForName(ICON_MOB));
		iconList.add(getIconForName(ICON_MOVIE));
		iconList.add(getIconForName(ICON_MUSEUM));
		iconList.add(getIconForName(ICON_PARACHUTE));
		iconList.add(getIconForName(ICON_PARK));
		iconList.add(getIconForName(ICON_PARKING));
		iconList.add(getIconForName(ICON_PHARMACY));
		iconList.add(getIconForName(ICON_PHONE));
		iconList.add(getIconForName(ICON_PICNIC));
		iconList.add(getIconForName(ICON_PIZZA));
		iconList.add(getIconForName(ICON_POST_OFC));
		iconList.add(getIconForName(ICON_RESTROOMS));
		iconList.add(getIconForName(ICON_RV_PARK));
		iconList.add(getIconForName(ICON_SCENIC));
		iconList.add(getIconForName(ICON_SCHOOL));
		iconList.add(getIconForName(ICON_SHORT_TOWER));
		iconList.add(getIconForName(ICON_SHOWERS));
		iconList.add(getIconForName(ICON_SHPNG_CART));
		iconList.add(getIconForName(ICON_SKIING));
		iconList.add(getIconForName(ICON_SKULL));
		iconList.add(getIconForName(ICON_SML_CTY));
		iconList.add(getIconForName(ICON_STADIUM));
		iconList.add(getIconForName(ICON_STORE));
		iconList.add(getIconForName(ICON_SUMMIT));
		iconList.add(getIconForName(ICON_SWIMMING));
		iconList.add(getIconForName(ICON_TALL_TOWER));
		iconList.add(getIconForName(ICON_TOLL_BOOTH));
		iconList.add(getIconForName(ICON_TRAIL_HEAD));
		iconList.add(getIconForName(ICON_TRCBCK));
		iconList.add(getIconForName(ICON_TRUCK_STOP));
		iconList.add(getIconForName(ICON_TUNNEL));
		iconList.add(getIconForName(ICON_ULTRALLIGHT));
		iconList.add(getIconForName(ICON_WINEGLASS));
		iconList.add(getIconForName(ICON_WRECK));
		iconList.add(getIconForName(ICON_ZOO));
		iconList.add(getIconForName(ICON_WAYPOINT));
		return iconList;
	}
	
	/**
	 * Fetches or decodes all 138 keys and returns them in a new list that is one entry longer than
	 * getAllIconNames, because hikr_bkg is included here. At ARGB_8888 each pixel takes four
	 * bytes. A 48 by 48 icon takes 48 × 48 × 4 = 9216 bytes, so 138 icons of that size keep about
	 * 1.27 MB in the cache after the first call.
	 */
	public List<Bitmap> getAllIcons() {
		List<Bitmap> iconList = new ArrayList<Bitmap>();
		iconList.add(getIconForName(ICON_1ST_AID));
		iconList.add(getIconForName(ICON_AIRPORT));
		iconList.add(getIconForName(ICON_AMUSE_PK));
	    iconList.add(getIconForName(ICON_ANCHOR));
		iconList.add(getIconForName(ICON_ARROW));
		iconList.add(getIconForName(ICON_BADGE));
		iconList.add(getIconForName(ICON_BALL));
		iconList.add(getIconForName(ICON_BEACH));
		iconList.add(getIconForName(ICON_BELL));
		iconList.add(getIconForName(ICON_BIKETRAIL));
		iconList.add(getIconForName(ICON_BOAT_RAMP));
		iconList.add(getIconForName(ICON_BOATING));
		iconList.add(getIconForName(ICON_BOWLING));
		iconList.add(getIconForName(ICON_BOX));
		iconList.add(getIconForName(ICON_BRIDGE));
		iconList.add(getIconForName(ICON_BUG));
		iconList.add(getIconForName(ICON_BUILDING));
		iconList.add(getIconForName(ICON_CAMP));
		iconList.add(getIconForName(ICON_CAR));
		iconList.add(getIconForName(ICON_CAR_RENTAL));
		iconList.add(getIconForName(ICON_CAR_REPAIR));
		iconList.add(getIconForName(ICON_CEMETERY));
		iconList.add(getIconForName(ICON_CHURCH));
		iconList.add(getIconForName(ICON_CIRCLEX));
		iconList.add(getIconForName(ICON_CIVIL));
		iconList.add(getIconForName(ICON_CROS_SQUARE));
		iconList.add(getIconForName(ICON_CROSSING));
		iconList.add(getIconForName(ICON_DAM));
		iconList.add(getIconForName(ICON_DANGER));
		iconList.add(getIconForName(ICON_DEER));
		iconList.add(getIconForName(ICON_DIVE1));
		iconList.add(getIconForName(ICON_DIVE2));
		iconList.add(getIconForName(ICON_DOLLAR));
		iconList.add(getIconForName(ICON_DOT));
		iconList.add(getIconForName(ICON_DRINKING_WTR));
		iconList.add(getIconForName(ICON_FACES));
		iconList.add(getIconForName(ICON_FASTFOOD));
		iconList.add(getIconForName(ICON_FIL_CIRCLE));
		iconList.add(getIconForName(ICON_FISH));
		iconList.add(getIconForName(ICON_FITNESS));
		// Flag, like arrow, point and star, is in this list but not in getWaypointIcons.
		iconList.add(getIconForName(ICON_FLAG));
		iconList.add(getIconForName(ICON_FOREST));
		iconList.add(getIconForName(ICON_FUEL));
		iconList.add(getIconForName(ICON_GAS_PLUS));
		iconList.add(getIconForName(ICON_GEOCACHE));
		iconList.add(getIconForName(ICON_GEOCACHE_FND));
		iconList.add(getIconForName(ICON_GLIDER));
		iconList.add(getIconForName(ICON_GOLF));
		iconList.add(getIconForName(ICON_HELIPORT));
		iconList.add(getIconForName(ICON_HOUSE));
		iconList.add(getIconForName(ICON_INFO));
		iconList.add(getIconForName(ICON_KNIFE));
		iconList.add(getIconForName(ICON_LODGING));
		iconList.add(getIconForName(ICON_LRG_CTY));
		iconList.add(getIconForName(ICON_MED_CTY));
		iconList.add(getIconForName(ICON_MILITARY));
		iconList.add(getIconForName(ICON_MINE));
		iconList.add(getIconForName(ICON_MOB));
		iconList.add(getIconForName(ICON_MOVIE));
		iconList.add(getIconForName(ICON_MUSEUM));
		iconList.add(getIconForName(ICON_PARACHUTE));
		iconList.add(getIconForName(ICON_PARK));
		iconList.add(getIconForName(ICON_PARKING));
		iconList.add(getIconForName(ICON_PHARMACY));
		iconList.add(getIconForName(ICON_PHONE));
		iconList.add(getIconForName(ICON_PICNIC));
		iconList.add(getIconForName(ICON_PIZZA));
		iconList.add(getIconForName(ICON_POINT));
		iconList.add(getIconForName(ICON_POST_OFC));
		iconList.add(getIconForName(ICON_RESTROOMS));
		iconList.add(getIconForName(ICON_RV_PARK));
		iconList.add(getIconForName(ICON_SCENIC));
		iconList.add(getIconForName(ICON_SCHOOL));
		iconList.add(getIconForName(ICON_SHORT_TOWER));
		iconList.add(getIconForName(ICON_SHOWERS));
		iconList.add(getIconForName(ICON_SHPNG_CART));
		iconList.add(getIconForName(ICON_SKIING));
		iconList.add(getIconForName(ICON_SKULL));
		iconList.add(getIconForName(ICON_SML_CTY));
		iconList.add(getIconForName(ICON_STADIUM));
		iconList.add(getIconForName(ICON_STAR));
		iconList.add(getIconForName(ICON_STORE));
		iconList.add(getIconForName(ICON_SUMMIT));
		iconList.add(getIconForName(ICON_SWIMMING));
		iconList.add(getIconForName(ICON_TALL_TOWER));
		iconList.add(getIconForName(ICON_TOLL_BOOTH));
		iconList.add(getIconForName(ICON_TRAIL_HEAD));
		iconList.add(getIconForName(ICON_TRCBCK));
		iconList.add(getIconForName(ICON_TRUCK_STOP));
		iconList.add(getIconForName(ICON_TUNNEL));
		iconList.add(getIconForName(ICON_ULTRALLIGHT));
		iconList.add(getIconForName(ICON_WINEGLASS));
		iconList.add(getIconForName(ICON_WRECK));
		iconList.add(getIconForName(ICON_ZOO));
		iconList.add(getIconForName(ICON_WAYPOINT));
		iconList.add(getIconForName(ICON_WIKIPEDIA));
		iconList.add(getIconForName(ICON_WEATHER));
		iconList.add(getIconForName(ICON_WEATHER_BKG));
		iconList.add(getIconForName(ICON_WEBCAM));
		iconList.add(getIconForName(ICON_SNOWINFO));
		iconList.add(getIconForName(ICON_STATIONS_BKG));
		// Here the station order is train, ship, bus, cable car, unlike getAllIconNames, which
		// puts cable car before ship.
		iconList.add(getIconForName(ICON_STATIONS_TRAIN));
		iconList.add(getIconForName(ICON_STATIONS_SHIP));
		iconList.add(getIconForName(ICON_STATIONS_BUS));
		iconList.add(getIconForName(ICON_STATIONS_CCAR));
		iconList.add(getIconForName(ICON_STATIONS_STAND));
		iconList.add(getIconForName(ICON_ALPENTAXI_CAR));
		iconList.add(getIconForName(ICON_ALPENTAXI_CCAR));
		iconList.add(getIconForName(ICON_BIG5610));
		iconList.add(getIconForName(ICON_BIG12000));
		iconList.add(getIconForName(ICON_BIG12010));
		iconList.add(getIconForName(ICON_BIG12020));
		iconList.add(getIconForName(ICON_BIG12030));
		iconList.add(getIconForName(ICON_BIG12040));
		iconList.add(getIconForName(ICON_BIG12050));
		iconList.add(getIconForName(ICON_BIG12060));
		iconList.add(getIconForName(ICON_BIG12070));
		iconList.add(getIconForName(ICON_BIG12080));
		iconList.add(getIconForName(ICON_BIG12090));
		iconList.add(getIconForName(ICON_BIG12100));
		iconList.add(getIconForName(ICON_BIG12120));
		iconList.add(getIconForName(ICON_BIG12130));
		iconList.add(getIconForName(ICON_BIG12150));
		iconList.add(getIconForName(ICON_BIG12200));
		iconList.add(getIconForName(ICON_BIG12220));
		iconList.add(getIconForName(ICON_BIG12280));
		iconList.add(getIconForName(ICON_BIG12300));
		iconList.add(getIconForName(ICON_BIG12320));
		iconList.add(getIconForName(ICON_BIG12360));
		iconList.add(getIconForName(ICON_BIG12370));
		iconList.add(getIconForName(ICON_BIG12400));
		iconList.add(getIconForName(ICON_BIG12410));
		iconList.add(getIconForName(ICON_BIG12510));
		iconList.add(getIconForName(ICON_BIG13000));
		iconList.add(getIconForName(ICON_TOURICON));
		iconList.add(getIconForName(ICON_HIKRICON));
		// Hikr_bkg is the entry that getAllIconNames lacks, and it shifts google to index 137 here
		// against index 136 in the names list.
		iconList.add(getIconForName(ICON_HIKR_BKG));
		iconList.add(getIconForName(ICON_GOOGLE));
		return iconList;
	}
	
	/**
	 * Decodes resId from the given Resources with the same options getIconForName uses. It stores
	 * the result under bmpName, replacing any bitmap cached under that name. Because
	 * getIconForName checks the cache before its name chain, a stored name outside the constants
	 * also resolves, and a name equal to a constant returns the stored bitmap instead of the
	 * built-in drawable. bmpName must be non-null, and the resource must decode to a bitmap,
	 * because Hashtable.put throws NullPointerException for a null key or value.
	 */
	public void putIconForName(Resources res, String bmpName, int resId) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// ARGB_8888 keeps alpha and uses four bytes per pixel. Icons stored here therefore match
		// those decoded by getIconForName in format and memory cost.
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// With inScaled set, the decoder scales from inDensity to the target density, which
		// decodeResource fills from the display metrics when left at zero. A nonzero inDensity
		// replaces the density of the resource folder. For example, inDensity 160 on a 240 dpi
		// display scales by 240 / 160 = 1.5, so a 32 pixel icon decodes to 48 pixels. If
		// Settings.bmpDpiCorrection is 0, decodeResource uses the resource's own density instead.
		opts.inScaled = true;
		opts.inDensity = Settings.bmpDpiCorrection;
		Bitmap bmp = BitmapFactory.decodeResource(res, resId, opts);
		// Overwrites without checking for an earlier entry, so the last call for a name wins.
		// Earlier callers keep their reference to the replaced bitmap.
		bitmapCache.put(bmpName, bmp);
	}

	/**
	 * Returns the cached bitmap for type and decodes and caches it on a miss. It returns null for
	 * a null type, for a string that matches no constant and is not cached, or when decoding
	 * fails. Matching is exact and case sensitive through String.equals, so Zoo or a padded " zoo"
	 * both give null. Misses for unknown names are not cached, so each such call walks the whole
	 * comparison chain again.
	 */
	public Bitmap getIconForName(String type) {
		Bitmap bmp = null;
		// This guard is needed because Hashtable.get throws NullPointerException on a null key; a
		// null type simply yields null.
		if(type == null)
			return bmp;
		
		// The cache is consulted before the name chain. Entries stored by putIconForName, or
		// decoded by an earlier call, are returned without decoding again.
		bmp = bitmapCache.get(type);
		if(bmp == null) {
			// These options are built anew on each miss and are set the same way as in
			// putIconForName. Keep both in step so that stored and built-in icons decode with the
			// same format and scaling.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opts.inScaled = true;
			opts.inDensity = Settings.bmpDpiCorrection;
			// Each branch calls equals on the constant, and type is already known to be non-null,
			// so the first matching branch decides the resource. Branch order only changes how
			// many comparisons run before a match; google, tested last, costs 137 failed
			// comparisons first.
			if(ICON_1ST_AID.equals(type)) {
				// Resources are fetched through OutdoorAtlasApp.getContext() on every miss, so
				// that context must be available before the first uncached lookup. The key 1st_aid
				// maps to the drawable first_aid.
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.first_aid, opts);
			} else if(ICON_AIRPORT.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.airport, opts);
			} else if(ICON_AMUSE_PK.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.amuse_pk, opts);
			} else if(ICON_ANCHOR.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.anchor, opts);
			} else if(ICON_ARROW.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.arrow, opts);
			} else if(ICON_BADGE.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.badge, opts);
			} else if(ICON_BALL.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.ball, opts);
			} else if(ICON_BEACH.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.beach, opts);
			} else if(ICON_BELL.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.bell, opts);
			} else if(ICON_BIKETRAIL.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.bike_trail, opts);
			} else if(ICON_BOAT_RAMP.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.boat_ramp, opts);
			} else if(ICON_BOATING.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.boating, opts);
			} else if(ICON_BOWLING.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.bowling, opts);
			} else if(ICON_BOX.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.box, opts);
			} else if(ICON_BRIDGE.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.bridge, opts);
			} else if(ICON_BUG.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.bug, opts);
			} else if(ICON_BUILDING.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.building, opts);
			} else if(ICON_CAMP.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.camp, opts);
			} else if(ICON_CAR.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.car, opts);
			} else if(ICON_CAR_RENTAL.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.car_rental, opts);
			} else if(ICON_CAR_REPAIR.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.car_repair, opts);
			} else if(ICON_CEMETERY.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.cemetery, opts);
			} else if(ICON_CHURCH.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.church, opts);
			} else if(ICON_CIRCLEX.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.circle_x, opts);
			} else if(ICON_CIVIL.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.civil, opts);
			} else if(ICON_CROS_SQUARE.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.cros_square, opts);
			} else if(ICON_CROSSING.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.crossing, opts);
			} else if(ICON_DAM.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.dam, opts);
			} else if(ICON_DANGER.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.danger, opts);
			} else if(ICON_DEER.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.deer, opts);
			} else if(ICON_DIVE1.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.dive1, opts);
			} else if(ICON_DIVE2.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.dive2, opts);
			} else if(ICON_DOLLAR.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.dollar, opts);
			} else if(ICON_DOT.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.dot, opts);
			} else if(ICON_DRINKING_WTR.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.drinking_wtr, opts);
			} else if(ICON_FACES.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.faces, opts);
			} else if(ICON_FASTFOOD.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.fastfood, opts);
			} else if(ICON_FIL_CIRCLE.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.fil_circle, opts);
			} else if(ICON_FISH.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.fish, opts);
			} else if(ICON_FITNESS.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.fitness, opts);
			} else if(ICON_FLAG.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.flag, opts);
			} else if(ICON_FOREST.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.forest, opts);
			} else if(ICON_FUEL.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.fuel, opts);
			} else if(ICON_GAS_PLUS.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.gas_plus, opts);
			} else if(ICON_GEOCACHE.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.geocache, opts);
			} else if(ICON_GEOCACHE_FND.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.geocache_fnd, opts);
			} else if(ICON_GLIDER.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.glider, opts);
			} else if(ICON_GOLF.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.golf, opts);
			} else if(ICON_HELIPORT.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.heliport, opts);
			} else if(ICON_HOUSE.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.house, opts);
			} else if(ICON_INFO.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.info, opts);
			} else if(ICON_KNIFE.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.knife, opts);
			} else if(ICON_LODGING.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.lodging, opts);
			} else if(ICON_LRG_CTY.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.lrg_cty, opts);
			} else if(ICON_MED_CTY.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.med_cty, opts);
			} else if(ICON_MILITARY.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.military, opts);
			} else if(ICON_MINE.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.mine, opts);
			} else if(ICON_MOB.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.mob, opts);
			} else if(ICON_MOVIE.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.movie, opts);
			} else if(ICON_MUSEUM.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.museum, opts);
			} else if(ICON_PARACHUTE.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.parachute, opts);
			} else if(ICON_PARK.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.park, opts);
			} else if(ICON_PARKING.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.parking, opts);
			} else if(ICON_PHARMACY.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.pharmacy, opts);
			} else if(ICON_PHONE.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.phone, opts);
			} else if(ICON_PICNIC.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.picnic, opts);
			} else if(ICON_PIZZA.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.pizza, opts);
			} else if(ICON_POINT.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.point, opts);
			} else if(ICON_POST_OFC.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.post_ofc, opts);
			} else if(ICON_RESTROOMS.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.restrooms, opts);
			} else if(ICON_RV_PARK.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.rv_park, opts);
			} else if(ICON_SCENIC.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.scenic, opts);
			} else if(ICON_SCHOOL.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.school, opts);
			} else if(ICON_SHORT_TOWER.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.short_tower, opts);
			} else if(ICON_SHOWERS.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.showers, opts);
			} else if(ICON_SHPNG_CART.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.shpng_cart, opts);
			} else if(ICON_SKIING.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.skiing, opts);
			} else if(ICON_SKULL.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.skull, opts);
			} else if(ICON_SML_CTY.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.sml_cty, opts);
			} else if(ICON_STADIUM.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.stadium, opts);
			} else if(ICON_STAR.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.star, opts);
			} else if(ICON_STORE.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.store, opts);
			} else if(ICON_SUMMIT.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.summit, opts);
			} else if(ICON_SWIMMING.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.swimming, opts);
			} else if(ICON_TALL_TOWER.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.tall_tower, opts);
			} else if(ICON_TOLL_BOOTH.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.toll_booth, opts);
			} else if(ICON_TRAIL_HEAD.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.trail_head, opts);
			} else if(ICON_TRCBCK.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.trcbck, opts);
			} else if(ICON_TRUCK_STOP.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.truck_stop, opts);
			} else if(ICON_TUNNEL.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.tunnel, opts);
			} else if(ICON_ULTRALLIGHT.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.ultralight, opts);
			} else if(ICON_WINEGLASS.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.wineglass, opts);
			} else if(ICON_WRECK.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.wreck, opts);
			} else if(ICON_ZOO.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.zoo, opts);
			} else if(ICON_WAYPOINT.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.waypoint, opts);
			} else if(ICON_WIKIPEDIA.equals(type)) {
				// The wikipedia key decodes the drawable wikipedialabel, not one named after the
				// key.
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.wikipedialabel, opts);
			} else if(ICON_WEATHER.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.weather, opts);
			} else if(ICON_WEATHER_BKG.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.weather_bkg, opts);
			} else if(ICON_WEBCAM.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.webcam, opts);
			} else if(ICON_SNOWINFO.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.snowinfo, opts);
			} else if(ICON_STATIONS_TRAIN.equals(type)) {
				// The train branch is tested before the station background branch, the reverse of
				// the constant order. Because matches are exact, the result is the same either
				// way.
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.stations_marker_zug, opts);
			} else if(ICON_STATIONS_BKG.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.stations_bkg, opts);
			} else if(ICON_STATIONS_SHIP.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.stations_marker_schiff, opts);
			} else if(ICON_STATIONS_BUS.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.stations_marker_bus, opts);
			} else if(ICON_STATIONS_CCAR.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.stations_marker_seilbahn, opts);
			} else if(ICON_STATIONS_STAND.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.stations_marker_standseilbahn, opts);
			} else if(ICON_ALPENTAXI_CAR.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.alpentaxi_car, opts);
			} else if(ICON_ALPENTAXI_CCAR.equals(type)) {
				// The alpentaxi_ccar key decodes the drawable alpentaxi_cablecar.
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.alpentaxi_cablecar, opts);
			} else if(ICON_BIG5610.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big5610, opts);
			} else if(ICON_BIG12000.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12000, opts);
			} else if(ICON_BIG12010.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12010, opts);
			} else if(ICON_BIG12020.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12020, opts);
			} else if(ICON_BIG12030.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12030, opts);
			} else if(ICON_BIG12040.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12040, opts);
			} else if(ICON_BIG12050.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12050, opts);
			} else if(ICON_BIG12060.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12060, opts);
			} else if(ICON_BIG12070.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12070, opts);
			} else if(ICON_BIG12080.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12080, opts);
			} else if(ICON_BIG12090.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12090, opts);
			} else if(ICON_BIG12100.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12100, opts);
			} else if(ICON_BIG12120.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12120, opts);
			} else if(ICON_BIG12130.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12130, opts);
			} else if(ICON_BIG12150.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12150, opts);
			} else if(ICON_BIG12200.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12200, opts);
			} else if(ICON_BIG12220.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12220, opts);
			} else if(ICON_BIG12280.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12280, opts);
			} else if(ICON_BIG12300.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12300, opts);
			} else if(ICON_BIG12320.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12320, opts);
			} else if(ICON_BIG12360.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12360, opts);
			} else if(ICON_BIG12370.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12370, opts);
			} else if(ICON_BIG12400.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12400, opts);
			} else if(ICON_BIG12410.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12410, opts);
			} else if(ICON_BIG12510.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big12510, opts);
			} else if(ICON_BIG13000.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.big13000, opts);
			} else if(ICON_TOURICON.equals(type)) {
				// The tour key decodes touricon, and the hikr key below decodes hikrlabel. The
				// keys differ from the resource names, so renaming a drawable means editing only
				// its branch.
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.touricon, opts);
			} else if(ICON_HIKRICON.equals(type)) {
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.hikrlabel, opts);
			} else if(ICON_HIKR_BKG.equals(type)) {
				// hikr_bkg keeps the same text for key and drawable and is reachable here even
				// though getAllIconNames does not list it.
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.hikr_bkg, opts);
			} else if(ICON_GOOGLE.equals(type)) {
				// The chain ends without an else, so a name matching no branch leaves bmp null and
				// nothing is decoded.
				bmp = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.google, opts);
			}
			// Only a non-null result is stored, since Hashtable rejects null values. A failed
			// decode or unknown name is therefore retried, with the full chain, on every later
			// call.
			if(bmp != null)
				bitmapCache.put(type, bmp);
		}
		// Returns the object held in the cache, so repeated calls for one name hand out the same
		// Bitmap instance.
		return bmp;
	}
}

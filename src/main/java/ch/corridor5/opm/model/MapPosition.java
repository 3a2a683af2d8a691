/*
 * Holds one map position that can be read either as WGS84 longitude, latitude and altitude or as
 * coordinates in one Cartesian grid, and formats it as text for several grids. Each side is cached
 * with a validity flag. A getter for the missing side calls calculateCartesianCoordinates or
 * calculateWGS84Coordinates, which pick a converter by cartesianSystem, and each mutator that
 * writes one side clears the other side's flag. The constructors that take WGS84 values,
 * setPosition(MapPosition) and resetCoordinateSystem read the shared Settings.mapCoordSystem to
 * decide which grid the Cartesian getters return. Static helpers compute bearing, collinearity,
 * great-circle distance and equality, and the to...String methods build display strings from
 * Settings display choices and string resources.
 */
package ch.corridor5.opm.model;

import android.location.Location;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Settings;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.text.DecimalFormat;

/*
 * MapPosition: Class representing a position in the map, held as WGS84
 * coordinates and/or as coordinates of a Cartesian map system.
 */
public class MapPosition implements Serializable {

	/**
	 * Fixed stream version for Java serialization; changing it makes previously serialized
	 * positions unreadable.
	 */
	public static final long serialVersionUID = 10275539472837499L;
	
	// Coordinate parts
	public static enum CoordinatePart {
		/**
		 * Selects which component the to...String methods return; ALL joins them, adding the
		 * altitude only when one is present.
		 */
		X, Y, Z, ALL
	}

	// Coordinate systems
	public static enum CoordinateSystem {
		/**
		 * Each constant except WGS84 names a grid that the two calculate methods map to a
		 * converter; a cartesianSystem of WGS84 falls to their default branch and throws. UTM also
		 * needs a zone and band, so only the constructors that take them accept it.
		 */
		LV03, WGS84, UTM, EPSG, GEOPORTAL, OSGrid, TM35FIN, SWEREF99TM
	}

	// UTM band (stored as int) and zone
	private int utmBand = 0;
	/**
	 * Meaningful only when cartesianSystem is UTM. Set by the UTM constructors or by
	 * calculateCartesianCoordinates from the converter's third and fourth results, and read back
	 * by calculateWGS84Coordinates and the UTM getters.
	 */
	private int utmZone = 0;
	
	// Cartesian (CH1903/UTM/TM35FIN/OSGB36) coordinates
	private CoordinateSystem cartesianSystem = CoordinateSystem.LV03;
	/**
	 * True when cartesianX/Y/Z hold valid values in cartesianSystem; false means they must be
	 * recomputed from the WGS84 fields before use. NaN in cartesianZ means no altitude.
	 */
	private boolean cartesian = false;
	private double cartesianX = Double.NaN;
	private double cartesianY = Double.NaN;
	private double cartesianZ = Double.NaN;

	// WGS84 coordinates in degrees
	private boolean wgs84 = false;
	/**
	 * The wgs84 flag marks these as valid. wgs84_x is longitude and wgs84_y is latitude, as the
	 * Location constructor shows, and NaN in wgs84_z means no altitude. Every constructor and
	 * mutator leaves at least one of the two flags true, which the lazy getters rely on because
	 * each calculate method reads the other side without checking its flag.
	 */
	private double wgs84_x;
	private double wgs84_y;
	private double wgs84_z;

	// Define coordinate according to system specified
	public MapPosition(CoordinateSystem system, double x, double y) {

		// Stores x and y directly for any Cartesian grid and leaves the WGS84 side to be computed
		// on first use. For WGS84, x is longitude and y is latitude, and the Cartesian side is
		// tied to Settings.mapCoordSystem as read now. UTM is rejected because this signature
		// carries no zone or band. Altitude starts as NaN, so hasAltitude is false.
		switch (system) {

		case LV03:
			wgs84 = false;
			cartesian = true;
			cartesianSystem = CoordinateSystem.LV03;
			cartesianX = x;
			cartesianY = y;
			cartesianZ = Double.NaN;
									
			break;
		
		case WGS84:
			wgs84 = true;
			cartesian = false;
			cartesianSystem = Settings.mapCoordSystem;
			wgs84_x = x;
			wgs84_y = y;
			wgs84_z = Double.NaN;
			
			break;
		
		case UTM:
			throw new InvalidParameterException();
			
		case EPSG:
			wgs84 = false;
			cartesian = true;
			cartesianSystem = CoordinateSystem.EPSG;
			cartesianX = x;
			cartesianY = y;
			cartesianZ = Double.NaN;
									
			break;
			
		case GEOPORTAL:
			wgs84 = false;
			cartesian = true;
			cartesianSystem = CoordinateSystem.GEOPORTAL;
			cartesianX = x;
			cartesianY = y;
			cartesianZ = Double.NaN;
					
			break;
			
		case OSGrid:
			wgs84 = false;
			cartesian = true;
			cartesianSystem = CoordinateSystem.OSGrid;
			cartesianX = x;
			cartesianY = y;
			cartesianZ = Double.NaN;
					
			break;
			 
		case TM35FIN:
			wgs84 = false;
			cartesian = true;
			cartesianSystem = CoordinateSystem.TM35FIN;
			cartesianX = x;
			cartesianY = y;
			cartesianZ = Double.NaN;
					
			break;
		
		case SWEREF99TM:
			wgs84 = false;
			cartesian = true;
			cartesianSystem = CoordinateSystem.SWEREF99TM;
			cartesianX = x;
			cartesianY = y;
			cartesianZ = Double.NaN;
					
			break;
			
		default:
			throw new InvalidParameterException();
		}
	}

	/**
	 * Same as the constructor above, but keeps z as the altitude of whichever side is stored;
	 * passing NaN gives a position without altitude.
	 */
	public MapPosition(CoordinateSystem system, double x, double y, double z) {

		switch (system) {

		case LV03:
			wgs84 = false;
			cartesian = true;
			cartesianSystem = CoordinateSystem.LV03;
			cartesianX = x;
			cartesianY = y;
			cartesianZ = z;
						
			break;
		
		case WGS84:
			wgs84 = true;
			cartesian = false;
			cartesianSystem = Settings.mapCoordSystem;
			wgs84_x = x;
			wgs84_y = y;
			wgs84_z = z;
			
			break;
		
		case UTM:
			throw new InvalidParameterException();
			
		case EPSG:
			wgs84 = false;
			cartesian = true;
			cartesianSystem = CoordinateSystem.EPSG;
			cartesianX = x;
			cartesianY = y;
			cartesianZ = z;
			
			break;
			
		case GEOPORTAL:
			wgs84 = false;
			cartesian = true;
			cartesianSystem = CoordinateSystem.GEOPORTAL;
			cartesianX = x;
			cartesianY = y;
			cartesianZ = z;
			
			break;
			
		case OSGrid:
			wgs84 = false;
			cartesian = true;
			cartesianSystem = CoordinateSystem.OSGrid;
			cartesianX = x;
			cartesianY = y;
			cartesianZ = z;
					
			break;
			
		case TM35FIN:
			wgs84 = false;
			cartesian = true;
			cartesianSystem = CoordinateSystem.TM35FIN;
			cartesianX = x;
			cartesianY = y;
			cartesianZ = z;
					
			break;
			
		case SWEREF99TM:
			wgs84 = false;
			cartesian = true;
			cartesianSystem = CoordinateSystem.SWEREF99TM;
			cartesianX = x;
			cartesianY = y;
			cartesianZ = z;
					
			break;
		
		default:
			throw new InvalidParameterException();
		}
	}
	
	public MapPosition(CoordinateSystem system, double x, double y,
			double h, int utm_zone, int utm_band) {

		// Only UTM is allowed here. Zone and band are kept as given and passed to the converter
		// when WGS84 values are first requested.
		if (system != CoordinateSystem.UTM)
			throw new InvalidParameterException();

		wgs84 = false;
		cartesian = true;
		cartesianSystem = CoordinateSystem.UTM;

		cartesianX = x;
		cartesianY = y;
		cartesianZ = h;
		
		utmBand = utm_band;
		utmZone = utm_zone;
	}
	
	public MapPosition(MapPosition posCopy) {
		
		// Copies through setPosition, which reads the source's WGS84 values and may make the
		// source compute and cache them.
		this.setPosition(posCopy);	
	}
	
	public MapPosition(Location loc) {
				
		// Longitude goes in as x and latitude as y.
		this(CoordinateSystem.WGS84, loc.getLongitude(), loc.getLatitude(),
				loc.getAltitude());
		
		// Location.getAltitude returns 0.0 when no altitude is set, so the altitude is cleared to
		// NaN to keep hasAltitude false.
		if ( !loc.hasAltitude() )
			this.wgs84_z = Double.NaN;
	}
	
	// Builds coordinate from WGS84 values in degrees
	public MapPosition() {
		
		// Fixed WGS84 fallback point, longitude first and without altitude; its Cartesian side
		// uses Settings.mapCoordSystem.
		this(CoordinateSystem.WGS84, 7.438637, 46.951081);
	}
	
	public MapPosition(double x, double y) {

		// Reads x and y in the grid currently set in Settings.mapCoordSystem. If that setting is
		// UTM, the delegated constructor throws because no zone is given.
		this(Settings.mapCoordSystem, x, y);
	}

	public MapPosition(double x, double y, double z) {

		// Three-value form of the constructor above, with z as altitude; the same UTM restriction
		// applies.
		this(Settings.mapCoordSystem, x, y, z);
	}
	
	public MapPosition(CoordinateSystem system, double x, double y, int utm_zone, int utm_band) {

		// UTM position without altitude; system must still be UTM, or the delegated constructor
		// throws.
		this(system, x, y, Double.NaN, utm_zone, utm_band);
	}

	// Accessors
	public CoordinateSystem getCartesianSystem() {
		
		return this.cartesianSystem;
	}
	
	/**
	 * Converts from WGS84 into cartesianSystem on first use and caches the result. A getter can
	 * therefore change the object's state, and it may throw from the calculate method's default
	 * branch.
	 */
	public double getX() {

		if (!this.cartesian) {
			calculateCartesianCoordinates();
		}
		
		return this.cartesianX;
	}
	
	public String getUTMBand() {
		
		// Zone and band exist only for UTM; any other grid throws InvalidParameterException. The
		// int band is turned into text by getUTMBandForInt.
		if (this.cartesianSystem != CoordinateSystem.UTM)
			throw new InvalidParameterException();
		
		if (!this.cartesian)
			calculateCartesianCoordinates();
		
		return UTMvsWGS84Converter.getUTMBandForInt(utmBand);
	}
	
	public int getUTMZone() {

		if (this.cartesianSystem != CoordinateSystem.UTM)
			throw new InvalidParameterException();

		if (!this.cartesian)
			calculateCartesianCoordinates();

		return utmZone;
	}
	
	public double getY() {

		if (!this.cartesian) {
			calculateCartesianCoordinates();
		}
		return this.cartesianY;
	}

	public double getZ() {

		// Checks hasAltitude first, so a position without altitude returns NaN without triggering
		// a conversion.
		if (hasAltitude()) {
			if (!this.cartesian) {
				calculateCartesianCoordinates();
			}
			return this.cartesianZ;
		} else {
			return Double.NaN;
		}
	}
	
	// Mutators
	public void setPosition(MapPosition pos) {

		// Only the source's WGS84 values stay valid, because cartesian is set false. The
		// cartesianX/Y/Z copied below are replaced on the next Cartesian read by a conversion into
		// Settings.mapCoordSystem, even when the source used another grid. Reading the source's
		// getters can fill the source's own caches.
		this.wgs84_x = pos.getWGS84Longitude();
		this.wgs84_y = pos.getWGS84Latitude();
		this.wgs84_z = pos.getWGS84Altitude();
		this.wgs84 = true;
		this.cartesian = false;
		this.cartesianSystem = Settings.mapCoordSystem;
		this.cartesianX = pos.getX();
		this.cartesianY = pos.getY();

		if (pos.hasAltitude()) {
			this.cartesianZ = pos.getZ();
		} else
			this.cartesianZ = Double.NaN;
	}
	
	public void setPosition(double x, double y) {

		// Coordinates are taken in the current cartesianSystem, which stays unchanged. Clearing
		// wgs84 forces the WGS84 side to be recomputed, and the altitude is removed.
		this.wgs84 = false;
		this.cartesian = true;
		this.cartesianX = x;
		this.cartesianY = y;
		this.cartesianZ = Double.NaN;
	}

	/**
	 * As above, with h as the altitude in the current grid.
	 */
	public void setPosition(double x, double y, double h) {

		this.wgs84 = false;
		this.cartesian = true;
		this.cartesianX = x;
		this.cartesianY = y;
		this.cartesianZ = h;
	}

	// Set Swiss Grid coordinates
	public void setPositionLV03(double x, double y) {

		// Switches the grid to LV03 and stores the values directly, invalidating the WGS84 side;
		// the next WGS84 getter converts them back.
		cartesian = true;
		cartesianSystem = CoordinateSystem.LV03;
		cartesianX = x;
		cartesianY = y;
		cartesianZ = Double.NaN;
		wgs84 = false;
	}

	public void setPositionLV03(double x, double y, double h) {

		cartesian = true;
		cartesianSystem = CoordinateSystem.LV03;
		cartesianX = x;
		cartesianY = y;
		cartesianZ = h;
		wgs84 = false;
	}

	// Set height for a system
	public void setAltitude(CoordinateSystem coordSystem, double height) {

		// Altitude can be set only in the current grid or in WGS84; any other system throws. The
		// side being written is first brought up to date so that its x and y stay valid, then the
		// other side is invalidated.
		if (coordSystem == this.cartesianSystem) {

			// Get Cartesian coordinates
			if (!this.cartesian)
				calculateCartesianCoordinates();

			this.cartesianZ = height;
			this.wgs84 = false;
		} else if (coordSystem == CoordinateSystem.WGS84) {

			// Get WGS84 coordinates
			if (!this.wgs84)
				calculateWGS84Coordinates();

			this.cartesian = false;
			this.wgs84_z = height;
		} else
			throw new InvalidParameterException();
	}

	public void add(double x, double y, double z) {
				
		// getX and getY compute the Cartesian side first if needed, so the offsets apply to
		// current grid values; for example, X 600000 plus 250 gives 600250. Afterwards cartesian
		// is true and only the WGS84 side is invalidated.
		this.cartesianX = this.getX() + x;
		this.cartesianY = this.getY() + y;

		// The z offset is ignored for a position without altitude.
		if (hasAltitude())
			this.cartesianZ = this.getZ() + z;
		
		this.wgs84 = false;
	}
	
	public void add(double x, double y) {

		// Two-value form; the altitude is left as it was.
		this.cartesianX = this.getX() + x;
		this.cartesianY = this.getY() + y;
		this.wgs84 = false;
	}

	// Access WGS84 coordinates
	public double getWGS84Longitude() {

		// Converts from the stored grid into WGS84 on first use and caches the result; latitude
		// and altitude read the same cache.
		if (!this.wgs84)
			calculateWGS84Coordinates();

		return this.wgs84_x;
	}

	public double getWGS84Latitude() {

		if (!this.wgs84)
			calculateWGS84Coordinates();

		return this.wgs84_y;
	}

	public double getWGS84Altitude() {

		// Without altitude this returns NaN before any conversion.
		if (hasAltitude()) {
			if (!this.wgs84)
				calculateWGS84Coordinates();

			return this.wgs84_z;
		} else {
			return Double.NaN;
		}
	}
	
	// Does the location have an altitude?
	public boolean hasAltitude() {

		// Looks only at sides whose flag is set, so a stale altitude in an invalidated side is
		// ignored.
		return (this.cartesian && !Double.isNaN(this.cartesianZ))
				|| (this.wgs84 && !Double.isNaN(this.wgs84_z));
	}

	public void switchToDefaultCartesianSystem() {
		
		// Re-expresses the position in the grid from Settings.mapCoordSystem.
		this.switchToCartesianSystem(Settings.mapCoordSystem);
	}
	
	/**
	 * Does nothing when system is already current. Otherwise it routes through WGS84: the WGS84
	 * side is made valid, the grid is replaced and the new Cartesian values are computed at once.
	 * A system without a converter therefore throws here rather than on a later getter.
	 */
	public void switchToCartesianSystem(CoordinateSystem system) {
		
		// Calculate Cartesian coordinates for new system
		if (this.cartesianSystem != system) {

			// Get WGS84 coordinates
			if (!this.wgs84)
				calculateWGS84Coordinates();

			// Reset Cartesian
			this.cartesian = false;
			this.cartesianSystem = system;
			
			// Calculate
			calculateCartesianCoordinates();
		}		
	}
		
	public MapPosition transformTo(CoordinateSystem system) {
		
		MapPosition transformed;

		// Builds an independent WGS84 copy and sets the copy's grid directly, bypassing
		// Settings.mapCoordSystem. Reading this position's WGS84 values may fill its cache. The
		// copy's Cartesian values are computed only when first read, and this object stays in its
		// own grid.
		transformed = new MapPosition(CoordinateSystem.WGS84,
				this.getWGS84Longitude(), this.getWGS84Latitude(),
				this.getWGS84Altitude());
		
		transformed.cartesianSystem = system;
		
		return transformed;
	}
	
	public void resetCoordinateSystem() {

		// Get WGS84 coordinates
		if (!this.wgs84)
			calculateWGS84Coordinates();

		// Keeps WGS84 as the valid side and drops the Cartesian cache, so the next Cartesian
		// getter converts into Settings.mapCoordSystem. Unlike switchToDefaultCartesianSystem, it
		// converts lazily and invalidates even when the grid has not changed.
		this.cartesian = false;
		this.cartesianSystem = Settings.mapCoordSystem;
	}

	// From WGS84 to cartesian system
	private void calculateCartesianCoordinates() {

		// Relies on the WGS84 fields being valid, which the flag invariant guarantees whenever
		// cartesian is false. Each converter returns x, y and altitude in that order. The UTM
		// converter instead returns easting, northing, zone and band, so the altitude is copied
		// from WGS84 unchanged and zone and band are stored. The flag is set last, so an exception
		// from the default branch leaves cartesian false.
		double[] cartesianRes;

		switch (this.cartesianSystem) {

		case LV03:
			cartesianRes = LV03vsWGS84Converter.getLV03forWGS84(wgs84_x, wgs84_y, wgs84_z);
			this.cartesianX = cartesianRes[0];
			this.cartesianY = cartesianRes[1];
			this.cartesianZ = cartesianRes[2];
			
			break;
				
		case UTM:
			cartesianRes = UTMvsWGS84Converter.getUTMforWGS84(wgs84_x, wgs84_y);
			this.cartesianX = cartesianRes[0];
			this.cartesianY = cartesianRes[1];
			this.cartesianZ = wgs84_z;
			
			utmZone = (int) cartesianRes[2];
			utmBand = (int) cartesianRes[3];
			
			break;
			
		case EPSG:
			cartesianRes = EPSGvsWGS84Converter.getEPSGforWGS84(wgs84_x, wgs84_y, wgs84_z);
			this.cartesianX = cartesianRes[0];
			this.cartesianY = cartesianRes[1];
			this.cartesianZ = cartesianRes[2];
			
			break;
			
		case GEOPORTAL:
			cartesianRes = GEOPORTALvsWGS84Converter.getGEOPORTALforWGS84(wgs84_x, wgs84_y, wgs84_z);
			this.cartesianX = cartesianRes[0];
			this.cartesianY = cartesianRes[1];
			this.cartesianZ = cartesianRes[2];
			
			break;
			
		case OSGrid:
			cartesianRes = OSGB36vsWGS84Converter.getOSGridforWGS84(wgs84_x, wgs84_y, wgs84_z);
			this.cartesianX = cartesianRes[0];
			this.cartesianY = cartesianRes[1];
			this.cartesianZ = cartesianRes[2];
					
			break;
			
		case TM35FIN:
			cartesianRes = TM35FINvsWGS84Converter.getTM35FINforWGS84(wgs84_x, wgs84_y, wgs84_z);
			this.cartesianX = cartesianRes[0];
			this.cartesianY = cartesianRes[1];
			this.cartesianZ = cartesianRes[2];
			
			break;
			
		case SWEREF99TM:
			cartesianRes = EPSG3006vsWGS84Converter.getEPSG3006forWGS84(wgs84_x, wgs84_y, wgs84_z);
			this.cartesianX = cartesianRes[0];
			this.cartesianY = cartesianRes[1];
			this.cartesianZ = cartesianRes[2];
			
			break;

		default:
			throw new InvalidParameterException();
		}

		this.cartesian = true;
	}
		
	// From cartesian to WGS84 system
	private void calculateWGS84Coordinates() {

		// Reverse of calculateCartesianCoordinates, relying on the Cartesian fields being valid.
		// UTM needs the stored zone and band, and its altitude is carried over as is; the other
		// converters return longitude, latitude and altitude. The Cartesian cache stays valid, so
		// both sides can be current at once.
		double[] wgs84Res;
		
		switch (this.cartesianSystem) {
		
		case LV03:
			wgs84Res = LV03vsWGS84Converter.getWGS84forLV03(cartesianX, cartesianY, cartesianZ);
			this.wgs84_x = wgs84Res[0];
			this.wgs84_y = wgs84Res[1];
			this.wgs84_z = wgs84Res[2];
			
			break;
			
		case UTM:
			wgs84Res = UTMvsWGS84Converter.getWGS84forUTM(cartesianX, cartesianY, utmZone, utmBand);
			this.wgs84_x = wgs84Res[0];
			this.wgs84_y = wgs84Res[1];
			this.wgs84_z = cartesianZ;
				
			break;
			
		case EPSG:
			wgs84Res = EPSGvsWGS84Converter.getWGS84forEPSG(cartesianX, cartesianY, cartesianZ);
			this.wgs84_x = wgs84Res[0];
			this.wgs84_y = wgs84Res[1];
			this.wgs84_z = wgs84Res[2];
			
			break;
			
		case GEOPORTAL:
			wgs84Res = GEOPORTALvsWGS84Converter.getWGS84forGEOPORTAL(cartesianX, cartesianY, cartesianZ);
			this.wgs84_x = wgs84Res[0];
			this.wgs84_y = wgs84Res[1];
			this.wgs84_z = wgs84Res[2];
			
			break;
			
		case OSGrid:
			wgs84Res = OSGB36vsWGS84Converter.getWGS84forOSGrid(cartesianX, cartesianY, cartesianZ);
			this.wgs84_x = wgs84Res[0];
			this.wgs84_y = wgs84Res[1];
			this.wgs84_z = wgs84Res[2];
			
			break;
			
		case TM35FIN:
			wgs84Res = TM35FINvsWGS84Converter.getWGS84forTM35FIN(cartesianX, cartesianY, cartesianZ);
			this.wgs84_x = wgs84Res[0];
			this.wgs84_y = wgs84Res[1];
			this.wgs84_z = wgs84Res[2];
			
			break;
			
		case SWEREF99TM:
			wgs84Res = EPSG3006vsWGS84Converter.getWGS84forEPSG3006(cartesianX, cartesianY, cartesianZ);
			this.wgs84_x = wgs84Res[0];
			this.wgs84_y = wgs84Res[1];
			this.wgs84_z = wgs84Res[2];
			
			break;
			
		default:
			throw new InvalidParameterException();
		}

		this.wgs84 = true;
	}
	
	/**
	 * Returns an angle in radians from the +Y axis turning toward +X, computed from each
	 * position's Cartesian values, which may trigger conversions. dy holds the X difference and dx
	 * the Y difference, so atan2 measures from +Y.
	 */
	public static double bearing(MapPosition from, MapPosition to)
	{
		double tmp_angle;
		double dy = to.getX() - from.getX();
		double dx = to.getY() - from.getY();
		double angle = Math.atan2(dy, dx);
		
		// Shift negative angles (westward) into the range 0..2*pi
		if (dy < 0)
			tmp_angle = 2 * Math.PI;
		else
			tmp_angle = 0;
		
		// Example: a target at +X only gives atan2(1, 0) = π/2 unchanged, while one at −X only
		// gives atan2(−1, 0) = −π/2, which becomes 3π/2 after adding 2π.
		return angle + tmp_angle;
	}
	
	/**
	 * True when middle lies on the line through from and to within 0.0001 in Y and inside their X
	 * range; for equal X values (no slope), within 0.0001 of their X and inside their Y range.
	 */
	public static boolean isBetween(MapPosition from, MapPosition to,
			MapPosition middle) {
		
		double m;
		double b;
		double calc_y;
		
		// For a vertical segment the slope would divide by zero, so middle must match from's X
		// within 0.0001 and lie inside the Y range.
		if (from.getX() == to.getX())
			return Math.abs(middle.getX() - from.getX()) < 0.0001 && Math.min(from.getY(), to.getY()) <= middle.getY()
					&& Math.max(from.getY(), to.getY()) >= middle.getY();
		
		// Builds the line through both points as y = m·x + b, with b taken from to. For example,
		// from (0,0) and to (10,20) give m = 2 and b = 0, so middle (5,10) yields calc_y 10 and
		// passes, while (15,30) lies on the line but outside the X range and fails. The tolerance
		// is checked only in Y, so a steep line admits very little X error.
		m = (to.getY() - from.getY()) / (to.getX() - from.getX());
		b = to.getY() - m * to.getX();
		
		calc_y = m * middle.getX() + b;
		
		if (Math.abs(calc_y - middle.getY()) < 0.0001
				&& Math.min(from.getX(), to.getX()) <= middle.getX()
				&& Math.max(from.getX(), to.getX()) >= middle.getX())
			return true;
		
		return false;		
	}

	static public double distance(MapPosition pos1, MapPosition pos2) {

		double d;

		// A missing position counts as infinitely far away.
		if (pos1 == null || pos2 == null)
			d = Double.POSITIVE_INFINITY;
		else {

			// Applies the spherical law of cosines on a sphere of radius 6378137 m, the WGS84
			// equatorial radius, using only latitude and longitude; altitude is ignored. Example:
			// two equator points one degree apart give 6378137 × π/180 ≈ 111,319 m.
			double myEarthRadius = 6378137;
			double lat1 = Math.toRadians(pos1.getWGS84Latitude());
			double lat2 = Math.toRadians(pos2.getWGS84Latitude());
			double lon1 = Math.toRadians(pos1.getWGS84Longitude());
			double lon2 = Math.toRadians(pos2.getWGS84Longitude());

			d = myEarthRadius
					* Math.acos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1)
							* Math.cos(lat2) * Math.cos(lon2 - lon1));

			// Rounding can push the acos argument slightly above 1 for identical or very close
			// points, making acos return NaN. That, and a NaN from NaN coordinates, is reported as
			// 0.
			if (Double.isNaN(d)) {
				d = 0;
			}
		}

		return d;
	}
	
	public static boolean equals(MapPosition pos1, MapPosition pos2)
	{
		// Two nulls are equal; one null is not. Positions match on exact double equality of WGS84
		// latitude and longitude, which may trigger conversions, so positions stored in different
		// grids are equal when they convert to the same values. Altitudes are compared only when
		// both have one, so a position without altitude equals one with any altitude at the same
		// point.
		if (pos1 == null && pos2 == null) {
			return true;
		} else if (pos1 == null || pos2 == null) {
			return false;
		}
				
		if (pos1.getWGS84Latitude() == pos2.getWGS84Latitude()
				&& pos1.getWGS84Longitude() == pos2.getWGS84Longitude()) {
			if (pos1.hasAltitude() && pos2.hasAltitude()
					&& pos1.getWGS84Altitude() != pos2.getWGS84Altitude())
				return false;

			return true;
		} else {
			return false;
		}
	}

	public static boolean NotEqual(MapPosition pos1, MapPosition pos2)
	{
		// Negation of the static equals, with the same null handling.
		return !MapPosition.equals(pos1, pos2);
	}

	public static Location getLocation(MapPosition pos) {

		// The provider name is left empty, and the altitude is set only when present.
		Location location = new Location("");

		location.setLongitude(pos.getWGS84Longitude());
		location.setLatitude(pos.getWGS84Latitude());
		
		if ( pos.hasAltitude() )
			location.setAltitude(pos.getWGS84Altitude());

		return location;
	}
	
	@Override
	public boolean equals(Object useCoords) {

		// instanceof is false for null, so a null argument returns false here rather than reaching
		// the static equals.
		if (!(useCoords instanceof MapPosition))
			return false;

		return MapPosition.equals(this, (MapPosition) useCoords);
	}

	@Override
	public int hashCode() {

		// Altitude is left out because equals ignores it when either position has none. Adding
		// 0.0 maps -0.0 to 0.0, which equals treats as the same value.
		long bits = Double.doubleToLongBits(getWGS84Latitude() + 0.0) * 31
				+ Double.doubleToLongBits(getWGS84Longitude() + 0.0);
		// Folds the 64-bit mix into an int the same way Long.hashCode does.
		return (int) (bits ^ (bits >>> 32));
	}

	public String toString() {
		// Formats all parts in the grid chosen by Settings.defaultCoordDisplay.
		return toString(Settings.defaultCoordDisplay);
	}

	public String toUTMString() {
		return toUTMString(CoordinatePart.ALL);
	}

	public String toUTMString(CoordinatePart part) {

		// Always derives UTM from WGS84, whatever cartesianSystem is, so it works for positions
		// stored in any grid. Index 2 holds the zone number and index 3 the band code, and the
		// band letter is appended to the zone to form the label in parentheses.
		double[] valUTM = UTMvsWGS84Converter.getUTMforWGS84(getWGS84Longitude(),
				getWGS84Latitude());

		String zone = Integer.toString((int) valUTM[2])
				+ UTMvsWGS84Converter.getUTMBandForInt(valUTM[3]);

		switch (part) {

		case X:
			// %,7.0f rounds to whole units, adds locale grouping separators and pads to at least 7
			// characters.
			return String.format("%,7.0f", valUTM[0]);

		case Y:
			return String.format("%,7.0f", valUTM[1]);

		case Z:
			return String.format("%,3.0f %s",
					HelperFunctions.getAltitude(getWGS84Altitude()),
					HelperFunctions.getAltitudeUnit());

		default:
			// The altitude is appended only when present; otherwise only easting, northing and
			// zone are shown.
			if (hasAltitude())
				return String.format("%,7.0f / %,7.0f (%s), %,3.0f %s",
						valUTM[0], valUTM[1], zone, HelperFunctions.getAltitude(getWGS84Altitude()), HelperFunctions.getAltitudeUnit());
			else
				return String.format("%,7.0f / %,7.0f (%s)",
						valUTM[0], valUTM[1], zone);
		}
	}
	
	public String toLV03String() {
		return toLV03String(CoordinatePart.ALL);
	}

	public String toLV03String(CoordinatePart part) {

		double[] valXYH = new double[3];

		// When already in LV03 the cached grid values are reused, and getZ gives NaN without
		// altitude. Otherwise LV03 is converted afresh from WGS84 without changing this object's
		// grid.
		if (this.cartesianSystem == CoordinateSystem.LV03) {
			valXYH[0] = this.getX();
			valXYH[1] = this.getY();
			valXYH[2] = this.getZ();
		} else {
			valXYH = LV03vsWGS84Converter.getLV03forWGS84(getWGS84Longitude(), getWGS84Latitude(),
					getWGS84Altitude());
		}

		switch (part) {

		case X:
			// X and Y are labelled with elements 4 and 0 of the compassDirections resource, the
			// same elements toWGS84String uses for non-negative longitude and latitude.
			return String.format(
					"%s %,6.0f",
					OutdoorAtlasApp.getContext().getResources()
							.getStringArray(R.array.compassDirections)[4],
					valXYH[0]);

		case Y:
			return String.format(
					"%s %,6.0f",
					OutdoorAtlasApp.getContext().getResources()
							.getStringArray(R.array.compassDirections)[0],
					valXYH[1]);

		case Z:
			return String.format("%,3.0f %s",
					HelperFunctions.getAltitude(valXYH[2]),
					HelperFunctions.getAltitudeUnit());

		default:
			if (hasAltitude())
				return String.format("%s %,6.0f / %s %,6.0f, %,3.0f %s",
						OutdoorAtlasApp.getContext().getResources()
								.getStringArray(R.array.compassDirections)[4],
						valXYH[0],
						OutdoorAtlasApp.getContext().getResources()
								.getStringArray(R.array.compassDirections)[0],
						valXYH[1],
						HelperFunctions.getAltitude(valXYH[2]),
						HelperFunctions.getAltitudeUnit());
			else
				return String.format(
						"%s %,6.0f / %s %,6.0f",
						OutdoorAtlasApp.getContext().getResources()
								.getStringArray(R.array.compassDirections)[4],
						valXYH[0],
						OutdoorAtlasApp.getContext().getResources()
								.getStringArray(R.array.compassDirections)[0],
						valXYH[1]);
		}
	}
	
	public String toTM35FINString() {
		return toTM35FINString(CoordinatePart.ALL);
	}

	public String toTM35FINString(CoordinatePart part) {

		double[] valXYH = new double[3];

		// Same pattern as toLV03String: cached values when already in TM35FIN, otherwise a one-off
		// conversion from WGS84.
		if (this.cartesianSystem == CoordinateSystem.TM35FIN) {
			valXYH[0] = this.getX();
			valXYH[1] = this.getY();
			valXYH[2] = this.getZ();
		} else {
			valXYH = TM35FINvsWGS84Converter.getTM35FINforWGS84(
					getWGS84Longitude(), getWGS84Latitude(),
					getWGS84Altitude());
		}

		switch (part) {

		case X:
			// The E and N labels are fixed text here, not resources.
			return String.format("E %,6.0f", valXYH[0]);

		case Y:
			return String.format("N %,6.0f", valXYH[1]);

		case Z:
			return String.format("%,3.0f %s",
					HelperFunctions.getAltitude(valXYH[2]),
					HelperFunctions.getAltitudeUnit());

		default:
			if (hasAltitude())
				return String.format("E %,6.0f N %,6.0f, %,3.0f %s",
						valXYH[0], valXYH[1],
						HelperFunctions.getAltitude(valXYH[2]),
						HelperFunctions.getAltitudeUnit());
			else
				return String.format("E %,6.0f N %,6.0f", valXYH[0], valXYH[1]);
		}
	}

	public String toOSGridString() {
		return toOSGridString(CoordinatePart.ALL);
	}

	public String toOSGridString(CoordinatePart part) {

		double[] valXYH = new double[3];
		String letPair;
		double e, n;

		if (this.cartesianSystem == CoordinateSystem.OSGrid) {
			valXYH[0] = this.getX();
			valXYH[1] = this.getY();
			valXYH[2] = this.getZ();
		} else {
			valXYH = OSGB36vsWGS84Converter.getOSGridforWGS84(
					getWGS84Longitude(), getWGS84Latitude(),
					getWGS84Altitude());
		}

		// A null letter pair makes every part, even Z, return "n/a".
		letPair = OSGB36vsWGS84Converter.getGridSquare(valXYH[0], valXYH[1]);

		if (letPair == null) {
			return "n/a";
		}

		// Easting and northing are reduced by getGridCoordinate with argument 10 and printed
		// through prependLeadingZeros with 5; only the ALL form adds the letter pair.
		e = OSGB36vsWGS84Converter.getGridCoordinate(valXYH[0], 10);
		n = OSGB36vsWGS84Converter.getGridCoordinate(valXYH[1], 10);

		switch (part) {

		case X:
			return String.format("%s",
					HelperFunctions.prependLeadingZeros(5, e));

		case Y:
			return String.format("%s",
					HelperFunctions.prependLeadingZeros(5, n));

		case Z:
			return String.format("%,3.0f %s",
					HelperFunctions.getAltitude(valXYH[2]),
					HelperFunctions.getAltitudeUnit());

		default:
			if (hasAltitude())
				return String.format("%s %s %s, %,3.0f %s", letPair,
						HelperFunctions.prependLeadingZeros(5, e),
						HelperFunctions.prependLeadingZeros(5, n),
						HelperFunctions.getAltitude(valXYH[2]),
						HelperFunctions.getAltitudeUnit());
			else
				return String.format("%s %s %s", letPair,
						HelperFunctions.prependLeadingZeros(5, e),
						HelperFunctions.prependLeadingZeros(5, n));
		}
	}
	
	public String toEPSGString() {
		return toEPSGString(CoordinatePart.ALL);
	}

	public String toEPSGString(CoordinatePart part) {

		double[] valXYH = new double[3];

		// Uses cached EPSG values when already in that grid, otherwise converts from WGS84. The
		// SWEREF99TM and GEOPORTAL formatters below follow the same layout.
		if (this.cartesianSystem == CoordinateSystem.EPSG) {
			valXYH[0] = this.getX();
			valXYH[1] = this.getY();
			valXYH[2] = this.getZ();
		} else {
			valXYH = EPSGvsWGS84Converter.getEPSGforWGS84(getWGS84Longitude(), getWGS84Latitude(),
					getWGS84Altitude());
		}

		switch (part) {

		case X:
			return String.format("%,6.0f", valXYH[0]);

		case Y:
			return String.format("%,6.0f", valXYH[1]);

		case Z:
			return String.format("%,3.0f %s",
					HelperFunctions.getAltitude(valXYH[2]),
					HelperFunctions.getAltitudeUnit());

		default:
			if (!hasAltitude())
				return String.format("%,6.0f / %,6.0f", valXYH[0], valXYH[1]);
			else
				return String.format("%,6.0f / %,6.0f, %,3.0f %s",
						valXYH[0], valXYH[1],
						HelperFunctions.getAltitude(valXYH[2]),
						HelperFunctions.getAltitudeUnit());
		}
	}
	
	public String toSWEREF99TMString() {
		return toSWEREF99TMString(CoordinatePart.ALL);
	}

	public String toSWEREF99TMString(CoordinatePart part) {

		double[] valXYH = new double[3];

		// Uses EPSG3006vsWGS84Converter, the same converter calculateCartesianCoordinates pairs
		// with SWEREF99TM.
		if (this.cartesianSystem == CoordinateSystem.SWEREF99TM) {
			valXYH[0] = this.getX();
			valXYH[1] = this.getY();
			valXYH[2] = this.getZ();
		} else {
			valXYH = EPSG3006vsWGS84Converter.getEPSG3006forWGS84(getWGS84Longitude(), getWGS84Latitude(),
					getWGS84Altitude());
		}

		switch (part) {

		case X:
			return String.format("%,6.0f", valXYH[0]);

		case Y:
			return String.format("%,6.0f", valXYH[1]);

		case Z:
			return String.format("%,3.0f %s",
					HelperFunctions.getAltitude(valXYH[2]),
					HelperFunctions.getAltitudeUnit());

		default:
			if (!hasAltitude())
				return String.format("%,6.0f / %,6.0f", valXYH[0], valXYH[1]);
			else
				return String.format("%,6.0f / %,6.0f, %,3.0f %s",
						valXYH[0], valXYH[1],
						HelperFunctions.getAltitude(valXYH[2]),
						HelperFunctions.getAltitudeUnit());
		}
	}
	
	public String toGEOPORTALString() {
		return toGEOPORTALString(CoordinatePart.ALL);
	}

	public String toGEOPORTALString(CoordinatePart part) {

		double[] valXYH = new double[3];

		if (this.cartesianSystem == CoordinateSystem.GEOPORTAL) {
			valXYH[0] = this.getX();
			valXYH[1] = this.getY();
			valXYH[2] = this.getZ();
		} else {
			valXYH = GEOPORTALvsWGS84Converter.getGEOPORTALforWGS84(getWGS84Longitude(), getWGS84Latitude(),
					getWGS84Altitude());
		}

		switch (part) {

		case X:
			return String.format("%,6.0f", valXYH[0]);

		case Y:
			return String.format("%,6.0f", valXYH[1]);

		case Z:
			return String.format("%,3.0f %s",
					HelperFunctions.getAltitude(valXYH[2]),
					HelperFunctions.getAltitudeUnit());

		default:
			if (!hasAltitude())
				return String.format("%,6.0f / %,6.0f", valXYH[0], valXYH[1]);
			else
				return String.format("%,6.0f / %,6.0f, %,3.0f %s",
						valXYH[0], valXYH[1],
						HelperFunctions.getAltitude(valXYH[2]),
						HelperFunctions.getAltitudeUnit());
		}
	}
	
	public String toWGS84String() {
		return toWGS84String(CoordinatePart.ALL);
	}

	public String toWGS84String(CoordinatePart part) {

		String s, e, h;
		int d, m;
		double sec;

		// Setting 0 selects degrees, minutes and seconds; any other value selects decimal degrees.
		// Parts not requested stay empty strings.
		if (Settings.wgs84DisplayFormat == 0) {

			// DDDo MMo SS.SSS (WGS84; degrees, minutes, decimal seconds)

			DecimalFormat formatter = new DecimalFormat("00.000");
			// NS starts as the label for non-negative latitude and is later reused for the
			// longitude label.
			String NS = OutdoorAtlasApp.getContext().getResources()
					.getStringArray(R.array.compassDirections)[0];

			s = e = h = "";

			// North/south

			if (part == CoordinatePart.Y || part == CoordinatePart.ALL) {

				// Splits the absolute latitude. For example, 46.951081 gives d = 46; 0.951081 × 60
				// = 57.06486, so m = 57; and 0.06486 × 60 ≈ 3.892 s. This prints as 046° 57'
				// 03.892" followed by the label, which alone carries the sign.
				d = (int) Math.floor(Math.abs(getWGS84Latitude()));
				m = (int) ((Math.abs(getWGS84Latitude()) - d) * 60);
				sec = ((Math.abs(getWGS84Latitude()) - d) * 60 - m) * 60;

				// A negative latitude switches to element 8 of the resource array.
				if (getWGS84Latitude() < 0) {
					NS = OutdoorAtlasApp.getContext().getResources()
							.getStringArray(R.array.compassDirections)[8];
				}

				s = String.format("%03d° %02d' %s\" %s", d, m,
						formatter.format(sec), NS);

			}

			// East/west

			if (part == CoordinatePart.X || part == CoordinatePart.ALL) {

				NS = OutdoorAtlasApp.getContext().getResources()
						.getStringArray(R.array.compassDirections)[4];

				// Same split for longitude; a negative value takes element 12 instead of 4.
				d = (int) Math.floor(Math.abs(getWGS84Longitude()));
				m = (int) ((Math.abs(getWGS84Longitude()) - d) * 60);
				sec = ((Math.abs(getWGS84Longitude()) - d) * 60 - m) * 60;

				if (getWGS84Longitude() < 0) {
					NS = OutdoorAtlasApp.getContext().getResources()
							.getStringArray(R.array.compassDirections)[12];
				}

				e = String.format("%03d° %02d' %s\" %s", d, m,
						formatter.format(sec), NS);

			}

			// Height

			if (part == CoordinatePart.Z || part == CoordinatePart.ALL) {

				// The height string is built only when an altitude exists, so Z returns an empty
				// string otherwise.
				if (hasAltitude()) {

					h = String.format("%,4.0f %s",
							HelperFunctions.getAltitude(getWGS84Altitude()),
							HelperFunctions.getAltitudeUnit());
				}
			}

			switch (part) {

			case X:
				return e;

			case Y:
				return s;

			case Z:
				return h;

			default:
				if (hasAltitude())
					return String.format("%s / %s, %s", e, s, h);
				else
					return String.format("%s / %s", e, s);
			}

		} else {

			// DD.DDDDDD deg (WGS84; decimal degrees)

			s = e = h = "";

			// Latitude

			if (part == CoordinatePart.Y || part == CoordinatePart.ALL) {

				s = OutdoorAtlasApp.getContext().getResources()
						.getStringArray(R.array.compassDirections)[0];

				if (getWGS84Latitude() < 0) {
					s = OutdoorAtlasApp.getContext().getResources()
							.getStringArray(R.array.compassDirections)[8];
				}

				// %3.6f prints six decimals of the absolute value, with the hemisphere label in
				// front.
				s = String.format("%s %3.6f°", s, Math.abs(getWGS84Latitude()));

			}

			// Longitude
			
			if (part == CoordinatePart.X || part == CoordinatePart.ALL) {

				e = OutdoorAtlasApp.getContext().getResources()
						.getStringArray(R.array.compassDirections)[4];

				if (getWGS84Longitude() < 0) {
					e = OutdoorAtlasApp.getContext().getResources()
							.getStringArray(R.array.compassDirections)[12];
				}

				e = String.format("%s %3.6f°", e, Math.abs(getWGS84Longitude()));
			}

			// Altitude

			if (part == CoordinatePart.Z || part == CoordinatePart.ALL) {

				if (hasAltitude()) {

					h = String.format("%,4.0f %s",
							HelperFunctions.getAltitude(getWGS84Altitude()),
							HelperFunctions.getAltitudeUnit());
				}
			}

			switch (part) {

			case X:
				return e;

			case Y:
				return s;

			case Z:
				return h;

			default:
				// ALL joins longitude and latitude, then appends h, which is empty when there is
				// no altitude.
				return String.format("%s / %s %s", e, s, h);
			}
		}
	}
	
	public String toString(CoordinateSystem coordSystem) {
		return toString(coordSystem, CoordinatePart.ALL);
	}

	public String toString(CoordinateSystem coordSystem, CoordinatePart part) {

		// Dispatches to the formatter for the requested grid. Each formatter converts on its own,
		// so this object's cartesianSystem is never changed, though its caches may fill.
		switch (coordSystem) {

		case UTM:
			return toUTMString(part);
			
		case LV03:
			return toLV03String(part);
			
		case EPSG:
			return toEPSGString(part);
			
		case TM35FIN:
			return toTM35FINString(part);
			
		case OSGrid:
			return toOSGridString(part);
			
		case GEOPORTAL:
			return toGEOPORTALString(part);
			
		case SWEREF99TM:
			return toSWEREF99TMString(part);
			
		case WGS84:
			return toWGS84String(part);
		}

		// The switch has no default branch, so any value it does not list falls through to the
		// WGS84 form; each of the eight current constants returns above. A null system throws
		// NullPointerException at the switch.
		return toWGS84String(part);
	}
	
}

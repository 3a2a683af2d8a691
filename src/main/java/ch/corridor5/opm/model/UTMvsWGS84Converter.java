package ch.corridor5.opm.model;

/**
 * UTM (Universal Transverse Mercator) conversion routines. The transverse Mercator maths is the
 * one of TM35FINvsWGS84Converter (TM35FIN is UTM zone 35 north); here the central meridian follows
 * the zone and the southern hemisphere gets a 10000000 m false northing.
 * 
 * A band is stored as the offset of its letter from 'A', so 'C' is 2 and 'N' is 13. Bands below 'N'
 * are on the southern hemisphere.
 */
public class UTMvsWGS84Converter {

	/** Latitude bands of 8 degrees from 80°S upwards; X spans 12 degrees, up to 84°N. */
	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";

	private static final int BAND_N = 'N' - 'A';

	private static final double FALSE_NORTHING_SOUTH = 10000000;

	/**
	 * Converts a WGS84 longitude and latitude to UTM.
	 * 
	 * @param longitude
	 * @param latitude
	 * @return Easting (x), Northing (y), zone (1..60) and band (letter - 'A')
	 */
	public static double[] getUTMforWGS84(double longitude, double latitude){

		int zone = (int) Math.floor((longitude + 180) / 6) + 1;
		if (zone > 60) zone = 60;
		
		// Exceptions of the zone grid: southern Norway and Svalbard
		if (latitude >= 56 && latitude < 64 && longitude >= 3 && longitude < 12) {
			zone = 32;
		}
		else if (latitude >= 72 && latitude < 84 && longitude >= 0 && longitude < 42) {
			if (longitude < 9) zone = 31;
			else if (longitude < 21) zone = 33;
			else if (longitude < 33) zone = 35;
			else zone = 37;
		}
		
		int bandIndex = (int) Math.floor((latitude + 80) / 8);
		bandIndex = Math.max(0, Math.min(BANDS.length() - 1, bandIndex));
		int band = BANDS.charAt(bandIndex) - 'A';
		
		double[] tm = TM35FINvsWGS84Converter.getTMforWGS84(longitude, latitude, Double.NaN, zone * 6 - 183);
		
		double[] utm = new double[4];
		utm[0] = tm[0];
		utm[1] = band < BAND_N ? tm[1] + FALSE_NORTHING_SOUTH : tm[1];
		utm[2] = zone;
		utm[3] = band;
		return utm;
	}
	
	/**
	 * Converts UTM easting/northing of a zone and band to WGS84.
	 * 
	 * @param x easting
	 * @param y northing
	 * @param zone 1..60
	 * @param band letter - 'A'
	 * @return The Longitude, Latitude (and NaN as altitude)
	 */
	public static double[] getWGS84forUTM(double x, double y, int zone, int band){

		if (band < BAND_N) {
			y -= FALSE_NORTHING_SOUTH;
		}
		
		return TM35FINvsWGS84Converter.getWGS84forTM(x, y, Double.NaN, zone * 6 - 183);
	}
	
	/**
	 * @param band letter - 'A', e.g. 13
	 * @return the band letter, e.g. "N"
	 */
	public static String getUTMBandForInt(double band){
		return String.valueOf((char) ('A' + (int) band));
	}
}

/*
 * Converts between WGS84 longitude/latitude and transverse Mercator easting/northing, using series
 * constants computed once from the WGS84 ellipsoid in static fields. The TM35FIN methods fix the
 * central meridian at 27 degrees and delegate to the general forward and inverse methods. The
 * forward path goes through conformal latitude and the h1p–h4p series, and the inverse path
 * applies the h1–h4 series and then iterates the isometric latitude. Altitude passes through
 * unchanged, and arrays are ordered easting, northing, altitude or longitude, latitude, altitude.
 */
package ch.corridor5.opm.model;

/**
 * TM35FIN (Suomen viitekoordinaattijärjestelmä) conversion routines
 */
public class TM35FINvsWGS84Converter {
	
	/**
	 * Static initializers run in textual order, so each derived constant below must stay declared
	 * after the fields it reads, or it would see 0.
	 */
	private static double wgs84_a = 6378137;
	private static double wgs84_b = 6356752.314245;
	private static double wgs84_f = 1 / 298.257223563;	
	private static double wgs84_k0 = 0.9996;
	private static double wgs84_n = wgs84_f / (2 - wgs84_f);
	/**
	 * Scale from series values to metres: both directions multiply or divide by wgs84_A1 *
	 * wgs84_k0.
	 */
	private static double wgs84_A1 = (wgs84_a / (1 + wgs84_n)) * (1 + Math.pow(wgs84_n, 2) / 4 + Math.pow(wgs84_n, 4) / 64);
	private static double wgs84_e = Math.sqrt(2 * wgs84_f - Math.pow(wgs84_f, 2));		
	/**
	 * h1–h4 are used only by the inverse, and h1p–h4p only by the forward transform.
	 */
	private static double wgs84_h1 = 1./2 * wgs84_n - 2./3 * Math.pow(wgs84_n, 2) + 37./96 * Math.pow(wgs84_n, 3) - 1./360 * Math.pow(wgs84_n, 4);
	private static double wgs84_h2 = 1./48 * Math.pow(wgs84_n, 2) + 1./15 * Math.pow(wgs84_n, 3) - 437./1440 * Math.pow(wgs84_n, 4);
	private static double wgs84_h3 = 17./480 * Math.pow(wgs84_n, 3) - 37./840 * Math.pow(wgs84_n, 4);
	private static double wgs84_h4 = 4397./161280 * Math.pow(wgs84_n, 4);		
	private static double wgs84_h1p = 1./2 * wgs84_n - 2./3 * Math.pow(wgs84_n, 2) + 5./16 * Math.pow(wgs84_n, 3) + 41./180 * Math.pow(wgs84_n, 4);
	private static double wgs84_h2p = 13./48 * Math.pow(wgs84_n, 2) - 3./5 * Math.pow(wgs84_n, 3) + 557./1440 * Math.pow(wgs84_n, 4);
	private static double wgs84_h3p = 61./240 * Math.pow(wgs84_n, 3) - 103./140 * Math.pow(wgs84_n, 4);
	private static double wgs84_h4p = 49561./161280 * Math.pow(wgs84_n, 4);
	
	/**
	 * Math has no asinh or atanh, so both are built from logarithms; atanh returns infinity at x =
	 * 1 and NaN beyond.
	 */
	private static double asinh(double x)
    {
        return Math.log(Math.sqrt(x * x + 1) + x);
    }

    private static double atanh(double x)
    {
        return Math.log((1 + x) / (1 - x)) / 2;
    }
	
    /**
     * Converts a WGS84 longitude, latitude and altitude to TM35FIN easting/northing.
     * 
     * @param longitude
     * @param latitude
     * @param altitude
     * @return The Easting(x), Northing (y) and Altitude (z) in Finnish national coordinates
     */
	public static double[] getTM35FINforWGS84(double longitude, double latitude, double altitude){
		return getTMforWGS84(longitude, latitude, altitude, 27);
	}

	/**
	 * Same transverse Mercator (k0 0.9996, false easting 500000, no false northing) on any central
	 * meridian, given in degrees; UTM and SWEREF 99 TM use it too.
	 */
	public static double[] getTMforWGS84(double longitude, double latitude, double altitude, double centralMeridian){

		double lo0 = Math.toRadians(centralMeridian);
		double la = Math.toRadians(latitude);
		double lo = Math.toRadians(longitude); 
		
		// Q is the isometric latitude; be turns it back into an angle, the conformal latitude.
		double Q = asinh(Math.tan(la)) - wgs84_e * atanh(wgs84_e * Math.sin(la));
		double be = Math.atan(Math.sinh(Q));
		
		// If be is 0 and the longitude is 90 degrees from the central meridian, the argument is 1
		// and nnp becomes infinite.
		double nnp = atanh(Math.cos(be) * Math.sin(lo - lo0));
		double ep = Math.asin(Math.sin(be) * Math.cosh(nnp));
		
		double E1 = wgs84_h1p * Math.sin(2*ep) * Math.cosh(2*nnp);
		double E2 = wgs84_h2p * Math.sin(4*ep) * Math.cosh(4*nnp);
		double E3 = wgs84_h3p * Math.sin(6*ep) * Math.cosh(6*nnp);
		double E4 = wgs84_h4p * Math.sin(8*ep) * Math.cosh(8*nnp);
	
		double nn1 = wgs84_h1p * Math.cos(2*ep) * Math.sinh(2*nnp);
		double nn2 = wgs84_h2p * Math.cos(4*ep) * Math.sinh(4*nnp);
		double nn3 = wgs84_h3p * Math.cos(6*ep) * Math.sinh(6*nnp);
		double nn4 = wgs84_h4p * Math.cos(8*ep) * Math.sinh(8*nnp);
	
		double E = ep + E1 + E2 + E3 + E4;
		double nn = nnp + nn1 + nn2 + nn3 + nn4;
	
		double[] tm35fin = new double[3];
		// Easting gets a false easting of 500000 and northing none. On the central meridian nnp is
		// 0, so every sinh term vanishes and the easting is exactly 500000.
		tm35fin[0] = wgs84_A1 * nn * wgs84_k0 + 500000;
		tm35fin[1] = wgs84_A1 * E * wgs84_k0;
		tm35fin[2] = altitude;			
		return tm35fin;
	}
	
	/**
	 * Converts TM35FIN easting/northing to WGS84 (geocoordinates)
	 * 
	 * @param x easting
	 * @param y northing
	 * @param z altitude
	 * @return (for the WGS84 system) The Longitude, Latitude and Altitude
	 */
	public static double[] getWGS84forTM35FIN(double x, double y, double z){
		return getWGS84forTM(x, y, z, 27);
	}

	/**
	 * Inverse of getTMforWGS84 for the same central meridian, with x as easting and y as northing.
	 */
	public static double[] getWGS84forTM(double x, double y, double z, double centralMeridian){
		
		
		double lo0 = Math.toRadians(centralMeridian);
		// Removes the false easting and scale so that E and nn are in the same dimensionless units
		// as the forward series.
		double E = y / (wgs84_A1 * wgs84_k0);
		double nn = (x - 500000) / (wgs84_A1 * wgs84_k0);
	
		double E1p = wgs84_h1 * Math.sin(2*E) * Math.cosh(2*nn);
		double E2p = wgs84_h2 * Math.sin(4*E) * Math.cosh(4*nn);
		double E3p = wgs84_h3 * Math.sin(6*E) * Math.cosh(6*nn);
		double E4p = wgs84_h4 * Math.sin(8*E) * Math.cosh(8*nn);
	
		double nn1p = wgs84_h1 * Math.cos(2*E) * Math.sinh(2*nn);
		double nn2p = wgs84_h2 * Math.cos(4*E) * Math.sinh(4*nn);
		double nn3p = wgs84_h3 * Math.cos(6*E) * Math.sinh(6*nn);
		double nn4p = wgs84_h4 * Math.cos(8*E) * Math.sinh(8*nn);
	
		double Ep = E - E1p - E2p - E3p - E4p;
		double nnp = nn - nn1p - nn2p - nn3p - nn4p;
	
		double be = Math.asin(Math.sin(Ep) / Math.cosh(nnp));
		double Q = asinh(Math.tan(be));
		// Qp is found by fixed-point iteration run exactly four times with no convergence test;
		// changing the count changes the precision of the latitude.
		double Qp = Q + wgs84_e * atanh(wgs84_e * Math.tanh(Q));
		Qp = Q + wgs84_e * atanh(wgs84_e * Math.tanh(Qp));
		Qp = Q + wgs84_e * atanh(wgs84_e * Math.tanh(Qp));
		Qp = Q + wgs84_e * atanh(wgs84_e * Math.tanh(Qp));
	
		double[] wgs84 = new double[3];
		// Longitude is recovered from nnp relative to the central meridian and then shifted by lo0
		// before conversion to degrees.
		wgs84[0] = Math.toDegrees(Math.asin(Math.tanh(nnp) / Math.cos(be)) + lo0);
		wgs84[1] = Math.toDegrees(Math.atan(Math.sinh(Qp)));
		wgs84[2] = z;
		return wgs84;
	}	
	
	
}

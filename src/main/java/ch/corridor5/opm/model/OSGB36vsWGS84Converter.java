package ch.corridor5.opm.model;

/**
 * OSGB 36 (Ordnance Survey Grid Reference System) conversion routines
 */
public class OSGB36vsWGS84Converter {
	public static final String GRIDCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final int DEFAULT_DIGITS = 10;
	
	/**
	 * Convert geocoordinates to OS Grid Reference
	 * @param longitude
	 * @param latitude
	 * @param altitude
	 * @return
	 */
	public static double[] getOSGridforWGS84(double longitude, double latitude, double altitude){
		// The height in the result comes from the fixed 24.7 m used in the datum shift, not from
		// the altitude argument.
		double[] oSGB36 = getOSGB36forWGS84(longitude, latitude, altitude);		
		double[] osGrid = getOSGridForOSGB36(oSGB36[0], oSGB36[1], oSGB36[2]);
		return osGrid;
	}
	
	/**
	 * Converts OS Grid Reference to geocoordinates
	 * @param x
	 * @param y
	 * @param z
	 * @return
	 */
	public static double[] getWGS84forOSGrid(double x, double y, double z){
		// x and y are full easting and northing in metres; z is passed through unchanged and then
		// replaced by the fixed 24.7 m in the datum shift.
		double[] oSGB36 = getOSGB36ForOSGrid(x, y, z);
		double[] wGS84 = getWGS84forOSGB36(oSGB36[0], oSGB36[1], oSGB36[2]);
		return wGS84;
	}	
	
	/**
  	 * conversion between WGS84 and OSGB36 datums; both using Helmert transformation 
  	 * with Current Geodetic Parameters for the British National Grid
  	 * @param longitude
  	 * @param latitude
  	 * @param altitude
  	 * @return
	 * 
	 */
	private static double[] getOSGB36forWGS84(double longitude, double latitude, double altitude ){
		double phi1 = Math.toRadians(latitude); //latitude in RAD
		double lambda1 = Math.toRadians(longitude); //longitude in RAD
		double H = 24.7; // fixed height used for the transformation; altitude is not used
	
		double a=6378137, b=6356752.3142; // WGS84   
		double   f1 = (a*a - b*b) / (a*a);
		double    sinphi1 = Math.sin(phi1);
		double    cosphi1 = Math.cos(phi1);
		double    sinlambda1 = Math.sin(lambda1);
		double    coslambda1 = Math.cos(lambda1);
	
		// Prime-vertical radius on the source ellipsoid; f1 here is the first eccentricity
		// squared, not flattening.
		double    nu1 = a / Math.sqrt(1-f1*sinphi1*sinphi1);

		double   x1 = (nu1 + H) * cosphi1 * coslambda1;
		double   y1 = (nu1 + H) * cosphi1 * sinlambda1;
		double   z1 = ((1-f1)*nu1 + H) * sinphi1;
		double   tx = -446.448;// helmert conversion Parameters
		double   ty = +125.157;
		double   tz = -542.060;
		// Scale 1 + 20.4894 ppm. The rotations below are small-angle and applied directly as
		// radians, so this linearised form only holds for sub-arcsecond angles.
		double    s1 = 1.0000204894;
		double    rx = Math.toRadians(-4.172222222222222e-05); // -0.1502 arc seconds
		double    ry = Math.toRadians(-6.861111111111111e-05); // -0.2470 arc seconds
		double    rz = Math.toRadians(-0.00023391666666666664); // -0.8421 arc seconds
		double x2 = tx + x1*s1 - y1*rz + z1*ry;
		double y2 = ty + x1*rz + y1*s1 - z1*rx;
		double z2 = tz - x1*ry + y1*rx + z1*s1;

		a=6377563.396; b=6356256.91; // OSGB36
		double p = 4 / a; // continue iteration till difference is only  +/- 4 meters
		f1 = (a*a - b*b) / (a*a);
		// Starting at 2π guarantees at least one pass, since atan2 with p1 ≥ 0 stays within ±π/2.
		// That pass recomputes nu1 on the OSGB36 ellipsoid, which the height below needs.
		double phi2=2*Math.PI;
		double p1=Math.sqrt(x2*x2+y2*y2);
		double phi=Math.atan2(z2,(1-f1)*p1);		
		// Tolerance 4/a ≈ 6.3e-7 rad, about a 4 m arc on the ellipsoid.
		while ( Math.abs(phi - phi2) > p ){
			nu1 = a / Math.sqrt(1-Math.sin(phi)*f1*Math.sin(phi));
			phi2 = phi;	
			phi = Math.atan2( f1*nu1*Math.sin(phi) + z2, p1);
		}

		double  lambda=Math.atan2(y2,x2);
		// Uses nu1 from the last loop pass, so it belongs to phi2 rather than the final phi.
		H = p1/ Math.cos(phi)-nu1;			
		double phi3 = Math.toDegrees(phi);
		double lambda3 = Math.toDegrees(lambda);	

		return new double[] {lambda3,phi3,H};				
	}
	
	/**
  	 * conversion between WGS84 and OSGB36 datums; both using Helmert transformation 
  	 * with Current Geodetic Parameters for the British National Grid
  	 * @param longitude
  	 * @param latitude
  	 * @param altitude
  	 * @return 
	 * 
	 */
	private static double[] getWGS84forOSGB36(double longitude, double latitude, double altitude){
		double phi1 = Math.toRadians(latitude); //latitude in RAD
		double lambda1 = Math.toRadians(longitude); //longitude in RAD
		double H = 24.7; // fixed height used for the transformation; altitude is not used
	
	    double a=6377563.396, b=6356256.91; // OSGB36   
		double f1 = (a*a - b*b) / (a*a);
		double    sinphi1 = Math.sin(phi1);
		double    cosphi1 = Math.cos(phi1);
		double    sinlambda1 = Math.sin(lambda1);
		double    coslambda1 = Math.cos(lambda1);
	
		double    nu1 = a / Math.sqrt(1-f1*sinphi1*sinphi1);

		double   x1 = (nu1 + H) * cosphi1 * coslambda1;
		double   y1 = (nu1 + H) * cosphi1 * sinlambda1;
		double   z1 = ((1-f1)*nu1 + H) * sinphi1;
		double   tx = 446.448;// helmert conversion Parameters
		double   ty = -125.157;
		double   tz = 542.060;
		// Negated parameters with scale 1 − 20.4894 ppm; this only approximately inverts the
		// forward shift.
		double    s1 = 0.9999795106;
		double    rx = Math.toRadians(4.172222222222222e-05); // 0.1502 arc seconds
		double    ry = Math.toRadians(6.861111111111111e-05); // 0.2470 arc seconds
		double    rz = Math.toRadians(0.00023391666666666664); // 0.8421 arc seconds
		double x2 = tx + x1*s1 - y1*rz + z1*ry;
		double y2 = ty + x1*rz + y1*s1 - z1*rx;
		double z2 = tz - x1*ry + y1*rx + z1*s1;

		a=6378137; b=6356752.3142; // WGS84
		double p = 4 / a; // continue iteration till difference is only  +/- 4 meters
		f1 = (a*a - b*b) / (a*a);
		double phi2=2*Math.PI;
		double p1=Math.sqrt(x2*x2+y2*y2);
		double phi=Math.atan2(z2,(1-f1)*p1);		
		while ( Math.abs(phi - phi2) > p ){
			nu1 = a / Math.sqrt(1-Math.sin(phi)*f1*Math.sin(phi));
			phi2 = phi;	
			phi = Math.atan2( f1*nu1*Math.sin(phi) + z2, p1);
		}

		double  lambda=Math.atan2(y2,x2);
		H = p1/ Math.cos(phi)-nu1;			
		double phi3 = Math.toDegrees(phi);
		double lambda3 = Math.toDegrees(lambda);	

		return new double[] {lambda3,phi3,H};				
	}
	
	/**
	 * Converts an OSGB36 longitude, latitude and altitude to easting/northings
	 * of the British National Grid.
	 * 
	 * @param longitude
	 * @param latitude
	 * @param altitude
	 * @return The Easting(x), Northing (y) and Altitude (z) in British national coordinates
	 */

	private static double[] getOSGridForOSGB36(double longitude, double latitude, double altitude){
		double phi = Math.toRadians(latitude); //latitude in RAD
		double lambda= Math.toRadians(longitude); //longitude in RAD
		double a= 6377563.396, b=6356256.910; //Airy 1830 major & minor semi-axes
		double F0 = 0.9996012717; //NatGrid scale factor on central meridian
		// True origin 49°N, 2°W, with false origin offsets N0 and E0 below.
		double phi0 = Math.toRadians(49), lambda0 = Math.toRadians(-2); //NatGrid true origin
		double N0 = -100000, E0 = 400000; //northing & easting of true origin, metres
		double e2 = 1 - (b*b)/(a*a); //eccentricity squared
		double n = (a-b)/(a+b), n2 = n*n, n3 = n*n*n;
		double sinphi = Math.sin(phi);
		double cosphi = Math.cos(phi);
		double nu = a*F0/Math.sqrt(1-e2*sinphi*sinphi);
		double rho = a*F0*(1-e2)/Math.pow(1-e2*sinphi*sinphi,1.5);
		double eta2 = nu/rho-1;
		// Series for the meridional arc from phi0 to phi in powers of n; the inverse below repeats
		// it exactly, and both must change together.
		double Ma = (1 + n + (5.0/4)*n2 + (5.0/4)*n3) * (phi-phi0);
		double Mb = (3*n + 3*n*n + (21.0/8)*n3) * Math.sin(phi-phi0) * Math.cos(phi+phi0);
		double Mc = ((15.0/8)*n2 + (15.0/8)*n3) * Math.sin(2*(phi-phi0)) * Math.cos(2*(phi+phi0));
		double Md = (35.0/24)*n3 * Math.sin(3*(phi-phi0)) * Math.cos(3*(phi+phi0));
		double M = b*F0 * (Ma - Mb + Mc - Md); //meridional arc
		double cos3phi = cosphi*cosphi*cosphi;
		double cos5phi = cos3phi*cosphi*cosphi;
		double tan2phi = Math.tan(phi)*Math.tan(phi);
		double tan4phi = tan2phi*tan2phi;	
		double I = M + N0;
		double II = (nu/2)*sinphi*cosphi;
		double III = (nu/24)*sinphi*cos3phi*(5-tan2phi+9*eta2);
		double IIIA = (nu/720)*sinphi*cos5phi*(61-58*tan2phi+tan4phi);
		double IV = nu*cosphi;
		double V = (nu/6)*cos3phi*(nu/rho-tan2phi);
		double VI = (nu/120) * cos5phi * (5 - 18*tan2phi + tan4phi + 14*eta2 - 58*tan2phi*eta2);
		// Longitude offset from the central meridian in radians; the series loses accuracy as this
		// grows.
		double dl = lambda-lambda0, dl2 = dl*dl, dl3 = dl2*dl;
		double dl4 = dl3*dl, dl5 = dl4*dl, dl6 = dl5*dl;
		double N = I + II*dl2 + III*dl4 + IIIA*dl6;
		double E = E0 + IV*dl + V*dl3 + VI*dl5;
		// Altitude passes through unchanged; only easting and northing are projected.
		double H = altitude;
		return new double[] {E,N,H};	
	}
	
	/**
	 * Converts British National Grid easting/northing to OSGB36 geocoordinates
	 * 
	 * @param x easting
	 * @param y northing
	 * @param h altitude
	 * @return (for the OSGB36 system) The Longitude, Latitude and Altitude
	 */
	private static double[] getOSGB36ForOSGrid(double x, double y, double h){
		double E = x;
		double N = y;
		// conversion constants
		double a= 6377563.396, b=6356256.910; //Airy 1830 major & minor semi-axes
		double F0 = 0.9996012717; //NatGrid scale factor on central meridian
		double phi0 = 0.8552113334772214, lambda0 = -0.03490658503988659; //NatGrid true origin (49°N, 2°W in RAD)
		double N0 = -100000, E0 = 400000; //northing & easting of true origin, metres
		
		double e2 = 1 - (b*b)/(a*a); //eccentricity squared
		double n = (a-b)/(a+b), n2 = n*n, n3 = n*n*n;
		// Starting from the origin latitude, each pass adds the remaining northing error divided
		// by a·F0 until the arc M matches N − N0 within 0.01 mm.
		double M=0,phi = phi0;
		do {
			phi = (N-N0-M)/(a*F0) + phi;
			double Ma = (1 + n + (5.0/4)*n2 + (5.0/4)*n3) * (phi-phi0);
			double Mb = (3*n + 3*n*n + (21.0/8)*n3) * Math.sin(phi-phi0) * Math.cos(phi+phi0);
			double Mc = ((15.0/8)*n2 + (15.0/8)*n3) * Math.sin(2*(phi-phi0)) * Math.cos(2*(phi+phi0));
			double Md = (35.0/24)*n3 * Math.sin(3*(phi-phi0)) * Math.cos(3*(phi+phi0));
			M = b*F0 * (Ma - Mb + Mc - Md); //meridional arc
		} while (N - N0 - M >= 0.00001);
		
		double cosphi = Math.cos(phi);
		double sinphi = Math.sin(phi);
		double nu = a*F0/Math.sqrt(1-e2*sinphi*sinphi);
		double rho = a*F0*(1-e2)/Math.pow(1-e2*sinphi*sinphi,1.5);
		double eta2 = nu/rho-1;
		double tanphi = Math.tan(phi);
		double tan2phi = tanphi*tanphi;
		double tan4phi = tan2phi*tan2phi;
		double tan6phi = tan4phi*tan2phi;
		double secphi = 1/cosphi;
		double nu3 = nu*nu*nu;
		double nu5 = nu3*nu*nu;
		double nu7 = nu5*nu*nu;
		double VII = tanphi/(2*rho*nu);
		double VIII = tanphi/(24*rho*nu3)*(5+3*tan2phi+eta2-9*tan2phi*eta2);
		double IX = tanphi/(720*rho*nu5)*(61+90*tan2phi+45*tan4phi);
		double X = secphi/nu;
		double XI = secphi/(6*nu3)*(nu/rho+2*tan2phi);
		double XII = secphi/(120*nu5)*(5+28*tan2phi+24*tan4phi);
		double XIIA = secphi/(5040*nu7)*(61+662*tan2phi+1320*tan4phi+720*tan6phi);
		double dE = (E-E0);
		double dE2 = dE*dE, dE3 = dE2*dE, dE4 = dE2*dE2, dE5 = dE3*dE2, dE6 = dE4*dE2,dE7 = dE5*dE2;
		// Correct the footpoint latitude for the easting offset; this must use the footpoint phi
		// before it is overwritten here.
		phi = phi - VII*dE2 + VIII*dE4 - IX*dE6;
		double lambda = lambda0 + X*dE - XI*dE3 + XII*dE5 - XIIA*dE7;
		double H = h;
		phi = Math.toDegrees(phi);
		lambda = Math.toDegrees(lambda);
		return new double[] {lambda,phi,H};
	}	
	
	/**
	 * Returns a grid square (100×100km) in which a coordinate lies: e.g. NH, TM
	 * 
	 * @param e easting
	 * @param n northing
	 * @return grid square letters
	 */
	public static String getGridSquare(double e, double n) {
		// Example: e=651409, n=313177 gives e100k=6, n100k=3, l1=18→19 'T', l2=6 'G', so "TG".
		int e100k = (int)Math.floor(e/100000), n100k = (int)Math.floor(n/100000);
		// Only squares 0–700 km east and 0–1300 km north have letters; outside that null is
		// returned.
		if (e100k<0 || e100k>6 || n100k<0 || n100k>12) return null;
		// get the 100km-grid indices
		int l1 = 19-n100k - (19-n100k)%5 + (int)Math.floor((e100k+10)/5);
		int l2 = (19-n100k)*5%25 + e100k%5;
		// correction if index too large
		if (l1>7) l1++;
		if (l2>7) l2++;
		String s=null;
		try {
			s=GRIDCHARS.substring(l1, l1+1)+GRIDCHARS.substring(l2, l2+1);
		} catch (Exception e1) {
		
		}
		return s;	
	}
	
	/**
	 * Returns the part of a coordinate within its 100 km square, truncated to digits/2 digits
	 * 
	 * @param coord
	 * @param digits
	 * @return coordinate
	 */
	public static double getGridCoordinate(double coord, int digits) {
		// digits/2 is integer division, so odd counts round down. Example: 651409 with 6 digits
		// gives 51409/100, floored to 514; with 10 digits the value is whole metres.
		return Math.floor(coord%100000 /Math.pow(10,5-digits/2));
	}
	
	/**
	 * Converts grid reference to OSGB36 easting/northing
	 * 
	 * @param osGridRef grid square designator
	 * @param x the e component of a coordinate within the square
	 * @param y the n component of a coordinate within the square
	 * @return
	 */
	public static double[] getOSGB36ForOSGrid(String osGridRef, double x, double y) {
		// Needs at least two characters. Letters after 'I' move down one to undo the skip in
		// getGridSquare.
		double l1 = GRIDCHARS.indexOf(osGridRef.toUpperCase().substring(0,1));
		double l2 = GRIDCHARS.indexOf(osGridRef.toUpperCase().substring(1,2));
		if (l1>7) l1--;
		if (l2>7) l2--;
		// Example "TG": l1=18, l2=6 gives e=6 and n=19−15−1=3, so 600000+x and 300000+y. The
		// result holds only easting and northing.
		double e = ((l1-2)%5)*5+(l2%5);
		// l1 and l2 are doubles, so floor supplies the integer division.
		double n = 19-Math.floor(l1/5)*5-Math.floor(l2/5);
		e=e*100000+x;
		n=n*100000+y;
		return new double[] {e, n};
	}	
	
	
}

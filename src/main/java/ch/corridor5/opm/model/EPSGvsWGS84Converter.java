package ch.corridor5.opm.model;

public class EPSGvsWGS84Converter
{

	/**
	 * Length of the equator in meters, 2·π·6378137. It is used as the side of the square map on
	 * both axes.
	 */
	public static final double WGS84_AEQUATORUMFANG = 40075016.68557849;
	/**
	 * The projection of the maps into a square map form requires some features
	 * of the projection to be lost: the height increases infinitely when
	 * approaching the north pole. The maximum accepted latitude is 85.05
	 * degrees, which is the effect of clipping the original map to a width the
	 * same as the height.
	 */
	public static final double WGS84_MAX_LATITUDE = 85.05;

	/**
	 * Converts a WGS84 point into the Mercator projection.
	 * 
	 * @param longitude
	 *            in WGS84 projection, that means as the GPS receiver provides
	 *            the point
	 * @param latitude
	 *            in WGS84 projection, that means as the GPS receiver provides
	 *            the point
	 * @param altitude
	 *            passed through unchanged
	 * @return x and y of the point in Mercator projection in range of meters
	 *         [0-WGS84_AEQUATORUMFANG], followed by the altitude
	 */
	public static double[] getEPSGforWGS84(double longitude, double latitude, double altitude)
	{
		double[] result = new double[3];

		// Longitude -180 maps to 0 and 180 maps to the full width, so longitude 0 gives
		// 20037508.34.
		result[0] = (180 + longitude) / 360 * WGS84_AEQUATORUMFANG;
		result[1] = Math.toRadians(latitude);
		// Mercator ordinate in radians, ln(tan φ + sec φ). It grows without bound toward ±90°, and
		// the input is not clamped to WGS84_MAX_LATITUDE here.
		result[1] = Math.log(Math.tan(result[1]) + (1 / Math.cos(result[1])));
		// About +85.05° gives 0 and the equator gives half the width; the flip below then makes
		// north the large end.
		result[1] = (1 - result[1] / Math.PI) / 2 * WGS84_AEQUATORUMFANG;
		// Origin is top-left corner, but for other mapping services this is
		// inverted.
		result[1] = WGS84_AEQUATORUMFANG - result[1];
		result[2] = altitude;

		return result;
	}

	public static double[] getWGS84forEPSG(double x, double y, double z)
	{
		double[] result = new double[3];

		result[0] = (double) (x / WGS84_AEQUATORUMFANG) * 360 - 180;

		// Origin is top-left corner, but for other mapping services this is
		// inverted.
		result[1] = WGS84_AEQUATORUMFANG - y;

		// Rescales to the Mercator ordinate in radians, π at the top edge. atan(sinh(..)) below is
		// the exact inverse of ln(tan + sec).
		result[1] = (1 - (2 * result[1] / WGS84_AEQUATORUMFANG)) * Math.PI;
		result[1] = Math.atan(Math.sinh(result[1]));
		result[1] = Math.toDegrees(result[1]);

		result[2] = z;

		return result;
	}

}

package ch.corridor5.opm.model;

public class LV03vsWGS84Converter
{
	/**
	 * Converts WGS84 coordinates into Swiss LV03 coordinates.
	 * 
	 * @return east, north and height in LV03
	 */
	public static double[] getLV03forWGS84(double longitude, double latitude, double altitude)
	{
		double lambda_;
		double phi_;
		double[] result = new double[3];

		// Auxiliary values (% Bern)
		phi_ = (latitude * 3600 - 169028.66) / 10000;
		lambda_ = (longitude * 3600 - 26782.5) / 10000;

		// Process East
		result[0] = (600072.37 + 211455.93 * lambda_ - 10938.51 * lambda_ * phi_ - 0.36 * lambda_
				* Math.pow(phi_, 2) - 44.54 * Math.pow(lambda_, 3));

		// Process North
		result[1] = (200147.07 + 308807.95 * phi_ + 3745.25 * Math.pow(lambda_, 2) + 76.63 * Math.pow(
				phi_, 2) - 194.56 * Math.pow(lambda_, 2) * phi_ + 119.79 * Math.pow(phi_, 3));

		// Process height (Ellipsoid)
		result[2] = altitude - 49.55 + 2.73 * lambda_ + 6.94 * phi_;

		return result;
	}

	/**
	 * Converts Swiss LV03 coordinates into WGS84 coordinates.
	 * 
	 * @return longitude, latitude and height in WGS84
	 */
	public static double[] getWGS84forLV03(double y, double x, double h)
	{
		// Swiss convention: y is easting and x is northing, in the order getLV03forWGS84 returns
		// them.
		double[] result = new double[3];

		double lambda;
		double rho;

		// Auxiliary values (% CH1903 Bessel)
		y = (y - 600000) / 1000000;
		// Offsets from the projection origin 600000/200000, expressed in units of 1000 km.
		x = (x - 200000) / 1000000;

		// Process longitude
		lambda = (2.6779094 + 4.728982 * y + 0.791484 * y * x + 0.1306 * y * x * x - 0.0436 * y * y * y);

		// Process latitude
		rho = (16.9023892 + 3.238272 * x - 0.270978 * y * y - 0.002528 * x * x - 0.0447 * y * y * x - 0.0140
				* x * x * x);

		if (!Double.isNaN(h))
		{
			result[2] = 49.55 + h - 12.60 * y - 22.64 * x;
		}
		else
		{
			result[2] = Double.NaN;
		}

		// lambda and rho are in units of 10000 arcseconds, and ×100/36 turns them into degrees.
		// For example, 2.6779094 becomes 7.43864°.
		result[0] = ((100 * lambda / 36));
		result[1] = ((100 * rho / 36));

		return result;
	}
}

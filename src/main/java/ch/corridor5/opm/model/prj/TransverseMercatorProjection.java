package ch.corridor5.opm.model.prj;

import ch.corridor5.opm.model.TM35FINvsWGS84Converter;
import ch.corridor5.opm.model.prj.units.PointD;

/**
 * Transverse Mercator with scale 0.9996 on the central meridian, 500000 m false easting and no
 * false northing, in metres. The maths is the one of TM35FINvsWGS84Converter (on the WGS84
 * ellipsoid; for GRS80 grids such as SWEREF 99 TM the difference stays below a millimetre).
 */
public class TransverseMercatorProjection extends Projection
	{
	/** Central meridian in degrees */
	private double centralMeridian;

	public TransverseMercatorProjection(double centralMeridian)
	{
		this.centralMeridian = centralMeridian;
	}

	@Override
	public PointD project(double lplam, double lpphi, PointD xy)
	{
		double[] en = TM35FINvsWGS84Converter.getTMforWGS84(Math.toDegrees(lplam), Math.toDegrees(lpphi), Double.NaN, centralMeridian);
		xy.x = en[0];
		xy.y = en[1];
		return xy;
	}

	@Override
	public PointD projectInverse(double x, double y, PointD lp)
	{
		double[] lonLat = TM35FINvsWGS84Converter.getWGS84forTM(x, y, Double.NaN, centralMeridian);
		lp.x = Math.toRadians(lonLat[0]);
		lp.y = Math.toRadians(lonLat[1]);
		return lp;
	}

	@Override
	public boolean isConformal() { return true; }

	@Override
	public boolean hasInverse() { return true; }

	@Override
	public String toString() { return "Transverse Mercator"; }
}

package ch.corridor5.opm.model.prj;

import ch.corridor5.opm.model.prj.units.PointD;

/**
 * Base class of the map projections. transform and inverseTransform take and give longitude and
 * latitude in degrees (x is the longitude); project and projectInverse are the projection
 * formulas themselves and work in radians.
 */
public abstract class Projection
	{
	/**
	 * Projects a longitude (lplam) and latitude (lpphi) in radians.
	 * @return xy, holding the projected coordinates
	 */
	public abstract PointD project(double lplam, double lpphi, PointD xy);

	/**
	 * Inverse of project: writes longitude and latitude in radians into lp. Only projections
	 * for which hasInverse() is true support it.
	 * @return lp
	 */
	public PointD projectInverse(double x, double y, PointD lp)
	{
		throw new UnsupportedOperationException("Inverse projection is not supported for " + toString());
	}

	/**
	 * Projects a point given in degrees (x longitude, y latitude) into dst.
	 * @return dst
	 */
	public PointD transform(PointD src, PointD dst)
	{
		return project(Math.toRadians(src.x), Math.toRadians(src.y), dst);
	}

	/**
	 * Converts a projected point back into degrees (x longitude, y latitude), written into dst.
	 * @return dst
	 */
	public PointD inverseTransform(PointD src, PointD dst)
	{
		projectInverse(src.x, src.y, dst);
		dst.x = Math.toDegrees(dst.x);
		dst.y = Math.toDegrees(dst.y);
		return dst;
	}

	public boolean isConformal() { return false; }

	public boolean hasInverse() { return false; }
}

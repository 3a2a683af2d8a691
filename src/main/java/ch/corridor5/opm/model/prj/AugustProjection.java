package ch.corridor5.opm.model.prj;

import ch.corridor5.opm.model.prj.units.PointD;

/**
 * The August Epicycloidal projection.
 */
public class AugustProjection extends Projection
	{
	/* 4/3 */
    private static final double FOUR_THIRDS = 1.333333333333333;

    @Override
    public PointD project(double lplam, double lpphi, PointD xy)
    {
  	  // For |lpphi| up to pi/2, t stays within [-1, 1], so the square root below never gets a
  	  // negative argument.
  	  double t = Math.tan ( .5 * lpphi);
  	  double c1 = Math.sqrt ( 1. - t * t);
  	  double c = 1. + c1 * Math.cos(0.5 * lplam);
  	  double x1 = Math.sin(0.5 * lplam) * c1 / c;
  	  double y1 = t / c;
  	  double x2 = x1 * x1;
  	  double y2 = y1 * y1;
  	  // The point (0, 0) maps to (0, 0). The result is written into xy, which is returned.
  	  xy.x = FOUR_THIRDS * x1 * (3. + x2 - 3 * y2);
  	  xy.y = FOUR_THIRDS * y1 * (3. + 3 * x2 - y2);
  	  return xy;
    }

	/**
	 * The projection is conformal.
	 * @return <em>true</em>
	 */
	@Override
	public boolean isConformal() { return true; }
	
	/**
	 * Inverse projection is not supported for this projection.
	 * @return <em>false</em>
	 */
	@Override
	public boolean hasInverse() { return false; }

	/**
	 * Returns a description of this projection algorithm.
	 * @return the projection description
	 */
	@Override
	public String toString() { return "August Epicycloidal"; }
}

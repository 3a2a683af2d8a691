package ch.corridor5.opm.model.prj.units;

/*
 * Class structure for a point described by x and y, used by the projections for
 * longitude/latitude as well as for projected coordinates
 */
public class PointD {
	public double x;

	public double y;

	public PointD() {
	}

	public PointD(double x, double y) {
		this.x = x;
		this.y = y;
	}
}

package ch.corridor5.opm.model.prj.units;

/*
 * Class structure for a rectangle described by x, y, width and height which
 * perform some manipulations to adjust the rectangle by the size of an element
 */
public class RectD {
	private double left;

	private double top;

	private double height;

	private double width;

	public RectD(double l, double t, double w, double h) {
		this.top = t;
		this.left = l;
		this.width = w;
		this.height = h;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public double getX() {
		return left;
	}

	public double getY() {
		return top;
	}


	/**
	 * Grows the rectangle to cover point (newx, newy); a point already inside leaves it unchanged.
	 * Example: (10,10,5,5) plus (2,20) gives (2,10,13,10).
	 */
	public void add(double newx, double newy) {
		double x = (left > newx) ? newx : left;
		double y = (top > newy) ? newy : top;
		// Width and height are worked out from the old left and top, so they must be set before
		// those two are overwritten.
		this.width = (((left + width) > newx) ? left + width : newx) - x;
		this.height = (((top + height) > newy) ? top + height : newy) - y;
		this.left = x;
		this.top = y;
	}
}

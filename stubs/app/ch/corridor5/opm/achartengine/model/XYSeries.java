/*
 * Stand-in for the charting library the app repackages as ch.corridor5.opm.achartengine
 * (AChartEngine, not served by any registry): model.XYSeries, written from the calls in
 * subactivities/overlayeditor/PathReportFragment. A titled list of (x, y) points in insertion order.
 */
package ch.corridor5.opm.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
	private final String title;
	private final List<double[]> points = new ArrayList<double[]>();

	public XYSeries(String title) {
		this.title = title;
	}

	public void add(double x, double y) {
		points.add(new double[] { x, y });
	}

	public double getX(int index) {
		return points.get(index)[0];
	}

	public double getY(int index) {
		return points.get(index)[1];
	}

	public int getItemCount() {
		return points.size();
	}
}

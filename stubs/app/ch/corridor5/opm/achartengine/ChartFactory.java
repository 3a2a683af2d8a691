/*
 * Stand-in for the charting library the app repackages as ch.corridor5.opm.achartengine
 * (AChartEngine, not served by any registry): ChartFactory, written from the calls in
 * subactivities/overlayeditor/PathReportFragment. Builds line chart views, straight or smoothed.
 */
package ch.corridor5.opm.achartengine;

import android.content.Context;

import ch.corridor5.opm.achartengine.model.XYMultipleSeriesDataset;
import ch.corridor5.opm.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
	private ChartFactory() {
	}

	public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		return new GraphicalView(context, dataset, renderer, false);
	}

	public static GraphicalView getSmoothLineChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		return new GraphicalView(context, dataset, renderer, true);
	}
}

/*
 * Stand-in for the charting library the app repackages as ch.corridor5.opm.achartengine
 * (AChartEngine, not served by any registry): chart.PointStyle, written from the calls in
 * subactivities/overlayeditor/PathReportFragment. POINT marks each data point with a dot.
 */
package ch.corridor5.opm.achartengine.chart;

public enum PointStyle {
	POINT,
}

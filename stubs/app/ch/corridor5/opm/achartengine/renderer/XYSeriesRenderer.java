/*
 * Stand-in for the charting library the app repackages as ch.corridor5.opm.achartengine
 * (AChartEngine, not served by any registry): renderer.XYSeriesRenderer, written from the calls in
 * subactivities/overlayeditor/PathReportFragment. How one series is drawn: line colour and width,
 * point style, and an optional fill below the line with a vertical gradient from start to end colour.
 */
package ch.corridor5.opm.achartengine.renderer;

import android.graphics.Color;

import ch.corridor5.opm.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
	private int color = Color.BLUE;
	private float lineWidth = 1.0f;
	private PointStyle pointStyle = PointStyle.POINT;
	private boolean fillBelowLine = false;
	private int fillBelowLineColorStart = Color.argb(125, 0, 0, 200);
	private int fillBelowLineColorEnd = Color.argb(125, 0, 0, 200);

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setPointStyle(PointStyle pointStyle) {
		this.pointStyle = pointStyle;
	}

	public PointStyle getPointStyle() {
		return pointStyle;
	}

	public void setFillBelowLine(boolean fillBelowLine) {
		this.fillBelowLine = fillBelowLine;
	}

	public boolean isFillBelowLine() {
		return fillBelowLine;
	}

	public void setFillBelowLineColorStart(int color) {
		this.fillBelowLineColorStart = color;
	}

	public int getFillBelowLineColorStart() {
		return fillBelowLineColorStart;
	}

	public void setFillBelowLineColorEnd(int color) {
		this.fillBelowLineColorEnd = color;
	}

	public int getFillBelowLineColorEnd() {
		return fillBelowLineColorEnd;
	}
}

/*
 * Stand-in for the charting library the app repackages as ch.corridor5.opm.achartengine
 * (AChartEngine, not served by any registry): renderer.XYMultipleSeriesRenderer, written from the
 * calls in subactivities/overlayeditor/PathReportFragment. Chart-wide settings: one series renderer
 * per series (same order), axis ranges, labels, titles, margins {top, left, bottom, right} in pixels,
 * background gradient and aspect ratio. Zoom, pan, legend and orientation are only stored (the chart
 * is static and has no legend drawn).
 */
package ch.corridor5.opm.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds chart-wide settings with a single x range and a single y range, where AChartEngine keeps a
 * range per scale and takes a scale index in its axis setters. There are no setters for label or
 * background colours, so GraphicalView draws those in fixed colours.
 */
public class XYMultipleSeriesRenderer {
	/**
	 * Only HORIZONTAL exists in this stub; AChartEngine's Orientation also has VERTICAL, which
	 * turns the chart.
	 */
	public enum Orientation {
		HORIZONTAL,
	}

	private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
	private Orientation orientation = Orientation.HORIZONTAL;
	private int axesColor = Color.LTGRAY;
	// NaN means "not set": the range is then taken from the data.
	private double xAxisMin = Double.NaN;
	private double xAxisMax = Double.NaN;
	private double yAxisMin = Double.NaN;
	private double yAxisMax = Double.NaN;
	private double aspectRatio = 1.0;
	private boolean isKeepAspectRatio = false;
	private boolean showLabels = true;
	private int xLabels = 5;
	private int yLabels = 5;
	private boolean showGrid = false;
	private String chartTitle = "";
	private float axisTitleTextSize = 12.0f;
	private float labelsTextSize = 10.0f;
	private String xTitle = "";
	private String yTitle = "";
	private boolean showLegend = true;
	private boolean zoomXEnabled = true;
	private boolean zoomYEnabled = true;
	private boolean panXEnabled = true;
	private boolean panYEnabled = true;
	private int[] margins = new int[] { 20, 30, 10, 20 };
	private boolean applyBackgroundColor = false;
	private boolean useLinearGradient = false;
	private int linearGradientBegin = Color.BLACK;
	private int linearGradientEnd = Color.BLACK;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		seriesRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return seriesRenderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return seriesRenderers.get(index);
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}

	public void setAxesColor(int axesColor) {
		this.axesColor = axesColor;
	}

	public int getAxesColor() {
		return axesColor;
	}

	public void setXAxisMin(double xAxisMin) {
		this.xAxisMin = xAxisMin;
	}

	public double getXAxisMin() {
		return xAxisMin;
	}

	public void setXAxisMax(double xAxisMax) {
		this.xAxisMax = xAxisMax;
	}

	public double getXAxisMax() {
		return xAxisMax;
	}

	public void setYAxisMin(double yAxisMin) {
		this.yAxisMin = yAxisMin;
	}

	public double getYAxisMin() {
		return yAxisMin;
	}

	public void setYAxisMax(double yAxisMax) {
		this.yAxisMax = yAxisMax;
	}

	public double getYAxisMax() {
		return yAxisMax;
	}

	public void setAspectRatio(double aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	public double getAspectRatio() {
		return aspectRatio;
	}

	public void setIsKeepAspectRatio(boolean isKeepAspectRatio) {
		this.isKeepAspectRatio = isKeepAspectRatio;
	}

	public boolean isKeepAspectRatio() {
		return isKeepAspectRatio;
	}

	public void setShowLabels(boolean showLabels) {
		this.showLabels = showLabels;
	}

	public boolean isShowLabels() {
		return showLabels;
	}

	public void setXLabels(int xLabels) {
		this.xLabels = xLabels;
	}

	public int getXLabels() {
		return xLabels;
	}

	public void setYLabels(int yLabels) {
		this.yLabels = yLabels;
	}

	public int getYLabels() {
		return yLabels;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

	public boolean isShowGrid() {
		return showGrid;
	}

	public void setChartTitle(String chartTitle) {
		this.chartTitle = chartTitle;
	}

	public String getChartTitle() {
		return chartTitle;
	}

	public void setAxisTitleTextSize(float axisTitleTextSize) {
		this.axisTitleTextSize = axisTitleTextSize;
	}

	public float getAxisTitleTextSize() {
		return axisTitleTextSize;
	}

	public void setLabelsTextSize(float labelsTextSize) {
		this.labelsTextSize = labelsTextSize;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public void setXTitle(String xTitle) {
		this.xTitle = xTitle;
	}

	public String getXTitle() {
		return xTitle;
	}

	public void setYTitle(String yTitle) {
		this.yTitle = yTitle;
	}

	public String getYTitle() {
		return yTitle;
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public void setZoomEnabled(boolean xEnabled, boolean yEnabled) {
		this.zoomXEnabled = xEnabled;
		this.zoomYEnabled = yEnabled;
	}

	public void setPanEnabled(boolean xEnabled, boolean yEnabled) {
		this.panXEnabled = xEnabled;
		this.panYEnabled = yEnabled;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public int[] getMargins() {
		return margins;
	}

	public void setApplyBackgroundColor(boolean applyBackgroundColor) {
		this.applyBackgroundColor = applyBackgroundColor;
	}

	public boolean isApplyBackgroundColor() {
		return applyBackgroundColor;
	}

	public void setUseLinearGradient(boolean useLinearGradient) {
		this.useLinearGradient = useLinearGradient;
	}

	public boolean isUseLinearGradient() {
		return useLinearGradient;
	}

	public void setLinearGradientBegin(int color) {
		this.linearGradientBegin = color;
	}

	public int getLinearGradientBegin() {
		return linearGradientBegin;
	}

	public void setLinearGradientEnd(int color) {
		this.linearGradientEnd = color;
	}

	public int getLinearGradientEnd() {
		return linearGradientEnd;
	}
}

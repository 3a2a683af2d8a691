/*
 * Stand-in for the charting library the app repackages as ch.corridor5.opm.achartengine
 * (AChartEngine, not served by any registry): GraphicalView, written from the calls in
 * subactivities/overlayeditor/PathReportFragment. A static line chart drawn in onDraw: background
 * gradient, chart and axis titles, labels and grid, then each series as a straight or smoothed line
 * with its point marks and optional gradient fill below it.
 */
package ch.corridor5.opm.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

import ch.corridor5.opm.achartengine.chart.PointStyle;
import ch.corridor5.opm.achartengine.model.XYMultipleSeriesDataset;
import ch.corridor5.opm.achartengine.model.XYSeries;
import ch.corridor5.opm.achartengine.renderer.XYMultipleSeriesRenderer;
import ch.corridor5.opm.achartengine.renderer.XYSeriesRenderer;

/**
 * Paints the chart only in onDraw and handles no touch events, so unlike AChartEngine's
 * GraphicalView, which zooms and pans on touch where the renderer allows it, this stub never
 * changes what it shows after drawing. It is built through ChartFactory from a dataset, a renderer
 * and a smooth flag, instead of through AChartEngine's public constructor, which takes a chart
 * object.
 */
public class GraphicalView extends View {
	/**
	 * Labels and the chart and axis titles always use this fixed light grey, whereas AChartEngine
	 * takes them from the renderer's label colours, which are only light grey by default.
	 */
	private static final int LABELS_COLOR = Color.LTGRAY;
	private static final float GAP = 4.0f;
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final boolean isSmooth;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, boolean isSmooth) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		this.isSmooth = isSmooth;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int ratioHeight = (int) Math.round(width / renderer.getAspectRatio());
		int height;
		if (renderer.isKeepAspectRatio()) {
			height = ratioHeight;
			if (heightMode != MeasureSpec.UNSPECIFIED && height > heightSize) {
				// not enough room: shrink the width instead, so the ratio still holds
				height = heightSize;
				width = (int) Math.round(height * renderer.getAspectRatio());
			}
		} else {
			// the ratio only gives the height where the parent leaves it open
			height = (heightMode == MeasureSpec.UNSPECIFIED) ? ratioHeight : heightSize;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		int[] margins = renderer.getMargins();
		float left = margins[1];
		float top = margins[0];
		float right = width - margins[3];
		float bottom = height - margins[2];
		if (right <= left || bottom <= top) {
			return;
		}

		// background
		paint.setStyle(Paint.Style.FILL);
		if (renderer.isApplyBackgroundColor()) {
			if (renderer.isUseLinearGradient()) {
				paint.setShader(new LinearGradient(0, 0, 0, height, renderer.getLinearGradientBegin(), renderer.getLinearGradientEnd(), Shader.TileMode.CLAMP));
			} else {
				// A plain background is always black in this stub, because its renderer has no
				// background colour; AChartEngine paints the renderer's background colour, which
				// is black by default.
				paint.setColor(Color.BLACK);
			}
			canvas.drawRect(0, 0, width, height, paint);
			paint.setShader(null);
		}

		double[] xRange = range(renderer.getXAxisMin(), renderer.getXAxisMax(), true);
		double[] yRange = range(renderer.getYAxisMin(), renderer.getYAxisMax(), false);
		float labelsSize = renderer.getLabelsTextSize();
		float titleSize = renderer.getAxisTitleTextSize();

		// chart title, centred in the top margin
		String chartTitle = renderer.getChartTitle();
		if (chartTitle != null && chartTitle.length() > 0) {
			paint.setColor(LABELS_COLOR);
			paint.setTextSize(titleSize * 1.5f);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(chartTitle, width / 2.0f, top - GAP, paint);
		}

		// grid and labels
		paint.setTextSize(labelsSize);
		double[] xTicks = ticks(xRange[0], xRange[1], renderer.getXLabels());
		for (double value = xTicks[0]; value <= xRange[1] + xTicks[1] / 1000.0; value += xTicks[1]) {
			float x = toScreen(value, xRange, left, right);
			if (renderer.isShowGrid()) {
				drawGridLine(canvas, x, top, x, bottom);
			}
			if (renderer.isShowLabels()) {
				paint.setColor(LABELS_COLOR);
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(format(value, xTicks[1]), x, bottom + GAP + labelsSize, paint);
			}
		}
		double[] yTicks = ticks(yRange[0], yRange[1], renderer.getYLabels());
		for (double value = yTicks[0]; value <= yRange[1] + yTicks[1] / 1000.0; value += yTicks[1]) {
			float y = toScreen(value, yRange, bottom, top);
			if (renderer.isShowGrid()) {
				drawGridLine(canvas, left, y, right, y);
			}
			if (renderer.isShowLabels()) {
				paint.setColor(LABELS_COLOR);
				paint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(format(value, yTicks[1]), left - GAP, y + labelsSize / 3.0f, paint);
			}
		}

		// axis titles: x below the labels, y turned along the left edge
		paint.setColor(LABELS_COLOR);
		paint.setTextSize(titleSize);
		paint.setTextAlign(Paint.Align.CENTER);
		if (renderer.getXTitle() != null) {
			canvas.drawText(renderer.getXTitle(), (left + right) / 2.0f, Math.min(bottom + 2 * GAP + labelsSize + titleSize, height - GAP), paint);
		}
		if (renderer.getYTitle() != null) {
			canvas.save();
			canvas.rotate(-90, titleSize, (top + bottom) / 2.0f);
			canvas.drawText(renderer.getYTitle(), titleSize, (top + bottom) / 2.0f, paint);
			canvas.restore();
		}

		// series, clipped to the plot area
		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		// Series without a matching renderer, and renderers without a series, are skipped here,
		// whereas AChartEngine's ChartFactory throws IllegalArgumentException when the dataset and
		// the renderer hold different numbers of series.
		int count = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
		for (int i = 0; i < count; i++) {
			drawSeries(canvas, dataset.getSeriesAt(i), renderer.getSeriesRendererAt(i), xRange, yRange, left, top, right, bottom);
		}
		canvas.restore();

		// axes
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.0f);
		paint.setColor(renderer.getAxesColor());
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	private void drawSeries(Canvas canvas, XYSeries series, XYSeriesRenderer seriesRenderer, double[] xRange, double[] yRange, float left, float top, float right, float bottom) {
		int n = series.getItemCount();
		if (n == 0) {
			return;
		}
		float[] points = new float[2 * n];
		for (int i = 0; i < n; i++) {
			points[2 * i] = toScreen(series.getX(i), xRange, left, right);
			points[2 * i + 1] = toScreen(series.getY(i), yRange, bottom, top);
		}

		Path line = new Path();
		line.moveTo(points[0], points[1]);
		for (int i = 1; i < n; i++) {
			if (isSmooth) {
				// cubic curve through the points, tangents from the neighbours; the control points
				// stay inside the box of the two points, so the curve never overshoots (steps stay steps)
				int a = 2 * Math.max(i - 2, 0), b = 2 * (i - 1), c = 2 * i, d = 2 * Math.min(i + 1, n - 1);
				line.cubicTo(clamp(points[b] + (points[c] - points[a]) / 6.0f, points[b], points[c]),
						clamp(points[b + 1] + (points[c + 1] - points[a + 1]) / 6.0f, points[b + 1], points[c + 1]),
						clamp(points[c] - (points[d] - points[b]) / 6.0f, points[b], points[c]),
						clamp(points[c + 1] - (points[d + 1] - points[b + 1]) / 6.0f, points[b + 1], points[c + 1]),
						points[c], points[c + 1]);
			} else {
				line.lineTo(points[2 * i], points[2 * i + 1]);
			}
		}

		if (seriesRenderer.isFillBelowLine() && n > 1) {
			Path fill = new Path(line);
			fill.lineTo(points[2 * n - 2], bottom);
			fill.lineTo(points[0], bottom);
			fill.close();
			paint.setStyle(Paint.Style.FILL);
			paint.setShader(new LinearGradient(0, top, 0, bottom, seriesRenderer.getFillBelowLineColorStart(), seriesRenderer.getFillBelowLineColorEnd(), Shader.TileMode.CLAMP));
			canvas.drawPath(fill, paint);
			paint.setShader(null);
		}

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(seriesRenderer.getColor());
		paint.setStrokeWidth(seriesRenderer.getLineWidth());
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		canvas.drawPath(line, paint);
		if (seriesRenderer.getPointStyle() == PointStyle.POINT) {
			canvas.drawPoints(points, paint);
		}
		paint.setStrokeCap(Paint.Cap.BUTT);
		paint.setStyle(Paint.Style.FILL);
	}

	private static float clamp(float value, float bound1, float bound2) {
		return Math.max(Math.min(bound1, bound2), Math.min(Math.max(bound1, bound2), value));
	}

	private void drawGridLine(Canvas canvas, float x1, float y1, float x2, float y2) {
		int axes = renderer.getAxesColor();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.0f);
		paint.setColor(Color.argb(80, Color.red(axes), Color.green(axes), Color.blue(axes)));
		canvas.drawLine(x1, y1, x2, y2, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	/** Axis range {min, max}: the renderer's values, or the data's where unset; never empty. */
	private double[] range(double min, double max, boolean isX) {
		if (Double.isNaN(min) || Double.isNaN(max)) {
			double dataMin = Double.POSITIVE_INFINITY;
			double dataMax = Double.NEGATIVE_INFINITY;
			for (int s = 0; s < dataset.getSeriesCount(); s++) {
				XYSeries series = dataset.getSeriesAt(s);
				for (int i = 0; i < series.getItemCount(); i++) {
					double value = isX ? series.getX(i) : series.getY(i);
					dataMin = Math.min(dataMin, value);
					dataMax = Math.max(dataMax, value);
				}
			}
			if (Double.isNaN(min)) {
				min = Double.isInfinite(dataMin) ? 0 : dataMin;
			}
			if (Double.isNaN(max)) {
				max = Double.isInfinite(dataMax) ? 1 : dataMax;
			}
		}
		if (!(max > min)) {
			max = min + 1;
		}
		return new double[] { min, max };
	}

	/** First tick and tick step: a 1, 2 or 5 times a power of ten step giving about count labels. */
	private static double[] ticks(double min, double max, int count) {
		double rawStep = (max - min) / Math.max(count, 1);
		double magnitude = Math.pow(10, Math.floor(Math.log10(rawStep)));
		double step = 10 * magnitude;
		if (rawStep <= magnitude) {
			step = magnitude;
		} else if (rawStep <= 2 * magnitude) {
			step = 2 * magnitude;
		} else if (rawStep <= 5 * magnitude) {
			step = 5 * magnitude;
		}
		return new double[] { Math.ceil(min / step) * step, step };
	}

	private static String format(double value, double step) {
		int decimals = step >= 1 ? 0 : (int) Math.ceil(-Math.log10(step));
		return String.format("%." + decimals + "f", value);
	}

	private static float toScreen(double value, double[] range, float from, float to) {
		return (float) (from + (value - range[0]) / (range[1] - range[0]) * (to - from));
	}
}

/*
 * A horizontal progress bar that works as a touch slider and paints its own value as centred text.
 * A touch position sets the integer progress, and setProgress maps that progress as a percentage
 * onto the float range minValue to maxValue, which onDraw formats and draws. setCurrentValue goes
 * the other way, turning a float into progress and then back. The listener hears only about
 * changes made by touch, not about setProgress or setCurrentValue calls.
 */
package ch.corridor5.opm.subactivities.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import ch.corridor5.opm.utilities.Settings;

public class HorizontalSlider extends ProgressBar {
	public interface OnProgressChangeListener {
        /**
         * Called when the position of the handle is changed.
         */
		public void onProgressChanged(View seekBar, int newPosition);
	}

	private OnProgressChangeListener listener;
	private String formatString = "%2.0f%%";
	private float minValue = 0;
	private float maxValue = 100;
	private float currentValue = 0;
	private Rect bounds = new Rect();
	private Paint txtPaint = new Paint();
	/**
	 * Pixels ignored at each edge when turning a touch x into progress; every instance shares this
	 * value.
	 */
	private static int padding = 2;

	public HorizontalSlider(Context context) {
		super(context, null, android.R.attr.progressBarStyleHorizontal);
	}

	public HorizontalSlider(Context context, AttributeSet bar) {
		super(context, bar, android.R.attr.progressBarStyleHorizontal);
	}

	public HorizontalSlider(Context context, AttributeSet bar, int defStyle) {
		super(context, bar, defStyle);
	}

	public void setOnProgressChangeListener(OnProgressChangeListener l) {
		listener = l;
	}

	@Override
	public void setProgress(int progress) {
		// Progress is read as a percentage whatever getMax() is: with min 0, max 50 and progress
		// 40, currentValue becomes 0 + 50*40/100 = 20.
		currentValue = getMinValue() + (getMaxValue() - getMinValue())*progress/(float)100;
		super.setProgress(progress);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerX = getMeasuredWidth() / 2f;
		float centerY = getMeasuredHeight() / 2f;
		String text = String.format(formatString, getCurrentValue());
		txtPaint.setColor(Color.WHITE);
		txtPaint.setTypeface(Typeface.create("normal", Typeface.NORMAL));
		txtPaint.setTextSize(16 * Settings.screenDpiCorrection);
		txtPaint.getTextBounds(text, 0, text.length(), bounds);
        // The text's left edge is shifted back by half its measured width and its baseline down by
        // half its height, which centres it on the view.
        canvas.drawText(text, centerX - bounds.width() / 2, bounds.height() / 2 + centerY, txtPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				float x_mouse = event.getX() - padding;
				float screenWidth = getWidth() - padding * 2;
				// Example: a width of 204 and a touch at x 102 give 100 of 200 usable pixels, so
				// with max 100 the progress is 50. Touches past either edge are clamped below.
				int newValue = Math.round(getMax() * (x_mouse / screenWidth));
				if (newValue < 0)
					newValue = 0;
				if (newValue > getMax())
					newValue = getMax();
				setProgress(newValue);
				if (listener != null)
					listener.onProgressChanged(this, newValue);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			default:
				break;
		}
		// Every event is consumed, including up and cancel.
		return true;
	}

	public void setFormatString(String aFormatString) {
		formatString = aFormatString;
	}

	public String getFormatString() {
		return formatString;
	}

	public void setMinValue(float aMinValue) {
		minValue = aMinValue;
	}

	public float getMinValue() {
		return minValue;
	}

	public void setMaxValue(float aMaxValue) {
		maxValue = aMaxValue;
	}

	public float getMaxValue() {
		return maxValue;
	}

	public void setCurrentValue(float aNewValue) {
		currentValue = aNewValue;
		// Progress is truncated to a whole percent, and setProgress then recomputes currentValue
		// from it, so values snap: 20.3 in 0..50 gives 40.6, then progress 40, then a stored value
		// of 20.
		setProgress((int) (100*(currentValue - getMinValue())/(getMaxValue() - getMinValue())));
	}

	public float getCurrentValue() {
		return currentValue;
	}
}

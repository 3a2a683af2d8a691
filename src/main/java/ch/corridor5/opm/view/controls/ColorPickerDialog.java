/*
 * Builds the color picker's layout in code: the color grid on top, then a preview bar, then a row
 * with Cancel and OK. The dialog and its inner grid view share selectedColor. A tap in the grid
 * calls selectColor, which recolors the preview, and the grid then redraws with a frame around
 * each cell of that color. OK hands selectedColor to the listener, so its last value is the
 * result; Cancel leaves the listener uncalled.
 */
package ch.corridor5.opm.view.controls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import ch.corridor5.opm.R;

/**
 * Dialog to pick a color from a grid of colors: a row of greys and five rows of twelve hues in
 * different shades. A tap on a cell selects its color and shows it in the bar below the grid; OK
 * passes the selected color to the listener and closes the dialog, Cancel only closes it.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private OnColorChangedListener listener = null;

	/**
	 * Starts as initialColor. If that color is not one of the grid's cells, no cell gets a frame
	 * until the user taps one.
	 */
	private int selectedColor = 0;

	/**
	 * Created in onCreate. selectColor writes to it, so selection only works once the dialog is
	 * created; grid taps cannot arrive earlier.
	 */
	private View previewView = null;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		this.selectedColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.colorpicker_title);

		final float density = getContext().getResources().getDisplayMetrics().density;
		// 8 dp in pixels, e.g. density 2 gives 16 px. The same value is the preview's top margin.
		final int padding = (int) (8 * density);

		LinearLayout rootLayout = new LinearLayout(getContext());
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setPadding(padding, padding, padding, padding);

		rootLayout.addView(new ColorGridView(getContext()), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		previewView = new View(getContext());
		previewView.setBackgroundColor(selectedColor);
		LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int) (32 * density));
		previewParams.topMargin = padding;
		rootLayout.addView(previewView, previewParams);

		LinearLayout buttonLayout = new LinearLayout(getContext());
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

		Button cancelButton = new Button(getContext());
		cancelButton.setText(R.string.cancelbutton_label);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		// Width 0 with weight 1 for both buttons splits the row evenly between them.
		buttonLayout.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		Button okButton = new Button(getContext());
		okButton.setText(R.string.okbutton_label);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.colorChanged(selectedColor);
				dismiss();
			}
		});
		buttonLayout.addView(okButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		rootLayout.addView(buttonLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(rootLayout);
	}

	/**
	 * Only updates the state and the preview; the grid caller invalidates itself so the frame
	 * moves.
	 */
	private void selectColor(int color) {
		selectedColor = color;
		previewView.setBackgroundColor(color);
	}

	/**
	 * The grid of color cells. Row 0 goes from white to black; rows 1 to 5 hold the hues 0, 30, ...
	 * 330 degrees, from pale to dark.
	 */
	private class ColorGridView extends View {

		private static final int COLUMNS = 12;

		private static final int ROWS = 6;

		/** Saturation and value of the hue rows. */
		private final float[][] shades = { { 0.3f, 1f }, { 0.6f, 1f }, { 1f, 1f }, { 1f, 0.75f }, { 1f, 0.5f } };

		private final int[] colors = new int[COLUMNS * ROWS];

		private final Paint cellPaint = new Paint();

		private final Paint selectionPaint = new Paint();

		public ColorGridView(Context context) {
			super(context);
			for (int column = 0; column < COLUMNS; column++) {
				// Steps evenly from white to black across the 12 columns with integer math: column
				// 0 gives 255, column 5 gives 255 - 1275/11 = 140, column 11 gives 0.
				int grey = 255 - column * 255 / (COLUMNS - 1);
				colors[column] = Color.rgb(grey, grey, grey);
				for (int row = 1; row < ROWS; row++) {
					// Each column is 30 degrees of hue; e.g. column 4 in row 3 uses shades[2] =
					// {1, 1}, a full green.
					colors[row * COLUMNS + column] = Color.HSVToColor(new float[] { column * 360f / COLUMNS,
							shades[row - 1][0], shades[row - 1][1] });
				}
			}
			cellPaint.setStyle(Paint.Style.FILL);
			selectionPaint.setStyle(Paint.Style.STROKE);
			selectionPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// With no usable width, falls back to 24 dp per column, 288 dp in all.
			if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width == 0) {
				width = (int) (COLUMNS * 24 * getResources().getDisplayMetrics().density);
			}
			// Height of half the width keeps the 12 x 6 cells square, e.g. 576 px wide gives 288
			// px high.
			setMeasuredDimension(width, width * ROWS / COLUMNS);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float cellWidth = (float) getWidth() / COLUMNS;
			float cellHeight = (float) getHeight() / ROWS;
			for (int index = 0; index < colors.length; index++) {
				float left = (index % COLUMNS) * cellWidth;
				float top = (index / COLUMNS) * cellHeight;
				cellPaint.setColor(colors[index]);
				canvas.drawRect(left, top, left + cellWidth, top + cellHeight, cellPaint);
				if (colors[index] == selectedColor) {
					// The frame contrasts with the cell: black on light cells, white on dark ones.
					selectionPaint.setColor(Color.red(colors[index]) + Color.green(colors[index])
							+ Color.blue(colors[index]) > 384 ? Color.BLACK : Color.WHITE);
					// Moving the rectangle in by half the stroke keeps the whole frame inside its
					// cell.
					float inset = selectionPaint.getStrokeWidth() / 2;
					canvas.drawRect(left + inset, top + inset, left + cellWidth - inset, top + cellHeight - inset,
							selectionPaint);
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
				// Scales the position to a cell index, e.g. x = 100 on a 576 px view gives 100 *
				// 12 / 576 = 2.08, column 2.
				int column = (int) (event.getX() * COLUMNS / getWidth());
				int row = (int) (event.getY() * ROWS / getHeight());
				// Drops a lift beyond the right or bottom edge, where the index would be 12 or 6
				// and out of the array.
				if (column >= 0 && column < COLUMNS && row >= 0 && row < ROWS) {
					selectColor(colors[row * COLUMNS + column]);
					invalidate();
				}
			}
			// Consuming every event, the down as well, is what makes the view receive the later up
			// of the same touch.
			return true;
		}
	}
}

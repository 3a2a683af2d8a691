/*
 * Draws a temporary map marker: a red translucent square at a position plus a bold name label over
 * a signboard bitmap, on layer 999. One constructor makes a marker that stays; the other takes an
 * id and a duration in seconds, after which drawShape fades the marker over FADEOUT_TIME and then
 * removes it from the panel's shape controller. While a duration is set, each draw invalidates the
 * panel so the fade keeps animating. isOverShape always returns false, and isInside tests computed
 * bounds. For the detail view it offers a title of name and position, no menu actions and no
 * retriever.
 */
package ch.corridor5.opm.view.shapes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.subactivities.WebDataRetriever;
import ch.corridor5.opm.utilities.IconFactory;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

import com.actionbarsherlock.view.ActionMode;

import java.util.List;

public class IndicatorShape extends ShapeBase implements DescribableShape {


	private MapPosition position = null;

	private Paint redDotPaint = new Paint();
	private Paint labelPaint = new Paint();
	private Paint paint =  new Paint(Paint.FILTER_BITMAP_FLAG);
	
	/**
	 * Pixels added on each side of the label's text bounds for the background.
	 */
	private static final int BORDER = 2;
	/**
	 * Starting alpha of the square, out of 255.
	 */
	private static final int SHAPE_ALPHA = 108;
	/**
	 * Length of the fade in milliseconds.
	 */
	private static final long FADEOUT_TIME = 2000;
	/**
	 * Absolute time in ms when fading begins; 0 means the marker never fades.
	 */
	private long fadeOutStart = 0;

	/**
	 * Creates the shape at the given position.
	 * @param position position of the indicator
	 */
	public IndicatorShape(MapPosition position) {
		this.position = position;
		setLayer(999);

		redDotPaint.setStyle(Paint.Style.FILL);
		redDotPaint.setColor(Color.RED);
		redDotPaint.setAlpha(SHAPE_ALPHA);

		labelPaint.setColor(Color.BLACK);
		labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		labelPaint.setAlpha(255);
		labelPaint.setAntiAlias(true);	
		Typeface tnormal = Typeface.create("normal", Typeface.NORMAL);
		Typeface tbold = Typeface.create(tnormal, Typeface.BOLD);
		labelPaint.setTypeface(tbold);
	}
	
	public IndicatorShape(MapPosition position, String id, int duration) {
		super(id);
		this.position = position;
		// For duration 5 the fade starts 5000 ms after construction and ends 7000 ms after it.
		this.fadeOutStart = System.currentTimeMillis() + duration*1000;
		setLayer(999);

		redDotPaint.setStyle(Paint.Style.FILL);
		redDotPaint.setColor(Color.RED);
		redDotPaint.setAlpha(SHAPE_ALPHA);

		labelPaint.setColor(Color.BLACK);
		labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		labelPaint.setAlpha(255);
		labelPaint.setAntiAlias(true);	
		Typeface tnormal = Typeface.create("normal", Typeface.NORMAL);
		Typeface tbold = Typeface.create(tnormal, Typeface.BOLD);
		labelPaint.setTypeface(tbold);
	}

	/**
	 * @return Returns the position.
	 */
	public MapPosition getPosition() {
		return position;
	}

	@Override
	public void onMapChanged(SimpleMapPanel panel) {
		this.position.resetCoordinateSystem();
	}
	
	@Override
	public boolean isOverShape(SimpleMapPanel panel, MapPosition posision) {
		return false;
	}
	
	@Override
	public boolean isInside(SimpleMapPanel panel, MapArea area) {
		return area.isInside(getShapeBounds(panel)); 
	}
	

	private MapArea getShapeBounds(SimpleMapPanel panel) {
		// Map units per pixel along X, used to turn the pixel sizes below into map units.
		float meterPerPixel = (float)panel.getMapConfig().getCurrentMap().getMeterPerPixelX();

		// Half the square's side in pixels: scale 1 gives 10, while scale 4 falls below the floor
		// and is clamped to 7.
		float pinsize = Math.max(10/panel.getScale(),7);

		Rect nameRect = new Rect();
		labelPaint.getTextBounds(getName(), 0, getName().length(), nameRect);

		// The label extends right of the position and the square extends pinsize up and left of
		// it, both converted to map units.
		float maxX = nameRect.width() * meterPerPixel;
		float maxY = pinsize * meterPerPixel;
		float xc = -pinsize * meterPerPixel;
		float yc = -pinsize * meterPerPixel;


		Rect shapeBounds = new Rect((int)xc, (int)maxY, (int)maxX, (int)yc);

		// apply position
		shapeBounds.offset((int)position.getX(), (int)position.getY());

		MapPosition upperleft = new MapPosition(shapeBounds.left, shapeBounds.top);
		MapPosition lowerright = new MapPosition(shapeBounds.right, shapeBounds.bottom);
		MapArea shapeArea = new MapArea(upperleft, lowerright);
		return shapeArea;
	}

	@Override
	protected void drawShape(SimpleMapPanel panel, Canvas canvas) {
		// Back-buffer point, so drawing follows the canvas of the panel's back buffer.
		Point pinpoint = panel.getBackBufferPointForCoordinates(position);

		float pinsize = Math.max(10/panel.getScale(),7);

		// Text size is 16 scaled by the map DPI correction, and must be set before measuring the
		// text below.
		labelPaint.setTextSize(16f * Settings.mapDpiCorrection);
		String statName = getName();
		if(statName == null || statName.length() == 0) {
			statName = "";
		}
				
		Rect nameRect = new Rect();
		labelPaint.getTextBounds(statName, 0, statName.length(), nameRect);
		// Negative inset enlarges the box by BORDER on each side, so width and height each grow by
		// 4.
		nameRect.inset(-BORDER, -BORDER);
		
		// After fadeOutStart, alpha falls linearly over FADEOUT_TIME. For example, 1000 ms in, the
		// dot is 108*1000/2000=54 and the label 127. A fadeOutStart of 0 means no duration, so this
		// branch never runs.
		if(fadeOutStart > 0 && fadeOutStart < System.currentTimeMillis()) {
			// The square's alpha decides the end: once a frame has set it to 0, the next draw
			// removes the shape and paints it once more at zero alpha.
			int alpha = redDotPaint.getAlpha();
			if(alpha > 0) {
				alpha = (int) Math.max(0f, (float) SHAPE_ALPHA*(fadeOutStart + FADEOUT_TIME - System.currentTimeMillis())/(float) FADEOUT_TIME);
				redDotPaint.setAlpha(alpha);
				alpha = (int) Math.max(0f, 255f*(fadeOutStart + FADEOUT_TIME - System.currentTimeMillis())/(float) FADEOUT_TIME);
				labelPaint.setAlpha(alpha);
				paint.setAlpha(alpha);
			} else {
				panel.getShapeController().removeMapShape(this);
			}
		}
						
		Bitmap signBkg = IconFactory.getInstance().getIconForName("stations_bkg");
		// The background starts 2*pinsize right of the pin and runs from one label height above
		// the baseline to half a height below it, four pixels wider than the label box.
		canvas.drawBitmap(signBkg, new Rect(0, 0, signBkg.getWidth(), signBkg.getHeight()), new Rect((int)(pinpoint.x+2*pinsize), (int)pinpoint.y-nameRect.height(), (int)(pinpoint.x+nameRect.width()+4+2*pinsize), pinpoint.y+nameRect.height()/2), paint);
		
		// The text baseline sits at the pin's y, to the right of the square.
		canvas.drawText(statName, pinpoint.x+2*pinsize, pinpoint.y, labelPaint);
		// Square of side 2*pinsize centred on the pin.
		canvas.drawRect(pinpoint.x-pinsize, pinpoint.y-pinsize, pinpoint.x+pinsize, pinpoint.y+pinsize, redDotPaint);
		
		if(fadeOutStart > 0) {
			// Runs for every marker with a duration, also before fading begins, so the panel keeps
			// redrawing until the shape is removed.
			panel.invalidate();
		}
		
	}

	
	@Override
	public void prepareActionMode(ActionMode mode) {
		// Null is passed because getDetailTitle does not use the activity.
		mode.setTitle(getDetailTitle(null));
	}

	
	@Override
	public void registerMenuActions(List<MenuAction> actionList) {
		return;
	}


	@Override
	public String getDetailTitle(Activity mainActivity) {
		// A shape named "A" yields "A - " followed by the position's string form.
		StringBuilder title = new StringBuilder(getName()).append(" - ").append(position.toString());
		return title.toString();
	}

	@Override
	public String getDetailURL(Activity mainActivity) {
		return "file://dummy/";
	}

	@Override
	public WebDataRetriever getDetailRetriever(Activity mainActivity) {
		return null;
	}

}

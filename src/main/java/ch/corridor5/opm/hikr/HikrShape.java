/*
 * Draws a map marker icon at a map position, fading it in over its first draws and, when selected,
 * adding a text label with a background image to the right of the icon. drawShape lazily creates
 * the label paints that getShapeBounds later measures with, so bounds for a selected shape rely on
 * an earlier selected draw. Hit tests and area checks both go through getShapeBounds, whose box
 * widens to cover the label while selected. The action-mode and menu hooks build a title with a
 * GPS distance subtitle, an add-waypoint action and an intent that opens a web content view fed by
 * a retriever keyed on the attached object.
 */
package ch.corridor5.opm.hikr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.menu.AddWaypointMenuAction;
import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.menu.StartActivityMenuAction;
import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.subactivities.WebContentActivity;
import ch.corridor5.opm.subactivities.WebDataRetriever;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.IconFactory;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.SimpleMapPanel;
import ch.corridor5.opm.view.shapes.DescribableShape;
import ch.corridor5.opm.view.shapes.ShapeBase;

import com.actionbarsherlock.view.ActionMode;

import java.io.Serializable;
import java.util.List;

public class HikrShape extends ShapeBase implements DescribableShape {

	/**
	 * Pixels added on every side of the measured label bounds, which makes the label rectangle 4
	 * pixels wider than the text.
	 */
	private static final int BORDER = 2;
	/**
	 * Fade-in duration; with a target alpha of 255 the icon gains roughly one alpha step every 2
	 * ms.
	 */
	private static final long FADEIN_TIME = 500; // [ms]
	/**
	 * Final opacity of the fade-in; drawShape stops raising the alpha and requesting redraws once
	 * the paint reaches it.
	 */
	private static final int SHAPE_ALPHA = 255; //0xff;
	
	private String source = "";
	private MapPosition position = null;
	private Bitmap icon = null;
	/**
	 * Shared by the icon and the label background bitmap, so both fade in together; the filter
	 * flag smooths the bitmap when the canvas scales it.
	 */
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	// If selected ....
	private Paint textPaint = null;
	private Paint rectPaint = null;
	// For fade-in effect ....
	private long fadeInStart = 0;
	
	private Paint bkgTextPaint = null;

	/**
	 * Every constructor starts the paint at alpha 0, so the first draw begins the fade-in from
	 * fully transparent.
	 */
	public HikrShape(MapPosition pos) {
		super();
		position = pos;
		paint.setAlpha(0);
		setLayer(520);
	}
	
	public HikrShape(MapPosition pos, Bitmap icon) {
		super();
		position = pos;
		this.icon = icon;
		paint.setAlpha(0);
		setLayer(520);
	}
	
	public HikrShape(MapPosition pos, Bitmap icon, String id) {
		super(id);
		position = pos;
		this.icon = icon;
		paint.setAlpha(0);
		setLayer(520);
	}
	
	public HikrShape(MapPosition pos, String id) {
		super(id);
		position = pos;
		paint.setAlpha(0);
		setLayer(520);
	}
	
	public void setIcon(Bitmap bmp) {
		icon = bmp;
	}

	public Bitmap getIcon() {
		return icon;
	}
	
	public void setTransparent() {
		paint.setColorFilter(null);
	}

	/**
	 * True after setTransparent and false after clearTransparent, since the two only toggle
	 * whether the paint carries a color filter.
	 */
	public boolean isTransparent() {
		return paint.getColorFilter() == null;
	}

	public void clearTransparent() {
		paint.setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.DST_ATOP));
	}
	
	public String getSource() {
		return source;
	}

	public void setSource(String src) {
		source = src;
	}

	public void setPosition(MapPosition pos) {
		position = pos;
	}
	
	public MapPosition getPosition() {
		return position;
	}
	
	/**
	 * Visibility is judged on the anchor point alone; the icon's extent is not considered.
	 */
	@Override
	protected boolean isShapeVisible(SimpleMapPanel panel, MapArea mapArea) {
		return mapArea.isInside(position);
	}

	@Override
	public void onMapChanged(SimpleMapPanel panel) {
		position.resetCoordinateSystem();
	}
	
	/**
	 * Uses the same box as isInside, so while selected, positions over the label also count as
	 * over the shape.
	 */
	@Override
	public boolean isOverShape(SimpleMapPanel panel, MapPosition position) {
		return this.getShapeBounds(panel).isInside(position);
	}

	@Override
	public boolean isInside(SimpleMapPanel panel, MapArea area) {
		return area.isInside(getShapeBounds(panel));
	}

	/**
	 * Returns the marker's extent in map units by scaling its pixel size with the current map's
	 * meters per pixel.
	 */
	private MapArea getShapeBounds(SimpleMapPanel panel) {
		MapArea res = null;
		if(isSelected()) {
			// Determine bounds of label (h) and icon (v).
			float mpp = (float)(panel.getMapConfig().getCurrentMap().getMeterPerPixelX());
			String lbl = getName();
			// Same fallback as drawShape, so the measured text matches the drawn text.
			if((lbl == null) || (lbl.length()==0)) lbl = position.toString();
			Rect rect = new Rect();
			// textPaint is created only by drawShape on a selected draw, so this branch needs one
			// to have happened first.
			textPaint.getTextBounds(lbl, 0, lbl.length(), rect);
			// Both axes are scaled by the X meters per pixel; a 32x32 icon, a 60 px wide label and
			// 2 m/px give left -32, right 152 and top 64 map units.
			float right = (icon.getWidth()>>1)+rect.width();
			float top = (float)icon.getHeight();
			float left = -(icon.getWidth()>>1);
			float bottom = 0f;
			
			right *= mpp;
			top *= mpp;
			left *= mpp;
			bottom *= mpp;

			// Values are truncated to int before and after the offset by the anchor, so fractions
			// of a map unit are dropped.
			Rect tmpRect = new Rect((int)left, (int)top, (int)right, (int)bottom);
			tmpRect.offset((int)position.getX(), (int)position.getY());
			MapPosition lt =  new MapPosition(tmpRect.left, tmpRect.top);
			MapPosition rb =  new MapPosition(tmpRect.right, tmpRect.bottom);
			res = new MapArea(lt, rb);
		} else { 
			// Unselected box: half the icon width on each side of the anchor and the full icon
			// height along y, matching the icon drawn with its bottom centre on the point.
			double w = ((double)panel.getMapConfig().getCurrentMap().getMeterPerPixelX()) * icon.getWidth() / 2.0;
			double h = ((double)panel.getMapConfig().getCurrentMap().getMeterPerPixelY()) * icon.getHeight();
			
			MapPosition mp1 = new MapPosition(position);
			MapPosition mp2 = new MapPosition(position);
			mp1.add(w, 0.0);
			mp2.add(-w, h);
			res = new MapArea(mp1, mp2);
		}
		
		return res;
	}
	
	@Override
	protected void drawShape(SimpleMapPanel panel, Canvas canvas) {
		// Anchor in back-buffer pixels; the icon and label are laid out relative to it.
		Point ptnt = panel.getBackBufferPointForCoordinates(position);
		if(icon != null) {
			// Zero marks a fade not yet started; the first draw that has an icon records the start
			// time.
			if(fadeInStart == 0) { 
				fadeInStart = System.currentTimeMillis();
			}
			
			if(paint.getAlpha() < SHAPE_ALPHA) {
				// For example 250 ms after start gives 255 * 250 / 500 = 127.5, truncated to 127;
				// from 500 ms on it stays at 255. postInvalidate asks for another frame so the
				// fade continues without other redraw triggers.
				int a = (int)Math.min(SHAPE_ALPHA, (float)SHAPE_ALPHA * (float)(System.currentTimeMillis() - fadeInStart) / (float)FADEIN_TIME);
				paint.setAlpha(a);
				panel.postInvalidate();
			}
			
			// The icon is drawn with its bottom centre on the anchor point.
			int l = icon.getWidth()>>1;
			canvas.drawBitmap(icon, ptnt.x-l, ptnt.y-icon.getHeight(), paint);

			if(isSelected()) {
				// The label paints are created once, on the first selected draw, and reused
				// afterwards; getShapeBounds also measures with textPaint.
				if(textPaint == null) {
					textPaint = new Paint();
					textPaint.setColor(0xffffffff);
					textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			    	textPaint.setAlpha(220);
			    	textPaint.setAntiAlias(true);
					Typeface font = Typeface.create(Typeface.create("normal", Typeface.NORMAL), Typeface.BOLD);
					textPaint.setTypeface(font);

					bkgTextPaint = new Paint();
					bkgTextPaint.setColor(0xff000000);
					bkgTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					bkgTextPaint.setAlpha(180);
					bkgTextPaint.setAntiAlias(true);
					font = Typeface.create(Typeface.create("normal", Typeface.NORMAL), Typeface.BOLD);
					bkgTextPaint.setTypeface(font);

					rectPaint = new Paint();
					rectPaint.setColor(Settings.BGRND_SHAPETEXTSELECTION);
					rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					rectPaint.setAlpha(220);
				}
				
				// Label font size = half the scaled icon height
				textPaint.setTextSize(icon.getScaledHeight(canvas)*0.5f);
				bkgTextPaint.setTextSize(icon.getScaledHeight(canvas)*0.5f);
				String lbl = getName();
				if((lbl == null) || (lbl.length()==0)) lbl = position.toString();
				Rect rect = new Rect();
				// The text bounds are moved to the icon's right edge at the icon's top and grown
				// by BORDER on each side.
				textPaint.getTextBounds(lbl, 0, lbl.length(), rect);
				rect.offset(ptnt.x+l, ptnt.y-icon.getHeight());
				rect.inset(-BORDER, -BORDER);
				
				Bitmap bmp2 = IconFactory.getInstance().getIconForName("hikr_bkg");
				Rect src = new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight());
				// The background image is stretched from the icon's right edge over the bordered
				// label width plus 4 pixels and the icon's full height, drawn with the fading
				// paint.
				Rect dest = new Rect(ptnt.x+l, ptnt.y-icon.getHeight(), ptnt.x+l+rect.width()+4, ptnt.y);
				canvas.drawBitmap(bmp2, src, dest, paint);
				// The black copy sits 2 px right of and below the white one, giving a shadow; both
				// baselines lie a few pixels below the icon's vertical middle.
				canvas.drawText(lbl, ptnt.x+l+3, ptnt.y-(icon.getHeight()>>1)+6, bkgTextPaint);
				canvas.drawText(lbl, ptnt.x+l+1, ptnt.y-(icon.getHeight()>>1)+4, textPaint);
			}
		}
	}

	@Override
	public void prepareActionMode(ActionMode mode) {
		mode.setTitle(getName());
		// The subtitle needs a current GPS fix; without one it is set to an empty string.
		MapPosition gpsPos = OutdoorAtlasApp.getMainActivity().getPanelController().getCurrentGPSPosition();
		if(gpsPos != null) {
			double dist = MapPosition.distance(gpsPos, getPosition());
			double bearing = MapPosition.bearing(gpsPos, getPosition());
			// The distance is divided by 1000 before unit conversion, and the bearing goes through
			// toDegrees for the compass text, so it is in radians here.
			String subtitle = String.format("%s %,1.3f %s %s %,3.0f%s %s",
					OutdoorAtlasApp.getContext().getString(R.string.wpdistance),
					HelperFunctions.getDistance(dist/1000),
		            HelperFunctions.getDistanceUnit(),
		            OutdoorAtlasApp.getContext().getString(R.string.wpbearing),
		            HelperFunctions.getBearing(bearing),
		            HelperFunctions.getBearingUnit(),
		            HelperFunctions.getHeadingAsString((float)java.lang.Math.toDegrees(bearing)));
			mode.setSubtitle(subtitle);
		} else {
			mode.setSubtitle("");
		}
	}

	@Override
  	public void registerMenuActions(List<MenuAction> menuAction) {
		String link = "";
		// An absent link becomes an empty string for the waypoint action.
		if(getLink() != null) link = getLink().toString();
		menuAction.add(new AddWaypointMenuAction(OutdoorAtlasApp.getMainActivity(), position, getName(), getComment(), link, "\u00A9 hikr.org"));

		Intent intent = new Intent(OutdoorAtlasApp.getContext(), WebContentActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		// Started from the application context rather than an activity, which Android only allows
		// with FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("webcontent.title", getDetailTitle(OutdoorAtlasApp.getMainActivity()));
		// The retriever is cast to Serializable so it can travel as an intent extra alongside the
		// title and icon.
		intent.putExtra("webcontent.retriever", (Serializable)getDetailRetriever(OutdoorAtlasApp.getMainActivity())); 
		intent.putExtra("webcontent.icon", ((BitmapDrawable)getShapeIconForMenu()).getBitmap()); 
		menuAction.add(new StartActivityMenuAction(OutdoorAtlasApp.getMainActivity(), intent));
  	}	
	
	@Override
	public String getDetailTitle(Activity activity) {
		return getName();
	}
	
	@Override
	public String getDetailURL(Activity activity) {
		return "file://dummy/";
	}

	@Override
	public WebDataRetriever getDetailRetriever(Activity activity) {
		// The attached object is expected to be a Long, used as the detail retriever's key.
		return new HikrDetailRetriever((Long)getAttachedObject());
	}

}

/*
 * Draws one Wikipedia entry as a map marker: an icon whose bottom centre sits on a map position
 * and fades in over 500 ms, plus a name box to its right while the shape is selected. It also
 * gives map-unit bounds for hit tests and puts distance and bearing from the current GPS fix into
 * the action mode. Its menu offers two actions, saving the entry as a waypoint or opening the
 * article's mobile page. drawShape creates the text paints on the first draw while selected, and
 * their presence also decides which bounds getShapeBounds returns.
 */
package ch.corridor5.opm.wikipedia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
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
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.SimpleMapPanel;
import ch.corridor5.opm.view.shapes.DescribableShape;
import ch.corridor5.opm.view.shapes.ShapeBase;

import com.actionbarsherlock.view.ActionMode;

import java.util.List;

public class ShapeWikipedia extends ShapeBase implements DescribableShape {
	private static final int SHAPE_ALPHA = 255;
	/**
	 * Length of the fade-in in milliseconds. drawShape scales the alpha from 0 up to SHAPE_ALPHA
	 * over this time.
	 */
	private static final long FADEIN_TIME = 500;
	private static final int BORDER = 2;

	private String source = "";
	private MapPosition position = null;
	private Bitmap icon = null;
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Paint textPaint = null;
	private Paint rectPaint = null;
	private long fadeInStart = 0;
	private Paint bkgTextPaint = null;

	public ShapeWikipedia(MapPosition pos) {
		this.position = pos;
		// Equals 0 while SHAPE_ALPHA is 255, so the icon starts invisible and drawShape fades it
		// in.
		paint.setAlpha(SHAPE_ALPHA - 255);
		setLayer(500);
	}

	public ShapeWikipedia(MapPosition pos, Bitmap icon) {
		this.position = pos;
		this.icon = icon;
		paint.setAlpha(SHAPE_ALPHA - 255);
        setLayer(500);
	}

	public ShapeWikipedia(MapPosition pos, Bitmap icon, String id) {
		super(id);
		this.position = pos;
		this.icon = icon;
		paint.setAlpha(SHAPE_ALPHA - 255);
        setLayer(500);
	}

	public ShapeWikipedia(MapPosition pos, String id) {
		super(id);
		this.position = pos;
		paint.setAlpha(SHAPE_ALPHA - 255);
        setLayer(500);
	}

	public void setIcon(Bitmap bmp) {
		this.icon = bmp;
	}

	public Bitmap getIcon() {
		return this.icon;
	}

	public void setTransparent() {
		paint.setColorFilter(null);
	}

	public boolean isTransparent() {
		// True exactly when setTransparent was the last of the two filter setters called, or when
		// neither has been called.
		return paint.getColorFilter() == null;
	}

	public void clearTransparent() {
		// With DST_ATOP, the white source colour shows only where the bitmap has pixels, so the
		// icon's shape is drawn in white.
		paint.setColorFilter(new PorterDuffColorFilter(0xffffffff,
				PorterDuff.Mode.DST_ATOP));
	}

	public String getSource() {
		return source;
	}

	public void setSource(String src) {
		this.source = src;
	}

	public void setPosition(MapPosition pos) {
		position = pos;
	}

	public MapPosition getPosition() {
		return position;
	}

	@Override
	protected boolean isShapeVisible(SimpleMapPanel panel, MapArea area) {
		// Visibility tests only the anchor point, so an icon whose anchor is just outside the area
		// is skipped even if part of it would show.
		return area.isInside(position);
	}

	@Override
	public void onMapChanged(SimpleMapPanel panel) {
		// Lets the position recompute its map coordinates for the new map, so drawing and bounds
		// use the new map's system.
		position.resetCoordinateSystem();
	}

	@Override
	public boolean isOverShape(SimpleMapPanel panel, MapPosition otherPosition) {
		return this.getShapeBounds(panel).isInside(otherPosition);
	}

	@Override
	public boolean isInside(SimpleMapPanel panel, MapArea otherArea) {
		return otherArea.isInside(this.getShapeBounds(panel));
	}

	private MapArea getShapeBounds(SimpleMapPanel panel) {
		MapArea area;
		// Requires a non-null icon. The selected branch also needs textPaint, which drawShape
		// creates only on its first draw while selected; until then the unselected bounds are
		// used. The meter-per-pixel value keeps its fraction here, so 2.7 stays 2.7.
		if (this.isSelected() && textPaint != null) {
			// Selected: icon plus the text box to its right
			float meterPerPixel = (float) (panel.getMapConfig().getCurrentMap()
					.getMeterPerPixelX());
			String text = getName();
			if (text == null || text.length() == 0) {
				// Uses the same fallback as drawShape, so the measured text matches the drawn
				// text.
				text = position.toString();
			}
			Rect bounds = new Rect();
			textPaint.getTextBounds(text, 0, text.length(), bounds);
			// The offsets are in pixels around the anchor: half the icon to the left, and half the
			// icon plus the text width to the right.
			float right = (icon.getWidth() >> 1) + bounds.width();
			float top = icon.getHeight();
			float left = -(icon.getWidth() >> 1);
			float bottom = 0;
			// Pixel offsets become map units here. Example: with 2.7 m per pixel and a 32-pixel
			// icon, left is -16 px, which gives -43 (43.2 truncated).
			Rect r = new Rect((int) (left * meterPerPixel),
					(int) (top * meterPerPixel), (int) (right * meterPerPixel),
					(int) (bottom * meterPerPixel));
			// Moves the box from offsets around zero to the shape's map coordinates, truncated to
			// whole map units.
			r.offset((int) position.getX(), (int) position.getY());
			MapPosition upperLeft = new MapPosition(r.left, r.top);
			MapPosition lowerRight = new MapPosition(r.right, r.bottom);
			area = new MapArea(upperLeft, lowerRight);
		} else {
			// Half the icon width in map units, for example 2.0 * 32 / 2 = 32. The height uses the
			// Y scale and the whole icon height, because the icon stands entirely above its
			// anchor.
			double width = panel.getMapConfig().getCurrentMap()
					.getMeterPerPixelX()
					* icon.getWidth() / 2;
			double height = panel.getMapConfig().getCurrentMap()
					.getMeterPerPixelY()
					* icon.getHeight();
			// Both corners are copies, so add() does not move the shape's own position.
			MapPosition upperLeft = new MapPosition(position);
			MapPosition lowerRight = new MapPosition(position);
			upperLeft.add(width, 0);
			lowerRight.add(-width, height);
			area = new MapArea(upperLeft, lowerRight);
		}
		return area;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void drawShape(SimpleMapPanel panel, Canvas canvas) {
		Point point = panel.getBackBufferPointForCoordinates(position);
		if (icon != null) {
			// Stamped on the first draw that has an icon, not at construction, so the fade starts
			// when the icon first appears.
			if (fadeInStart == 0) {
				fadeInStart = System.currentTimeMillis();
			}
			if (paint.getAlpha() < SHAPE_ALPHA) {
				// Example: 250 ms after fadeInStart, alpha = 255 * 250 / 500 = 127. From 500 ms
				// on, min caps it at 255, which ends this branch.
				int alpha = (int) Math.min((float) SHAPE_ALPHA, (float) SHAPE_ALPHA
						* (System.currentTimeMillis() - fadeInStart)
						/ (float) FADEIN_TIME);
				paint.setAlpha(alpha);
				// Asks for another frame while fading, so the animation continues without outside
				// redraws.
				panel.postInvalidate();
			}
			// Draw icon
            int radius = icon.getWidth() >> 1;
            // The bitmap's bottom centre sits on the screen point of the position.
            canvas.drawBitmap(icon, point.x - radius, point.y - icon.getHeight(), paint);

			// TextBox and text
			if (isSelected()) {
				// Created once, on the first selected draw. This is also what makes getShapeBounds
				// switch to the wider selected bounds.
				if (textPaint == null) {
					textPaint = new Paint();
					textPaint.setColor(Color.WHITE);
					textPaint.setStyle(Style.FILL_AND_STROKE);
					textPaint.setAlpha(220);
					textPaint.setAntiAlias(true);
					Typeface tf = Typeface.create("normal", Typeface.NORMAL);
					tf = Typeface.create(tf, Typeface.BOLD);
					textPaint.setTypeface(tf);
					
			        bkgTextPaint = new Paint();
			        bkgTextPaint.setColor(Color.BLACK);
			        bkgTextPaint.setStyle(Style.FILL_AND_STROKE);
			        bkgTextPaint.setAlpha(180);
			        bkgTextPaint.setAntiAlias(true);
			        tf = Typeface.create("normal", Typeface.NORMAL);
			        tf = Typeface.create(tf, Typeface.BOLD);
					bkgTextPaint.setTypeface(tf);

					rectPaint = new Paint();
					rectPaint.setColor(Settings.BGRND_SHAPETEXTSELECTION);
					rectPaint.setStyle(Style.FILL_AND_STROKE);
					rectPaint.setAlpha(220);
				}

				// Draw text box
				textPaint.setTextSize(icon.getScaledHeight(canvas) * 0.5f);
				bkgTextPaint.setTextSize(icon.getScaledHeight(canvas) * 0.5f);
				String text = getName();
				if (text == null || text.length() == 0) {
					text = position.toString();
				}
				Rect r = new Rect();
				textPaint.getTextBounds(text, 0, text.length(), r);

                // r comes from getTextBounds relative to the baseline. Here it is moved beside the
                // icon and grown by BORDER on every side, so its width gains 4 px.
                r.offset(point.x + radius, point.y - icon.getHeight());
                r.inset(-BORDER, -BORDER);
                Bitmap rect = IconFactory.getInstance().getIconForName("weather_bkg");
                Rect src = new Rect(0, 0, rect.getWidth(), rect.getHeight());
                // The background is stretched from the icon's right edge to r's width plus 4 px.
                Rect dst = new Rect(point.x + radius, point.y - icon.getWidth(), point.x + radius + r.width() + 4, point.y - icon.getWidth() + icon.getHeight());
                canvas.drawBitmap(rect, src, dst, paint);

                // The black copy is drawn 2 px right and 2 px lower than the white text drawn
                // next, which gives a drop shadow.
                canvas.drawText(text, point.x + radius + 2, point.y - (icon.getHeight() >> 1) + 4, bkgTextPaint);
                canvas.drawText(text, point.x + radius, point.y - (icon.getHeight() >> 1) + 2, textPaint);
			}
		}
	}

	@Override
	public void prepareActionMode(ActionMode actionMode) {
		actionMode.setTitle(this.getName());
        // Without a GPS fix the subtitle is cleared instead of keeping stale text.
        MapPosition currentPos=OutdoorAtlasApp.getMainActivity().getPanelController().getCurrentGPSPosition();
        if (currentPos!=null) {
        	double distance = MapPosition.distance(currentPos, getPosition());
        	double bearing = MapPosition.bearing(currentPos, getPosition());
        	// The distance is divided by 1000 before HelperFunctions converts it, and is shown
        	// with three decimals. The bearing goes raw to getBearing, but is turned into degrees
        	// for the compass-point text.
        	String title=String.format("%s %,1.3f %s %s %,3.0f%s %s", 
        			OutdoorAtlasApp.getContext().getString(R.string.wpdistance), 
        			HelperFunctions.getDistance(distance/1000.0),
        			HelperFunctions.getDistanceUnit(),
        			OutdoorAtlasApp.getContext().getString(R.string.wpbearing), 
        			HelperFunctions.getBearing(bearing),
        			HelperFunctions.getBearingUnit(),
        		    HelperFunctions.getHeadingAsString((float) Math.toDegrees(bearing)));
        	actionMode.setSubtitle(title);
        } else {
        	actionMode.setSubtitle("");
        }
	}

	@Override
	public void registerMenuActions(List<MenuAction> menuActionList) {
        String link="";
        if (this.getLink()!=null) link=this.getLink().toString();
        // A null link becomes an empty string, so the waypoint action always gets a non-null link.
        menuActionList.add(new AddWaypointMenuAction(OutdoorAtlasApp.getMainActivity(), position, this.getName(), this.getComment(), link, "\u00A9 wikipedia.org"));
        Intent detailIntent=new Intent(OutdoorAtlasApp.getContext(), WebContentActivity.class);
        detailIntent.setAction(Intent.ACTION_MAIN);
        // The intent is started from the application context rather than an Activity, and Android
        // requires NEW_TASK for that.
        detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        detailIntent.putExtra("webcontent.title", this.getDetailTitle(OutdoorAtlasApp.getMainActivity()));
        detailIntent.putExtra("webcontent.url", this.getDetailURL(OutdoorAtlasApp.getMainActivity()));
        detailIntent.putExtra("webcontent.icon", ((BitmapDrawable)this.getShapeIconForMenu()).getBitmap());
        menuActionList.add(new StartActivityMenuAction(OutdoorAtlasApp.getMainActivity(), detailIntent));
	}

    @Override
    public String getDetailTitle(Activity activity) {
    	return this.getName();
    }

    @Override
    public String getDetailURL(Activity activity) {
		String url=null;
		try {
		    String url1=this.getLink().toString().substring(0, this.getLink().toString().indexOf("wikipedia.org"));
			String url2=this.getLink().toString().substring(this.getLink().toString().indexOf("wikipedia.org"));
			url = url1+"m."+url2;
		} catch (Exception e) {
			Log.i(this, "Error delivering content:", e);
			url=null;
		}
		return url;
    }
    
    @Override
    public WebDataRetriever getDetailRetriever(Activity activity) {
    	// Returns no retriever, so only the URL from getDetailURL describes the detail content.
    	return null;
    }
}

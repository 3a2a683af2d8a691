/*
 * Marks a single map position with a bitmap drawn centered on it, optionally with a colour filter
 * that gives the bitmap an opaque white background. When the shape is selected, drawShape frames
 * the icon and draws the name, or the position text if the name is empty, in a boxed label to the
 * lower right. It creates the label paints the first time it does this. Once those paints exist,
 * getShapeBounds widens the bounds to take in the label, so isOverShape and isInside depend on a
 * selected draw having happened first.
 */
package ch.corridor5.opm.view.shapes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;

import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.utilities.IconFactory;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

import java.util.List;

public class ShapeIcon extends ShapeBase {

	private String source = "";
	private MapPosition position = null;
	private Bitmap icon = null;
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Paint textPaint = null;
	private Paint rectPaint = null;
	private Paint borderPaint = null;
	private Rect textBounds = new Rect();
	
	public ShapeIcon(MapPosition pos) {
		this.position = pos;
		setLayer(560);
	}

	public ShapeIcon(MapPosition pos, Bitmap icon) {
		this.position = pos;
		this.icon = icon;
		setLayer(560);
	}
	public ShapeIcon(MapPosition pos, Bitmap icon, String id) {
		super(id);
		this.position = pos;
		this.icon = icon;
		setLayer(560);
	}

	public ShapeIcon(MapPosition pos, String id) {
		super(id);
		this.position = pos;
		setLayer(560);
	}

    public ShapeIcon(DbObject dbObject) throws DbObjectException {
        this.id = Long.toString(dbObject.getId());
        setAttachedObject(dbObject);

        setName(dbObject.getName());
        setComment(dbObject.getAttributeValue(DbObject.Attribute.Comment, getComment()));
        setLink(dbObject.getAttributeValue(DbObject.Attribute.Link, getLink()));

        setShapeVisible(Boolean.parseBoolean(
            dbObject.getAttributeValue(DbObject.Attribute.IsVisible, true)));

        // The stored IconId selects the bitmap, defaulting to "waypoint".
        String iconId = dbObject.getAttributeValue(DbObject.Attribute.IconId, "waypoint");
        icon = IconFactory.getInstance().getIconForName(iconId);

        boolean isTransparentBG = Boolean.parseBoolean(
                dbObject.getAttributeValue(DbObject.Attribute.IconIsTranparentBG, false));
            if (isTransparentBG) {
            setTransparent();
        }
        else {
            clearTransparent();
        }

        // Only the first stored point is used; an empty list leaves the position null.
        List<MapPosition> points = dbObject.getPoints();
        if (points.size() > 0) {
            this.position = points.get(0);
        }
        setLayer(560);
    }

	public void setIcon(Bitmap bmp) {
		this.icon = bmp;
	}
	
	public Bitmap getIcon() {
		return this.icon;
	}
	
	/**
	 * Transparency is the absence of a colour filter: with none, the bitmap's own alpha is kept,
	 * which is what isTransparent tests.
	 */
	public void setTransparent() {
		paint.setColorFilter(null);
	}
	
	public boolean isTransparent() {
		return paint.getColorFilter() == null;
	}
	
	public void clearTransparent() {
		// DST_ATOP with opaque white keeps the bitmap's colours where it is opaque and fills its
		// transparent pixels with white, giving the icon a solid background.
		paint.setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.DST_ATOP));
	}
	
	public String getSource() {
		return this.source;
	}
	public void setSource(String src) {
		this.source = src;
	}
	
	public void setPosition(MapPosition pos) {
		this.position = pos;
	}
	
	public MapPosition getPosition() {
		return this.position;
	}
	
	@Override
	protected boolean isShapeVisible(SimpleMapPanel context, MapArea area) {
		// Only the center is tested against the drawn area, so an icon whose center lies just
		// outside is not drawn even if its edge would show.
		return area.isInside(this.position);
	}

	@Override
	public boolean isOverShape(SimpleMapPanel context, MapPosition position) {
		return getShapeBounds(context).isInside(position);
	}

	@Override
	public boolean isInside(SimpleMapPanel context, MapArea area) {
		final MapArea self = getShapeBounds(context);
		// Counts as inside when the query area holds the bounds or overlaps them, as decided by
		// MapArea's isInside and intersects.
		return self.isInside(area) || self.intersects(area);
	}
	
	private MapArea getShapeBounds(SimpleMapPanel context) {
		MapArea retVal;
		MapPosition pos1;
		MapPosition pos2;

		// textPaint is created only by the first selected draw, so until then a selected icon
		// still gets the plain icon bounds.
		if (isSelected() && textPaint != null) {
			// selected icons also cover the name label
			float mapLines = (float)context.getMapConfig().getCurrentMap().getMeterPerPixelX();
			String name = getName();
			if (name == null || name.length() == 0) {
				name = this.position.toString();
			}
			
			Rect rect = new Rect();
			textPaint.getTextBounds(name, 0, name.length(), rect);
			
			// Pixel sizes become map units through meters per pixel on X for both axes; the box
			// reaches half the icon left and down, and the label width or height plus half the
			// icon right and up.
			double left   = -(int)((icon.getWidth()  >> 1) * mapLines) + this.position.getX();
			double bottom = -(int)((icon.getHeight() >> 1) * mapLines) + this.position.getY();
			double right  = (rect.width()  + (icon.getWidth()  >> 1)) * mapLines + this.position.getX();
			double top    = (int)((rect.height() + (icon.getHeight() >> 1)) * mapLines) + this.position.getY();
			pos1 = new MapPosition(left, top);
			pos2 = new MapPosition(right, bottom);
			
			retVal = new MapArea(pos1, pos2);
		}
		else {
			// Half the icon size in map units on each side of the center; a 32 pixel wide icon at
			// 2 meters per pixel reaches 32 to either side.
			double width =  context.getMapConfig().getCurrentMap().getMeterPerPixelX() * icon.getWidth() / 2;
			double height = context.getMapConfig().getCurrentMap().getMeterPerPixelY() * icon.getHeight() / 2;
			
			pos1 = new MapPosition(this.position);
			pos2 = new MapPosition(this.position);
			
			pos1.add(width, height);
			pos2.add(-width, -height);
			
			retVal = new MapArea(pos1, pos2);
		}
		return retVal;
	}
	
	@Override
	protected void drawShape(SimpleMapPanel context, Canvas canvas) {
		Point point = context.getBackBufferPointForCoordinates(this.position);

        if ( icon != null ) {
	        // Offsets of half the icon size center the bitmap on the back-buffer point; a null
	        // icon draws nothing, not even the label.
	        canvas.drawBitmap(icon, 
	                    point.x - (icon.getWidth() / 2), // left 
	                    point.y - (icon.getHeight() / 2), // top
	                    paint);
	        
	        if ( isSelected() ) {
	            // mark it
	            canvas.drawRect(point.x - (icon.getWidth() / 2),
	                    point.y - (icon.getHeight() / 2), 
	                    point.x + (icon.getWidth() / 2), 
	                    point.y + (icon.getHeight() / 2), 
	                    getSelectedPaint());
	            
	            // The label paints are built once and reused; their existence also switches
	            // getShapeBounds to the label-sized bounds.
	            if (textPaint == null) {
		            textPaint = new Paint();
		            textPaint.setColor(0xff000000);
		            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		            textPaint.setAlpha(255);
		            textPaint.setAntiAlias(true);
		            Typeface font = Typeface.create("normal", Typeface.NORMAL);
		            Typeface bold = Typeface.create(font, Typeface.BOLD);
		            textPaint.setTypeface(bold);
		            textPaint.setTextSize(TEXTSIZE_BIG);

		            rectPaint = new Paint();
		            rectPaint.setColor(Settings.BGRND_SHAPETEXTSELECTION);
		            rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		            rectPaint.setAlpha(220);

		            borderPaint = new Paint();
		            borderPaint.setColor(0xff444444);
		            borderPaint.setStyle(Paint.Style.STROKE);
		            borderPaint.setAlpha(255);
		            borderPaint.setAntiAlias(true);
	            }

	            String name = getName();
				if (name == null || name.length() == 0) {
					name = this.position.toString();
				}
	            // getTextBounds measures from the baseline, so top is negative; inset(-10, -8)
	            // pads 10 pixels left and right and 8 above and below, turning (0, -15, 60, 4)
	            // into (-10, -23, 70, 12), a box 70 wide and 23 tall.
	            textPaint.getTextBounds(name, 0, name.length(), textBounds);
	            textBounds.inset(-10, -8);
	            // The label box starts 4 pixels right of and below the icon center.
	            int left = point.x + 4;
	            int top  = point.y + 4;
	            
	            // draw the shadow
	            textPaint.setAlpha(80);
	            canvas.drawRect(left + 3, top + 4, 
	                    left + textBounds.right  + 3 , 
	                    top  - textBounds.top + 4, 
                        textPaint);
	            
	            // draw background
	            canvas.drawRect(left, top, 
	            		left + textBounds.right , 
	            		top  - textBounds.top, 
	            		rectPaint);
	            
	            canvas.drawRect(left, top, 
	            		left + textBounds.right , 
	            		top  - textBounds.top, 
	            		borderPaint);
	            
	            // draw text
	            textPaint.setAlpha(220);
	            // The text is drawn twice, white shifted one pixel right and down, then black on
	            // top; setColor replaces the alpha as well, and ending on black restores the
	            // paint's starting colour for the next draw.
	            textPaint.setColor(0xffffffff);
	            canvas.drawText(name, 
	            		left + 5, 
	                    top + TEXTSIZE_BIG + 1, 
	                    textPaint);

	            textPaint.setColor(0xff000000);
	            canvas.drawText(name, 
	                    left + 4, 
	                    top + TEXTSIZE_BIG, 
	                    textPaint);
	        }
        }
	}

	@Override
	public void onMapChanged(SimpleMapPanel context) {
		// Resets the position's coordinate system on a map change, skipping a null position.
		if ( this.position != null )
			this.position.resetCoordinateSystem();
	}
}

/*
 * Draws a text label with an optional filled background box, positioned either at a screen pixel
 * point or at a map position. The stroke Paint serves as the text Paint and carries typeface, size
 * and text color, while the fill Paint colors the box. Pixel-positioned labels go through
 * isOverShape(Point), isInside(Rect) and drawShapes. Map-positioned ones go through
 * isOverShape(MapPosition), isInside(MapArea) and drawShape, which centers the text on the
 * back-buffer point of the position. setPosition and setPoint each clear the other field, so a
 * label must be used through the methods that match the position it holds.
 */
package ch.corridor5.opm.view.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObject.Attribute;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

import java.util.List;

public class ShapeText extends ShapeFilled implements ScreenOrientedShape {
	public final static int FONT_NORMAL = 0;
	public final static int FONT_SERIF = 1;
	public final static int FONT_SANSSERIF = 2;
	public final static int FONT_MONOSPACE = 3;

	public final static int STYLE_NORMAL = 0;
	public final static int STYLE_BOLD = 1;
	public final static int STYLE_ITALIC = 2;
	public final static int STYLE_BOLDITALIC = 3;

	/**
	 * This many pixels of padding go around the measured text bounds in drawing and in every hit
	 * test.
	 */
	public final static int BORDER = 2;

	// the text of the annotation
	private String text = "";
	// the position of the text, either in screen pixels or in map coordinates
	private Point positionPixel = null;
	private MapPosition positionMeter = null;

	/**
	 * These codes are kept separately because the Paint's typeface cannot report which code
	 * produced it; setFont re-applies fontStyle from here.
	 */
	private int fontType = FONT_NORMAL;
	private int fontStyle = STYLE_NORMAL;

	/*************************************************************************************************
	 * Constructors
	 ************************************************************************************************/

	public ShapeText(int x, int y) {
		// The text size is not set, so the Paint's default size applies until setFontSize is
		// called.
		this.positionPixel = new Point(x, y);
		this.setStrokeWidth(1);
		setLayer(350);
	}

	public ShapeText(int x, int y, String id) {
		super(id);
		this.positionPixel = new Point(x, y);
		this.setStrokeWidth(1);
		setLayer(350);
	}

	public ShapeText(String pText, int x, int y) {
		this.text = pText;
		this.positionPixel = new Point(x, y);
		this.setStrokeWidth(1);
		setLayer(350);
	}

	public ShapeText(String pText, int x, int y, String id) {
		super(id);
		this.text = pText;
		this.positionPixel = new Point(x, y);
		this.setStrokeWidth(1);
		setLayer(350);
	}

	public ShapeText(MapPosition position) {
		this.positionMeter = new MapPosition(position);
		this.setStrokeWidth(1);
		setLayer(350);
	}

	public ShapeText(MapPosition position, String id) {
		super(id);
		this.positionMeter = new MapPosition(position);
		this.setStrokeWidth(1);
		setLayer(350);
	}

	public ShapeText(String pText, MapPosition position) {
		this.text = pText;
		this.positionMeter = new MapPosition(position);
		this.setStrokeWidth(1);
		setLayer(350);
	}

	public ShapeText(String pText, MapPosition position, String id) {
		super(id);
		this.text = pText;
		this.positionMeter = new MapPosition(position);
		this.setStrokeWidth(1);
		setLayer(350);
	}

	public ShapeText(DbObject pDbObject) throws DbObjectException {
		this.id = Long.toString(pDbObject.getId());
		this.setAttachedObject(pDbObject);
		this.setName(pDbObject.getName());
		this.setComment(pDbObject.getAttributeValue(Attribute.Comment, this.getComment()));
		this.setLink(pDbObject.getAttributeValue(Attribute.Link, this.getLink()));
		this.setShapeVisible(Boolean.parseBoolean(pDbObject.getAttributeValue(Attribute.IsVisible, true)));
		this.setText(pDbObject.getAttributeValue(Attribute.Text, this.text));
		// setFont must run before setFontStyle. setFont builds a new typeface from a family name,
		// so calling it afterwards would discard the style just applied.
		this.setFont(Integer.parseInt(pDbObject.getAttributeValue(Attribute.FontFamily, this.fontType)));
		this.setFontSize(Float.parseFloat(pDbObject.getAttributeValue(Attribute.FontSize, this.getStrokeAttributes().getTextSize())));
		this.setFontStyle(Integer.parseInt(pDbObject.getAttributeValue(Attribute.FontStyle, this.fontStyle)));
		this.setFillColor(Integer.parseInt(pDbObject.getAttributeValue(Attribute.FillColor, this.getFillColor())));
		this.setStrokeColor(Integer.parseInt(pDbObject.getAttributeValue(Attribute.LineColor, this.getStrokeColor())));
		this.setStrokeTransparency(Integer.parseInt(pDbObject.getAttributeValue(Attribute.LineTransparency, Settings.shapeOpacity)));
		// A true transparent-background flag gives the box alpha 0; otherwise it takes the
		// configured shape opacity.
		if (Boolean.parseBoolean(pDbObject.getAttributeValue(Attribute.IconIsTranparentBG, false))) {
			this.setFillTransparency(0);
		} else {
			this.setFillTransparency(Settings.shapeOpacity);
		}
		List<MapPosition> points = pDbObject.getPoints();
		// With no stored points, neither position field is set.
		if (points != null && points.size() > 0) {
			this.positionMeter = points.get(0);
		}
		setLayer(350);
	}

	/*************************************************************************************************
	 * Getters and Setters for this class
	 ************************************************************************************************/
	public String getText() {
		return this.text;
	}

	public void setText(String pText) {
		this.text = pText;
	}

	public MapPosition getPosition() {
		return this.positionMeter;
	}

	public void setPosition(MapPosition pPosition) {
		// The position is copied, so later changes to the caller's object do not move the label.
		this.positionMeter = new MapPosition(pPosition);
		this.positionPixel = null;
	}

	public Point getPoint() {
		return positionPixel;
	}

	public void setPoint(Point pPoint) {
		this.positionPixel = pPoint;
		this.positionMeter = null;
	}

	/*************************************************************************************************
	 * Methods for this class
	 ************************************************************************************************/
	@Override
	public boolean isOverShape(SimpleMapPanel mapPanel, MapPosition worldPosition) {
		Rect textRect = new Rect();
		this.getStrokeAttributes().getTextBounds(this.text, 0, this.text.length(), textRect);
		Point p = mapPanel.getBackBufferPointForCoordinates(positionMeter);
		// The box is centered on the converted point: the text start is shifted left by half its
		// width, so 40 px of text at x 100 starts at 80 and the box's left edge sits at 78.
		p.offset(-textRect.width() / 2, textRect.height() / 2);
		textRect.left = p.x - BORDER;
		textRect.top = -textRect.bottom + p.y - BORDER;
		textRect.right = textRect.right + p.x + BORDER;
		textRect.bottom = p.y + BORDER;

		// The probe position goes through the same map-to-back-buffer conversion, so both sides
		// are compared in pixels.
		p = mapPanel.getBackBufferPointForCoordinates(worldPosition);
		return textRect.contains(p.x, p.y);
	}

	@Override
	public boolean isOverShape(SimpleMapPanel mapPanel, Point screenPosition) {
		Rect textRect = new Rect();
		this.getStrokeAttributes().getTextBounds(this.text, 0, this.text.length(), textRect);

		// No centering is applied here, so the box matches what drawShapes paints at
		// positionPixel.
		textRect.left = positionPixel.x - BORDER;
		textRect.top = -textRect.bottom + positionPixel.y - BORDER;
		textRect.right = textRect.right + positionPixel.x + BORDER;
		textRect.bottom = positionPixel.y + BORDER;

		return textRect.contains(screenPosition.x, screenPosition.y);
	}

	@Override
	public boolean isInside(SimpleMapPanel mapPanel, MapArea worldArea) {
		// The scale keeps its fraction, so values below 1 m/px stay usable.
		float mpp = (float) mapPanel.getMapConfig().getCurrentMap().getMeterPerPixelX();
		// Convert the rect of the textRect to map coordinates
		Rect textRect = new Rect();
		this.getStrokeAttributes().getTextBounds(this.text, 0, this.text.length(), textRect);
		textRect.left *= mpp;
		textRect.right *= mpp;
		textRect.top *= mpp;
		textRect.bottom *= mpp;

		// move the text rectangle to the correct map position
		textRect.offset((int) positionMeter.getX(), (int) positionMeter.getY());

		// Apply the border size to the rectangle for hit testing
		textRect.inset((int) (-BORDER * mpp), (int) (-BORDER * mpp));

		// check whether the rectangle lies inside or intersects the area
		MapArea textRectArea = new MapArea(new MapPosition(textRect.left, textRect.top), new MapPosition(textRect.right, textRect.bottom));
		boolean contains = textRectArea.isInside(worldArea);
		boolean intersect = textRectArea.intersects(worldArea);
		// A label counts as selected when either MapArea relation holds, so partial overlap is
		// enough.
		return contains || intersect;
	}

	@Override
	public boolean isInside(SimpleMapPanel mapPanel, Rect screenArea) {
		// This screen-area check needs the whole padded box inside screenArea, unlike the map-area
		// check, which also accepts overlap.
		Point p = positionPixel;
		Rect textRect = new Rect();
		this.getStrokeAttributes().getTextBounds(this.text, 0, this.text.length(), textRect);
		textRect.left = p.x - BORDER;
		textRect.top = -textRect.bottom + p.y - BORDER;
		textRect.right = textRect.right + p.x + BORDER;
		textRect.bottom = p.y + BORDER;

		// check whether the screen area contains the rectangle
		return screenArea.contains(textRect);
	}

	@Override
	public void drawShapes(SimpleMapPanel mapPanel, Canvas screenCanvas) {
		Rect textRect = new Rect();
		this.getStrokeAttributes().getTextBounds(this.text, 0, this.text.length(), textRect);

		textRect.left = positionPixel.x - BORDER;
		textRect.top = -textRect.bottom + positionPixel.y - BORDER;
		textRect.right = textRect.right + positionPixel.x + BORDER;
		textRect.bottom = positionPixel.y + BORDER;

		draw(textRect, screenCanvas);
	}

	@Override
	protected void drawShape(SimpleMapPanel mapPanel, Canvas backBufferCanvas) {
		Rect textRect = new Rect();
		this.getStrokeAttributes().getTextBounds(this.text, 0, this.text.length(), textRect);
		Point p = mapPanel.getBackBufferPointForCoordinates(positionMeter);
		p.offset(-textRect.width() / 2, textRect.height() / 2);
		textRect.left = p.x - BORDER;
		textRect.top = -textRect.bottom + p.y - BORDER;
		textRect.right = textRect.right + p.x + BORDER;
		textRect.bottom = p.y + BORDER;

		draw(textRect, backBufferCanvas);
	}

	private void draw(Rect r, Canvas canvas) {
		if (this.getFillStyle() != NONE) {
			// ascent() is negative and descent() positive, so the box is stretched upward and
			// downward to cover the glyph height. The fill is painted before the text so the text
			// stays on top.
			canvas.drawRect(r.left, r.top + this.getStrokeAttributes().ascent(), r.right, r.bottom + this.getStrokeAttributes().descent(),
			        this.getFillAttributes());

		}
		// The text Paint is otherwise in STROKE style from the constructor, which would outline
		// the glyphs; this FILL setting stays on the shared Paint after drawing.
		this.getStrokeAttributes().setStyle(Paint.Style.FILL);
		// Adding the border back puts the text origin at the unpadded point, for example left 78
		// plus 2 gives 80.
		canvas.drawText(text, r.left + BORDER, r.top + BORDER, this.getStrokeAttributes());
	}

	/*************************************************************************************************
	 * getters and setters
	 ************************************************************************************************/

	public void setFontSize(float size) {
		// The size goes on the stroke Paint because that Paint draws the text.
		this.getStrokeAttributes().setTextSize(size);
	}

	public float getFontSize() {
		return this.getStrokeAttributes().getTextSize();
	}

	public void setFontStyle(int style) {
		// The new style is derived from the current typeface, so the family is kept and only the
		// style changes.
		this.getStrokeAttributes().setTypeface(setFontStyle(this.getStrokeAttributes().getTypeface(), style));
	}

	private Typeface setFontStyle(Typeface currentType, int style) {
		// An unknown style code leaves both fontStyle and the typeface unchanged.
		switch (style) {
		case (STYLE_NORMAL):
			fontStyle = STYLE_NORMAL;
			currentType = Typeface.create(currentType, Typeface.NORMAL);
			break;
		case (STYLE_BOLD):
			fontStyle = STYLE_BOLD;
			currentType = Typeface.create(currentType, Typeface.BOLD);
			break;
		case (STYLE_ITALIC):
			fontStyle = STYLE_ITALIC;
			currentType = Typeface.create(currentType, Typeface.ITALIC);
			break;
		case (STYLE_BOLDITALIC):
			fontStyle = STYLE_BOLDITALIC;
			currentType = Typeface.create(currentType, Typeface.BOLD_ITALIC);
			break;
		}
		return currentType;
	}

	public int getFontStyle() {
		return fontStyle;
	}

	public void setFont(int type) {
		Typeface currentType = null;
		// An unknown family code leaves currentType null, so both fontType and the typeface stay
		// unchanged.
		switch (type) {
		case (FONT_NORMAL):
			fontType = FONT_NORMAL;
			currentType = Typeface.create("normal", Typeface.NORMAL);
			break;
		case (FONT_SERIF):
			fontType = FONT_SERIF;
			currentType = Typeface.create("serif", Typeface.NORMAL);
			break;
		case (FONT_SANSSERIF):
			fontType = FONT_SANSSERIF;
			currentType = Typeface.create("sans", Typeface.NORMAL);
			break;
		case (FONT_MONOSPACE):
			fontType = FONT_MONOSPACE;
			currentType = Typeface.create("monospace", Typeface.NORMAL);
			break;
		}
		if (currentType != null) {
			// The stored style is re-applied so that switching the family keeps bold or italic.
			this.getStrokeAttributes().setTypeface(setFontStyle(currentType, this.getFontStyle()));
		}
	}

	public int getFont() {
		return fontType;
	}

	@Override
	public void removeShape(SimpleMapPanel mapPanel) {
		// do nothing as there are no more resources to destroy

	}

}

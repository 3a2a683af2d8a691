/*
 * Draws and hit-tests an axis-aligned map rectangle, stored as a MapArea with two corner
 * positions. Constructors build that area from given corners, from a center and an edge length, or
 * from the first two points of a stored DbObject, and each one places the shape on layer 350.
 * Hit-testing stays in map coordinates. drawShape converts both corners to back-buffer pixels,
 * then paints the fill and then the outline, skipping either one when its style is NONE.
 */
package ch.corridor5.opm.view.shapes;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObject.Attribute;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

import java.util.List;

public class ShapeRectangle extends ShapeFilled {

	private MapArea area = null;

	public ShapeRectangle(MapArea pArea) {
		this.area = pArea;
		setLayer(350);
	}

	public ShapeRectangle(MapArea pArea, String pId) {
		super(pId);
		this.area = pArea;
		setLayer(350);
	}

	public ShapeRectangle(MapPosition pCenter, double pSize) {

		double x = pCenter.getX();
		double y = pCenter.getY();
		// Half the size goes each way from the center, so a center of (100, 200) with size 10
		// gives corners (95, 195) and (105, 205).
		this.area = new MapArea(new MapPosition(x - pSize / 2, y - pSize / 2), new MapPosition(x + pSize / 2, y + pSize / 2));
		setLayer(350);
	}

	public ShapeRectangle(MapPosition pCenter, double pSize, String pId) {
		super(pId);

		double x = pCenter.getX();
		double y = pCenter.getY();
		this.area = new MapArea(new MapPosition(x - pSize / 2, y - pSize / 2), new MapPosition(x + pSize / 2, y + pSize / 2));
		setLayer(350);
	}

	public ShapeRectangle(DbObject pDbObject) throws DbObjectException {
		this.id = Long.toString(pDbObject.getId());
		this.setAttachedObject(pDbObject);
		this.setName(pDbObject.getName());
		// Each attribute read passes the shape's current value as the second argument, except
		// visibility, which passes true, and the two transparencies, which pass
		// Settings.shapeOpacity. Integer.parseInt and Float.parseFloat throw NumberFormatException
		// on non-numeric stored text.
		this.setComment(pDbObject.getAttributeValue(Attribute.Comment, this.getComment()));
		this.setLink(pDbObject.getAttributeValue(Attribute.Link, this.getLink()));
		this.setShapeVisible(Boolean.parseBoolean(pDbObject.getAttributeValue(Attribute.IsVisible, true)));
		this.setFillColor(Integer.parseInt(pDbObject.getAttributeValue(Attribute.FillColor, this.getFillColor())));
		this.setFillStyle(Integer.parseInt(pDbObject.getAttributeValue(Attribute.FillStyle, this.getFillStyle())));
		this.setFillTransparency(Integer.parseInt(pDbObject.getAttributeValue(Attribute.FillTransparency, Settings.shapeOpacity)));
		this.setStrokeWidth(Float.parseFloat(pDbObject.getAttributeValue(Attribute.LineSize, this.getStrokeWidth())));
		this.setStrokeColor(Integer.parseInt(pDbObject.getAttributeValue(Attribute.LineColor, this.getStrokeColor())));
		this.setStrokeTransparency(Integer.parseInt(pDbObject.getAttributeValue(Attribute.LineTransparency, Settings.shapeOpacity)));
		this.setStrokeStyle(Integer.parseInt(pDbObject.getAttributeValue(Attribute.LineStyle, this.getStrokeStyle())));

		List<MapPosition> points = pDbObject.getPoints();
		// Only the first two stored points become the corners, and a list with fewer than two
		// makes List.get throw IndexOutOfBoundsException.
		this.area = new MapArea(points.get(0), points.get(1));
		setLayer(350);
	}

	public MapArea getArea() {
		return this.area;
	}

	/*************************************************************************************************
	 * Methods for this class
	 ************************************************************************************************/
	@Override
	public boolean isOverShape(SimpleMapPanel mapPanel, MapPosition worldPosition) {
		// The test runs entirely in map coordinates, so mapPanel plays no part here.
		return this.area.isInside(worldPosition);
	}

	@Override
	public boolean isInside(SimpleMapPanel mapPanel, MapArea worldArea) {
		// The direction matters: worldArea is asked about this rectangle's area, not the other way
		// round.
		return worldArea.isInside(this.area);
	}

	@Override
	protected void drawShape(SimpleMapPanel mapPanel, Canvas screenCanvas) {
		// convert map coordinates to screen coordinates
		Point p1 = mapPanel.getBackBufferPointForCoordinates(this.area.get(0));
		Point p2 = mapPanel.getBackBufferPointForCoordinates(this.area.get(1));
		// Corner 0 supplies left/top and corner 1 supplies right/bottom of the pixel rectangle.
		Rect r = new Rect(p1.x, p1.y, p2.x, p2.y);
		if (this.getFillStyle() != NONE) {
			screenCanvas.drawRect(r, this.getFillAttributes());
		}
		// The outline is painted after the fill so it stays visible on top of it.
		if (this.getStrokeStyle() != NONE) {
			screenCanvas.drawRect(r, this.getStrokeAttributes());
		}
	}

}

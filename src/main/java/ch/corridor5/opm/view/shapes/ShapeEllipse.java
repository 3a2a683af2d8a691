/*
 * Draws and hit-tests an ellipse on the map, described by the axis-aligned MapArea box it fits
 * into. The box comes from two corner positions, from a center with a diameter, or from the first
 * two points of a stored DbObject. A DbObject also supplies the name, comment, link, visibility
 * and the fill and stroke settings inherited from ShapeFilled. drawShape converts both corners to
 * back-buffer pixels and lets Canvas.drawOval fill and outline the oval inside that rectangle.
 */
package ch.corridor5.opm.view.shapes;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

import java.util.List;

public class ShapeEllipse extends ShapeFilled {

	private MapArea area = null;
	
	public ShapeEllipse( MapArea area ) {
		this.area = area;
		setLayer(350);
	}
	public ShapeEllipse( MapArea area, String id ) {
		super(id);
		this.area = area;
		setLayer(350);
	}
	/**
	 * Builds a square box centered on centerPos; a diameter of 10 at (100, 50) gives corners (95,
	 * 45) and (105, 55).
	 */
	public ShapeEllipse(MapPosition centerPos,double sizeDiameter) {
		double x = centerPos.getX();
		double y = centerPos.getY();
		this.area = new MapArea(
				new MapPosition(x-(sizeDiameter/2),y-(sizeDiameter/2))
				,new MapPosition(x+(sizeDiameter/2),y+(sizeDiameter/2)));
		setLayer(350);
	}

    public ShapeEllipse(DbObject dbObject) throws DbObjectException {
	    this.id = Long.toString(dbObject.getId());
	    setAttachedObject(dbObject);

	    setName(dbObject.getName());
	    setComment(dbObject.getAttributeValue(DbObject.Attribute.Comment, getComment()));
	    setLink(dbObject.getAttributeValue(DbObject.Attribute.Link, getLink()));

	    setShapeVisible(Boolean.parseBoolean(
	        dbObject.getAttributeValue(DbObject.Attribute.IsVisible, true)));

	    setFillColor(Integer.parseInt(
	        dbObject.getAttributeValue(DbObject.Attribute.FillColor, getFillColor())));
	    setFillStyle(Integer.parseInt(
	        dbObject.getAttributeValue(DbObject.Attribute.FillStyle, getFillStyle())));
	    setFillTransparency(Integer.parseInt(
	            dbObject.getAttributeValue(DbObject.Attribute.FillTransparency, Settings.shapeOpacity)));

	    setStrokeWidth(Float.parseFloat(
	        dbObject.getAttributeValue(DbObject.Attribute.LineSize, getStrokeWidth())));
	    setStrokeColor(Integer.parseInt(
	        dbObject.getAttributeValue(DbObject.Attribute.LineColor, getStrokeColor())));
	    setStrokeTransparency(Integer.parseInt(
	            dbObject.getAttributeValue(DbObject.Attribute.LineTransparency, Settings.shapeOpacity)));
	    setStrokeStyle(Integer.parseInt(
	        dbObject.getAttributeValue(DbObject.Attribute.LineStyle, getStrokeStyle())));

	    // Only the first two stored points are read, as opposite corners of the box; fewer than
	    // two points makes get fail.
	    List<MapPosition> points = dbObject.getPoints();
	    this.area = new MapArea(points.get(0), points.get(1));
	    setLayer(350);
    }

	public MapArea getArea() {
		return this.area;
	}

	@Override
	public boolean isOverShape(SimpleMapPanel context, MapPosition position) {
		
		// A hit needs the position inside the box and no farther from its center than half the box
		// diagonal; for a 6 by 8 box the diagonal is sqrt(36 + 64) = 10, so the limit is 5.
		if ( area.isInside(position) ) {
			// is in area
			double distance = MapPosition.distance(area.getCenter(), position);
			double radius = area.getDimensionX() * area.getDimensionX() 
					+ area.getDimensionY() * area.getDimensionY();
			
			radius = Math.sqrt(radius) / 2;
			if ( distance <= radius )
				return true;
		}
		return false;
	}

	@Override
	public boolean isInside(SimpleMapPanel context, MapArea area) {
		MapArea bounds = area;
		
		// Delegates to the query area's own isInside, passing this ellipse's box.
		return bounds.isInside(this.area);
	}

	@Override
	protected void drawShape(SimpleMapPanel context, Canvas canvas) {
	    Point point1 = context.getBackBufferPointForCoordinates(area.get(0));
	    Point point2 = context.getBackBufferPointForCoordinates(area.get(1));
		
		RectF rectF = new RectF();
		rectF.left = point1.x;
		rectF.top = point1.y;
		rectF.right = point2.x;
		rectF.bottom = point2.y;
		
		// The fill is skipped for ShapeFilled.NONE, and the stroke is skipped when the stroke
		// style is 1, the same value as NONE, so an ellipse can be outline only, fill only, both
		// or neither.
		if ( getFillStyle() != ShapeFilled.NONE ) {
		    canvas.drawOval(rectF, getFillAttributes());
		}
		if ( getStrokeStyle() != 1 ) {
		    canvas.drawOval(rectF, getStrokeAttributes());
		}

	}

}

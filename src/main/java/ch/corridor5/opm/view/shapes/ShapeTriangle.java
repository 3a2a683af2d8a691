/*
 * Models a triangle shape on the map from three positions, held in three fields that drawing and
 * point listing both read. The positions come from a centre and side length (as an equilateral
 * triangle), from three given points, or from the first three points of a stored database object
 * along with its name, comment, link, visibility, fill and line styling. Drawing turns the
 * positions into screen points, fills a closed path and strokes the outline as three separate line
 * segments. Touch and area tests always answer false.
 */
package ch.corridor5.opm.view.shapes;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;

import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

import java.util.ArrayList;
import java.util.List;

public class ShapeTriangle extends ShapeFilled {

	private MapPosition position1 = null;
	private MapPosition position2 = null;
	private MapPosition position3 = null;

	public ShapeTriangle(MapPosition pt, double sidelength) {
		// The value held in height is the distance from the centre to each vertex (side/√3), and
		// side/√12 is half of it, so pt ends up as the centroid. For side 6: vertices (cx,
		// cy+3.464), (cx−3, cy−1.732) and (cx+3, cy−1.732), and each pair of vertices is 6 apart.
		double centerX = pt.getX();
		double centerY = pt.getY();
		double height = (sidelength / Math.sqrt(3));

		// Equilateral Triangle
		position1 = new MapPosition(centerX, centerY + height);
		position2 = new MapPosition(centerX - (sidelength / 2), centerY
				- (sidelength / Math.sqrt(12)));
		position3 = new MapPosition(centerX + (sidelength / 2), centerY
				- (sidelength / Math.sqrt(12)));

		setLayer(350);
	}

	public ShapeTriangle(MapPosition pt, double sidelength, String id) {
		super(id);
		double centerX = pt.getX();
		double centerY = pt.getY();
		double height = (sidelength / Math.sqrt(3));

		// Equilateral Triangle
		position1 = new MapPosition(centerX, centerY + height);
		position2 = new MapPosition(centerX - (sidelength / 2), centerY
				- (sidelength / Math.sqrt(12)));
		position3 = new MapPosition(centerX + (sidelength / 2), centerY
				- (sidelength / Math.sqrt(12)));

		setLayer(350);
	}

	public ShapeTriangle(MapPosition pt1, MapPosition pt2, MapPosition pt3) {
		// Each point is copied, so later changes to the caller's positions do not move this
		// triangle.
		position1 = new MapPosition(pt1);
		position2 = new MapPosition(pt2);
		position3 = new MapPosition(pt3);

		setLayer(350);
	}

	public ShapeTriangle(MapPosition pt1, MapPosition pt2, MapPosition pt3,
			String id) {
		super(id);
		position1 = new MapPosition(pt1);
		position2 = new MapPosition(pt2);
		position3 = new MapPosition(pt3);

		setLayer(350);
	}

	public ShapeTriangle(DbObject triangle) throws DbObjectException {
		// Every attribute read falls back to the current getter value or the shape opacity setting
		// when the object lacks it; the stored strings must parse as numbers, otherwise parseInt
		// or parseFloat throws.
		this.id = Long.toString(triangle.getId());
		setAttachedObject(triangle);

		// get the name from the attached object
		setName(triangle.getName());

		// get the comment
		setComment(triangle.getAttributeValue(DbObject.Attribute.Comment,
				getComment()));
		setLink(triangle.getAttributeValue(DbObject.Attribute.Link, getLink()));

		// get the data for the shape
		setShapeVisible(Boolean.parseBoolean(triangle
				.getAttributeValue(DbObject.Attribute.IsVisible, true)));
		setFillColor(Integer.parseInt(triangle.getAttributeValue(
				DbObject.Attribute.FillColor, getFillColor())));
		setFillStyle(Integer.parseInt(triangle.getAttributeValue(
				DbObject.Attribute.FillStyle, getFillStyle())));
		setFillTransparency(Integer.parseInt(triangle.getAttributeValue(
				DbObject.Attribute.FillTransparency, Settings.shapeOpacity)));
		setStrokeWidth(Float.parseFloat(triangle.getAttributeValue(
				DbObject.Attribute.LineSize, getStrokeWidth())));
		setStrokeColor(Integer.parseInt(triangle.getAttributeValue(
				DbObject.Attribute.LineColor, getStrokeColor())));
		setStrokeTransparency(Integer.parseInt(triangle.getAttributeValue(
				DbObject.Attribute.LineTransparency, Settings.shapeOpacity)));
		setStrokeStyle(Integer.parseInt(triangle.getAttributeValue(
				DbObject.Attribute.LineStyle, getStrokeStyle())));

		// The stored object needs at least three points, otherwise get(2) throws.
		List<MapPosition> positions = triangle.getPoints();
		// Only the first three points are used and any extra ones are ignored; unlike the point
		// constructors, the list's own position objects are kept rather than copied.
		position1 = positions.get(0);
		position2 = positions.get(1);
		position3 = positions.get(2);

		setLayer(350);
	}

	public ArrayList<MapPosition> getPoints() {
		// A new list is built on each call, but it holds this triangle's own position objects
		// rather than copies.
		ArrayList<MapPosition> points = new ArrayList<MapPosition>();

		points.add(position1);
		points.add(position2);
		points.add(position3);

		return points;
	}

	/**
	 * Check if this shape is in the given touch point region
	 */
	public boolean isOverShape(SimpleMapPanel map, MapPosition pt) {
		// not required at this point
		return false;
	}

	/**
	 * Always false, so an area query never counts this triangle as inside.
	 */
	@Override
	public boolean isInside(SimpleMapPanel panel, MapArea area) {
		return false;
	}

	protected void drawShape(SimpleMapPanel map, Canvas c) {
		// Drawing is skipped entirely when any vertex is null.
		if (position1 != null && position2 != null && position3 != null) {
			Point p1 = map.getBackBufferPointForCoordinates(position1);
			Point p2 = map.getBackBufferPointForCoordinates(position2);
			Point p3 = map.getBackBufferPointForCoordinates(position3);

			// the fill is drawn as a path, the outline as separate lines
			float points[] = { p1.x, p1.y, p2.x, p2.y, p2.x, p2.y, p3.x, p3.y,
					p3.x, p3.y, p1.x, p1.y };

			// The path is closed back to p1 so the fill covers the whole triangle.
			Path tPath = new Path();
			tPath.moveTo(p1.x, p1.y);
			tPath.lineTo(p2.x, p2.y);
			tPath.lineTo(p3.x, p3.y);
			tPath.close();

			// draw the shape unless the fill style is transparent (1)
			if (getFillStyle() != 1) {
				c.drawPath(tPath, getFillAttributes());
			}

			// draw the line unless the line style is transparent (1)
			if (getStrokeStyle() != 1) {
				// drawLines reads four floats per segment, so the twelve values give the edges
				// p1→p2, p2→p3 and p3→p1.
				c.drawLines(points, getStrokeAttributes());
			}
		}
	}
}

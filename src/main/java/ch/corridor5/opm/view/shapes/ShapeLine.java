package ch.corridor5.opm.view.shapes;

import android.graphics.Canvas;
import android.graphics.Point;

import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

/**
 * a straight line between two points
 */
public class ShapeLine extends ShapeStroked {

	/**
	 * Both endpoints are private copies, so later changes to the caller's positions do not move
	 * the line.
	 */
	private MapPosition start = null;
	private MapPosition end = null;
	
	public ShapeLine(MapPosition start, MapPosition end) {
		this.start = new MapPosition(start);
		this.end = new MapPosition(end);
		setLayer(350);
	}

	public ShapeLine(MapPosition start, MapPosition end, String id) {
		super( id );
		this.start = new MapPosition(start);
		this.end = new MapPosition(end);
		setLayer(350);
	}

	public MapPosition getStartPosition() {
		return this.start;
	}
	
	public MapPosition getEndPosition() {
		return this.end;
	}
	@Override
	public boolean isOverShape(SimpleMapPanel context, MapPosition position) {
		// A position must first lie in the box spanned by the endpoints. The slopes compared are
		// dx/dy, and the tolerance of 2 applies to that ratio, not to a distance.
		MapArea lineArea = new MapArea( start, end );
		if ( lineArea.isInside(position) ) {
			// compute the slopes of the line between
			// the start point and point and the line between
			// the start and the end points
			double slope1, slope2;
			// a line with no height has no dx/dy slope, so the position only has to share its y
			if ( end.getY() == start.getY() )
				return position.getY() == start.getY();
			slope1 = position.getX() - start.getX();
			slope1 = slope1 / (position.getY() - start.getY()); 
			slope2 = end.getX() - start.getX();
			slope2 = slope2 / ( end.getY() - start.getY() );

			// if slope 1 is totally different from slope 2, then
			// the point is a bit far from the line and is probably outside
			return (Math.abs(slope1 - slope2) <= 2);
		}
		else
			return false;
	}

	@Override
	public boolean isInside(SimpleMapPanel context, MapArea area) {
		// Inside only when both endpoints lie in the area.
		return area.isInside(this.start) ? area.isInside(this.end) : false;
	}

	@Override
	protected void drawShape(SimpleMapPanel context, Canvas canvas) {
		// Nothing is drawn unless both endpoints exist.
		if ( this.start == null || this.end == null )
			return;
	    Point startPoint = context.getBackBufferPointForCoordinates(this.start);
	    Point endPoint = context.getBackBufferPointForCoordinates(this.end);
		canvas.drawLine(
		        (float)startPoint.x,
		        (float)startPoint.y, 
				(float)endPoint.x,
				(float)endPoint.y,
		        getStrokeAttributes());
	}

}

package ch.corridor5.opm.trails.ch;

import android.graphics.Canvas;

import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.SimpleMapPanel;
import ch.corridor5.opm.view.shapes.ShapePolygon;

import java.util.ArrayList;

/*
 * This shape represents a trail on a map
 */
public class ShapeTrail extends ShapePolygon
{	
	// DRAWING SETTINGS
    private final static int SHAPE_ALPHA = 140;
    private final long FADEIN_TIME = 500;
    
	private long fadeInStart = 0;
	
	public ShapeTrail(ArrayList<MapPosition> points)
	{
		super(points);
		
		// Standard-Linienstil setzen
		this.setStrokeTransparency(0);
		this.setStrokeWidth(6);
		this.setStrokeStyle(0);
		this.setFillStyle(1);
		this.setInternal(true);
		this.setIsClosed(false);
		// Layer 300 is a lower number than the 320 used by SchweizMobilShape.
		this.setLayer(300);
	}

	public ShapeTrail(ArrayList<MapPosition> points, String id)
	{
		super(points, id);
		
		// Standard-Linienstil setzen
		this.setStrokeTransparency(0);
		this.setStrokeWidth(6);
		this.setStrokeStyle(0);
		this.setFillStyle(1);
		this.setInternal(true);
		this.setIsClosed(false);
		this.setLayer(300);
	}

	@Override
	protected boolean isShapeVisible(SimpleMapPanel panel, MapArea mapPartArea)
	{
		// TODO! We should check in real life for visibility
		return true;
	}

	
	
	
	@Override
	public boolean isInside(SimpleMapPanel panel, MapArea enclosingArea)
	{
		// Get rectangular bounding coordinates of the polygon in meter coordinates
		double left = Double.MAX_VALUE;
		double bottom = Double.MAX_VALUE;
		double right = Double.MIN_VALUE;
		double top = Double.MIN_VALUE;
		for(MapPosition position : this.getPointList())
		{
			// Make sure we have meter coordinates and extract only X and Y coordinates
			position.switchToCartesianSystem(Settings.mapCoordSystem);
			left = Math.min(position.getX(), left);
			bottom = Math.min(position.getY(), bottom);
			right = Math.max(position.getX(), right);
			top = Math.max(position.getY(), top);
		}
		MapArea areaOfPolygon = new MapArea(new MapPosition(left, bottom), new MapPosition(right, top));
		
		// Check if enclosed in given area
		return areaOfPolygon.isInside(enclosingArea);
	}

	/**
	 * Trails never react on a position
	 * 
	 */
	@Override
	public boolean isOverShape(SimpleMapPanel panel, MapPosition testPosition)
	{	
		// Trails ignore taps completely.
		return false;
	}

	@Override
    protected void drawShape(SimpleMapPanel panel, Canvas canvas)
    {    	
    	// Zero marks the first draw, which starts the fade clock.
    	if (fadeInStart == 0) {
    		fadeInStart = System.currentTimeMillis();
    	}
    	int alpha =  getStrokeAttributes().getAlpha();
    	if (alpha < SHAPE_ALPHA) {
        	// Linear fade from 0 to 140 over 500 ms. For example, 250 ms after the first draw
        	// gives 70. Redraws are requested until 140 is reached.
        	alpha = (int)Math.min(SHAPE_ALPHA, (System.currentTimeMillis() - fadeInStart) * (float) SHAPE_ALPHA / FADEIN_TIME );
        	getStrokeAttributes().setAlpha(alpha);
        	panel.postInvalidate();
    	} 
    	super.drawShape(panel, canvas);
	}
    
	/**
	 * Trail segments are never selected
	 */
	@Override
	public void setSelected(boolean isSelected)
	{
		// Any request is turned into deselection, so a trail can never become selected.
		super.setSelected(false);
	}
}

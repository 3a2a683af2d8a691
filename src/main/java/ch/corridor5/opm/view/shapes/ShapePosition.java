/*
 * Draws a located position as an icon, optionally surrounded by a translucent accuracy circle and
 * a heading line. The circle radius comes from HDOP, and the line length comes from speed.
 * Positions passed in are copied, so later changes by the caller do not move the marker.
 */
package ch.corridor5.opm.view.shapes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

public class ShapePosition extends ShapeBase {
	private		MapPosition	position=null;
	private		Bitmap	icon=null;	
	private 	double hdop = 1.0;
	/**
	 * Values of -1 or below mean the heading is unknown and suppress the heading line, as does a
	 * speed of zero or less.
	 */
	private		double	heading=-1.0;	// in degrees, -1 if unknown
	private 	double speed=-1.0;
	private		Paint		paintBitmap=null;
	private		Paint		paintSymbols=null;
	
	public ShapePosition(MapPosition position, Bitmap image) {
		super();
		this.position = new MapPosition(position);
		this.icon = image;
		paintBitmap = new Paint ();
		paintSymbols = new Paint ();
		paintSymbols.setAntiAlias(true);
		paintSymbols.setStrokeWidth(1);
		paintSymbols.setStyle(Paint.Style.FILL_AND_STROKE);
		// Translucent red in ARGB (alpha 0x30), used for both the accuracy circle and the heading
		// line.
		paintSymbols.setColor(0x30FF0000);
		setLayer(560);
	}
	
	public ShapePosition(MapPosition position, Bitmap image, String idString) {
		super(idString);
		this.position = new MapPosition(position);
		this.icon = image;
		paintBitmap = new Paint ();
		paintSymbols = new Paint ();
		paintSymbols.setAntiAlias(true);
		paintSymbols.setStrokeWidth(1);
		paintSymbols.setStyle(Paint.Style.FILL_AND_STROKE);
		paintSymbols.setColor(0x30FF0000);
		setLayer(560);
	}

	public MapPosition getPosition() {
		return position;
	}

	public void setPosition(MapPosition value) {
		position = new MapPosition(value);
	}

	public double getHDOP() {
		return hdop;
	}

	public void setHDOP(double value) {
		hdop = value;
	}

	public double getHeading() {
		return heading;
	}

	public void setHeading(double value) {
		heading = value;
	}
	
	public double getSpeed() {
		return speed;
	}
	
	public void setSpeed(double value) {
		speed=value;
	}



	@Override
	public void onMapChanged(SimpleMapPanel sender) {
		position.resetCoordinateSystem();
	}




	@Override
	public boolean isOverShape(SimpleMapPanel sender, MapPosition position) {
		return false;
	}

	@Override
	public boolean isInside(SimpleMapPanel sender, MapArea area) {
		return false;
	}



	@Override
	protected void drawShape(SimpleMapPanel sender, Canvas canvas) {
		
		Point backbufferpoint = sender.getBackBufferPointForCoordinates(position);

		// Shifts the icon 7 px up and to the left of the projected point.
		canvas.drawBitmap(icon, backbufferpoint.x-7, backbufferpoint.y-7, paintBitmap);

		if (this.getHDOP()>0) {
			// The radius in meters is the dilution setting times HDOP; circles of 12 m or less are
			// not drawn. Example: a setting of 5 and HDOP 3 give 15 m, which at 0.2 px/m is a 3 px
			// radius.
			double dilution =  Settings.internalGPSDilution*this.getHDOP(); 
			if (dilution>12)  {									
				dilution = dilution * sender.getMapConfig().getCurrentMap().getPixelPerMeterX();
				canvas.drawCircle(backbufferpoint.x, backbufferpoint.y, (float) dilution, paintSymbols);
			}
		}

		if (this.getHeading()>-1 && this.getSpeed()>0.0f) {
				// determine direction and length
				int x = (int) Math.round(Double.valueOf(5.0*this.getSpeed() * Math.sin(Math.toRadians(this.getHeading()))));
				int y = (int)  Math.round(Double.valueOf(5.0*this.getSpeed()* (Math.cos(Math.toRadians(this.getHeading())))));
				canvas.drawLine(backbufferpoint.x, backbufferpoint.y, backbufferpoint.x+x, backbufferpoint.y-y, paintSymbols); 
		}

	}

}

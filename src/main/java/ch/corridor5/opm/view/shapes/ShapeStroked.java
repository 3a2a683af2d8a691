/*
 * Holds the outline Paint shared by stroked shapes and maps integer style codes to Android path
 * effects. Color and alpha live packed in one ARGB int on that Paint, so the color setter keeps
 * the current alpha and the transparency setter keeps the current RGB. Both constructors enable
 * anti-aliasing and set black, width 3 and the STROKE paint style.
 */
package ch.corridor5.opm.view.shapes;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;

public abstract class ShapeStroked extends ShapeBase {
	/**
	 * These codes are what stored LineStyle attributes are parsed into, so their values must not
	 * change. Note that SOLID is 0 and NONE is 1.
	 */
	public final static int NONE = 1;
	public final static int SOLID = 0;
	public final static int DASHED = 2;
	public final static int DOTTED = 3;
	public final static int DASHDOT = 4;
	public final static int DASHDOTDOT = 5;

	// the paint variables which contain the colors and stroke size definitions
	private Paint paintStroke = new Paint();
	/**
	 * This is the last style code accepted by setStrokeStyle; it starts at 0, which is SOLID.
	 */
	private int pathEffect = 0;

	/*************************************************************************************************
	 * Constructors
	 ************************************************************************************************/
	public ShapeStroked() {
		super();
		this.paintStroke.setAntiAlias(true);
		this.setStrokeColor(Color.BLACK);
		this.setStrokeWidth(3);
		this.getStrokeAttributes().setStyle(android.graphics.Paint.Style.STROKE);
	}

	public ShapeStroked(String id) {
		super(id);
		this.paintStroke.setAntiAlias(true);
		this.setStrokeColor(Color.BLACK);
		this.setStrokeWidth(3);
		this.getStrokeAttributes().setStyle(android.graphics.Paint.Style.STROKE);
	}

	/*************************************************************************************************
	 * Fill and Stroke shortcut methods for this class
	 ************************************************************************************************/

	public Paint getStrokeAttributes() {
		return paintStroke;
	}

	public int getStrokeColor() {
		// Masking drops the alpha byte, so a paint color of 0x80FF0000 returns 0xFF0000.
		return this.getStrokeAttributes().getColor() & 0x00FFFFFF;
	}

	public void setStrokeColor(int color) {
		// The & binds tighter than |, so only the incoming color is masked. With alpha 0x80 and
		// color 0x123456, the paint becomes 0x80123456.
		int c = color & 0x00FFFFFF | (this.getStrokeTransparency() << 24);
		this.getStrokeAttributes().setColor(c);
	}

	public float getStrokeWidth() {
		return this.getStrokeAttributes().getStrokeWidth();
	}

	public void setStrokeWidth(float width) {
		this.getStrokeAttributes().setStrokeWidth(width);
	}

	public int getStrokeTransparency() {
		// The shift is arithmetic and sign-extends, so the mask is needed. For example, 0x80123456
		// >> 24 is 0xFFFFFF80, which masks to 0x80.
		return (this.getStrokeAttributes().getColor() >> 24) & 0xFF;
	}

	public void setStrokeTransparency(int transparency) {
		// Expects 0 to 255. A value of 0x40 combined with RGB 0x123456 gives 0x40123456.
		int a = (transparency << 24) | this.getStrokeColor();
		this.getStrokeAttributes().setColor(a);
	}

	public int getStrokeStyle() {
		return pathEffect;
	}

	public void setStrokeStyle(int pathEffect) {
		// Resetting to STROKE first undoes the FILL style an earlier NONE left behind. An unknown
		// code leaves both the stored code and the path effect unchanged.
		this.getStrokeAttributes().setStyle(android.graphics.Paint.Style.STROKE);
		switch (pathEffect) {
		case NONE:
			// no fill
			this.pathEffect = NONE;
			// NONE only switches the paint to FILL and keeps whatever path effect was set before.
			getStrokeAttributes().setStyle(Paint.Style.FILL);
			break;
		case SOLID:
			this.pathEffect = SOLID;
			getStrokeAttributes().setPathEffect(ShapeStroked.getStrokeStyle(pathEffect));
			break;
		case DASHED:
			this.pathEffect = DASHED;
			getStrokeAttributes().setPathEffect(ShapeStroked.getStrokeStyle(pathEffect));
			break;
		case DOTTED:
			this.pathEffect = DOTTED;
			getStrokeAttributes().setPathEffect(ShapeStroked.getStrokeStyle(pathEffect));
			break;
		case DASHDOT:
			this.pathEffect = DASHDOT;
			getStrokeAttributes().setPathEffect(ShapeStroked.getStrokeStyle(pathEffect));
			break;
		case DASHDOTDOT:
			this.pathEffect = DASHDOTDOT;
			getStrokeAttributes().setPathEffect(ShapeStroked.getStrokeStyle(pathEffect));
			break;
		}
	}

	/**
	 * Each call builds a new effect, and NONE or an unknown code yields null. The dash arrays
	 * alternate on and off lengths in drawing units, so DASHED draws 20 and then leaves a gap of
	 * 5.
	 */
	public static PathEffect getStrokeStyle(int pathEffect) {
		PathEffect e = null;
		switch (pathEffect) {
		case NONE:
			// no fill
			e = null;
			break;
		case SOLID:
			e = new PathEffect();
			break;
		case DASHED:
			e = new DashPathEffect(new float[] { 20, 5 }, 0);
			break;
		case DOTTED:
			e = new DashPathEffect(new float[] { 5, 5 }, 0);
			break;
		case DASHDOT:
			e = new DashPathEffect(new float[] { 20, 5, 5, 5 }, 0);
			break;
		case DASHDOTDOT:
			e = new DashPathEffect(new float[] { 15, 00, 5, 5, 5, 5, 5, 5 }, 0);
			break;
		}
		return e;
	}

}

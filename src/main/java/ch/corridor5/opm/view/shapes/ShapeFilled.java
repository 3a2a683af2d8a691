/*
 * Adds a fill Paint to stroked shapes, keeping the RGB colour in the paint's low 24 bits and the
 * transparency in its alpha byte. Every colour or transparency change re-applies the fill style.
 * Styles above 1 fill through a BitmapShader whose 7 by 7 tile is drawn in the current colour, so
 * the tile must be rebuilt after a colour change, while NONE and SOLID use no shader. Subclasses
 * read getFillStyle to decide whether to fill at all.
 */
package ch.corridor5.opm.view.shapes;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

public abstract class ShapeFilled extends ShapeStroked {

	public static final int NONE = 1;
	public static final int SOLID= 0;
	public static final int HORIZONTAL=2;
	public static final int VERTICAL=3;
	public static final int FDIAGONAL=4;
	public static final int BDIAGONAL=5;
	public static final int DIACROSS=6;
	public static final int CROSS=7;
	
	private Paint paintFilled = new Paint();
	private int fillStyle = NONE;
	
	public ShapeFilled(){
		super();
		paintFilled.setAntiAlias(true);
		setFillColor(0x000000);
		getFillAttributes().setStyle(Paint.Style.FILL);
	}

	public ShapeFilled(String id){
		super(id);
		paintFilled.setAntiAlias(true);
		setFillColor(0x000000);
		getFillAttributes().setStyle(Paint.Style.FILL);
	}
	
	public Paint getFillAttributes(){
	    return paintFilled;
	}
	public int getFillColor(){
	    return (getFillAttributes().getColor()&0xFFFFFF);
	}
	public void setFillColor(int value){
		// Keeps the current alpha and replaces only the RGB bits; with transparency 0x80,
		// setFillColor(0x12FF0000) stores 0x80FF0000.
		int newValue = (0xFFFFFF&value)|(getFillTransparency()<<24);
	    getFillAttributes().setColor(newValue);
	    setFillStyle( getFillStyle() );
	}
	public int getFillTransparency(){
	    return (getFillAttributes().getColor()>>24)&0xFF;
	}
	public void setFillTransparency(int value){
		// value is meant to be 0 to 255; the shift puts it into the alpha byte, so 128 with colour
		// 0xFF0000 gives 0x80FF0000.
		int newValue = getFillColor()|(value<<24);
	    getFillAttributes().setColor(newValue);
	    setFillStyle( getFillStyle() );
	}
	public int getFillStyle(){
	    return fillStyle;
	}
	public void setFillStyle(int value){
		fillStyle = value;
		getFillAttributes().setShader(null);
		// hatched styles are drawn with a repeating bitmap pattern
		if (fillStyle>1) {
			Shader shader = new BitmapShader(getBitmap(fillStyle), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			getFillAttributes().setShader(shader);
		}
	}
		/**
		 * Paints one repeating tile: lines use the fill colour at full opacity on a transparent
		 * background, cL is 4 for size 7, and styles without a case leave the tile empty.
		 */
		private Bitmap getBitmap(int fillStyle){
		int size = 7;
		Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(getFillColor()|0xFF000000);
		Canvas c = new Canvas(bmp);
		c.drawColor(Color.TRANSPARENT);
		int cL = (size + 1)/2;
			switch(fillStyle){
				case HORIZONTAL:
					c.drawLine(0, cL, size, cL, p);
					break;
				case VERTICAL:
					c.drawLine(cL, 0, cL, size, p);
					break;
				case FDIAGONAL:
					c.drawLine(0, 0, size, size, p);
					break;
				case BDIAGONAL:
					c.drawLine(0, size, size, 0, p);
					break;
				case DIACROSS:
					c.drawLine(0, 0, size, size, p);
					c.drawLine(0, size, size, 0, p);
					break;
				case CROSS:
					c.drawLine(0, cL, size, cL, p);
					c.drawLine(cL, 0, cL, size, p);
					break;
				default:
					break;
			}
		return bmp;
	}
}

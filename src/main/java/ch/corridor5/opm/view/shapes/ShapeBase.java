package ch.corridor5.opm.view.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.shapelayers.ShapeLayerManager;
import ch.corridor5.opm.shapelayers.ShapeLayerRegistrator;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

import java.net.URL;

/**
 * Base for all map shapes: identity, name, comment, link, layer and selection/visibility flags.
 * Hit tests return false and drawing does nothing until a subclass overrides them.
 */
public abstract class ShapeBase {
	public static final String LABEL_ZOOMPERCENT = "ZOOM-SHAPE";

	public static final float TEXTSIZE_SMALL = 16f;
	public static final float TEXTSIZE_BIG = 20f;

    private int layerPosition = 0;
    private int layerId = 0;
    /**
     * Default id is the current time in milliseconds as hex, followed by a random number below
     * 100000 as hex. Two shapes made in the same millisecond differ only by that random part.
     * Constructors that take an id replace it.
     */
    protected String id = Long.toHexString(System.currentTimeMillis())
            // add some random numbers to avoid collisions
            + Long.toHexString((long)Math.floor(Math.random() * 100000));
    private String name = "";
    private String comment = "";
    private URL link = null;
    private Object attachedObject = null;
    private boolean isSelected = false;
    private boolean isInternal = false;
    private boolean isVisible = true;
    
    private Paint selectedPaint = null;
    
    /**
     * Created on first use as an anti-aliased red stroke 3 px wide. Setting null through
     * setSelectedPaint brings this default back on the next call.
     */
    protected Paint getSelectedPaint() {
    	if ( selectedPaint == null ) {
            selectedPaint = new Paint();
            selectedPaint.setAntiAlias(true);
            selectedPaint.setColor(0xffff0000);
            selectedPaint.setStrokeWidth(3f);
            selectedPaint.setStyle(Paint.Style.STROKE);
    	}
    	return selectedPaint;
    }
    
    protected void setSelectedPaint(Paint value) {
    	selectedPaint = value;
    }

    public ShapeBase(){
    }

    public ShapeBase(String id){
        this.id = id;
    }

    public String getId(){
        return this.id;
    }
    public String getName() {
        return this.name;
    }
    public void setName(String value) {
        this.name = value;
    }
    public String getComment() {
        return comment;
    }
    public void setComment(String txt) {
        this.comment = txt;
    }

    public URL getLink(){
        return this.link;
    }
    /**
     * A string that does not parse as a URL, including null, is ignored and the previous link is
     * kept.
     */
    public void setLink(String url) {
        try {
            setLink(new URL(url));
        }
        catch(Exception ex) {
        }
    }

    public void setLink(URL url) {
        this.link = url;
    }

    /**
     * get topology
     */
    public int getLayer() {
    	return layerPosition;
    }
    
    /**
     * set topology
     */
    public void setLayer(int value) {
    	layerPosition = value;
    }

    public int getLayerId() {
    	return layerId;
    }
    
    public void setLayerId(int layerId) {
    	this.layerId = layerId;
    }
    
	public Object getAttachedObject() {
		return attachedObject;
	}
	public void setAttachedObject(Object obj) {
		this.attachedObject = obj;
	}
	
	public final boolean isInternal() {
		return this.isInternal;
	}
	
	public final void setInternal(boolean flag) {
		this.isInternal = flag;
	}
	
	public final boolean isSelected() {
		return this.isSelected;
	}
	protected void setSelected(boolean value) {
		
		// Setting the same value again does nothing.
		if ( this.isSelected == value )
			return;
		
		this.isSelected = value;
	}

	/**
	 * find a shape in this shape by its name tag
	 * and return the shape object
	 * @param aName
	 * @return
	 */
	public final ShapeBase findShapeByName(String aName) {
		// Compares only against this shape's own name and returns this shape or null. aName must
		// not be null, but a null name on this shape simply yields no match.
		if ( !aName.equals( this.getName() ) )
			return null;
		else
			return this;
	}
	
	/**
	 * draw the shape if it is visible
	 * @param context - the drawing context
	 */
	public void drawShapes(SimpleMapPanel context, Canvas canvas, MapArea area) {
		// Subclasses decide visibility through isShapeVisible. ShapeIcon tests the area there
		// instead of the flag.
		if ( isShapeVisible(context, area) ) {
			drawShape(context, canvas);
		}
	}

	/**
	 * check if the shape is visible and should be displayed at all
	 * @param context
	 * @param area
	 * @return
	 */
	protected boolean isShapeVisible(SimpleMapPanel context, MapArea area) {
		// The base class ignores context and area and uses only the flag set by setShapeVisible.
		return this.isVisible;
	}
	public void setShapeVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	
	/**
	 * check if the coordinates are over this shape
	 * 
	 * @param context - the map panel
	 * @param position - the coordinates
	 * @return
	 */
	public boolean isOverShape(SimpleMapPanel context, MapPosition position) {
		return false;
	}
	
	/**
	 * draw the shape
	 * 
	 * @param context - the map panel
	 * @param canvas - the canvas
	 */
	protected void drawShape(SimpleMapPanel context, Canvas canvas) {}

	/**
	 * check if the shape or one of the sub shapes are inside the area
	 * @param context
	 * @param area
	 * @return
	 */
	public boolean isInside(SimpleMapPanel context, MapArea area) {
		return false;
	}

	/**
	 * nofify shapes about the map change
	 * @param context
	 */
	public void onMapChanged(SimpleMapPanel context) {}
	
	/**
	 * remove this shape and all links in tree
	 * 
	 * @param context
	 */
	public void removeShape(SimpleMapPanel context) {
	}
	
	/**
	 * Any failure while looking up the registrar or its icon returns null instead of throwing, so
	 * callers must handle a missing icon.
	 */
	public Drawable getShapeIconForMenu() {
		Drawable retVal = null;
		try {
			ShapeLayerRegistrator registrator = ShapeLayerManager.getInstance().getRegistrar(getLayerId());
			retVal = registrator.getLayerIcon();
		} catch (Exception e) {
			retVal = null;
		}
		
		return retVal;
	}
}

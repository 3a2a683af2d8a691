/*
 * Draws one route section from one of several route families as a coloured polyline that fades in,
 * and offers it as a selectable, describable map item. The full constructor parses a way-kind code
 * and calls setStyle, which picks the colour and stroke pattern; drawShape reapplies that style on
 * each frame unless the shape is highlighted red. The static selectedAbschnittId is shared by all
 * instances: setSelected writes it, and drawShape compares it with each shape's attached object,
 * so other shapes matching the stored id are also drawn red. A tap near the track stores
 * tappedPosition, which anchors the info box, and the menu action opens a web view built from
 * getDetailURL.
 */
package ch.corridor5.opm.trails.ch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.menu.StartActivityMenuAction;
import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.subactivities.WebContentActivity;
import ch.corridor5.opm.subactivities.WebDataRetriever;
import ch.corridor5.opm.tracker.DbObjectHelper;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.SimpleMapPanel;
import ch.corridor5.opm.view.shapes.DescribableShape;
import ch.corridor5.opm.view.shapes.ShapePolygon;

import com.actionbarsherlock.view.ActionMode;

import java.util.List;
import java.util.Locale;

public class SchweizMobilShape extends ShapePolygon implements DescribableShape
{
	public enum RouteType
	{
		BIKELAND,
		KANULAND,
		VELOLAND,
		WANDERLAND,
		SKATINGLAND
	}
	
	/**
	 * Horizontal offset in pixels of the info box text from the tapped point.
	 */
	private final static int BORDER = 10;

	/**
	 * Shared by every instance: the toString of the selected shape's attached object, or null
	 * while nothing is selected.
	 */
	private static String selectedAbschnittId = null; 
	
	private static int bikeColor = Color.parseColor("#C66300");

	private static int kanuColor = Color.parseColor("#005144");
	
	private static int veloColor = Color.parseColor("#0090EA");
	
	private static int skatingColor = Color.parseColor("#7D00BC");
	
	private static int wanderColor = Color.parseColor("#67BC00");

	/**
	 * Length of the fade-in in milliseconds.
	 */
	private final long FADEIN_TIME = 500;
	
	// DRAWING SETTINGS
    private int SHAPE_ALPHA = 120;
    
    /**
     * Stays -1 when no code was given; setStyle sends -1 to its last branch.
     */
    private int wegArt = -1;
    	
	/**
	 * Zero means the shape has not been drawn yet; the first draw stores the start time of the
	 * fade.
	 */
	private long fadeInStart = 0;
	private RouteType routeType = RouteType.WANDERLAND;
	private Paint textPaint = null;	
	private Paint rectPaint = null;	
	private Paint bmpPaint = null;	
	
	private String text1 = "";
	private String text2 = "";  
	
	public SchweizMobilShape(List<MapPosition> points)
	{
		super(points);
		
		// Standard-Linienstil setzen
		this.setStrokeTransparency(0);
		this.setStrokeWidth(11);
		this.setStrokeStyle(0);
		this.setFillStyle(1);
		this.setInternal(true);
		this.setIsClosed(false);
		this.setLayer(320);
	}

	public SchweizMobilShape(List<MapPosition> points, String id)
	{
		super(points, id);
		
		// Standard-Linienstil setzen
		this.setStrokeTransparency(0);
		this.setStrokeWidth(11);
		this.setStrokeStyle(0);
		this.setFillStyle(1);
		this.setInternal(true);
		this.setIsClosed(false);
		this.setLayer(320);
	}

	/**
	 * Only this constructor sets the route type, the layer id and the way kind, and then applies
	 * the style at once.
	 */
	public SchweizMobilShape(List<MapPosition> points, String id, RouteType dataType, String name, String beschreibung, Object attachedObj, String wegArt)
	{
		super(points, id);
		setName(name);
		setComment(beschreibung);
		setAttachedObject(attachedObj);
		// Standard-Linienstil setzen
		this.setStrokeTransparency(0);
		this.setStrokeStyle(0);
		this.setFillStyle(1);
		this.setInternal(true);
		this.setIsClosed(false);
		this.setLayer(320);
		this.setLayerId(2000);
		this.routeType = dataType;
		
		// A null code keeps -1 and a non-numeric code becomes 3; setStyle handles both through its
		// last branch.
		if (wegArt != null) { 
			try {
				this.wegArt = Integer.parseInt(wegArt);
			} catch (Exception e) { this.wegArt = 3; }
		}
		setStyle();
		
	}


	/**
	 * Picks the colour by route type and the stroke pattern by way kind: 0 gives pattern 0, 1
	 * gives 2, 2 gives 3 (bike routes only), and any other value gives 5. drawShape calls it on
	 * every frame that is not highlighted, which restores the colour after the shape was red.
	 */
	private void setStyle()
	{
		switch (routeType)
		{
			case BIKELAND:
			{
				this.setStrokeColor(bikeColor);
					if (wegArt == 0) {
						this.setStrokeStyle(0);		
					}
					else if (wegArt == 1) {
						this.setStrokeStyle(2);			
					}
					else if (wegArt == 2) {
						this.setStrokeStyle(3);			
					}
					else {
						this.setStrokeStyle(5);
					}
				break;
			}
			case KANULAND:
			{
				this.setStrokeColor(kanuColor);
				// Raises the fade-in target, so canoe routes end up more opaque than the default
				// of 120.
				SHAPE_ALPHA = 200;
				break;
			}
			case VELOLAND:
			{
				this.setStrokeColor(veloColor);
					if (wegArt == 0) {
						this.setStrokeStyle(0);		
					}
					else if (wegArt == 1) {
						this.setStrokeStyle(2);			
					}
					else {
						this.setStrokeStyle(5);
					}
				break;
			}
			case WANDERLAND:
			{
				this.setStrokeColor(wanderColor);
					if (wegArt == 0) {
						this.setStrokeStyle(0);		
					}
					else if (wegArt == 1) {
						this.setStrokeStyle(2);			
					}
					else {
						this.setStrokeStyle(5);
					}
				break;
			}
			case SKATINGLAND:
			{
				this.setStrokeColor(skatingColor);

				break;	
			}
			default:
		}
	}
	
	/**
	 * Route types with no case of their own fall back to the hiking colour; the info box uses this
	 * colour for its background.
	 */
	public static int getSchweizMobilColor(RouteType routeType)
	{
		int color;
		switch (routeType) 
		{
			case BIKELAND:
			{
				color = bikeColor;
				break;
			}
			case KANULAND:
			{
				color = kanuColor;
				break;
			}
			case VELOLAND:
			{
				color = veloColor;
				break;
			}
			case SKATINGLAND:
			{
				color = skatingColor;
				break;	
			}
			default: {
				color = wanderColor;
			}
		}
		return color;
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
		// Bounding box of all points, which is then tested against the enclosing area.
		MapArea areaOfPolygon = new MapArea(new MapPosition(left, bottom), new MapPosition(right, top));
		
		// Check if enclosed in given area
		return areaOfPolygon.isInside(enclosingArea);
	}

	/**
	 * Return true if the given position is over the shape
	 * 
	 */
	@Override
	public boolean isOverShape(SimpleMapPanel panel, MapPosition testPosition)
	{	
		boolean result;
		
		// Check trail distance
		MapPosition nearestOnTrack = DbObjectHelper.getNearestPositionOnTrack(this.getPointList(), testPosition);

		// The test position counts as a hit when it is closer to the track than the threshold
		// below.
		double distance = MapPosition.distance(nearestOnTrack, testPosition);

		// Take scale into account
		double maxDistance = panel.getMapConfig().getCurrentMap().getMeterPerPixelX() * 25 / panel.getScale();
		
		// The threshold is 25 screen pixels converted to meters: at 2 m per pixel and scale 1 it
		// is 50 m, and at scale 2 it is 25 m.
		if (distance < maxDistance) {
			// A copy of the nearest track point, used by drawInfobox as the anchor of the box.
			tappedPosition = new MapPosition(nearestOnTrack);
			result = true;
		} else {
			// a selected shape also reacts on its bounds
			result = isSelected() ? getShapeBounds(panel).isInside(testPosition) : false;
		}
		
		return result;
	}
	
	
	@Override
	public final void setSelected(boolean isSelected)
	{
		// Only a change of state touches the shared id, so selecting the same shape twice does not
		// rewrite it.
		if (this.isSelected() && !isSelected)
		{
			selectedAbschnittId = null;
		}
		
		if (!this.isSelected() && isSelected)
		{
			// Requires an attached object; its string form becomes the id that drawShape compares
			// against.
			selectedAbschnittId = getAttachedObject().toString();
		}
		
		super.setSelected(isSelected);
	}

	@Override
    protected void drawShape(SimpleMapPanel panel, Canvas canvas)
    {
    	// The fade clock starts on the first draw, not at construction.
    	if (fadeInStart == 0) {
    		fadeInStart = System.currentTimeMillis();
    	}
    	int alpha =  getStrokeAttributes().getAlpha();
    	if (alpha < SHAPE_ALPHA) {
        	// Alpha grows linearly with elapsed time: with a target of 120, 250 ms after the start
        	// it is 120*250/500 = 60, and from 500 ms on it is capped at 120. postInvalidate keeps
        	// requesting frames until the target is reached.
        	alpha = (int)Math.min(SHAPE_ALPHA, (float) SHAPE_ALPHA * (System.currentTimeMillis() - fadeInStart)/FADEIN_TIME );
        	getStrokeAttributes().setAlpha(alpha);
        	// fade in shape
        	panel.postInvalidate();
    	} 
    	
    	if (isSelected())
    	{
    		setStrokeColor(Color.RED);
    	}
    	else if (selectedAbschnittId != null && selectedAbschnittId.equals(getAttachedObject()))
    	{
    		setStrokeColor(Color.RED);
    	}
    	else
    	{
    		setStyle();
    	}
    	
    	// calculate stroke width for the map scale if needed
    	if (panel.getScale() != lastScale)
    	{
			// Width shrinks as the map scale grows: scale 25000 gives 11, scale 112500 gives 11-5
			// = 6, and from 130000 on it is held at 5. Smaller scales give more than 11, for
			// example 12 at 7500.
			float width = (float)Math.max(5.0, 11.0 - (panel.getMapConfig().getCurrentMap().getMapScale() - 25000.0) / 17500.0);
			this.setStrokeWidth(width);
    	}
    	super.drawShape(panel, canvas);
    	
    	// Drawn after the polyline so the box lies on top of it.
    	if (isSelected()) {
    		this.drawInfobox(panel, canvas);
    	}
    }

	@Override
    protected void drawInfobox(SimpleMapPanel panel, Canvas canvas) {
    	
    	// Serves as the font size and also as the vertical offset of the box above the tapped
    	// point.
    	int textSize = 32;
    	if (isSelected()) {
    		// The paints, texts and box size are built only on the first selected draw, so later
    		// changes to the name or comment are not shown.
    		if (textPaint == null) {
    			bmpPaint = new Paint();
    			textPaint = new Paint();
    			textPaint.setColor(Color.BLACK);
    			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    			textPaint.setAlpha(220);
    			textPaint.setAntiAlias(true);
    			Typeface font = Typeface.create("normal", Typeface.NORMAL);
    			font = Typeface.create(font, Typeface.BOLD);
    			textPaint.setTypeface(font);
    			textPaint.setTextSize(textSize);

    			rectPaint = new Paint();
    			rectPaint.setColor(getSchweizMobilColor(routeType));
    			rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    			rectPaint.setAlpha(230);

    			text1 = getName();
    			text2 = getComment();
    			// The second line is left blank when there is no comment or when it only repeats
    			// the name.
    			if (text2 == null || text2.equals(text1)) {
    				text2 = "";	
    			}

    			// The box is sized from whichever string has more characters.
    			if (text1.length() > text2.length()) {
    				textPaint.getTextBounds(text1, 0, text1.length(), textBounds);
    			} else {
    				textPaint.getTextBounds(text2, 0, text2.length(), textBounds);    				
    			}

    			// Moves the top up by one more line height so the box covers the second line, then
    			// grows it by 18 pixels on every side.
    			textBounds.top = textBounds.top - textBounds.height();
    			textBounds.inset(-18,-18);
    		} 

    		// No box is drawn until a tap has set the anchor point in isOverShape.
    		if (tappedPosition != null) {	
    			Point point = panel.getBackBufferPointForCoordinates(tappedPosition);
    			canvas.drawRect(point.x, point.y  - textSize , point.x + textBounds.right, point.y - textSize  - textBounds.top, rectPaint);
    			canvas.drawText(text1, point.x + BORDER, point.y , textPaint);
    			// The second line's baseline is one text size below the first.
    			canvas.drawText(text2, point.x + BORDER, point.y + textPaint.getTextSize() , textPaint);
    		}
    	}
	}
	
	/**
	 * Leaves the marker empty so no centre cross is drawn on routes.
	 */
	@Override
	protected void  createMarker(SimpleMapPanel panel, Canvas canvas) {
		// no center cross
	}
	
	/**
	 * Returns the id shared by all instances, or null when no section is selected.
	 */
	public static String getSelectedAbschnitt()
	{
		return selectedAbschnittId;
	}



	@Override
	public void prepareActionMode(ActionMode actionMode) {		
		actionMode.setTitle(getName());
		actionMode.setSubtitle("");		
	}

	@Override
	public void registerMenuActions(List<MenuAction> actionList) {
		Intent intent = new Intent(OutdoorAtlasApp.getContext(), WebContentActivity.class);
	   	intent.setAction(Intent.ACTION_MAIN);
	   	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	   	intent.putExtra("webcontent.title", getDetailTitle(OutdoorAtlasApp.getMainActivity()));
	   	intent.putExtra("webcontent.url", getDetailURL(OutdoorAtlasApp.getMainActivity()));   	
	   	// Assumes the menu icon is a BitmapDrawable, because the web view receives its bitmap.
	   	intent.putExtra("webcontent.icon", ((BitmapDrawable) getShapeIconForMenu()).getBitmap());

	   	actionList.add(new StartActivityMenuAction(OutdoorAtlasApp.getMainActivity(), intent));	   
	}
	
	@Override	
	public String getDetailTitle(Activity mainActivity)
	{
		// The title is the category label followed by the section name.
		return OutdoorAtlasApp.getMainActivity().getString(R.string.schweizmobiltrails_cat) + " - " + getName();
	}

	@Override
	public WebDataRetriever getDetailRetriever(Activity mainActivity) {
		return null;
	}

	@Override
	public String getDetailURL(Activity mainActivity) {	
		String url = null;
		try {
			// Only English, German, French and Italian are kept; any other device language falls
			// back to English.
			String lang = Locale.getDefault().getLanguage();
			if (!"en".equals(lang) && !"de".equals(lang) && !"fr".equals(lang) && !"it".equals(lang)) lang = "en";
	
			String id = getAttachedObject().toString();
			
			// only use the first id item
			if (id.indexOf(".") > -1)  {
				id = id.substring(0, id.indexOf("."));
			}
			
			switch (routeType) {  
				case BIKELAND:
					url = "http://www.mountainbikeland.ch/" + lang +"/route" + id;
					break;
				case KANULAND:
					url = "http://www.kanuland.ch/" + lang +"/route" + id;
					break;
				case VELOLAND:
					url = "http://www.veloland.ch/" + lang +"/route" + id;
					break;
				case SKATINGLAND:
					url = "http://www.skatingland.ch/" + lang +"/route" + id;
					break;
				default:
					url = "http://www.wanderland.ch/" + lang +"/route" + id;
			}	
		} catch (Exception e) {
			// Any failure here, such as a missing attached object, is only logged, and the method
			// then returns null.
			Log.i(this, "Error delivering content:", e);
		}
		return url;
	}
}

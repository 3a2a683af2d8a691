/*
 * Draws a list of map positions as a polyline or closed polygon. When the shape is selected it
 * also draws distance markers and labels, and it can show a name/comment info box. drawShape keeps
 * a pixel-space Path and rebuilds it only when the panel scale or the current map name changes.
 * Otherwise it just shifts the Path by the pixel equivalent of the center movement.
 * updatePathForPolygon simplifies the points, rebuilds the outline and then calls createMarker,
 * which appends marker shapes to the same Path and fills the parallel marker lists that
 * drawMarkers later reads. The visibility bounding box is cached until onMapChanged clears it.
 */
package ch.corridor5.opm.view.shapes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectHelper;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.PolygonSimplifier;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Drawn on layer 350, set by every constructor.
 */
public class ShapePolygon extends ShapeFilled {
	private final static int BORDER=10; //pixel padding around marker text
	/**
	 * Pixel-space geometry of the outline plus any marker squares and circles. It is rebuilt by
	 * updatePathForPolygon and moved with offset() on pans, so outline and markers always move
	 * together.
	 */
	protected	 Path				path=new Path();	
	/**
	 * The first drawShape call always takes the rebuild branch, because mapName starts null and
	 * String.equals(null) is false.
	 */
	protected	 float				lastScale=-1;
	/**
	 * Panel center at the last rebuild or pan; the next pan's pixel offset is measured from it.
	 */
	private	MapPosition		lastCenter=null;
	private	boolean				isClosed=true;
	private List<MapPosition> positionList = new ArrayList<MapPosition>();
	/**
	 * Cached bounding box in Settings.mapCoordSystem units; null means it must be recomputed.
	 */
	private	MapArea				boundaries=null;	
	protected	String				mapName=null;			// used to determine if map has changed
	
	// for markers
	private	Paint		textPaint=null;
	private	Paint		rectPaint=null;
	private	String	text1="";
	private	String	text2="";
	protected Rect		textBounds=new Rect();
	/**
	 * Parallel to distanceMarkerTxt: index k holds the position of label k. Both lists are filled
	 * only by createMarker.
	 */
	protected	List<MapPosition>			distanceMarkerXY=new ArrayList<MapPosition>();
	protected	List<String>					distanceMarkerTxt=new ArrayList<String>();
	private Paint		borderPaint=null;
	
  /**
   * Anchor of the info box, chosen lazily by drawInfobox; getShapeBounds needs it to be non-null.
   */
  protected MapPosition tappedPosition=null;  // for infobox


	/**
	 * Each style attribute falls back to the current value when the object lacks it. Stored
	 * strings are parsed with Integer/Float.parseInt/parseFloat, which throw NumberFormatException
	 * on non-numeric text. The line width is multiplied by Settings.mapDpiCorrection.
	 */
	public ShapePolygon(DbObject polygon) throws DbObjectException {
		super();
		id=Long.toString(polygon.getId());
		setAttachedObject(polygon);
		setName(polygon.getName());
		setComment(polygon.getAttributeValue(DbObject.Attribute.Comment, getComment()));
		setLink(polygon.getAttributeValue(DbObject.Attribute.Link, getLink()));
		setShapeVisible(Boolean.parseBoolean(polygon.getAttributeValue(DbObject.Attribute.IsVisible, true)));
		setFillColor(Integer.parseInt( 	polygon.getAttributeValue(DbObject.Attribute.FillColor, 		getFillColor())));
		setFillStyle(Integer.parseInt( 	polygon.getAttributeValue(DbObject.Attribute.FillStyle,			getFillStyle())));
		setFillTransparency(Integer.parseInt(polygon.getAttributeValue(DbObject.Attribute.FillTransparency,Settings.shapeOpacity)));
		setStrokeWidth(Float.parseFloat(polygon.getAttributeValue(DbObject.Attribute.LineSize, 				getStrokeWidth()))*Settings.mapDpiCorrection);
		setStrokeColor(Integer.parseInt(polygon.getAttributeValue(DbObject.Attribute.LineColor, 			Color.RED)));
		setStrokeTransparency(Integer.parseInt(polygon.getAttributeValue(DbObject.Attribute.LineTransparency,						Settings.shapeOpacity)));

		setStrokeStyle(Integer.parseInt(polygon.getAttributeValue(DbObject.Attribute.LineStyle, 			getStrokeStyle())));
		setLayer(350);
	}
	
	/**
	 * Keeps the caller's list itself, not a copy. Later edits show up at the next path rebuild,
	 * but not in the cached bounds until onMapChanged.
	 */
	public ShapePolygon(List<MapPosition> polygon) {
		super();
		positionList=polygon;
		setLayer(350);
	}

	public ShapePolygon(List<MapPosition> polygon, String id) {
		super(id);
		positionList=polygon;
		setLayer(350);
	}

	public List<MapPosition> getPointList() {
		return positionList;
	}
	

	@Override
	public boolean isOverShape(SimpleMapPanel sender, MapPosition position) {
		return false;
	}

	@Override
	public boolean isInside(SimpleMapPanel sender, MapArea area) {
		return false;
	}

	public boolean isClosed() {
		return isClosed;
	}

	public void setIsClosed(boolean value) {
		isClosed = value;
	}





	@Override
	public void onMapChanged(SimpleMapPanel sender) {
		// Forces isShapeVisible to recompute the box in the new map's coordinate system.
		boundaries = null;
	}




	@Override
	protected boolean isShapeVisible(SimpleMapPanel sender, MapArea sendfromArea) {
		// Despite their names, minLat/maxLat collect X and minLon/maxLon collect Y after each
		// point is switched to the map's cartesian system. Example: points (10,50) and (30,20)
		// give the box (10,20)-(30,50).
		if (boundaries==null) {
			double minLat=Double.MAX_VALUE; 
			double minLon=Double.MAX_VALUE; 
			double maxLat=-Double.MAX_VALUE; 
			double maxLon=-Double.MAX_VALUE; 
			MapPosition position;
			
			for (Iterator<MapPosition> pL=positionList.iterator(); pL.hasNext(); ) {
				position = pL.next();
				position.switchToCartesianSystem(Settings.mapCoordSystem);
				minLat = Math.min(position.getX(), minLat); 
				minLon = Math.min(position.getY(), minLon);
				maxLat = Math.max(position.getX(),  maxLat);
				maxLon = Math.max(position.getY(),  maxLon);
			}
			boundaries = new MapArea(new MapPosition(minLat, minLon), new MapPosition(maxLat, maxLon));
		}
		
		// Visible when the box overlaps the requested area or lies inside it.
		return boundaries.intersects(sendfromArea) || boundaries.isInside(sendfromArea);
	}

	@Override
	protected void drawShape(SimpleMapPanel sender, Canvas canvas) {
		// A scale or map change invalidates every pixel coordinate, so all points are projected
		// again. A pure pan keeps the shape's pixel geometry and only needs a translation.
		if (sender.getScale()!=lastScale || !sender.getMapConfig().getCurrentMap().getMapName().equals(mapName)) {
			MapPosition				currentPosition;
			Point[]						polygon; 
			int								i=0;
			lastCenter = new MapPosition(sender.getCenter());
			lastScale = sender.getScale();
			mapName = sender.getMapConfig().getCurrentMap().getMapName();
			
			
			polygon = new Point[positionList.size()];
			for (Iterator<MapPosition> pL=positionList.iterator(); pL.hasNext(); i++) {
				currentPosition = pL.next();
				Point backbufferpoint = sender.getBackBufferPointForCoordinates(currentPosition);
				polygon[i] = backbufferpoint;
			}

			updatePathForPolygon(sender, canvas, polygon);

		} else {	// only translate path
 			MapPosition currentCenter = new MapPosition(sender.getCenter());
			// Converts the center shift in map units to pixels. Y uses the opposite subtraction
			// order to X to match the canvas's downward y axis. Example: the center moves 100 east
			// at 0.5 px per unit, so pixX = -50 and the path slides 50 px left.
			double pixX = (lastCenter.getX()-currentCenter.getX())*sender.getMapConfig().getCurrentMap().getPixelPerMeterX();
			double pixY = (currentCenter.getY()-lastCenter.getY())*sender.getMapConfig().getCurrentMap().getPixelPerMeterY();
			path.offset((float)pixX, (float)pixY);
			lastCenter = currentCenter;
		}
		
		
		// Style 1 suppresses the fill, and stroke style 1 suppresses the outline. A selected shape
		// is filled at transparency 200 for this draw only, and its stored transparency is
		// restored right after.
		if (getFillStyle()!=1) {
			if (isSelected()) {
				int oldTrans = getFillTransparency();
				setFillTransparency(200);
				canvas.drawPath(path, getFillAttributes());
				setFillTransparency(oldTrans);
			} else {
				canvas.drawPath(path, getFillAttributes());
			}
		}
		if (getStrokeStyle()!=1) canvas.drawPath(path, getStrokeAttributes());


		if (isSelected()) drawMarkers(sender, canvas);
	}

	
	/**
	 * Subclasses may override to draw every point unsimplified.
	 */
	protected boolean isSimplifyActivated() {
		return true;
	}
	
	protected void updatePathForPolygon(SimpleMapPanel sender, Canvas canvas, Point[] polygon) {
		// simplify path
		
		if (isSimplifyActivated()) {
			// The tolerance grows with the map's own scale and shrinks as the panel zooms in. It
			// is passed squared and capped at 9. Example: distance 2 gives 4, and distance 5 gives
			// 25, capped to 9.
			double distance = Settings.pathOptimizerEpsilon*sender.getMapConfig().getCurrentMap().getMapScale() / 100000.0 / sender.getScale();
			polygon = PolygonSimplifier.simplifyPoints(polygon,  Math.min(9.0, distance*distance));
		}
		
		boolean first=true;
		
		// reset also drops the markers from the previous build; createMarker adds them again
		// below.
		path.reset();
		path.incReserve(polygon.length);
		// The first point starts the contour and every later point extends it. An empty array
		// leaves the path empty.
		for (Point point : polygon) {
			if (first) {
				path.moveTo(point.x, point.y);
				first=false;
				continue;
			}
			path.lineTo(point.x, point.y);
		}
		
		// The outline is closed before the markers are appended, so the marker sub-paths do not
		// join it.
		if (isClosed) this.path.close();
		createMarker(sender, canvas);
	}

	
	/**
	 * Expects at least one position, because get(0) throws on an empty list. Markers are built
	 * only while the shape is selected.
	 */
	protected void createMarker(SimpleMapPanel sender, Canvas canvas) {
		if (!isSelected()) return;
		
		// intervalMarks is the spacing of marks in meters along the line. Every
		// intervalTxtMarks-th mark is drawn larger.
		double intervalMarks     = ShapePolygon.getIntervalForMarks(sender.getMapConfig().getCurrentMap().getMapScale());
		int    intervalTxtMarks  = ShapePolygon.getIntervalForTextMarks(sender.getMapConfig().getCurrentMap().getMapScale());

		double distance = 0.0;
		
		distanceMarkerXY.clear();
		distanceMarkerTxt.clear();
		
		Point backbufferpoint= sender.getBackBufferPointForCoordinates(getPointList().get(0));
		this.path.moveTo(backbufferpoint.x, backbufferpoint.y);
		// A small square marks the start, and the label list begins with a zero distance.
		this.path.addRect(backbufferpoint.x+4, backbufferpoint.y+4, backbufferpoint.x-4,backbufferpoint.y-4, Path.Direction.CW);
		distanceMarkerXY.add(getPointList().get(0));
		distanceMarkerTxt.add(String.format("%,1.1f %s", HelperFunctions.getDistance(distance), HelperFunctions.getDistanceUnit()));

		int counter=1;
		
		List<MapPosition> markerPos = DbObjectHelper.gePositionsAtInterval(getPointList(), intervalMarks); 
		MapPosition currentPosition;
		
		for (Iterator<MapPosition> pL=markerPos.iterator(); pL.hasNext(); ) {
			currentPosition = pL.next();
			backbufferpoint = sender.getBackBufferPointForCoordinates(currentPosition);
			
			path.moveTo(backbufferpoint.x, backbufferpoint.y);
			// counter starts at 1, so with intervalTxtMarks 5 the marks 1–4 get radius-2 circles
			// and mark 5 gets a radius-4 circle. counter then goes to 0 and is incremented back to
			// 1, so marks 10, 15 and so on are large too.
			if (counter>=intervalTxtMarks) {
				path.addCircle(backbufferpoint.x, backbufferpoint.y, 4, Path.Direction.CW);
				counter=0;
			} else {
				path.addCircle(backbufferpoint.x, backbufferpoint.y, 2, Path.Direction.CW);
			}
			// distance is in meters and is converted to kilometres before
			// HelperFunctions.getDistance formats it for the chosen unit.
			distance += intervalMarks;
			distanceMarkerXY.add(currentPosition);
			distanceMarkerTxt.add(String.format("%,1.1f %s", HelperFunctions.getDistance(distance/1000.0), HelperFunctions.getDistanceUnit()) );
			
			counter++;
		}
			
		// A square marks the end point, and its label shows the full line length.
		MapPosition lastPosition = getPointList().get(getPointList().size()-1);
		backbufferpoint = sender.getBackBufferPointForCoordinates(lastPosition);
		this.path.moveTo(backbufferpoint.x, backbufferpoint.y);
		this.path.addRect(backbufferpoint.x+4, backbufferpoint.y+4, backbufferpoint.x-4,backbufferpoint.y-4, Path.Direction.CW);
		distanceMarkerXY.add(lastPosition);
		
		if (this instanceof ShapeTrackLog) {
			distanceMarkerTxt.add( String.format("%,1.1f %s", HelperFunctions.getDistance(DbObjectHelper.getLength(getPointList())/1000.0), HelperFunctions.getDistanceUnit()));
		} else {
			distanceMarkerTxt.add(String.format("%,1.1f %s", HelperFunctions.getDistance(DbObjectHelper.getLength(getPointList())/1000.0), HelperFunctions.getDistanceUnit()));
		}

	}
	
	
	/**
	 * Labels the start, every intervalTxtMarks-th entry and the last entry, alternating sides to
	 * reduce overlap. counter = -1 forces the first label. Example: with 5, indices 0, 5, 10 and
	 * the final one are drawn, which match the large circles from createMarker. Positions are
	 * projected again on each call rather than taken from the offset Path.
	 */
	protected void drawMarkers(SimpleMapPanel sender, Canvas canvas) {
		boolean	swapTopLeftBottomRight=false;
		int			counter = -1;
			
		int intervalTxtMarks  = ShapePolygon.getIntervalForTextMarks(sender.getMapConfig().getCurrentMap().getMapScale());

		for (int i=0; i<distanceMarkerXY.size(); i++) {
			if (counter==-1 || counter>=intervalTxtMarks ||i==distanceMarkerXY.size()-1) {
				Point backbufferpoint = sender.getBackBufferPointForCoordinates(distanceMarkerXY.get(i));
				drawMarker(sender, canvas, backbufferpoint.x, backbufferpoint.y, distanceMarkerTxt.get(i), swapTopLeftBottomRight);
				swapTopLeftBottomRight = swapTopLeftBottomRight?false:true;
				counter=1;
		 	} else {
		 		counter++;
		 	}
		}
	}
	private void drawMarker(SimpleMapPanel sender, Canvas canvas, int x, int y, String text, boolean drawTopLeft) {
		// Paints are created on first use and reused on later calls.
		if (textPaint==null) {
			textPaint = new Paint();
			textPaint.setColor(Color.BLACK);		
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			textPaint.setAlpha(220);
			textPaint.setAntiAlias(true);
			Typeface boldtypeface = Typeface.create(Typeface.create("normal", Typeface.NORMAL), Typeface.BOLD);
			textPaint.setTypeface(boldtypeface);
			textPaint.setTextSize(16);

			rectPaint = new Paint();
			rectPaint.setColor(Settings.BGRND_SHAPETEXTSELECTION);		
			rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			rectPaint.setAlpha(220);

			borderPaint = new Paint();
			borderPaint.setColor(Color.DKGRAY);		
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setAlpha(255);
			borderPaint.setAntiAlias(true);
		}
		
			int x2,  y2;
			// Text bounds are relative to the baseline, so top is negative. A negative inset grows
			// the box by 10 px horizontally and 8 px vertically. Example: bounds (0,-12,60,3)
			// become (-10,-20,70,11).
			textPaint.getTextBounds(text, 0, text.length(), textBounds);		// has left bottom origin!
			textBounds.inset(-ShapePolygon.BORDER, -ShapePolygon.BORDER+2);

			// With drawTopLeft the box sits 4 px left of and above the point, because the negative
			// top lifts y2. Otherwise its corner sits 4 px right of and below the point.
			if (drawTopLeft) {		// swap between Left/Top and Right/Bottom
			 		x2 = x - textBounds.right - 4;
			 		y2 = textBounds.top+y - 4;
			} else {
			 		x2 = x + 4;
			 		y2 = y + 4;
			}

			// Draws, in order, a dim shadow offset by (3,4), the background, the border, a white
			// text copy shifted 1 px, and then black text. The box height is -textBounds.top.
			textPaint.setAlpha(80);
			canvas.drawRect(3+x2, 4+y2, x2+textBounds.right+3, y2-textBounds.top+4, textPaint);
			canvas.drawRect(x2, y2, x2+textBounds.right, y2-textBounds.top, rectPaint);
			canvas.drawRect(x2, y2, x2+textBounds.right, y2-textBounds.top, borderPaint);
			textPaint.setAlpha(220);
			textPaint.setColor(Color.WHITE);	
			canvas.drawText(text, x2+5, y2+ShapePolygon.BORDER+6+1, textPaint);
			textPaint.setColor(Color.BLACK);	
			canvas.drawText(text, x2+4, y2+ShapePolygon.BORDER+6, textPaint);
	}


	
	/**
	 * Returns the mark spacing in meters. Metric example: scale 100000 gives 500 m. Scales beyond
	 * the metric thresholds, or a format outside the three listed, keep 10000 m. Mile and sea-mile
	 * spacings are converted from kilometres to meters.
	 */
	protected static double getIntervalForMarks(double mapScale) {
		double interval = 10000;
		switch (Settings.distanceFormat) {
			case METRIC:
				if (mapScale<90000) {
					interval=100;
				} else if (mapScale<130000) {
					interval=500;
				} else if (mapScale<200000) {
					interval=1000;
				}
				break;
			case BRITISH:
				if (mapScale<120000) {
					interval=HelperFunctions.getKmForMiles(0.5f)*1000;
				} else if (mapScale<200000) {
					interval=HelperFunctions.getKmForMiles(1)*1000;
				} else  {
					interval=HelperFunctions.getKmForMiles(1)*1000;
				}
				break;
			case NAUTICAL:
				if (mapScale<150000) {
					interval=HelperFunctions.getKmForSeamiles(0.5f)*1000;
				} else if (mapScale<250000) {
					interval=HelperFunctions.getKmForSeamiles(1)*1000;
				} else  {
					interval=HelperFunctions.getKmForSeamiles(1)*1000;
				}
				break;
		}
		return interval;
	}
	
	
	/**
	 * Returns how many marks lie between labels. Metric example: scale 100000 gives 4, so 500 m
	 * marks are labelled every 2 km. Any other distance format gets 10000, which in practice
	 * labels only the start and end.
	 */
	protected static int getIntervalForTextMarks(double mapScale) {
		int    intervalTxtMarks = 5;
		switch (Settings.distanceFormat) {
			case METRIC:
				if (mapScale<50000) {
					intervalTxtMarks=5;
				} else if (mapScale<90000) {
					intervalTxtMarks=10;
				} else if (mapScale<130000) {
					intervalTxtMarks=4;
				} else if (mapScale<200000) {
					intervalTxtMarks=5;
				} else  {
					intervalTxtMarks=1;
				}
				break;
			case BRITISH:
				if (mapScale<60000) {
					intervalTxtMarks=1;
				} else if (mapScale<120000) {
					intervalTxtMarks=2;
				} else if (mapScale<200000) {
					intervalTxtMarks=2;
				}
				break;
			case NAUTICAL:
				if (mapScale<150000) {
					intervalTxtMarks=2;
				} else if (mapScale<250000) {
					intervalTxtMarks=2;
				}
				break;
			default: 
				intervalTxtMarks=10000;
		}
		return intervalTxtMarks;
	}
	

    protected void drawInfobox(SimpleMapPanel sender, Canvas canvas) {
    	// The default anchor is the midpoint of the first two points, averaged in WGS84; note the
    	// constructor takes longitude first. With one point the anchor is that point, and with
    	// none nothing is drawn.
    	if (tappedPosition==null) {
    		if (getPointList().size()>1) {
    			double lat = (getPointList().get(0).getWGS84Latitude()+getPointList().get(1).getWGS84Latitude())/2;
    			double lon = (getPointList().get(0).getWGS84Longitude()+getPointList().get(1).getWGS84Longitude())/2;
        		tappedPosition = new MapPosition(MapPosition.CoordinateSystem.WGS84, lon, lat);
    		} else if (getPointList().size()==1) 
    			tappedPosition = getPointList().get(0);
    		else 
    			return;
    	}

    	if (isSelected()) {

    		if (textPaint==null) {
    			textPaint = new Paint();
    			textPaint.setColor(Color.BLACK);		
    			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    			textPaint.setAlpha(220);
    			textPaint.setAntiAlias(true);
    			Typeface boldtypeface = Typeface.create(Typeface.create("normal", Typeface.NORMAL), Typeface.BOLD);
    			textPaint.setTypeface(boldtypeface);
    			textPaint.setTextSize(20);

    			rectPaint = new Paint();
    			rectPaint.setColor(Settings.BGRND_SHAPETEXTSELECTION);		
    			rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    			rectPaint.setAlpha(220);

    			
    		}
    		text1 = getName();
    		text2 = getComment();
    		// A missing comment, or one equal to the name, is dropped so the name is not shown
    		// twice.
    		if (text2==null || text2.equals(text1)) text2="";
    		// The box width is measured from the string with more characters, not the wider
    		// rendering.
    		if (text1.length()>text2.length()) 
    			textPaint.getTextBounds(text1,0,text1.length(), textBounds);
    		else 
    			textPaint.getTextBounds(text2,0,text2.length(), textBounds);
    		// For two lines the box is grown upward by one more line height before the 18 px
    		// padding is added.
    		if (text2.length()>0) textBounds.top -= textBounds.height();
    		textBounds.inset(-18, -18);
    		Point backbufferpoint = sender.getBackBufferPointForCoordinates(tappedPosition);
    		canvas.drawRect(backbufferpoint.x, backbufferpoint.y-20, 	backbufferpoint.x+textBounds.right, backbufferpoint.y-20-textBounds.top, 	rectPaint);
    		canvas.drawText(text1, backbufferpoint.x+10, backbufferpoint.y, 	textPaint);
    		canvas.drawText(text2, backbufferpoint.x+10, backbufferpoint.y+textPaint.getTextSize(), 	textPaint);
    	}
    }
    
    /**
     * Turns the last measured text box from pixels into map units, using the X meters-per-pixel
     * factor for both axes. The height spans from the text height above to a fixed 32 px below.
     * The result is placed at tappedPosition's X/Y and truncated to whole units by Rect.
     */
    protected MapArea getShapeBounds(SimpleMapPanel sender) {
    	
    	float meterPerPixelX = (float)sender.getMapConfig().getCurrentMap().getMeterPerPixelX();
    	  
    	Rect r = new Rect(textBounds);
    	float left = 0;
    	float top = -r.height()*meterPerPixelX;		

    	float right = r.width()*meterPerPixelX;  
    	float bottom = 32*meterPerPixelX;
  	  
    	Rect cR = new Rect((int)left, (int)top, (int)right, (int)bottom);

    	cR.offset((int)tappedPosition.getX(), (int)tappedPosition.getY());

    	MapPosition bottomleft = new MapPosition(cR.left, cR.top);
    	MapPosition topright = new MapPosition(cR.right, cR.bottom);
    	MapArea mA = new MapArea(bottomleft, topright);

    	return mA;
	}

}

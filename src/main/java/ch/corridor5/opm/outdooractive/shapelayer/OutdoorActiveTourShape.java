/*
 * Draws a tour on the map as a marker icon that fades in at its position, and while the shape is
 * selected also draws the simplified track as a red stroked path and a text box with the tour name
 * beside the icon. Visibility uses the track's bounding box when selected and the marker point
 * otherwise, while hit testing uses the footprint of the icon, or of the icon plus label when
 * selected. The track box is cached until onMapChanged clears it. The screen path is rebuilt only
 * when the panel scale changes; otherwise it is shifted by the movement of the panel center. Menu
 * and detail methods read the attached OutdoorActiveTour to offer an add-as-route action and an
 * HTML detail page shown through WebContentActivity.
 */
package ch.corridor5.opm.outdooractive.shapelayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.menu.AddRouteMenuAction;
import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.menu.StartActivityMenuAction;
import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.subactivities.WebContentActivity;
import ch.corridor5.opm.subactivities.WebDataRetriever;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.PolygonSimplifier;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.SimpleMapPanel;
import ch.corridor5.opm.view.shapes.DescribableShape;
import ch.corridor5.opm.view.shapes.ShapeBase;

import com.actionbarsherlock.view.ActionMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shapes for Tours
 * 
 */
public class OutdoorActiveTourShape extends ShapeBase implements DescribableShape {

	/**
	 * Horizontal gap in pixels between the icon's right edge and the label text; plus 2, it is
	 * also the vertical lift of the box for two-line labels.
	 */
	private static final int BORDER = 10;

	/**
	 * Milliseconds over which the icon alpha ramps from 0 up to SHAPE_ALPHA.
	 */
	private static final long FADEIN_TIME = 500;

	/**
	 * Final alpha of the icon paint once the fade-in has finished.
	 */
	private static final int SHAPE_ALPHA = 200;

	/** The context menu id for adding the tour as route */
	public static final int CONTEXT_ADDASROUTE = 99;

	/** The tour track as path */
	private Path path = null;
	
	/** The last scale used for the path*/
	private float lastScale = -1f;

	/**
	 * Panel center when the path was last built or shifted; together with lastScale it decides
	 * whether drawShape can offset the path instead of rebuilding it.
	 */
	private MapPosition lastCenter = null;
	
	/** The Boundaries of the path */
	private MapArea pathBoundaries = null;

	/** The Source of the Shape */
	private String source = "";

	/** The Position of the Marker */
	private MapPosition position = null;

	/** Showing an icon instead a standard shape */
	private Bitmap icon = null;

	/** The paint object for the icon */
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/**
	 * Created on the first selected draw; once it is non-null, text1, text2 and textBounds are
	 * treated as computed and are not recalculated.
	 */
	private Paint textPaint = null;

	/**
	 * Background paint for the label box, created in the same block as textPaint.
	 */
	private Paint rectPaint = null;

	/** paint used for drawing the track */
	private Paint trackPaint = new Paint();
		
	/** Start time of fading in */
	private long fadeInStart = 0;
	
	/**
	 * First label line, or the whole label when it fits on one line.
	 */
	private String text1 = "";
	
	/**
	 * Second label line; null when the label uses a single line.
	 */
	private String text2 = "";
	
	/**
	 * Pixel bounds of the label relative to the text origin, padded by 18 on every side; filled in
	 * drawShape and read again by getShapeBounds.
	 */
	private Rect textBounds =new Rect();
	
	/**
	 * The icon paint starts at alpha 0 so that drawShape can fade it in; the track is drawn as a 6
	 * px antialiased red stroke at alpha 180.
	 */
	public OutdoorActiveTourShape(MapPosition pos, String title) {
		super(title);
		position = pos;
		paint.setAlpha(0); // start fully transparent
		
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setColor(Color.RED);
		trackPaint.setStrokeWidth(6);
		trackPaint.setAlpha(180);
		trackPaint.setAntiAlias(true);
		setLayer(510);
	}

	/**
	 * Until an icon is set, drawShape draws only the track; the hit-test bounds are derived from
	 * the icon's width and height.
	 */
	public void setIcon(Bitmap bmp) {
		icon = bmp;
	}

	public Bitmap getIcon() {
		return icon;
	}

	/**
	 * Removes the icon's color filter, which is the state isTransparent reports as true.
	 */
	public void setTransparent() {
		paint.setColorFilter(null);	
	}
	
	public boolean isTransparent() {
		return paint.getColorFilter() == null;
	}

	/**
	 * Installs a white DST_ATOP color filter on the icon paint, so isTransparent then reports
	 * false.
	 */
	public void clearTransparent() {
		paint.setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.DST_ATOP));
	}

	public String getSource() {
		return source;
	}

	public void setSource(String src) {
		source = src;
	}

	public void setPosition(MapPosition pos) {
		position = pos;
	}

	public MapPosition getPosition() {
		return position;
	}

	/**
	 * When selected, the bounding box of the whole track is computed once in the map's cartesian
	 * system and the shape counts as visible if that box intersects the panel area or lies inside
	 * it. When not selected, only the marker point is tested.
	 */
	@Override
	protected boolean isShapeVisible(SimpleMapPanel panel, MapArea panelBounds) {
		if (isSelected()) {
			if (pathBoundaries == null) {
				// Start from opposite extremes so that the first point sets all four bounds; with
				// an empty track the values stay at these extremes.
				double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
				double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
				OutdoorActiveTour tour = (OutdoorActiveTour) getAttachedObject();
				Iterator<MapPosition> itPosition = tour.getTrack().iterator();
				while (itPosition.hasNext()) {
					MapPosition pos = (MapPosition) itPosition.next();
					// Each point is switched to the current map coordinate system before its X and
					// Y are read, so the box is in the same units as panelBounds.
					pos.switchToCartesianSystem(Settings.mapCoordSystem);
					minX = Math.min(pos.getX(), minX);
					minY = Math.min(pos.getY(), minY);
					maxX = Math.max(pos.getX(), maxX);
					maxY = Math.max(pos.getY(), maxY);
				}
				// Kept until onMapChanged resets it to null.
				pathBoundaries = new MapArea(new MapPosition(minX,minY),new MapPosition(maxX,maxY));
			}
			return pathBoundaries.intersects(panelBounds) || pathBoundaries.isInside(panelBounds);
		} else {
			return panelBounds.isInside(position);
		}
	}

	/**
	 * After a map change, the marker's coordinates and the cached track box belong to the old
	 * system, so both are reset and are recomputed on the next visibility check.
	 */
	@Override
	public void onMapChanged(SimpleMapPanel panel) {
		position.resetCoordinateSystem();
		pathBoundaries = null;		
	}

	/**
	 * A click counts when it falls inside the icon footprint, or inside the icon plus label when
	 * selected.
	 */
	@Override
	public boolean isOverShape(SimpleMapPanel panel, MapPosition clickPoint) {
		return getShapeBounds(panel).isInside(clickPoint);
	}

	/**
	 * True only when the whole footprint from getShapeBounds lies within the given area.
	 */
	@Override
	public boolean isInside(SimpleMapPanel panel, MapArea area) {
		return area.isInside(getShapeBounds(panel));
	}

	
	/**
	 * Get the shape bounds
	 *
	 * @param panel the map panel
	 * @return the bounds as MapArea
	 */
	private MapArea getShapeBounds(SimpleMapPanel panel) {
		// Selected footprint: from the icon's left half-width to the right edge of the label, and
		// from the anchor up to the icon height. Pixels are converted with meters-per-pixel X on
		// both axes. Example: icon 32x32, label 100 px wide, 2 m/px gives x -32..232 and y 0..64
		// around the position.
		if (isSelected()) {
			float mppX = (float)panel.getMapConfig().getCurrentMap().getMeterPerPixelX();
			String text = getName();
			if (text == null || text.length() == 0) {
				text = position.toString();
			}
	        Rect boundsText = new Rect(textBounds);
	        // textBounds is filled only in drawShape, so before the first selected draw its width
	        // is 0 and the footprint covers just the icon.
	        float x1 = -(icon.getWidth() >> 1) * mppX;
	        float y1 = (float)icon.getHeight() * mppX;
	        float x2 = ((icon.getWidth() >> 1) + boundsText.width()) * mppX;
	        float y2 = 0;
	        Rect bounds = new Rect((int)x1,(int)y1,(int)x2,(int)y2);
			// Converting to int truncates the position and the bounds to whole map units.
			bounds.offset((int)position.getX(),(int)position.getY());
			MapPosition boundsC1 = new MapPosition(bounds.left,bounds.top);
			MapPosition boundsC2 = new MapPosition(bounds.right,bounds.bottom);
			return new MapArea(boundsC1,boundsC2);
		}
		else {
			// The box spans half the icon width on each side and the full icon height above the
			// anchor, matching the bottom-centered icon in drawShape. Example: 2 m/px with a 32x32
			// icon gives w=32 and h=64.
			double w = (panel.getMapConfig().getCurrentMap().getMeterPerPixelX() * icon.getWidth())/2;
			double h = (panel.getMapConfig().getCurrentMap().getMeterPerPixelY() * icon.getHeight());
			MapPosition boundsC1 = new MapPosition(position);
			MapPosition boundsC2 = new MapPosition(position);
			// extend bounds if shape is an icon
			boundsC1.add(w, 0);
			boundsC2.add(-w ,h);
			return new MapArea(boundsC1, boundsC2);
		}
	}

	@Override
	protected void drawShape(SimpleMapPanel panel, Canvas canvas) {
		// The track is drawn first, then the label and finally the icon, so the icon sits on top
		// of the track.
		OutdoorActiveTour tour = (OutdoorActiveTour) getAttachedObject();
		Point onScreen = panel.getBackBufferPointForCoordinates(position);
		if (isSelected()) {
			// At an unchanged scale the projected path stays valid in shape and only needs
			// translating.
			if (panel.getScale() == lastScale && path != null) {
				// same scale: only move the existing path by the center shift
				MapPosition newCenter = new MapPosition(panel.getCenter());
				// A center moving east shifts the path left, hence old minus new for X; Y is
				// reversed because screen y grows downward. Example: 100 m east at 0.5 px/m gives
				// dx=-50.
				float dx = (float)((lastCenter.getX()-newCenter.getX())*panel.getMapConfig().getCurrentMap().getPixelPerMeterX()); 
				float dy = (float)((newCenter.getY()-lastCenter.getY())*panel.getMapConfig().getCurrentMap().getPixelPerMeterY());
				path.offset(dx,dy);
				lastCenter = newCenter;
			} else {
				// Rebuild case: store the new center and scale, then project every track point to
				// back-buffer pixels.
				lastCenter=new MapPosition(panel.getCenter());
				lastScale=panel.getScale();			
				int idx = 0;
				Point[] simplePoly = new Point[tour.getTrack().size()];
				Iterator<MapPosition> itPosition = tour.getTrack().iterator();
				while (itPosition.hasNext()) {
					MapPosition pos = (MapPosition) itPosition.next();
					Point point = panel.getBackBufferPointForCoordinates(pos);
					simplePoly[idx++] = point;
				}

				// The simplification tolerance depends on the scale of the map
				double epsilon=((Settings.pathOptimizerEpsilon)*panel.getMapConfig().getCurrentMap().getMapScale()/100000.0/ panel.getScale());
				simplePoly = PolygonSimplifier.simplifyPoints(simplePoly,Math.min(9, epsilon*epsilon));
	
				path = new Path();

				// The first point starts the subpath with moveTo and every later one adds a
				// segment; an empty result leaves the path empty.
				path.incReserve(simplePoly.length);
				boolean first = true;
				for (Point p : simplePoly) {
					if (first) {
						path.moveTo(p.x, p.y);
						first = false;
					} else {
						path.lineTo(p.x, p.y);
					}
				}
			}
			canvas.drawPath(path, trackPaint);
		}
		if (icon != null) {
			// The fade clock starts on the first draw that has an icon and is not reset
			// afterwards.
			if (fadeInStart == 0)
				fadeInStart = System.currentTimeMillis();
			int fadeStep = paint.getAlpha();
			if (fadeStep < SHAPE_ALPHA) {
				// Alpha grows linearly with elapsed time: after 250 ms it is 200*250/500 = 100.
				// invalidate keeps requesting frames until the alpha reaches 200.
				fadeStep = (int) Math.min(SHAPE_ALPHA, SHAPE_ALPHA * (System.currentTimeMillis() - fadeInStart) / (float) FADEIN_TIME);
				paint.setAlpha(fadeStep);
				panel.invalidate();
			}
			int halfWidth = icon.getWidth() >> 1;
			if (isSelected()) {
				// The label layout is computed once: the text size is half the icon's scaled
				// height. An empty name falls back to the position text, names longer than 20
				// chars are split in two by getLine, and shorter names stay on one line.
				if (textPaint == null) {
					textPaint = new Paint();
					textPaint.setColor(Color.BLACK);
					textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					textPaint.setAlpha(220);
					textPaint.setAntiAlias(true);
					Typeface font = Typeface.create("normal", Typeface.NORMAL);
					Typeface fontafterbold = Typeface.create(font, Typeface.BOLD );
					textPaint.setTypeface(fontafterbold);
					textPaint.setTextSize(icon.getScaledHeight(canvas) * 0.5f);
					rectPaint = new Paint(); 
					rectPaint.setColor(Settings.BGRND_SHAPETEXTSELECTION);
					rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					rectPaint.setAlpha(230);
					String text = getName();
					if (text == null || text.length() == 0) {
						text1 = position.toString();
						textPaint.getTextBounds(text1,  0, text1.length(), textBounds);
						text2 = null;
					} else if (text.length() > 20) {
						text1 = getLine(0,text);
						text2 = getLine(1,text);
						// The box width follows the longer of the two lines.
						if (text1.length() > text2.length()) {
							textPaint.getTextBounds(text1, 0, text1.length(), textBounds);
						} else {
							textPaint.getTextBounds(text2, 0, text2.length(), textBounds);
						}
						// Raising the top by one line height lets the box cover the second line as
						// well.
						if (text2 != null) 
							textBounds.top = textBounds.top-textBounds.height();							
					} else {
						text1 = text;
						text2 = null;
						textPaint.getTextBounds(text1, 0, text1.length(), textBounds);
					}
					// A negative inset grows each side by 18 px of padding.
					textBounds.inset(-18, -18);
				}
				
				// The box image is stretched into textBounds, placed right of the icon and lifted
				// around the icon's mid height.
				Bitmap bmpShapeTextBox = BitmapFactory.decodeResource(OutdoorAtlasApp.getContext().getResources(), R.drawable.mapiconbox);
				if (text2 != null) {
					canvas.drawBitmap(bmpShapeTextBox, new Rect(0,0, bmpShapeTextBox.getWidth(), bmpShapeTextBox.getHeight()),
							new Rect(onScreen.x+halfWidth+textBounds.left, onScreen.y-(icon.getHeight()>>1)-(BORDER+2)-textBounds.bottom,
									onScreen.x+halfWidth+textBounds.right, onScreen.y-(icon.getHeight()>>1)-(BORDER+2)-textBounds.top),rectPaint);				
					// The first baseline sits at the icon's mid height and the second one text
					// size below it.
					canvas.drawText(text1, onScreen.x + halfWidth + BORDER, onScreen.y-(icon.getHeight()>>1), textPaint);
					canvas.drawText(text2, onScreen.x + halfWidth + BORDER, onScreen.y-(icon.getHeight()>>1)+textPaint.getTextSize(), textPaint);
				} else {
					canvas.drawBitmap(bmpShapeTextBox, new Rect(0,0, bmpShapeTextBox.getWidth(), bmpShapeTextBox.getHeight()),
							new Rect(onScreen.x+halfWidth+textBounds.left, onScreen.y-(icon.getHeight()>>1)-6-textBounds.bottom,
									onScreen.x+halfWidth+textBounds.right, onScreen.y-(icon.getHeight()>>1)-6-textBounds.top),rectPaint);					
					// A single line is lowered by half a text size, minus 2 px, to sit near the
					// icon's vertical middle.
					canvas.drawText(text1, onScreen.x + halfWidth + BORDER, onScreen.y-(icon.getHeight()>>1)+(textPaint.getTextSize()/2)-2, textPaint);					
				}
			}
			// The icon is bottom-centered on the anchor and drawn with the fading paint.
			canvas.drawBitmap(icon, onScreen.x - halfWidth, onScreen.y - icon.getHeight(), paint);
		}
	}
    /**
     * Get the tour details data that is used for show this tour 
     * 
     * @return html code for display. 
     */
    private String getTourDetails() {
    	// Panel width is divided by the dpi correction to size the requested images. Example: 1080
    	// px at 1.5 gives 720, so the header image is 432x180 and the elevation profile 648x288.
    	double width = OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().getWidth();
    	float corr = Settings.screenDpiCorrection;
    	try {
    		width = width / corr;
	    	OutdoorActiveTour tour = (OutdoorActiveTour) getAttachedObject();
	        StringBuilder html = new StringBuilder("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">");
	        // Title, author and source values are escaped with htmlText, while the description
	        // fields below are appended verbatim as HTML fragments.
	        html.append("<head><title>").append(htmlText(tour.getTitle())).append("</title>");
	        html.append("<style type=\"text/css\">");
	        html.append("h1 { font-size: 16px; font-family: Arial,Helvetica,sans-serif;color: #667d00; }");
	        html.append("h2 { font-size: 14px; font-family: Arial,Helvetica,sans-serif;color: #666; }");
	        html.append("h3 { font-size: 12px; font-family: Arial,Helvetica,sans-serif;color: #666; }");
	        html.append("body {font-size: 12px; font-family: Arial,Helvetica,sans-serif; line-height: 16px; }");	        
	        html.append(".list {font-size: 11px; font-family: Arial,Helvetica,sans-serif; color: #666; font-weight: bold;}");
	        html.append("</style>");
	        html.append("</head><body>");
	        html.append("<table width=\"100%\"><tr><td align=\"right\">");
	        html.append("<a href=\"http://www.outdooractive.com/de/\"><img src=\"").append("http://www.outdooractive.com/res/partner/logo_outdooractive-com_Partnerlogo_100.png").append("\"/></a>");
	        html.append("</td></tr></table>");
	        html.append("<h1>").append(htmlText(tour.getTitle())).append("</h1>");
	        html.append("<table><tr>");
	        // Only the first image of the list is shown, and only when the list is not empty.
	        if (tour.getImageIdList().size() > 0)
	        	html.append("<td><img src=\"").append("http://www.outdooractive.com/img/").append((int)(width*0.6)).append("/").append((int)(width * 0.25)).append("/").append(tour.getImageId(0)).append("/.jpg\"").append(" /></td>");
	        html.append("<td valign=\"top\"><table width=\"100%\">");
	        // -1 marks a missing difficulty, length, ascent or descent; the duration row needs a
	        // positive value.
	        if ( tour.getDifficulty() != -1)
	        	html.append("<tr><td class=\"list\">").append(OutdoorAtlasApp.getContext().getString(R.string.difficulty_txt)).append("</td>").append("<td class=\"list\">").append(OutdoorActiveTour.getDifficultyAsText(tour.getDifficulty())).append("</td></tr>");
	        if ( tour.getLength() != -1)
	        	html.append("<tr><td class=\"list\">").append(OutdoorAtlasApp.getContext().getString(R.string.length2_txt)).append("</td>").append("<td class=\"list\">").append(String.format("%,1.1f %s",HelperFunctions.getDistance(tour.getLength()/1000.0),HelperFunctions.getDistanceUnit())).append("</td></tr>");
	        if ( tour.getAscent() != -1)
	        	html.append("<tr><td class=\"list\">").append(OutdoorAtlasApp.getContext().getString(R.string.ascent_txt)).append("</td>").append("<td class=\"list\">").append(String.format("%,1.0f %s",HelperFunctions.getAltitude(tour.getAscent()),HelperFunctions.getAltitudeUnit())).append("</td></tr>");
	        if ( tour.getDescent() != -1)
	        	html.append("<tr><td class=\"list\">").append(OutdoorAtlasApp.getContext().getString(R.string.descent_txt)).append("</td>").append("<td class=\"list\">").append(String.format("%,1.0f %s",HelperFunctions.getAltitude(tour.getDescent()),HelperFunctions.getAltitudeUnit())).append("</td></tr>");
		    if ( tour.getTimeMin() > 0)
		    	html.append("<tr><td class=\"list\">").append(OutdoorAtlasApp.getContext().getString(R.string.duration2_txt)).append("</td>").append("<td class=\"list\">").append(String.format("%d %s",tour.getTimeMin(),OutdoorAtlasApp.getContext().getString(R.string.timemin_txt))).append("</td></tr>");
	        html.append("</table>");
	        html.append("</td></tr></table>");
	        // The description heading appears when either text exists, the short text in bold
	        // first.
	        if (tour.getShortText() != null || tour.getLongText() != null) {
	        	html.append("<h2>").append(OutdoorAtlasApp.getContext().getString(R.string.description_txt)).append("</h2>");
	        	if (tour.getShortText() != null)
	        		html.append("<b>").append(tour.getShortText()).append("</b><br/>");
	        	if (tour.getLongText() != null)
	        		html.append(tour.getLongText());
	        }
	        if ( tour.getStartingPointDesc() != null)
	        	html.append("<h2>").append(OutdoorAtlasApp.getContext().getString(R.string.tourstart_txt)).append("</h2>").append(tour.getStartingPointDesc());
	        if ( tour.getDirections() != null)
	        	html.append("<h2>").append(OutdoorAtlasApp.getContext().getString(R.string.directions_txt)).append("</h2>").append(tour.getDirections());
	        if ( tour.getElevationProfileId() != null)
	        	html.append("<h3>").append(OutdoorAtlasApp.getContext().getString(R.string.elevationprofile_txt)).append("</h3>").append("<img src=\"").append("http://www.outdooractive.com/img/").append((int)(width*0.9)).append("/").append((int)(width*0.4)).append("/").append(tour.getElevationProfileId()).append("/.jpg\"").append(" />");
	        if ( tour.getEquipment() != null)
	        	html.append("<h3>").append(OutdoorAtlasApp.getContext().getString(R.string.equipment_txt)).append("</h3>").append(tour.getEquipment());
	        if ( tour.getSafetyGuidelines() != null)
	        	html.append("<h3>").append(OutdoorAtlasApp.getContext().getString(R.string.safetyguidelines_txt)).append("</h3>").append(tour.getSafetyGuidelines());
	        if ( tour.getGettingThere() != null)
	        	html.append("<h3>").append(OutdoorAtlasApp.getContext().getString(R.string.gettingthere_txt)).append("</h3>").append(tour.getGettingThere());
	        if ( tour.getPublicTransit() != null)
	        	html.append("<h3>").append(OutdoorAtlasApp.getContext().getString(R.string.publictransit_txt)).append("</h3>").append(tour.getPublicTransit());
	        if ( tour.getParking() != null)
	        	html.append("<h3>").append(OutdoorAtlasApp.getContext().getString(R.string.parking_txt)).append("</h3>").append(tour.getParking());
        	// This heading is written even when no additional information follows.
        	html.append("<h3>").append(OutdoorAtlasApp.getContext().getString(R.string.additionalinfo_txt)).append("</h3>");
	        if (tour.getAdditionalInformation() != null)
	        	html.append(tour.getAdditionalInformation()).append("<br/>");
	        // The author is followed by a comma when a source name comes next, otherwise by a line
	        // break.
	        if (tour.getAuthor() != null) {
		        html.append(OutdoorAtlasApp.getContext().getString(R.string.author_txt)).append(" : ").append(htmlText(tour.getAuthor()));
		        if (tour.getSourceName() != null)
		        	html.append(", ");
		        else
		        	html.append("<br/>");
	        }
	        // The source becomes a link only when both name and URL exist; a name alone is printed
	        // as text.
	        if (tour.getSourceName() != null && tour.getSourceUrl() != null) {
		        html.append("<a href=\"").append(htmlText(tour.getSourceUrl())).append("\">").append(htmlText(tour.getSourceName())).append("</a><br/>");
	        } else if (tour.getSourceName() != null) {
		        html.append(htmlText(tour.getSourceName())).append("<br/>");	        	
	        }
	        html.append("<a href=\"").append("http://www.outdooractive.com/tour/").append(tour.getId()).append("/\">").append(OutdoorAtlasApp.getContext().getString(R.string.weblink_txt)).append("</a><br/>");
	        
	        
	        html.append("</body></html>");
	        return html.toString();
    	}
    	catch(Exception ex) {
    		Log.i(this.getClass().getName(),"Error delivering content:", ex);
    		return null;
    	}
    }

    /**
     * A null value becomes the literal text "null"; anything else is HTML-escaped from its
     * toString.
     */
    private static String htmlText(Object value) {
    	return value == null ? "null" : TextUtils.htmlEncode(value.toString());
    }

	/* (non-Javadoc)
	 * @see ch.corridor5.opm.view.shapes.ShapeBase#prepareActionMode(com.actionbarsherlock.view.ActionMode)
	 */
	@Override
	public void prepareActionMode(ActionMode action) {
		// The title is the tour title. With a GPS fix, the subtitle shows distance and bearing
		// from the fix to the marker: the distance is divided by 1000 before unit conversion, and
		// the bearing is converted with toDegrees for the compass text.
		OutdoorActiveTour tour = (OutdoorActiveTour) getAttachedObject();
		StringBuilder title = new StringBuilder(tour.getTitle());
		action.setTitle(title.toString());
		MapPosition myPosition = OutdoorAtlasApp.getMainActivity().getPanelController().getCurrentGPSPosition();
		if (myPosition != null) {
			double wpDist = MapPosition.distance(myPosition, getPosition());
			double wpHeading = MapPosition.bearing(myPosition, getPosition());
			String subTitle = String.format("%s %,1.3f %s %s %,3.0f%s %s",
					OutdoorAtlasApp.getContext().getString(R.string.wpdistance),
					HelperFunctions.getDistance(wpDist/1000),
					HelperFunctions.getDistanceUnit(),
					OutdoorAtlasApp.getContext().getString(R.string.wpbearing),
					HelperFunctions.getBearing(wpHeading),
					HelperFunctions.getBearingUnit(),
					HelperFunctions.getHeadingAsString((float)Math.toDegrees(wpHeading)));
			action.setSubtitle(subTitle );
		} else {
			// Without a GPS fix the subtitle is cleared.
			action.setSubtitle("" );
		}
	}

	/**
	 * Adds two actions: add the track as a route, and open the HTML detail page.
	 */
	@Override
	public void registerMenuActions(List<MenuAction> menuList) {
		OutdoorActiveTour tour = (OutdoorActiveTour) getAttachedObject();

		// The route action gets its own list holding the same track positions.
		List<MapPosition> menuPosList = new ArrayList<MapPosition>();
		for (MapPosition pos : tour.getTrack()) {
			menuPosList.add(pos);
		}
		
		// The short text and the long text are joined with a newline when both exist.
		StringBuilder comment = new StringBuilder();
		if (tour.getShortText() != null)
			comment.append(tour.getShortText()).append("\n");
		if (tour.getLongText() != null)
			comment.append(tour.getLongText());
		
		menuList.add(new AddRouteMenuAction(OutdoorAtlasApp.getMainActivity(), menuPosList, tour.getTitle(), comment.toString(), tour.getDirections(), tour.getSourceUrl(), "\u00a9 by OutdoorActive"));	
					
		Intent intent = new Intent(OutdoorAtlasApp.getContext(), WebContentActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		// NEW_TASK is needed because the activity is started from the application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("webcontent.title", this.getDetailTitle(OutdoorAtlasApp.getMainActivity()));
		// getDetailRetriever builds the HTML here, when the menu is registered, not when the page
		// is opened.
		intent.putExtra("webcontent.retriever", (Serializable) this.getDetailRetriever(OutdoorAtlasApp.getMainActivity()));
		// The cast expects a BitmapDrawable, which getShapeIconForMenu returns whenever an icon is
		// set.
		intent.putExtra("webcontent.icon", ((BitmapDrawable)this.getShapeIconForMenu()).getBitmap());
		intent.putExtra("webcontent.zoomlevel", 150);
	    menuList.add(new StartActivityMenuAction(OutdoorAtlasApp.getMainActivity(), intent));

    }

    /* (non-Javadoc)
     * @see ch.corridor5.opm.view.shapes.DescribableShape#getDetailURL(android.app.Activity)
     */
    @Override
    public String getDetailURL(Activity activity) {
    	// A constant URL is returned for every tour; the page content comes from the detail
    	// retriever.
    	return "file://dummy/";
    }
    
    /* (non-Javadoc)
     * @see ch.corridor5.opm.view.shapes.DescribableShape#getDetailTitle(android.app.Activity)
     */
    @Override
    public String getDetailTitle(Activity activity) {
    	OutdoorActiveTour tour = (OutdoorActiveTour) getAttachedObject();
    	return tour.getTitle();
    }

	/* (non-Javadoc)
	 * @see ch.corridor5.opm.view.shapes.DescribableShape#getDetailRetriever(android.app.Activity)
	 */
	@Override
	public WebDataRetriever getDetailRetriever(Activity activity) {
		// getTourDetails runs immediately and may hand null to the retriever.
		return new OutdoorActiveTourDetailRetriever(getTourDetails());
	}

	/**
	 * Splits the text into two lines at the delimiter nearest to its middle.
	 */
	private String getLine(int line, String text) {
		// Every occurrence of each delimiter is scored by its distance to the nearer end of the
		// text, and the highest score wins. A strict comparison keeps the earliest candidate on
		// ties.
		String delimiter = " .,-/:";
		
		int foundChar = -1;
		int foundLen = -1;
		int idx = 0;
		do {
			int idx2 = 0;
			while (text.indexOf(delimiter.charAt(idx), idx2) > -1) {
				int pos = text.indexOf(delimiter.charAt(idx), idx2);
				// Positions past the middle are mirrored so both halves score the same way.
				// Example: "Lake loop via the old mill path" (31 chars) scores the space at 17 as
				// 14, beating 13 at index 13.
				if (pos > text.length()/2) {
					pos = text.length()-pos;
				}
				if (pos > foundLen) {
					foundChar = text.indexOf(delimiter.charAt(idx), idx2)+1;
					foundLen = pos;
				}
				idx2 = text.indexOf(delimiter.charAt(idx), idx2)+1;
			}
			idx++;
		} while (idx < delimiter.length());
		
		if (foundLen > -1) {
			switch (line) {
			case 0:
				text=text.substring(0,foundChar);
				break;
			case 1:
				text=text.substring(foundChar);
				break;
			default:
				text="";
				break;
			}
		} else {
			switch (line) {
			case 0:
				break;
			case 1:
				text="";
				break;
			default:
				text="";
				break;
			}
		}
		return text;
	}
	
	/**
	 * A set icon is wrapped as a BitmapDrawable with the main activity's resources; otherwise the
	 * base icon is used.
	 */
	@Override
	public Drawable getShapeIconForMenu() {
		if (icon != null) {
			return new BitmapDrawable(OutdoorAtlasApp.getMainActivity().getResources(),icon);
		} else {
			return super.getShapeIconForMenu();
		}
	}
}

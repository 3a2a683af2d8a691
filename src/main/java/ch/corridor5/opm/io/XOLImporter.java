/*
 * Reads an overlay XML file on a background thread and stores each shape it finds as a saved
 * DbObject, reporting progress and errors through dialogs driven by a handler. Callers must call
 * init first, because startImport builds the progress dialog from the activity, and startImport
 * then starts a thread whose run method drives load. load walks the document with a pull parser
 * and checks the overlays, overlay, center and shapes nesting through instance flags. It hands
 * each shape start tag to a loader that consumes events up to the matching shape end tag. Loaders
 * share loadPoints for coordinate lists and parseAttributes for style values, and the worker
 * thread reaches the UI only by sending messages to progressDlgUpdateHandler.
 */
package ch.corridor5.opm.io;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ch.corridor5.opm.R;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.model.MapPosition.CoordinateSystem;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObject.Attribute;
import ch.corridor5.opm.tracker.DbObject.ObjectType;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Importer for xol files
 * 
 * Root element: overlays, containing an overlay element (version 1.0)
 */
public class XOLImporter implements Runnable, TrackImporter {

	/**
	 * Font names matched case-insensitively by getFontFamily against the fontFamily attribute; any
	 * other name maps to 0.
	 */
	public final static String SANSSERIF_FONTNAME = "Arial";
	public final static String SERIF_FONTNAME = "Times New Roman";
	public final static String MONOSPACE_FONTNAME = "Courier New";
	
	/**
	 * Message codes in msg.what that the worker thread sends to progressDlgUpdateHandler;
	 * PROGRESSDLG_EVENT_MESSAGE is the Bundle key carrying the error text for
	 * PROGRESSDLG_EVENT_ERROR.
	 */
	private static final int PROGRESSDLG_EVENT_SHOW = 0;
	private static final int PROGRESSDLG_EVENT_HIDE = 1;
	private static final int PROGRESSDLG_EVENT_ERROR = 2;
	private static final String PROGRESSDLG_EVENT_MESSAGE = "msg";
	
	/**
	 * Path or file URI set by startImport and read by load on the worker thread.
	 */
	private String fileName = null;
	
	/**
	 * Parse state written by load as it meets the overlay, center and shapes tags; the flags are
	 * only ever set to true, so the nesting checks depend on the earlier start tags having been
	 * seen in document order.
	 */
	private double version = 0;
	private MapPosition center = null;
	private boolean inOverlays = false;
	private boolean inOverlay = false;
	private boolean inShapes = false;

	// Current activity
	private Activity activity = null;
	/**
	 * May stay null; the hide event then skips invalidating the panel.
	 */
	private MapPanelController panelController = null;
	
	/**
	 * Created in startImport before the thread starts, so run, load and the handler can
	 * dereference it; its context also supplies the localized error strings.
	 */
	private ProgressDialog progressDlg = null;
	
	public XOLImporter()  {

	}

	/**
	 * Must precede startImport, which needs the activity to build the progress dialog.
	 */
	public void init(Activity activity, MapPanelController controller) {
		this.panelController = controller;
		this.activity = activity;
	}
	
	/**
	 * Start import process from file.
	 * 
	 * @param fName Name of file to be imported.
	 */
	public void startImport(String fName) {
		// The dialog is configured here but only shown once the worker sends
		// PROGRESSDLG_EVENT_SHOW, and it cannot be cancelled by the user, so it stays until the
		// handler dismisses it.
		this.fileName = fName;
		progressDlg = new ProgressDialog(activity);
		progressDlg.setIndeterminate(true);
		progressDlg.setCancelable(false);
		progressDlg.setTitle(R.string.loadingtrack_txt);
		progressDlg.setMessage(activity.getString(R.string.pleasewait_txt));
		// Parsing and saving run on this new thread, entering at run because the class implements
		// Runnable.
		Thread t = new Thread(this, "XOLImporter Thread");
		t.start();
	}
	
    /**
     * Runs on the worker thread and never touches views directly; it queues messages that the
     * handler processes on its own thread, which for a no-argument Handler is the thread that
     * constructed this importer.
     */
    public void run() {
    	
    	// show progress dialog
		Message msg = new Message();
		msg.what = PROGRESSDLG_EVENT_SHOW;
		// Queued before load starts, so the show message precedes any hide or error message in the
		// handler's queue.
		progressDlgUpdateHandler.sendMessage(msg);
		
		try {
			
			load();
	    	
			// hide progress dialog
	    	msg = new Message();
	    	msg.what = PROGRESSDLG_EVENT_HIDE;
	    	progressDlgUpdateHandler.sendMessage(msg);
			
		} catch (XmlPullParserException ex) {
			
			// hide progress bar and show error
			msg = new Message();
			msg.what = PROGRESSDLG_EVENT_ERROR;
			String lineCol = "(" + ex.getLineNumber()+", " + ex.getColumnNumber()+ ")";
			Bundle b = new Bundle();
			b.putString(PROGRESSDLG_EVENT_MESSAGE, ex.getMessage()+lineCol);
			msg.setData(b);
			progressDlgUpdateHandler.sendMessage(msg);

			Log.e(this, "General error during xol import.", ex);
			
		} catch (IOException ex) {
			
			// hide progress bar and show error
			msg = new Message();
			msg.what = PROGRESSDLG_EVENT_ERROR;
			Bundle b = new Bundle();
			// The dialog's context resolves the localized prefix; the exception text follows it
			// directly with no separator.
			b.putString(PROGRESSDLG_EVENT_MESSAGE, progressDlg.getContext().getString(R.string.unableread_txt) + ex.getMessage());
			msg.setData(b);
			progressDlgUpdateHandler.sendMessage(msg);
			
			Log.e(this, "General error during xol import.", ex);
	
		} catch (Exception ex) {
			
			// hide progress bar and show error
			msg = new Message();
			msg.what = PROGRESSDLG_EVENT_ERROR;
			Bundle b = new Bundle();
			b.putString(PROGRESSDLG_EVENT_MESSAGE, progressDlg.getContext().getString(R.string.generalerror_txt) + ex.getMessage());
			msg.setData(b);
			progressDlgUpdateHandler.sendMessage(msg);
			
			Log.e(this, "General error during xol import.", ex);
			
		}		
		
    }
    
	
   /**
    * Main load method
    * @throws XmlPullParserException
    * @throws IOException
    * @throws DbObjectException 
    */
  private void load() throws XmlPullParserException, IOException, DbObjectException  {
    	
    	// get a factory
	    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    // Element names are compared as plain strings such as overlay and shape, so namespace
	    // processing is left off.
	    factory.setNamespaceAware(false);

	    // get a new XmlPullParser object from the existing factory
	    XmlPullParser xpp = factory.newPullParser();
	    FileReader fi = null;
	    
	    try {
	    	URI uri = new URI(fileName);
	    	File f = new File(uri);
	        fi = new FileReader(f);
	    
	    } catch (URISyntaxException e) {
	    	// It might be a file
	    	// Open file
	        fi = new FileReader(fileName);
	    } catch (IllegalArgumentException e) {
	    	// It might be a plain file path
	    	// Open file
	        fi = new FileReader(fileName);
	    }       
        
        // The finally closes the reader whether parsing succeeds or throws; fi is non-null here
        // because each branch above either assigns it or throws.
        try {
        xpp.setInput(fi);
        
        
        // Before the first next call the parser is at START_DOCUMENT, where getName returns null,
        // so no branch matches on the first pass.
        String elementName = xpp.getName();
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
        	
        	if ("overlays".equals(elementName) && eventType == XmlPullParser.START_TAG) {
        		inOverlays = true;
        	}
        	
        	if ("overlay".equals(elementName) && eventType == XmlPullParser.START_TAG) {
        		// An overlay start tag that does not come after an overlays start tag is reported
        		// as error11.
        		if (!inOverlays) {
        			throw new XmlPullParserException(progressDlg.getContext().getString(R.string.error11_txt));
        		}
        		inOverlay = true;
        		try {
        			// The version must parse to exactly 1. Because the mismatch throw sits inside
        			// the try, the catch below also receives it, so a missing or non-numeric
        			// attribute and a different number are both reported as error10 followed by
        			// the current value of version.
        			version =  Double.parseDouble(xpp.getAttributeValue(null, "version"));
        			if (version == 1) {
        				// OK
        			} else {
            			throw new XmlPullParserException(progressDlg.getContext().getString(R.string.error9_txt));
        			}
        		} catch (Exception ex) {
        			throw new XmlPullParserException(progressDlg.getContext().getString(R.string.error10_txt)+version);
        		}
        	}
        	
        	if ("center".equals(elementName) && eventType == XmlPullParser.START_TAG) {
        		if (!inOverlay) {
        			throw new XmlPullParserException(progressDlg.getContext().getString(R.string.error13_txt));
        		}
        		try {
        			// Center coordinates are read as LV03 and converted to the default Cartesian
        			// system; a missing attribute makes parseDouble throw and is reported as
        			// error12.
        			double x = Double.parseDouble(xpp.getAttributeValue(null, "x"));
        			double y = Double.parseDouble(xpp.getAttributeValue(null, "y"));
        			center = new MapPosition(CoordinateSystem.LV03, x,  y);
        			center.switchToDefaultCartesianSystem();
        		} catch (Exception ex) {
        			throw new XmlPullParserException(progressDlg.getContext().getString(R.string.error12_txt));
        		}
        	}
        	
        	// A shapes start tag outside an overlay is rejected with error14; after it, inShapes
        	// stays true for the rest of the document.
        	if ("shapes".equals(elementName) && eventType == XmlPullParser.START_TAG) {
        		if (!inOverlay) {
        			throw new XmlPullParserException(progressDlg.getContext().getString(R.string.error14_txt));
        		}
        		inShapes = true;
        	}
        	
        	// Each loader is called while the parser sits on the shape start tag, reads its
        	// attributes there, and returns positioned on the matching shape end tag, so the next
        	// call below moves past the whole shape.
        	if (inShapes && eventType == XmlPullParser.START_TAG) {
        		if ("shape".equals(elementName)) {
        			String shapeType = xpp.getAttributeValue(null, "type");
        			if ("triangle".equals(shapeType)) {
        				DbObject iObj = loadTriangle(xpp);
        				iObj.saveAll();
        				
        			} else if ("rect".equals(shapeType)) {
        				DbObject iObj = loadRectangle(xpp);
        				iObj.saveAll();
        				
        			} else if ("polyline".equals(shapeType)) {
        				DbObject iObj = loadRoute(xpp);
        				iObj.saveAll();
        				
        			} else if ("ellipse".equals(shapeType)) {
        				DbObject iObj = loadEllipse(xpp);
        				iObj.saveAll();
        				
        			} else if ("polygon".equals(shapeType)) {
        				DbObject iObj = loadPolygon(xpp);
        				iObj.saveAll();
        				
        			} else if ("text".equals(shapeType)) {
        				DbObject iObj = loadText(xpp);
        				iObj.saveAll();
        				
        			} else if ("bitmap".equals(shapeType)) {
        				DbObject iObj = loadBitmap(xpp);
        				iObj.saveAll();
        				
        			} else if ("waypoint".equals(shapeType)) {
        				// Top-level waypoints collect their attributes in a separate map that is
        				// merged into the object after loadWaypoint returns; the single point is
        				// then added and the object saved.
        				DbObject iObj = new DbObject(ObjectType.Waypoint);
        				Map<Attribute, Object> attribute = new HashMap<DbObject.Attribute, Object>();
                        MapPosition mp = loadWaypoint(xpp, iObj, attribute);
                        iObj.getAttributes().putAll(attribute);
                        iObj.addPoint(mp);
                        iObj.saveAll();
        				
        			} else {
        				// Any other type, including a missing type attribute, stops the import
        				// with error15 followed by the type, which prints as null when the
        				// attribute is absent.
        				throw new XmlPullParserException(progressDlg.getContext().getString(R.string.error15_txt) + shapeType);
        			}
        		}
        	}
        	
            // Advancing and then reading the name keeps elementName in step with eventType for the
            // checks at the top of the loop.
            eventType = xpp.next();
            elementName = xpp.getName();
        }
        } finally {
        	fi.close();
        }
    }

	 /**
	  * Attributes are read while the parser is still on the shape start tag, because the next
	  * calls below move it away; the loop then consumes events up to the shape end tag.
	  */
	 private MapPosition loadWaypoint(XmlPullParser xpp, DbObject iObj, Map<DbObject.Attribute, Object> attribute) throws XmlPullParserException, IOException {
	      	
	    	MapPosition mp = null;
	    	
	    	String icon = xpp.getAttributeValue(null, "icon");
			String bgtrans = xpp.getAttributeValue(null, "transparentBG");
			String name = xpp.getAttributeValue(null, "name");
			String comment = xpp.getAttributeValue(null, "comment");
			String link = xpp.getAttributeValue(null, "link");

	    	String elementName = xpp.getName();
	        // On entry elementName still holds shape from the start tag while eventType is the
	        // following event, so an empty shape element, whose next event is its own end tag,
	        // ends the loop at once; after that both values describe the same event.
	        int eventType = xpp.next();
	        
	        // process child elements
	        while (!"shape".equals(elementName) || eventType != XmlPullParser.END_TAG) {
	        	
	        	
	        	if ("points".equals(xpp.getName()) && (eventType == XmlPullParser.START_TAG)) {
	        		
	        		List<MapPosition> positions = loadPoints(xpp);
	        		// Exactly one point is required. loadPoints returns with the parser on the
	        		// points end tag, and the loop continues from there; if no points child
	        		// appears, mp stays null.
	        		if (positions.size() != 1) {
	        			throw new XmlPullParserException(progressDlg.getContext().getString(R.string.error16_txt));
	        		}
	        		
	        		mp = positions.get(0);
	        	}
	        	
	            eventType = xpp.next();
	            elementName = xpp.getName();
	        }
			
			// get the attributes
			if (name != null && name.length() > 0) {
				iObj.setName(name);
			}
			
			if (comment != null && comment.length() > 0) {
				attribute.put(Attribute.Comment, comment);
			}
			
			if (link != null && link.length() > 0) {
				attribute.put(Attribute.Link, link);
			}
			
			if (bgtrans != null && bgtrans.length() > 0) {
				// Stored as a Boolean that is true only for the text 1; parseAttributes stores the
				// same setting as the string true or false.
				attribute.put(Attribute.IconIsTranparentBG, "1".equals(bgtrans));
			}
			
			if (icon != null && icon.length() > 0) {
				attribute.put(Attribute.IconId, icon);
			}
			
			return mp;
	    }
	
	 
    /**
     * Triangle shapes need a points child with exactly three points, added in document order,
     * otherwise error17; other children are skipped.
     */
    private DbObject loadTriangle(XmlPullParser xpp) throws XmlPullParserException, IOException, DbObjectException {
      	
    	DbObject iObj = new DbObject(ObjectType.Triangle);
		// parseAttributes must run before next, while the parser is still on the shape start tag
		// that carries the style attributes.
		parseAttributes(xpp, iObj, iObj.getAttributes());
  
    	String elementName = xpp.getName();
        int eventType = xpp.next();
        
        // process child elements
        while (!"shape".equals(elementName) || eventType != XmlPullParser.END_TAG) {
        	
        	
        	if ("points".equals(xpp.getName()) && (eventType == XmlPullParser.START_TAG)) {
        		
        		List<MapPosition> positions = loadPoints(xpp);
        		if (positions.size() != 3) {
        			throw new XmlPullParserException(progressDlg.getContext().getString(R.string.error17_txt));
        		}
        		
        		iObj.addPoint(positions.get(0));
        		iObj.addPoint(positions.get(1));
        		iObj.addPoint(positions.get(2));
        	}
        	
            eventType = xpp.next();
            elementName = xpp.getName();
        }
		return iObj;
    }
    
    
    /**
     * Rectangles take exactly two points, added in document order, otherwise error18.
     */
    private DbObject loadRectangle(XmlPullParser xpp) throws XmlPullParserException, IOException, DbObjectException {
       	
    	DbObject iObj = new DbObject(ObjectType.Rectangle);
		parseAttributes(xpp, iObj, iObj.getAttributes());
        		
    	String elementName = xpp.getName();
        int eventType = xpp.next();
        
        // process child elements
        while (!"shape".equals(elementName) || eventType != XmlPullParser.END_TAG) {
        	
        	
        	if ("points".equals(xpp.getName()) && (eventType == XmlPullParser.START_TAG)) {
        		
        		List<MapPosition> positions = loadPoints(xpp);
        		if (positions.size() != 2) {
        			throw new XmlPullParserException(progressDlg.getContext().getString(R.string.error18_txt));
        		}
        		
        		iObj.addPoint(positions.get(0));
        		iObj.addPoint(positions.get(1));
        	}
        	
            eventType = xpp.next();
            elementName = xpp.getName();
        }
		return iObj;
    }
    
    
    /**
     * Builds a route from nested waypoint shapes inside a waypoints element; each nested
     * loadWaypoint call consumes its own shape end tag, so this loop only stops at the end tag of
     * the outer route shape.
     */
    private DbObject loadRoute(XmlPullParser xpp) throws XmlPullParserException, IOException, DbObjectException {
        
    	DbObject iObj = new DbObject(ObjectType.Route);
		parseAttributes(xpp, iObj, iObj.getAttributes());
    		
    	String elementName = xpp.getName();
        int eventType = xpp.next();
        
        // process child elements
        boolean inWaypoints = false;
        while (!"shape".equals(elementName) || eventType != XmlPullParser.END_TAG) {
        	
        	// inWaypoints tracks whether the parser is between the waypoints start and end tags; a
        	// nested shape outside that range is reported as error19.
        	if ("waypoints".equals(xpp.getName()) && eventType == XmlPullParser.START_TAG) {
        		inWaypoints = true;
        	}
        	if ("waypoints".equals(xpp.getName()) && eventType == XmlPullParser.END_TAG) {
        		inWaypoints = false;
        	}
        	
        	if ("shape".equals(xpp.getName()) && (eventType == XmlPullParser.START_TAG)) {
        		if (!inWaypoints) {
        			throw new XmlPullParserException(progressDlg.getContext().getString(R.string.error19_txt));
        		}
        		
				String shapeType = xpp.getAttributeValue(null, "type");
				// Only waypoint is accepted as a nested type; any other type stops the import with
				// error15.
				if ("waypoint".equals(shapeType)) {
     		
					Map<Attribute, Object> attribute = new HashMap<DbObject.Attribute, Object>();
																
					// get values while iterating over the polyline
					String name = xpp.getAttributeValue(null, "name");
					String comment = xpp.getAttributeValue(null, "comment");
					String link = xpp.getAttributeValue(null, "link");
					DbObject waypoint = new DbObject(ObjectType.Waypoint);
					MapPosition position = loadWaypoint(xpp, waypoint, attribute);	
					
					// get the attributes
					if (name != null && name.length() > 0) {
						waypoint.setName(name);
					}
					if (comment != null && comment.length() > 0) {
						attribute.put(Attribute.Comment, comment);
					}
					if (link != null && link.length() > 0) {
						attribute.put(Attribute.Link, link);
					}
	                // A point whose map holds any comment, link, icon or transparentBG entry goes
	                // through addPointAndSave with that map, while a point without any goes
	                // through addPoint alone.
	                if (attribute.size() > 0) {
	                	iObj.addPointAndSave(position, attribute);
	                } else {
	                	iObj.addPoint(position);
	                }
				} else {
					throw new XmlPullParserException(progressDlg.getContext().getString(R.string.error15_txt) + shapeType);
				}
        	}

            eventType = xpp.next();
            elementName = xpp.getName();
        }
		return iObj;
    }
    
    
    /**
     * Polygons accept any non-zero number of points; an empty points element gives error20.
     */
    private DbObject loadPolygon(XmlPullParser xpp) throws XmlPullParserException, IOException, DbObjectException {
 	
    	DbObject iObj = new DbObject(ObjectType.Polygon);
		parseAttributes(xpp, iObj, iObj.getAttributes()); 	

    	String elementName = xpp.getName();
        int eventType = xpp.next();
        
        // process child elements
        while (!"shape".equals(elementName) || eventType != XmlPullParser.END_TAG) {
        	
        	
        	if ("points".equals(xpp.getName()) && (eventType == XmlPullParser.START_TAG)) {
        			
        		List<MapPosition> positions = loadPoints(xpp);
        		if (positions.size() == 0) {
        			throw new XmlPullParserException(progressDlg.getContext().getString(R.string.error20_txt));
        		}
        		
        		for (MapPosition mp : positions) {
        			iObj.addPoint(mp);
        		}
        	}
        	
            eventType = xpp.next();
            elementName = xpp.getName();
        }
		return iObj;
    }
    
    
    /**
     * Ellipses take exactly two points, otherwise error21.
     */
    private DbObject loadEllipse(XmlPullParser xpp) throws XmlPullParserException, IOException, DbObjectException {

    	DbObject iObj = new DbObject(ObjectType.Ellipse);
		parseAttributes(xpp, iObj, iObj.getAttributes()); 	
        		
    	String elementName = xpp.getName();
        int eventType = xpp.next();
        
        // process child elements
        while (!"shape".equals(elementName) || eventType != XmlPullParser.END_TAG) {
        	
        	if ("points".equals(xpp.getName()) && (eventType == XmlPullParser.START_TAG)) {
        		
        		List<MapPosition> positions = loadPoints(xpp);
        		if (positions.size() != 2) {
        			throw new XmlPullParserException(progressDlg.getContext().getString(R.string.error21_txt));
        		}
        		
        		iObj.addPoint(positions.get(0));
        		iObj.addPoint(positions.get(1));
        	}
        	
            eventType = xpp.next();
            elementName = xpp.getName();
        }
		return iObj;
    }
    
    
    /**
     * Bitmap shapes become Icon objects with exactly two points, otherwise error22; the character
     * data inside imagedata is collected and decoded at its end tag.
     */
    private DbObject loadBitmap(XmlPullParser xpp) throws XmlPullParserException, IOException, DbObjectException {

    	DbObject iObj = new DbObject(ObjectType.Icon);
		parseAttributes(xpp, iObj, iObj.getAttributes()); 
		
		String compressedImage = "";
     		
    	String elementName = xpp.getName();
        int eventType = xpp.next();
        
        // process child elements
        while (!"shape".equals(elementName) || eventType != XmlPullParser.END_TAG) {
		
        	if ("points".equals(xpp.getName()) && eventType == XmlPullParser.START_TAG) {
        		
        		List<MapPosition> positions = loadPoints(xpp);
        		if (positions.size() != 2) {
        			throw new XmlPullParserException(progressDlg.getContext().getString(R.string.error22_txt));
        		}
        		
        		iObj.addPoint(positions.get(0));
        		iObj.addPoint(positions.get(1));
        	}
        	
        	if ("imagedata".equals(elementName) && eventType == XmlPullParser.END_TAG) {
        		// the decoded bitmap is not stored
        		getBitmapFromString(compressedImage);
        	}
 
            // Text events have no name, so a null elementName marks character data; each one
            // overwrites compressedImage, so the value in hand at the imagedata end tag is the
            // last text event inside it.
            if (elementName == null) {
            	compressedImage = xpp.getText();
        	}
        	
            eventType = xpp.next();
            elementName = xpp.getName();
        }
        
		return iObj;
    }
    
    
    /**
     * Text shapes take exactly one anchor point, otherwise error23, and store the content of their
     * text child as Attribute.Text.
     */
    private DbObject loadText(XmlPullParser xpp) throws XmlPullParserException, IOException, DbObjectException {

    	DbObject iObj = new DbObject(ObjectType.Text);
		parseAttributes(xpp, iObj, iObj.getAttributes()); 		
		
		String text = "";
     		
    	String elementName = xpp.getName();
        int eventType = xpp.next();
        
        // process child elements
        while (!"shape".equals(elementName) || eventType != XmlPullParser.END_TAG) {
		
        	if ("points".equals(xpp.getName()) && eventType == XmlPullParser.START_TAG) {
        		
        		List<MapPosition> positions = loadPoints(xpp);
        		if (positions.size() != 1) {
        			throw new XmlPullParserException(progressDlg.getContext().getString(R.string.error23_txt));
        		}
        		
        		iObj.addPoint(positions.get(0));
        	}
        	// The end tag is tested before text is updated in the same pass, and an end tag has a
        	// name, so for <text>Hello</text> the text event stores Hello and the following end
        	// tag writes it to the object.
        	if ("text".equals(elementName) && eventType == XmlPullParser.END_TAG) {
				iObj.setAttribute(Attribute.Text, text);
        	}
 
            if (elementName == null) {
            	text = xpp.getText();
        	}
        	
            eventType = xpp.next();
            elementName = xpp.getName();
        }
        
		return iObj;
    }
    
    
 
    /**
     * Called with the parser on a points start tag; it advances past it, collects each point child
     * as an LV03 position converted to the default Cartesian system, and returns with the parser
     * on the points end tag, which the callers' loops continue from.
     */
    private List<MapPosition> loadPoints (XmlPullParser xpp) throws XmlPullParserException, IOException {
    	
    	List<MapPosition> a = new ArrayList<MapPosition>();
    	
    	// An empty points element returns an empty list, since its end tag is the very next event
    	// and the loop is never entered.
    	int eventType = xpp.next();
    	String elementName = xpp.getName();
    	
        // process child elements
        while (!"points".equals(elementName) || eventType != XmlPullParser.END_TAG) {
        	
        	// A point with a missing or non-numeric x or y throws inside the try and is reported
        	// as error24.
        	if ("point".equals(elementName) && (eventType == XmlPullParser.START_TAG)) {
        		try {
	    			double x = Double.parseDouble(xpp.getAttributeValue(null, "x"));
	    			double y = Double.parseDouble(xpp.getAttributeValue(null, "y"));
	    			MapPosition mp = new MapPosition(CoordinateSystem.LV03, x,  y);
	    			mp.switchToDefaultCartesianSystem();
	    			a.add(mp);
	    		} catch (Exception ex) {
	    			throw new XmlPullParserException(progressDlg.getContext().getString(R.string.error24_txt));
	    		}
        	}

            eventType = xpp.next();
            elementName = xpp.getName();
        }
        
        return a;
    }
    
    /**
     * Copies style and text attributes from the current start tag. Name, comment, link, fontSize
     * and transparentBG are set only when present and non-empty, while the line and fill entries
     * are always written, with the helper methods supplying fallbacks when attributes are absent.
     */
    private static void parseAttributes(XmlPullParser xpp, DbObject d,  Map<Attribute, Object> a) throws DbObjectException {
     	
		// get the attributes
		String lineSize = xpp.getAttributeValue(null, "lineSize");
		String lineColor = xpp.getAttributeValue(null, "lineColor");
		String lineStyle = xpp.getAttributeValue(null, "lineStyle");
		String hasArrow = xpp.getAttributeValue(null, "arrow");
		String fillColor = xpp.getAttributeValue(null, "fillColor");
		String fillStyle = xpp.getAttributeValue(null, "fillStyle");
		String name = xpp.getAttributeValue(null, "name");
		if (name != null && name.length() > 0) {
			d.setName(name);
		}
		String comment = xpp.getAttributeValue(null, "comment");
		if (comment != null && comment.length() > 0) {
			a.put(Attribute.Comment, comment);
		}
		String link = xpp.getAttributeValue(null, "link");
		if (link != null && link.length() > 0) {
			a.put(Attribute.Link, link);
		}
		String fontSize = xpp.getAttributeValue(null, "fontSize");
		if (fontSize != null && fontSize.length() > 0) {
			a.put(Attribute.FontSize, getFontSize(fontSize));
		}
		String bgtrans = xpp.getAttributeValue(null, "transparentBG");
		if (bgtrans != null && bgtrans.length() > 0) {
			a.put(Attribute.IconIsTranparentBG, Boolean.toString("1".equals(bgtrans)));
		}

		String fontFamily = xpp.getAttributeValue(null, "fontFamily");
		String bold = xpp.getAttributeValue(null, "bold");
		String italic = xpp.getAttributeValue(null, "italic");
		// Font style is written only when a fontFamily is given; bold and italic count only when
		// exactly 1, so bold=1 with italic=0 gives Typeface.BOLD and both set to 1 give
		// BOLD_ITALIC.
		if (fontFamily != null && fontFamily.length() > 0) {
			// set the font style
			if ("1".equals(bold)) {
				if ("1".equals(italic)) {
					a.put(Attribute.FontStyle, Typeface.BOLD_ITALIC);
				} else {
					a.put(Attribute.FontStyle, Typeface.BOLD);
				}
			} else if ("1".equals(italic)) {
				a.put(Attribute.FontStyle, Typeface.ITALIC);
			} else {
				a.put(Attribute.FontStyle, Typeface.NORMAL);
			}
			
			a.put(Attribute.FontFamily, getFontFamily(fontFamily));
		}

		a.put(Attribute.LineColor, getColor(lineColor));
		a.put(Attribute.LineSize, getLineSize(lineSize));
		a.put(Attribute.LineStyle, getStrokeStyle(lineStyle));
		a.put(Attribute.LineHasArrow, "1".equals(hasArrow));
		// Both transparencies come from Settings.shapeOpacity rather than from the file.
		a.put(Attribute.LineTransparency, Settings.shapeOpacity);

		a.put(Attribute.FillColor, getColor(fillColor));
		a.put(Attribute.FillStyle, getFillStyle(fillStyle));
		a.put(Attribute.FillTransparency, Settings.shapeOpacity);

    }

    /**
     * Get stroke style enum from attribut string
     * @param s Stroke style string
     * @return Stroke style int
     */
    private static int getStrokeStyle(String s) {
    	
    	// Unrecognized text and null both give 0, the same as solid; matching ignores case, so
    	// DASH gives 2.
    	int iStyle = 0;
    	
        if ("solid".equalsIgnoreCase(s)) {
		    iStyle = 0;	
		} else if ("dash".equalsIgnoreCase(s)) {
			iStyle = 2;
		} else if ("dot".equalsIgnoreCase(s)) {
			iStyle = 3;
		} else if ("dashdot".equalsIgnoreCase(s)) {
			iStyle = 4;
		} else if ("dashdotdot".equalsIgnoreCase(s)) {
			iStyle = 5;
		} else	if ("null".equalsIgnoreCase(s)) {
			iStyle = 1;
		}
    	return iStyle;
    }
    
    

    /**
     * Get fill style enum from attribut string
     * @param s Fill style string
     * @return Fill style int
     */
    private static int getFillStyle(String s) {
    	// Null and the empty string give 1, as the text null does, while any other unrecognized
    	// text stays at 0, the value for solid. The null check can come after the equalsIgnoreCase
    	// calls because those return false for a null argument.
    	int iStyle = 0;
    	
        if ("solid".equalsIgnoreCase(s)) {
		    iStyle = 0;	
		} else if ("horizontal".equalsIgnoreCase(s)) {
			iStyle = 2;
		} else if ("vertical".equalsIgnoreCase(s)) {
			iStyle = 3;
		} else if ("fdiagonal".equalsIgnoreCase(s)) {
			iStyle = 4;
		} else if ("bdiagonal".equalsIgnoreCase(s)) {
			iStyle = 5;
		} else	if ("diacross".equalsIgnoreCase(s)) {
			iStyle = 6;
		} else if ("cross".equalsIgnoreCase(s)) {
			iStyle = 7;
		} else	if ("null".equalsIgnoreCase(s)) {
			iStyle = 1;
		} else if (s == null) {
			iStyle = 1;
		} else if (s.length() == 0) {
			iStyle = 1;
		}
        
    	return iStyle;
    }
    
    /**
     * Get color from hex attribute
     * @param s Color string
     * @return Color int
     */
    private static int getColor(String s) {
    	// Skips the first character, normally a leading hash, and reads the rest as hex: #FF8000
    	// gives r 255, g 128, b 0, returned with alpha 0. A null or unparseable string lands in
    	// the catch and gives Color.BLACK.
    	try {
	        long n = Long.parseLong(s.substring(1), 16);
	        int r = (int) ((n >> 16) & 0xFF);
	        int g = (int) ((n >> 8) & 0xFF);
	        int b = (int) ((n >> 0) & 0xFF);
	        return Color.argb(0, r, g, b);
        
    	} catch (Exception ex) {
    		ex.toString();
    		return Color.BLACK;
    	}
    }
    
    /**
     * Get line size float from attribute
     * @param s Line size string
     * @return Line size float
     */
    private static float getLineSize(String s) {
    	// A null, empty or non-numeric string makes parseFloat throw, so Settings.defaultPathSize
    	// is returned.
    	float size = Settings.defaultPathSize;
    	try {
    		size = Float.parseFloat(s);
    	} catch (Exception ex) {
    		return Settings.defaultPathSize;
    	}
    	return size;
    }
    
    /**
     * Get font size float from attribute
     * @param s Font size string
     * @return Font size float
     */
    private static float getFontSize(String s) {
    	// Scales the parsed size by Settings.mapDpiCorrection, e.g. 10 with a correction of 1.5
    	// gives 15; unparseable input falls back to 8 scaled the same way.
    	float size = (float) (8 * Settings.mapDpiCorrection);
    	try {
    		size = (float) (Float.parseFloat(s) * Settings.mapDpiCorrection);
    	} catch (Exception ex) {
    		return (float) (8 * Settings.mapDpiCorrection);
    	}
    	return size;
    }
    
    /**
     * Get bitmap form string
     * @param s Compressed bitmap string attribute
     * @return Bitmap
     */
    private static Bitmap getBitmapFromString(String s) {
	    // Uses the string's bytes in the platform default charset directly as image data;
	    // decodeByteArray returns null when it cannot decode them.
	    byte[] b = s.getBytes();
	    Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
	    
	    return bmp;
    }
    

    /**
     * Get Font family
     * @param family Font family name string
     * @return Font family id
     */
    private static int getFontFamily(String family) {
    	// Returns 0 for any name other than the three constants.
    	int font = 0;
    	
    	if (SANSSERIF_FONTNAME.equalsIgnoreCase(family)) {
    		font = 2;
    	} else if (SERIF_FONTNAME.equalsIgnoreCase(family)) {
    		font = 1;
    	} else if (MONOSPACE_FONTNAME.equalsIgnoreCase(family)) {
    		font = 3;
    	}
    	return font;
    }
    
    
	/**
	 * Update progress dialog
	 */
	private Handler progressDlgUpdateHandler =  new Handler() {
		// Runs on the handler's thread. HIDE dismisses the progress dialog, ignoring any failure,
		// and invalidates the controller's panel; ERROR dismisses it the same way and shows a
		// non-cancelable alert.
		public void handleMessage(Message msg) {
		    switch (msg.what)
		    {
			    case PROGRESSDLG_EVENT_HIDE:
			    	try {
				    	progressDlg.dismiss();	               	
		            } catch (Exception ex) {
		            }
		            
		    		if (panelController != null)
		    			panelController.getPanel().invalidate();
		    		
		    		break;
		    		
			    case PROGRESSDLG_EVENT_SHOW:
		    		progressDlg.show();
		    		break;
		    		
			    case PROGRESSDLG_EVENT_ERROR:
			    	
			    	try {
				    	progressDlg.dismiss();	               	
		            } catch (Exception ex) {
		            }    
		            
		        	AlertDialog.Builder bldr = new AlertDialog.Builder(progressDlg.getContext());
		    		
		           bldr.setCancelable(false);
		    		bldr.setNeutralButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    		        dialog.dismiss();					           
		    		    }
		    		});
		    	
		    		bldr.setTitle(R.string.errorloading_txt);
		    		// The text comes from the Bundle key set in run; the single OK button only
		    		// closes the alert.
		    		bldr.setMessage(msg.getData().getString(PROGRESSDLG_EVENT_MESSAGE));
		    		bldr.show();		
		            
		        }
		    
		    }
	};
    
}

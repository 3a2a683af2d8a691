/*
 * Reads a GPX document on a background thread with an XML pull parser and turns its tracks, routes
 * and waypoints into DbObject instances, optionally saving them. init must come before
 * startImport, which builds the progress dialog from the stored activity and then starts a thread
 * whose run method loads the file. run posts show, hide or error messages to a Handler, so the
 * dialog is only touched on the thread the importer was created on. load walks the whole document,
 * tracking the current track or route and the current segment, and hands each point element to
 * getPoint, which reads it up to its closing tag. Line colours come from a static rotating palette
 * shared by all instances.
 */
package ch.corridor5.opm.io;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.model.MapPosition.CoordinateSystem;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObject.Attribute;
import ch.corridor5.opm.tracker.DbObject.ObjectType;
import ch.corridor5.opm.utilities.ISO8601DateParser;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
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
 * Imports an existing GPX file and creates DbObject instances representing the imported data.
 */
public class GPXImporter implements Runnable, TrackImporter {
	
	/**
	 * Set by startImport and read later by the importer thread in run.
	 */
	private String fileName = null;
	private Activity activity = null;
	private ProgressDialog progressDlg = null;
	private MapPanelController panelController = null;
	
	/**
	 * Position in colorList of the next track or route colour; static, so successive imports keep
	 * rotating instead of restarting at the first colour.
	 */
	private static int nextColorIndex = 0;
	private static int[] colorList = new int[] {Color.MAGENTA, Color.RED, Color.DKGRAY, Color.CYAN };
	
	/**
	 * Values for Message.what, dispatched by progressDlgUpdateHandler; the error text travels in
	 * the message Bundle under PROGRESSDLG_EVENT_MESSAGE.
	 */
	private static final int PROGRESSDLG_EVENT_SHOW = 0;
	private static final int PROGRESSDLG_EVENT_HIDE = 1;
	private static final int PROGRESSDLG_EVENT_ERROR = 2;
	private static final String PROGRESSDLG_EVENT_MESSAGE = "msg";
	
	/**
	 * Must be called before startImport, which needs the activity for the dialog; panelController
	 * may be null, as the hide handler checks for it.
	 */
	public void init(Activity activity, MapPanelController panelController) {
		this.panelController = panelController;
		this.activity = activity;
	}

	/**
	 * The dialog is only prepared here; it is shown by the SHOW message from run. The method
	 * returns at once, and the outcome is reported only through the dialog, an error alert or a
	 * panel redraw.
	 */
	public void startImport(String fileName) {
		this.fileName = fileName;
		
		progressDlg = new ProgressDialog(activity);
		progressDlg.setIndeterminate(true);
		progressDlg.setCancelable(false);
		progressDlg.setTitle(R.string.loadingtrack_txt);
		progressDlg.setMessage(activity.getString(R.string.pleasewait_txt));
		
		Thread importerThread = new Thread(this, "GPX Importer Thread");
		importerThread.start();
	}
	
	/**
	 * Runs on the importer thread; saveObjects is true, so every parsed object is persisted, and
	 * the returned list is not used.
	 */
	public void run() {
		//Show progress dialog box
		Message msg = new Message();
		msg.what = PROGRESSDLG_EVENT_SHOW;
		progressDlgUpdateHandler.sendMessage(msg);
		
		try {
			loadFromFile(true, fileName);
			
			//Hide progress dialog box
			msg = new Message();
			msg.what = PROGRESSDLG_EVENT_HIDE;
			progressDlgUpdateHandler.sendMessage(msg);
		}
		catch (XmlPullParserException xmlPullParEx) {
			Log.w(this, "Error during XML parsing:", xmlPullParEx);
			
			msg = new Message();
			msg.what = PROGRESSDLG_EVENT_ERROR;
			String linePos = "(" + xmlPullParEx.getLineNumber() + ", " + xmlPullParEx.getColumnNumber() + ")";
			Bundle bundle = new Bundle();
			bundle.putString(PROGRESSDLG_EVENT_MESSAGE, xmlPullParEx.getMessage() + linePos);
			msg.setData(bundle);
			progressDlgUpdateHandler.sendMessage(msg);
		}
		catch (IOException ioEx) {
			Log.w(this, "Error during XML parsing:", ioEx);

			msg = new Message();
			msg.what = PROGRESSDLG_EVENT_ERROR;
			Bundle bundle = new Bundle();
			// Prefixes the I/O failure text with a localized message taken from the dialog's
			// context.
			bundle.putString(PROGRESSDLG_EVENT_MESSAGE, progressDlg.getContext().getString(R.string.unableread_txt) + ioEx.getMessage());
			msg.setData(bundle);
			progressDlgUpdateHandler.sendMessage(msg);
		}
		catch (Exception genEx) {
			Log.w(this, "Error during XML parsing:", genEx);

			msg = new Message();
			msg.what = PROGRESSDLG_EVENT_ERROR;
			Bundle bundle = new Bundle();
			// Catches anything else, such as a NumberFormatException from a malformed lat or lon
			// attribute in getPoint.
			bundle.putString(PROGRESSDLG_EVENT_MESSAGE, progressDlg.getContext().getString(R.string.generalerror_txt) + genEx.getMessage());
			msg.setData(bundle);
			progressDlgUpdateHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Created without an explicit Looper, so it handles messages on the thread that constructed
	 * this importer, where dialog calls are allowed.
	 */
	private Handler progressDlgUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Handle various events (Show-, Hide- and Error- messages)
			switch(msg.what)
			{
				case PROGRESSDLG_EVENT_SHOW:
						progressDlg.show();
					break;
				case PROGRESSDLG_EVENT_HIDE:
					try {
						progressDlg.dismiss();
					}
					catch (Exception ex) {
						// ignored, the dialog may already be gone
					}
					
					// Asks the map panel to redraw once loading succeeded; skipped when init was
					// given no controller.
					if (panelController != null) panelController.getPanel().invalidate();
					
					break;
				case PROGRESSDLG_EVENT_ERROR:
					try {
						progressDlg.dismiss();
					}
					catch (Exception ex) {
						// ignored, the dialog may already be gone
					}
					
					// The alert replaces the progress dialog and has only a neutral OK button that
					// closes it.
					AlertDialog.Builder bldr = new AlertDialog.Builder(progressDlg.getContext());
					bldr.setCancelable(false);
					bldr.setNeutralButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
						}
					});
					bldr.setTitle(R.string.errorloading_txt);
					bldr.setMessage(msg.getData().getString(PROGRESSDLG_EVENT_MESSAGE));
					bldr.show();
					
					break;
			}
		};
	};
	
	/**
	 * Expects the parser on the START_TAG of masterTag (wpt, trkpt or rtept) and consumes events
	 * up to and including that element's END_TAG, so load continues after the point. Text events
	 * store their text in xmlValue, which a child's END_TAG then reads. Returns a Location for
	 * trkpt, a MapPosition for rtept, a waypoint DbObject for wpt, otherwise null.
	 */
	private static Object getPoint(XmlPullParser xpp, String masterTag) throws IOException, XmlPullParserException, Exception {	
		// Longitude is passed before latitude; a missing or unparsable attribute throws and aborts
		// the whole import.
		MapPosition mapPos = new MapPosition(CoordinateSystem.WGS84, Double.parseDouble(xpp.getAttributeValue(null, "lon")), Double.parseDouble(xpp.getAttributeValue(null, "lat")));
		int eventType = 0;
		String xmlValue = "";
		String xmlName = "";
		String typeName = "";
		
		eventType = xpp.next();
		xmlName = xpp.getName();
		
		Map<Attribute, Object> attributes = new HashMap<Attribute, Object>();
		
		//Continue reading each tag till the correct ending is found
		while (!masterTag.equals(xmlName) || eventType != XmlPullParser.END_TAG) {
			if (xmlName != null) {
				// Unparsable sat, ageofdgpsdata, vdop, hdop, pdop and magvar values become
				// XmlPullParserExceptions with localized text, which run reports with the parser
				// position.
				if ("sat".equals(xmlName) && eventType == XmlPullParser.END_TAG) {
					try {
						attributes.put(Attribute.SatsInSolution, Integer.parseInt(xmlValue));
					}
					catch (Exception ex) {
						 throw new XmlPullParserException(OutdoorAtlasApp.getContext().getString(R.string.error1_txt));
					}
				}
				if ("ageofdgpsdata".equals(xmlName) && eventType == XmlPullParser.END_TAG) {
					try {
						attributes.put(Attribute.AgeOfGPSData, Double.parseDouble(xmlValue));
					}
					catch (Exception ex) {
						 throw new XmlPullParserException(OutdoorAtlasApp.getContext().getString(R.string.error2_txt));
					}
				}
				
				if ("vdop".equals(xmlName) && eventType == XmlPullParser.END_TAG) {
					try {
						attributes.put(Attribute.Vdop, Float.parseFloat( xmlValue));
					}
					catch (Exception ex) {
						 throw new XmlPullParserException(OutdoorAtlasApp.getContext().getString(R.string.error3_txt));
					}
				}
				
				if ("hdop".equals(xmlName) && eventType == XmlPullParser.END_TAG) {
					try {
						attributes.put(Attribute.Hdop, Float.parseFloat(xmlValue));
					}
					catch (Exception ex) {
						 throw new XmlPullParserException(OutdoorAtlasApp.getContext().getString(R.string.error4_txt));
					}
				}
				
				if ("pdop".equals(xmlName) && eventType == XmlPullParser.END_TAG) {
					try {
						attributes.put(Attribute.Pdop, Float.parseFloat( xmlValue));
					}
					catch (Exception ex) {
						 throw new XmlPullParserException(OutdoorAtlasApp.getContext().getString(R.string.error5_txt));
					}
				}
				
				// Elevation is optional: an unparsable value is ignored and the altitude stays
				// unset.
				if ("ele".equals(xmlName) && eventType == XmlPullParser.END_TAG) {
					try {
						mapPos.setAltitude(CoordinateSystem.WGS84, Double.parseDouble(xmlValue));
					}
					catch (Exception ex) {
						// not critical, skip it
					}
				}
				
				if ("magvar".equals(xmlName) && eventType == XmlPullParser.END_TAG) {
					try {
						attributes.put(Attribute.MagneticVariation, Double.parseDouble( xmlValue));
					}
					catch (Exception ex) {
						 throw new XmlPullParserException(OutdoorAtlasApp.getContext().getString(R.string.error7_txt));
					}
				}
				
				// Converts ISO 8601 text to epoch milliseconds; a bad time is tolerated for
				// waypoints but aborts track and route points.
				if ("time".equals(xmlName) && eventType == XmlPullParser.END_TAG) {
					try {
						ISO8601DateParser isoParser = new ISO8601DateParser();
						attributes.put(Attribute.Time, isoParser.parse(xmlValue).getTime());
					}
					catch (Exception ex) {
						if (!"wpt".equals(masterTag)) {
							throw new XmlPullParserException(OutdoorAtlasApp.getContext().getString(R.string.error8_txt));
						}
					}
				}
				if ("link".equals(xmlName) && eventType == XmlPullParser.END_TAG) {
					attributes.put(Attribute.Link, xmlValue);
				}
				if ("src".equals(xmlName) && eventType == XmlPullParser.END_TAG) {
					attributes.put(Attribute.Source, xmlValue);
				}
				if ("desc".equals(xmlName) && eventType == XmlPullParser.END_TAG) {
					attributes.put(Attribute.Description, xmlValue);
				}
				if ("cmt".equals(xmlName) && eventType == XmlPullParser.END_TAG) {
					attributes.put(Attribute.Comment, xmlValue);
				}
				
				// Only used as the waypoint name; for track and route points the name is dropped.
				if ("name".equals(xmlName) && eventType == XmlPullParser.END_TAG) {
					typeName = xmlValue;
				}
			}
			else {
				xmlValue = xpp.getText();
			}
			
			eventType = xpp.next();
			xmlName = xpp.getName();
		}
		
		Object newObject = null;
		
		//Handle each point type
		if ("trkpt".equals(masterTag)) {
			Location loc = MapPosition.getLocation(mapPos);
			newObject = loc;
			
			if (attributes.containsKey(Attribute.Pdop)) {
				Object pdop = attributes.remove(Attribute.Pdop);
				loc.setAccuracy(Float.parseFloat(pdop.toString()));
			}
			if (attributes.containsKey(Attribute.Time)) {
				Object time = attributes.remove(Attribute.Time);
				// Time was stored as a Long, so toString and parseLong round-trip it to the
				// Location timestamp.
				loc.setTime(Long.parseLong(time.toString()));
			}
		}
		else if ("rtept".equals(masterTag)) {
			// Route points keep only position and elevation; all collected attributes are dropped.
			newObject = mapPos;
		}
		else if ("wpt".equals(masterTag)) {
			// Waypoints keep every collected attribute plus a transparent icon background, the
			// name and one point.
			DbObject point = new DbObject(ObjectType.Waypoint);
			point.getAttributes().putAll(attributes);
			point.setAttribute(Attribute.IconIsTranparentBG, true);
			point.setName(typeName);
			point.addPoint(mapPos);
			newObject = point;
		}
		
		return newObject;
	}
	
	/**
	 * Same parse as loadFromFile but from an in-memory string; returns the loaded objects and
	 * closes both readers afterwards.
	 */
	public static List<DbObject> loadFromStringData(boolean saveObjects, String data)
	throws XmlPullParserException, IOException , FileNotFoundException, Exception {
		StringReader strRead = null;
		LazyReader strLzRead = null;
		try {
			strRead = new StringReader (data);
			strLzRead = new LazyReader(strRead);
			List<DbObject> loadedPoints = load(saveObjects, strLzRead);
			return loadedPoints;
		}
		finally {
			strLzRead.close();
			strRead.close();
		}
	}

	private static List<DbObject> loadFromFile(boolean saveObjects, String filePath) 
	throws XmlPullParserException, IOException , FileNotFoundException, Exception {
		FileReader fileReader = null;
		LazyReader lazyFileReader = null;
		// Treat the path as a URI (e.g. with a 'file://' prefix) first, otherwise as a plain file path
		try {
			File f = new File(new URI(filePath));
			fileReader = new FileReader(f);
		}
		catch (URISyntaxException ex) {
			fileReader = new FileReader(filePath);
		}
		catch (IllegalArgumentException ex) {
			fileReader = new FileReader(filePath);
		}

		try {
			// LazyReader drops everything before the first '<' and repeated line breaks before the
			// parser sees the text.
			lazyFileReader = new LazyReader(fileReader);
			
			List<DbObject> loadedPoints = load(saveObjects, lazyFileReader);
	
			return loadedPoints;
		}
		finally {
			lazyFileReader.close();
			fileReader.close();
		}
	}

	/**
	 * Single pass over the document. newDbObject is the current trk or rte and segmentDb the
	 * current trkseg. Tracks and routes are added to the result at their END_TAG, waypoints as
	 * soon as they are read; with saveObjects, tracks are saved with their child segments and
	 * routes and waypoints with saveAll.
	 */
	private static List<DbObject> load(boolean saveObjects, LazyReader lazyFileReader)
		throws XmlPullParserException,IOException,FileNotFoundException,Exception {			
			List<DbObject> loadedData = new ArrayList<DbObject>();
			
			DbObject newDbObject = null, segmentDb = null;
			XmlPullParserFactory xmlFactory;
			XmlPullParser xpp;
	
			xmlFactory = XmlPullParserFactory.newInstance();
			// With namespaces off, getName returns names as written, prefix included, so the
			// literal comparisons below match unprefixed elements only.
			xmlFactory.setNamespaceAware(false);
			xpp = xmlFactory.newPullParser();
			xpp.setInput(lazyFileReader);
	
			String xmlName = "";
			String xmlValue = "";
			int eventType = xpp.getEventType();
			
			xmlName = xpp.getName();
			
			//Continue reading each tag till the end of the document
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (xmlName != null) {
					// Each track gets the next palette colour, the default path size from
					// Settings, style 0 and direction arrows.
					if ("trk".equals(xmlName) && eventType == XmlPullParser.START_TAG) {
						newDbObject = new DbObject(ObjectType.TrackLog);
						newDbObject.setAttribute(Attribute.LineColor, getNextColor());
						newDbObject.setAttribute(Attribute.LineSize, Settings.defaultPathSize);
						newDbObject.setAttribute(Attribute.LineStyle, 0);
						newDbObject.setAttribute(Attribute.LineHasArrow, true);
					}
					if ("trk".equals(xmlName) && eventType == XmlPullParser.END_TAG && newDbObject != null) {
						if (saveObjects) newDbObject.saveAllWithChildren();
						loadedData.add(newDbObject);
					}
					// An empty segment stays current, so the next trkseg reuses it instead of
					// adding another child. Example: an empty trkseg followed by one with points
					// creates one segment holding those points.
					if ("trkseg".equals(xmlName) && eventType == XmlPullParser.END_TAG && (segmentDb == null || !segmentDb.getTrackLogPoints().isEmpty())) {
						//if it ended then disconnect
						segmentDb = null;
					}
					// Expects trkseg inside trk, since the segment is attached to newDbObject
					// without a null check.
					if ("trkseg".equals(xmlName) && eventType == XmlPullParser.START_TAG && (segmentDb == null || !segmentDb.getTrackLogPoints().isEmpty())) {
						//if it started then create a new object
						segmentDb = new DbObject(ObjectType.Segment);
						//and connect it as a child to the current DbObject
						newDbObject.addChild(segmentDb);
					}
					// Routes use a fixed line size of 5 and no arrows.
					if ("rte".equals(xmlName) && eventType == XmlPullParser.START_TAG) {
						newDbObject = new DbObject(ObjectType.Route);
						newDbObject.setAttribute(Attribute.LineColor, getNextColor());
						newDbObject.setAttribute(Attribute.LineSize, 5);
						newDbObject.setAttribute(Attribute.LineStyle, 0);
						newDbObject.setAttribute(Attribute.LineHasArrow, false);
					}
					if ("rte".equals(xmlName) && eventType == XmlPullParser.END_TAG && newDbObject != null) {
						// Routes are saved without children, unlike tracks.
						if (saveObjects) newDbObject.saveAll();
						loadedData.add(newDbObject);
					}
					if ("wpt".equals(xmlName) && eventType == XmlPullParser.START_TAG) {
						// getPoint consumes the whole wpt element, so its name and desc children
						// never reach the handlers below and cannot rename the current track or
						// route.
						DbObject point = (DbObject)getPoint(xpp, xmlName);
						if (saveObjects) point.saveAll();
						loadedData.add(point);
					}
					if ("trkpt".equals(xmlName) && eventType == XmlPullParser.START_TAG) {
						if (segmentDb != null) {
							Location loc = (Location)getPoint(xpp, xmlName);
							// The first timed point of a segment sets its StartDate and, if still
							// unset, the track's; every point moves both EndDates. Example: points
							// at t1, t2, t3 give start t1 and end t3.
							if (segmentDb.getAttributeValue(Attribute.StartDate, null) == null) {
								segmentDb.setAttribute(Attribute.StartDate, loc.getTime());
								if (newDbObject.getAttributeValue(Attribute.StartDate, null) == null) {
									newDbObject.setAttribute(Attribute.StartDate, loc.getTime());
								}
							}
							segmentDb.setAttribute(Attribute.EndDate, loc.getTime());
							newDbObject.setAttribute(Attribute.EndDate, loc.getTime());
							segmentDb.addTrackLogPoint(loc, false);
						} else {
							// A trkpt outside any segment goes straight into the current track.
							Location loc = (Location)getPoint(xpp, xmlName);
							if (newDbObject.getAttributeValue(Attribute.StartDate, null) == null) {
								newDbObject.setAttribute(Attribute.StartDate, loc.getTime());
							}
							newDbObject.setAttribute(Attribute.EndDate, loc.getTime());
							newDbObject.addTrackLogPoint(loc, false);
						}
						
					}
					if ("rtept".equals(xmlName) && eventType == XmlPullParser.START_TAG) {
						// A route point goes into the open segment if one exists, otherwise into
						// the current route.
						if (segmentDb != null) {
							MapPosition mapPos = (MapPosition)getPoint(xpp, xmlName);
							segmentDb.addPoint(mapPos);
						}
						else {
							MapPosition mapPos = (MapPosition)getPoint(xpp, xmlName);
							newDbObject.addPoint(mapPos);
						}
					}
					// Name, cmt, desc, link and src outside points apply to the current track or
					// route; a later occurrence overwrites an earlier one, and before the first
					// trk or rte they are ignored.
					if ("name".equals(xmlName) && eventType == XmlPullParser.END_TAG && newDbObject != null) {
						newDbObject.setName(xmlValue);
					}
					if ("cmt".equals(xmlName) && eventType == XmlPullParser.END_TAG && newDbObject != null) {
						newDbObject.setAttribute(Attribute.Comment, xmlValue);
					}
					if ("desc".equals(xmlName) && eventType == XmlPullParser.END_TAG && newDbObject != null) {
						newDbObject.setAttribute(Attribute.Description, xmlValue);
					}
					if ("link".equals(xmlName) && eventType == XmlPullParser.END_TAG && newDbObject != null) {
						newDbObject.setAttribute(Attribute.Link, xmlValue);
					}
					if ("src".equals(xmlName) && eventType == XmlPullParser.END_TAG && newDbObject != null) {
						newDbObject.setAttribute(Attribute.Source, xmlValue);
					}
					
				}
				else {
					// Text events only record their text for the next END_TAG.
					xmlValue = xpp.getText();
				}
				
				eventType = xpp.next();
				xmlName = xpp.getName();
			}
	
			return loadedData;
		}

	/**
	 * Cycles MAGENTA, RED, DKGRAY, CYAN, wrapping before reading, and masks off the alpha byte,
	 * e.g. Color.RED 0xFFFF0000 becomes 0x00FF0000.
	 */
	private static int getNextColor() {
		if (nextColorIndex >= colorList.length) nextColorIndex = 0;
		
		return (colorList[nextColorIndex++] & 0x00FFFFFF);
	}
}

/*
 * Writes database objects (track logs, routes and waypoints) as a GPX 1.1 XML document into a
 * file, working on a background thread behind a horizontal progress dialog. startExport runs on
 * the caller's thread. It builds the dialog, takes the list of object ids (or fills it from the
 * root objects through getMax), and then starts a thread that runs run(). run() calls the static
 * export(), which walks the ids and hands each object to a save method by its type. Progress,
 * errors and the closing of the dialog go back as Messages to progressDlgUpdateHandler, because
 * only that handler touches the dialog. export() can also be called with a null exporter, which
 * writes to any Writer with no progress reporting.
 */
package ch.corridor5.opm.io;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObject.Attribute;
import ch.corridor5.opm.tracker.DbObject.ObjectType;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class GPXExporter implements Runnable, TrackExporter {

	// ====================================================
	// define events for progressdialog
	// ====================================================
	private final static int PROGRESSDLG_EVENT_SHOW = 0;
	/**
	 * Message.what codes posted by the worker thread. SHOW comes first, then any number of
	 * UPDATEs, then either HIDE or ERROR ends the export.
	 */
	private final static int PROGRESSDLG_EVENT_HIDE = 1;
	private final static int PROGRESSDLG_EVENT_UPDATE = 2;
	private final static int PROGRESSDLG_EVENT_ERROR = 3;
	/**
	 * Bundle keys. VALUE and TEXT carry an UPDATE's progress and message text; MESSAGE carries an
	 * ERROR's text.
	 */
	private final static String PROGRESSDLG_EVENT_VALUE = "value";
	private final static String PROGRESSDLG_EVENT_TEXT = "text";
	private final static String PROGRESSDLG_EVENT_MESSAGE = "msg";

	/**
	 * fileName and dbObjectIdList are set in startExport before the worker thread starts, so
	 * Thread.start makes them visible to run().
	 */
	private String fileName = null;
	private Activity activity = null;
	/**
	 * Built in startExport on the calling thread. The handler shows, updates and dismisses it,
	 * while run() only reads its context to load error strings.
	 */
	private ProgressDialog progressDlg = null;
	private List<Long> dbObjectIdList = null;
	/** The error of reading the root objects in getMax(), reported by run(). */
	private DbObjectException readError = null;

	
	/**
	 * Must be called before startExport, which builds the dialog from the stored activity. The map
	 * panel controller is not kept.
	 */
	@Override
	public void init(Activity activity, MapPanelController mapPanelController) {
		this.activity = activity;
	}

	
	@Override
	public void startExport(String fileName, List<Long> trackIdList) {
		this.fileName = fileName;
		this.dbObjectIdList = trackIdList;

		// The dialog is created here but is only shown when run() posts SHOW, so every later
		// change to it goes through the handler.
		progressDlg = new ProgressDialog(activity);
		progressDlg.setIndeterminate(false);
		// With no id list, getMax() both counts the root objects and fills dbObjectIdList with
		// their ids. On a read failure it returns 0 and records readError for run().
		if (trackIdList == null) {
			progressDlg.setMax(getMax());
		}
		else {
			progressDlg.setMax(trackIdList.size());
		}
		progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDlg.setProgress(0);
		progressDlg.setCancelable(false);
		progressDlg.setTitle(R.string.savingtrack_txt);
		progressDlg.setMessage(activity.getText(R.string.pleasewait_txt));
		
        // create thread and start it
		Thread t = new Thread(this, "GPX Exporter Thread");
		// Returns at once. The export and every later dialog change happen through run() and the
		// handler.
		t.start();
	}
	

	@Override
	public void startExport(String fileName) {
		// A null list means that all root objects are exported; see getMax().
		startExport(fileName, null);
	}
	
	
	// background thread
	@Override
	public void run() {
		// SHOW is sent first. The handler processes this thread's messages in the order they were
		// sent, so the dialog is shown before any UPDATE or HIDE reaches it.
		Message msg = new Message();
		msg.what = PROGRESSDLG_EVENT_SHOW;
        progressDlgUpdateHandler.sendMessage(msg);

		try {
			// A read failure from getMax() is thrown here so that the catch blocks below report
			// it, and no output file is created.
			if (readError != null) {
				throw readError;
			}
			FileWriter fileWriter = new FileWriter(fileName);
			// Passing this makes export post one progress step per object. The finally closes the
			// file even when export throws, before the catch blocks run.
			try {
		        export(dbObjectIdList, fileWriter, this);
			} finally {
				fileWriter.close();
			}

	        // hide progress dialog
			msg = new Message();
			// HIDE is only reached when export and close both succeed. Every failure path sends
			// ERROR instead, and ERROR also dismisses the dialog.
			msg.what = PROGRESSDLG_EVENT_HIDE;
	        progressDlgUpdateHandler.sendMessage(msg);
		} catch (IOException e) {
	        msg = new Message();
			msg.what = PROGRESSDLG_EVENT_ERROR;
	        Bundle b = new Bundle();
	        // The error text is the localized prefix with the exception message appended directly
	        // after it.
	        b.putString(PROGRESSDLG_EVENT_MESSAGE, progressDlg.getContext().getString(R.string.unablewrite_txt) + e.getMessage());
	        msg.setData(b);
	        progressDlgUpdateHandler.sendMessage(msg);
	        Log.e(this, "Error during gpx export: ", e);
		} catch (XmlPullParserException e) {
	        msg = new Message();
			msg.what = PROGRESSDLG_EVENT_ERROR;
	        String position = "(" + e.getLineNumber() + ", " + e.getColumnNumber() + ")";
	        Bundle b = new Bundle();
	        b.putString(PROGRESSDLG_EVENT_MESSAGE, progressDlg.getContext().getString(R.string.invalidformat1_txt) + position);
	        msg.setData(b);
	        progressDlgUpdateHandler.sendMessage(msg);
	        Log.e(this, "Error during gpx export: ", e);
		} catch (Exception e) {
	        msg = new Message();
			msg.what = PROGRESSDLG_EVENT_ERROR;
	        Bundle b = new Bundle();
	        b.putString(PROGRESSDLG_EVENT_MESSAGE, progressDlg.getContext().getString(R.string.generalerror_txt) + e.getMessage());
	        msg.setData(b);
	        progressDlgUpdateHandler.sendMessage(msg);
	        Log.e(this, "Error during gpx export: ", e);
		}
	}

	private int getMax() {
        try {
			// Replaces the list that startExport stored. Ids are added in the order the factory
			// returns the root objects, and the list size becomes the dialog maximum.
			dbObjectIdList = new ArrayList<Long>();
			for(DbObject dbObject : DbObjectFactory.getInstance().getRootDbObjects()) {				
				dbObjectIdList.add(Long.valueOf(dbObject.getId()));
			}
            return dbObjectIdList.size();
		} catch (DbObjectException e) {
			// db objects could not be read: run() reports the error and writes no file
			Log.w(this, "Could not read db objects for xol export.", e);
			// Kept for run(), which runs later on the worker thread. The maximum of 0 only affects
			// the dialog.
			readError = e;
			return 0;				
		}
	}
	
	/**
	 * Called from the worker thread through export(). The handler leaves the bar unchanged for a
	 * value of -1 and restores the please-wait text for a null message.
	 */
	private void updateProgress(int value, String message) {
        Message msg = new Message();
        msg.what = PROGRESSDLG_EVENT_UPDATE;
        Bundle b = new Bundle();
        b.putInt(PROGRESSDLG_EVENT_VALUE, value);
        b.putString(PROGRESSDLG_EVENT_TEXT, message);
        msg.setData(b);
        progressDlgUpdateHandler.sendMessage(msg);
	}
	
	
	
	// ====================================================
	// create horizontal progress dialog which can be updated
	// by another thread
	// ====================================================
    private Handler progressDlgUpdateHandler = new Handler() {
        // Runs on the thread whose Looper was current when this exporter was constructed, because
        // the Handler is created without an explicit Looper. Every dialog change happens here.
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case PROGRESSDLG_EVENT_SHOW:
                	progressDlg.show();
                    break;
                case PROGRESSDLG_EVENT_HIDE:
                	// Exceptions from dismiss() are swallowed so that HIDE never fails on a dialog
                	// that cannot be dismissed.
                	try {
                		progressDlg.dismiss();
                	}
                	catch (Exception ex) {
                		// ignore this exception
                	}
                    break;
                case PROGRESSDLG_EVENT_ERROR:
                	// Dismissal failures are ignored here too, so the error dialog below is still
                	// built.
                	try {
                		progressDlg.dismiss();
                	}
                	catch (Exception ex) {
                		// ignore this exception
                	}
                	
                	// The alert uses the progress dialog's context, which is the activity given to
                	// init(). It stays up until its OK button closes it.
                	AlertDialog.Builder bldr = new AlertDialog.Builder(progressDlg.getContext());
                	bldr.setCancelable(false);
                	bldr.setNeutralButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                	bldr.setTitle(R.string.errorsaving_txt);
                	bldr.setMessage(msg.getData().getString(PROGRESSDLG_EVENT_MESSAGE));
                	bldr.show();
                    break;
                case PROGRESSDLG_EVENT_UPDATE:
                	// -1 is the "no progress change" value that saveRoute sends when it only wants
                	// to show the route name.
                	if (msg.getData().getInt(PROGRESSDLG_EVENT_VALUE) != -1) {
                		progressDlg.setProgress(msg.getData().getInt(PROGRESSDLG_EVENT_VALUE));
                	}
                	
                	String textMsg = msg.getData().getString(PROGRESSDLG_EVENT_TEXT);
                	if (textMsg != null) {
                		// Texts longer than 25 characters are cut to 22 characters plus three
                		// dots, which keeps them at 25. For example, a 30-character route name
                		// shows its first 22 characters followed by "...".
                		if (textMsg.length() > 25) {
                			textMsg = textMsg.substring(0, 22) + "...";
                		}
                		progressDlg.setMessage(textMsg);
                	}
                	else {
                		// A null text, as sent after each exported object, puts the default wait
                		// message back, so a route name disappears once that route is done.
                		progressDlg.setMessage(activity.getText(R.string.pleasewait_txt));
                	}
                	break;
            }
        }
    };

    
    
    // =================================================
    // export routine
    // =================================================
    public static void export(List<Long> trackIdList, Writer outWriter, GPXExporter thread) throws IOException, XmlPullParserException, DbObjectException, NameNotFoundException
    {
        // The app's versionName goes into the creator attribute. If the lookup fails, a
        // NameNotFoundException leaves export before any XML is written.
        PackageInfo packageInfo = OutdoorAtlasApp.getContext().getPackageManager().getPackageInfo(
        		OutdoorAtlasApp.getContext().getPackageName(),
                PackageManager.GET_META_DATA);
        String appVersion = packageInfo.versionName;

    	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    	// With namespaces off, the xmlns and xsi attributes below are written as plain attribute
    	// names with an empty namespace.
    	factory.setNamespaceAware(false);
    	XmlSerializer xmlWriter = factory.newSerializer();
    	// The xmlpull indent-output feature only changes formatting: the serializer breaks lines
    	// and indents nested elements.
    	xmlWriter.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true );
    	xmlWriter.setOutput(outWriter);

        // start document
        xmlWriter.startDocument ("utf-8", true);
        
        // save gpx tag
        xmlWriter.startTag("", "gpx");
        xmlWriter.attribute("", "version", "1.1");
        xmlWriter.attribute("", "creator", "Outdoor Atlas " + appVersion);
        xmlWriter.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        xmlWriter.attribute("", "xmlns", "http://www.topografix.com/GPX/1/1");
        xmlWriter.attribute("", "xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
        
        int counter = 0;
        // trackIdList must not be null here. Each id is looked up through the factory. Objects of
        // any other type, such as Segment, write nothing but still count as one progress step.
        for(long dbObjectId : trackIdList) {
            DbObject dbObject = DbObjectFactory.getInstance().getDbObject(dbObjectId);
            switch(dbObject.getType()) {
	        	case TrackLog:
	        		saveTrackLog(xmlWriter, dbObject);
	        		break;
	        	case Route:
	        		saveRoute(xmlWriter, dbObject, thread);
	        		break;
	        	case Waypoint:
	        		saveWayPoint(xmlWriter, dbObject);
	        		break;
	        	default:
	        		break;
            }
        	
            // One step per id keeps the progress in line with the dialog maximum; for example, 3
            // ids give progress 1, 2 and 3 of 3.
            if (thread != null) {
            	// update progress dialog
            	counter++;
            	thread.updateProgress(counter, null);
            }
        }
        
        // close gpx tag
        xmlWriter.endTag("", "gpx");
        
        // end document
        xmlWriter.endDocument();
        
        // flush output
        xmlWriter.flush();
    }

    // =================================================
    // export wayPoint
    // =================================================
    private static void saveWayPoint(XmlSerializer parser, DbObject dbObject) throws IOException, DbObjectException
    {
    	// Only the first point is written, as a wpt, and it takes the waypoint's own attributes
    	// rather than per-point ones. An empty point list writes nothing except a log warning.
    	List<MapPosition> positionList = dbObject.getPoints();
    	if (positionList.size() > 0) {
    		saveRoutePoint(parser, dbObject, positionList.get(0), dbObject.getAttributes(), "wpt");
    	}
    	else {
    		Log.w(GPXExporter.class.getClass(), "Waypoint should have one single point.");
    	}
    }
    
    // =================================================
    // export route
    // =================================================
    private static void saveRoute(XmlSerializer parser, DbObject dbObject, GPXExporter thread) throws IOException, DbObjectException
    {
    	// Writes the name, then up to four route-level attributes, then the points of the route
    	// and of its Segment descendants as one flat list of rtept elements.
    	parser.startTag("", "rte");

    	// write route name
   		parser.startTag("", "name");
   		parser.text(dbObject.getName());
   		parser.endTag("", "name");

        // Shows the route name in the dialog without moving the bar. export resets the text once
        // the route has finished.
        if (thread != null) {
        	// update progress dialog
        	thread.updateProgress(-1, dbObject.getName());
        }
   		
   		// save route attributes
   		for(Attribute attribute : dbObject.getAttributes().keySet()) {
   			// Only Source, Link, Comment and Description are written at route level, in the map's
   			// key order. Empty values are skipped, and any other attribute is ignored.
   			String str = dbObject.getAttributes().get(attribute).toString();
   			if (str != null &&  str.length() > 0) {
   				switch(attribute) {
   					case Source:
   		    			parser.startTag("", "src");
   		    			parser.text(str);
   		    			parser.endTag("", "src");
   		    			break;
   					case Link:
   						// url
   		    			parser.startTag("", "link");
   		    			parser.text(str);
   		    			parser.endTag("", "link");
   		    			break;
   					case Comment:
   						parser.startTag("", "cmt");
   						parser.text(str);
   						parser.endTag("", "cmt");
   						break;
   					case Description:
   				   		parser.startTag("", "desc");
   				   		parser.text(str);
   				   		parser.endTag("", "desc");
   				   		break;
   				}
   			}
   		}
   		
   		saveRoutePoints(parser, dbObject);
    	parser.endTag("", "rte");
    }

    // =================================================
    // export route points
    // =================================================
    private static void saveRoutePoints(XmlSerializer parser, DbObject dbObject) throws IOException, DbObjectException
    {
    	// The point index selects that point's own attribute map from the same object, so the
    	// index and the point must advance together.
    	int routePointNr = 0;
   		for(MapPosition position : dbObject.getPoints()) {
	    	Map<Attribute, Object> attributeMap = dbObject.getAttributes(routePointNr);
	    	routePointNr++;
	    	saveRoutePoint(parser, dbObject, position, attributeMap, "rtept");
   		}
   		
   		// get child-segments of this dbObject
   		List<DbObject> childrenList = DbObjectFactory.getInstance().getChildDbObjects(dbObject);
   		for(DbObject childDbObject : childrenList) {
   			if (childDbObject.getType().equals(ObjectType.Segment)) {
   				saveRoutePoints(parser, childDbObject);
   			}
   		}

    }

    // =================================================
    // export routePoint
    // =================================================
    private static void saveRoutePoint(XmlSerializer xmlWriter, DbObject dbObject, MapPosition position, Map<Attribute, Object> attributeMap, String dataPointElementName) throws IOException
    {
		// Shared by wpt and rtept. Coordinates come from the WGS84 getters as attributes, followed
		// by an optional ele, the owning object's name and any mapped point attributes.
		xmlWriter.startTag("", dataPointElementName);
		xmlWriter.attribute("", "lat", Double.toString(position.getWGS84Latitude()));
		xmlWriter.attribute("", "lon", Double.toString(position.getWGS84Longitude()));
		
		if (position.hasAltitude()) {
			xmlWriter.startTag("", "ele");
			xmlWriter.text(Double.toString(position.getWGS84Altitude()));
			xmlWriter.endTag("", "ele");
		}
		
		// save name
		if (dbObject.getName() != null && dbObject.getName().length() > 0) {
			xmlWriter.startTag("", "name");
			xmlWriter.text(dbObject.getName());
			xmlWriter.endTag("", "name");
		}
		
		// save track point attributes
		for(Attribute attribute : attributeMap.keySet()) {
			String str = attributeMap.get(attribute).toString();
			if (str != null &&  str.length() > 0) {
   				switch(attribute) {
   					case SatsInSolution:
   						xmlWriter.startTag("", "sat");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "sat");
   						break;
   					case Vdop:
   						xmlWriter.startTag("", "vdop");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "vdop");
   						break;
   					case Hdop:
   						xmlWriter.startTag("", "hdop");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "hdop");
   						break;
   					case Pdop:
   						xmlWriter.startTag("", "pdop");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "pdop");
   						break;
   					case MagneticVariation:
   						xmlWriter.startTag("", "magvar");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "magvar");
   						break;
   					case Time:
   						xmlWriter.startTag("", "time");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "time");
   						break;
   					case GeoidHeight:
   						xmlWriter.startTag("", "geoidheight");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "geoidheight");
   						break;
   					case Comment:
   						xmlWriter.startTag("", "cmt");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "cmt");
   						break;
   					case Description:
   						xmlWriter.startTag("", "desc");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "desc");
   						break;
   					case Link:
   						xmlWriter.startTag("", "link");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "link");
   						break;
   					case Source:
   						xmlWriter.startTag("", "src");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "src");
   						break;
   				}
			}
		}
		
		xmlWriter.endTag("", dataPointElementName);

    }


    // =================================================
    // export track log
    // =================================================
    private static void saveTrackLog(XmlSerializer parser, DbObject dbObject) throws IOException, DbObjectException
    {
    	// Follows the same layout as saveRoute but without the progress text: the name, up to four
    	// track attributes, then the trkseg elements.
    	parser.startTag("", "trk");
   		parser.startTag("", "name");
   		parser.text(dbObject.getName());
   		parser.endTag("", "name");
   		
   		// save track attributes
   		for(Attribute attribute : dbObject.getAttributes().keySet()) {
   			String str = dbObject.getAttributes().get(attribute).toString();
   			if (str != null &&  str.length() > 0) {
   				switch(attribute) {
   					case Source:
   		    			parser.startTag("", "src");
   		    			parser.text(str);
   		    			parser.endTag("", "src");
   		    			break;
   		    			
   					case Link:
   		    			// url
   		    			parser.startTag("", "link");
   		    			parser.text(str);
   		    			parser.endTag("", "link");
   		    			break;
   		    			
   					case Comment:
   						parser.startTag("", "cmt");
   						parser.text(str);
   						parser.endTag("", "cmt");
   						break;
   						
   					case Description:
   				   		parser.startTag("", "desc");
   				   		parser.text(str);
   				   		parser.endTag("", "desc");
   				   		break;
   				}
   			}
   		}

   		saveTrackLogPoints(parser, dbObject);
   		
   		parser.endTag("", "trk");
    }

    // =================================================
    // export track points
    // =================================================
	private static void saveTrackLogPoints(XmlSerializer parser, DbObject dbObject) throws IOException, DbObjectException
	{
		int trackPointNr = 0;
   		// Example: a TrackLog with 3 points and one Segment child with 2 points yields two trkseg
   		// elements, holding 3 and 2 trkpt. A TrackLog with no points of its own writes no empty
   		// trkseg.
   		for(Location location : dbObject.getTrackLogPoints()) {
	    	Map<Attribute, Object> attributeMap = dbObject.getAttributes(trackPointNr);
	    	// A track log's own points share one trkseg. For a Segment child the
	    	// caller has already opened one trkseg, so its points go straight inside it.
	    	if (trackPointNr == 0 && dbObject.getType() == ObjectType.TrackLog) {
	    		parser.startTag("", "trkseg");
	    	}
	    	trackPointNr++;
	    	saveTrackLogPoint(parser, dbObject, location, attributeMap, "trkpt");
   		}
   		// Using the same type test and a non-zero count as the opening check ensures that the
   		// closing tag matches exactly one opened tag.
   		if (trackPointNr > 0 && dbObject.getType() == ObjectType.TrackLog) {
   			parser.endTag("", "trkseg");
   		}
   		
   		// get child-segments of this dbObject
   		List<DbObject> childrenList = DbObjectFactory.getInstance().getChildDbObjects(dbObject);
   		for(DbObject childDbObject : childrenList) {
   			if (childDbObject.getType().equals(ObjectType.Segment)) {
   				parser.startTag("", "trkseg");
   				saveTrackLogPoints(parser, childDbObject);
   				parser.endTag("", "trkseg");
   			}
   		}
	}
    
    // =================================================
    // export trackPoint
    // =================================================
    private static void saveTrackLogPoint(XmlSerializer xmlWriter, DbObject dbObject, Location location, Map<Attribute, Object> attributeMap, String dataPointElementName) throws IOException
    {
		// Values come from the Android Location, not from the WGS84 getters used for waypoints and
		// route points.
		xmlWriter.startTag("", dataPointElementName);
		xmlWriter.attribute("", "lat", Double.toString(location.getLatitude()));
		xmlWriter.attribute("", "lon", Double.toString(location.getLongitude()));
		
		if (location.hasAltitude()) {
			xmlWriter.startTag("", "ele");
			xmlWriter.text(Double.toString(location.getAltitude()));
			xmlWriter.endTag("", "ele");
		}
		
		if (location.hasSpeed()) {
			xmlWriter.startTag("", "speed");
			xmlWriter.text(Float.toString(location.getSpeed()));
			xmlWriter.endTag("", "speed");
		}
		
		// time is always written, taken from the fix time in milliseconds and converted to an XSD
		// date string.
		xmlWriter.startTag("", "time");
		xmlWriter.text(HelperFunctions.convertToXSDDate(new Date(location.getTime())));
		xmlWriter.endTag("", "time");

		// The fix accuracy is written under the pdop element name.
		if (location.hasAccuracy()) {
			xmlWriter.startTag("", "pdop");
			xmlWriter.text(Float.toString(location.getAccuracy()));
			xmlWriter.endTag("", "pdop");
		}
		
		// save name
		if (dbObject.getName() != null && dbObject.getName().length() > 0) {
			xmlWriter.startTag("", "name");
			xmlWriter.text(dbObject.getName());
			xmlWriter.endTag("", "name");
		}
		
		// save track point attributes
		for(Attribute attribute : attributeMap.keySet()) {
			String str = attributeMap.get(attribute).toString();
			if (str != null &&  str.length() > 0) {
   				switch(attribute) {
   					case SatsInSolution:
   						xmlWriter.startTag("", "sat");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "sat");
   						break;
   					case Vdop:
   						xmlWriter.startTag("", "vdop");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "vdop");
   						break;
   					case Hdop:
   						xmlWriter.startTag("", "hdop");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "hdop");
   						break;
   					case Pdop:
   						xmlWriter.startTag("", "pdop");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "pdop");
   						break;
   					case MagneticVariation:
   						xmlWriter.startTag("", "magvar");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "magvar");
   						break;
   					case Time:
   						xmlWriter.startTag("", "time");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "time");
   						break;
   					case GeoidHeight:
   						xmlWriter.startTag("", "geoidheight");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "geoidheight");
   						break;
   					case Comment:
   						xmlWriter.startTag("", "cmt");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "cmt");
   						break;
   					case Description:
   						xmlWriter.startTag("", "desc");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "desc");
   						break;
   					case Link:
   						xmlWriter.startTag("", "link");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "link");
   						break;
   					case Source:
   						xmlWriter.startTag("", "src");
   						xmlWriter.text(str);
   						xmlWriter.endTag("", "src");
   						break;
   				}
			}
		}

		xmlWriter.endTag("", dataPointElementName);
    }

}

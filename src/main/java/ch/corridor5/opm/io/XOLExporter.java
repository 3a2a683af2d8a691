package ch.corridor5.opm.io;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ch.corridor5.opm.R;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.model.MapPosition.CoordinateSystem;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Exports map objects as XOL XML on a background thread while a progress dialog runs on the UI
 * thread. init must be called first, because startExport uses the activity and save() uses the map
 * controller. All export state lives in the instance fields, so one instance runs one export at a
 * time.
 */
public class XOLExporter implements Runnable, TrackExporter
{
  private static final String PROGRESSDLG_EVENT_MESSAGE="msg";
  private static final String PROGRESSDLG_EVENT_VALUE="value";
  private static final int PROGRESSDLG_EVENT_SHOW=0;
  private static final int PROGRESSDLG_EVENT_HIDE=1;
  private static final int PROGRESSDLG_EVENT_UPDATE=2;
  private static final int PROGRESSDLG_EVENT_ERROR=3;

  /** The file name of the export file */
  private String fileName = null;
  
  /** The activity from which the export is started */
  private Activity activity = null;

  /** The controller */
  private MapPanelController mapController = null;

  /** Progressbar for the export */
  private ProgressDialog progressDlg = null;
  
  /** The list of DbObjects id to export */
  private List<Long> dbObjectIdList = null;

  /** The error of reading the root objects in getMax(), reported by run() */
  private DbObjectException readError = null;

  /**
   * Implements the initialization of the exporter
   * 
   * @param activity - the activity to be displayed when performing the export
   * @param mapController - the mapController
   */
  @Override
  public void init(Activity activity, MapPanelController mapController)
  {
    this.activity = activity;
    this.mapController = mapController;
  }
  
  /**
   * Implements the startup of the export process for the given file name.
   * The method returns immediately and starts a new thread to run the export. The dbObjectIdList
   * lists the DbObjectIds to be exported; if it is null, all root DbObjects are exported.
   * 
   * @param fileName - the name of the file to which the tracks should be written
   * @param dbObjectIdList - the list with the DbObjects to be exported
   */
  @Override
  public void startExport(String fileName, List<Long> dbObjectIdList)
  {
    this.fileName = fileName;
    this.dbObjectIdList = dbObjectIdList;
    
    progressDlg=new ProgressDialog(activity);
    progressDlg.setIndeterminate(false);
    
    if (dbObjectIdList==null)
    {  
      // getMax() also fills dbObjectIdList, so the null argument is replaced on the calling thread
      // before the worker thread starts.
      progressDlg.setMax(getMax());
    }
    else
    {
      // One progress step per listed object. Segments and points written under an object add no
      // steps.
      progressDlg.setMax(dbObjectIdList.size());
    }
    
    progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDlg.setProgress(0);
    // Not cancelable: the dialog stays until the worker sends HIDE or ERROR.
    progressDlg.setCancelable(false);
    progressDlg.setTitle(R.string.savingtrack_txt);
    progressDlg.setMessage(activity.getText(R.string.pleasewait_txt));

    Thread progressBarThread=new Thread(this,"XOL Exporter Thread");
    progressBarThread.start();
  }
  
  /**
   * Passing null makes startExport collect and export every root object.
   */
  @Override
  public void startExport(String fileName)
  {
    startExport(fileName,null);
  }

  /**
   * Implements the main thread for the export of the tracks
   */
  @Override
  public void run()
  {
    // The dialog is shown through the handler rather than directly, because this method runs on
    // the worker thread.
    Message msg=new Message();
    msg.what=PROGRESSDLG_EVENT_SHOW;
    progressDlgUpdateHandler.sendMessage(msg);
    
    try
    {
      save();
      
      msg=new Message();
      msg.what=PROGRESSDLG_EVENT_HIDE;
      progressDlgUpdateHandler.sendMessage(msg);
    }
    catch (IOException ioe)
    {
      msg=new Message();
      msg.what=PROGRESSDLG_EVENT_ERROR;
      Bundle bundle=new Bundle();
      bundle.putString(PROGRESSDLG_EVENT_MESSAGE,progressDlg.getContext().getString(R.string.unablewrite_txt)+ioe.getMessage());
      msg.setData(bundle);
      progressDlgUpdateHandler.sendMessage(msg);
    }
    catch (XmlPullParserException xppe)
    {
      msg=new Message();
      msg.what=PROGRESSDLG_EVENT_ERROR;
      // The exception thrown by the unknown-type branch in save() carries no position, so both
      // numbers are -1 for it.
      String position="("+xppe.getLineNumber()+", "+xppe.getColumnNumber()+")";
      Bundle bundle=new Bundle();
      bundle.putString(PROGRESSDLG_EVENT_MESSAGE,progressDlg.getContext().getString(R.string.invalidformat2_txt)+position);
      msg.setData(bundle);
      progressDlgUpdateHandler.sendMessage(msg);
    }
    catch (Exception e)
    {
      msg=new Message();
      msg.what=PROGRESSDLG_EVENT_ERROR;
      Bundle bundle=new Bundle();
      bundle.putString(PROGRESSDLG_EVENT_MESSAGE,progressDlg.getContext().getString(R.string.generalerror_txt)+e.getMessage());
      msg.setData(bundle);
      progressDlgUpdateHandler.sendMessage(msg);
    }
  }
  
  /**
   * Returns the maximum size, i.e. the number of objects to be exported.
   * 
   * @return the number of objects to be exported, or 0 if the objects could not be read
   */
  private int getMax()
  {
    try
    {
      // Side effect: the null list from startExport is replaced here by the ids of all root
      // objects, which save() later iterates. If reading fails, 0 is returned and save() throws
      // the error before the file is written. An empty list makes the export write an empty
      // shapes element.
      dbObjectIdList = new ArrayList<Long> ();
      List<DbObject> dbObjects = DbObjectFactory.getInstance().getRootDbObjects();
      for(DbObject dbObject : dbObjects)
      {
      	dbObjectIdList.add(dbObject.getId());
      }
      return dbObjectIdList.size();
    }
    catch (DbObjectException e)
    {
      Log.w(this,"Could not read db objects for xol export.",e);
      readError=e;
    }
    return 0;
  }

  /**
   * Handler for asynchronous UI manipulations
   */
  private Handler progressDlgUpdateHandler = new Handler() { 
    // Created with the no-argument constructor, so messages go to the Looper of the thread that
    // constructed this exporter. That must be the UI thread, since every case touches dialogs.
    // Messages are handled in send order, so SHOW precedes the UPDATEs and the final HIDE or
    // ERROR.
    @Override
    public void handleMessage(Message msg) 
    { 
      switch (msg.what)
      {
        case PROGRESSDLG_EVENT_HIDE:
          try
          {
            progressDlg.dismiss();
          }
          catch (Exception e)
          {
            // Catches all exception to have a valid GUI
          }
          break;
        case PROGRESSDLG_EVENT_SHOW:
          progressDlg.show();
          break;
        case PROGRESSDLG_EVENT_ERROR:
          try
          {
            progressDlg.dismiss();
          }
          catch (Exception e)
          {
            // Catches all exception to have a valid GUI
          }
          
          String msgText=msg.getData().getString(PROGRESSDLG_EVENT_MESSAGE);
          // Built on the progress dialog's context, so the alert appears over the same activity
          // after the progress dialog is gone.
          AlertDialog.Builder bldr=new AlertDialog.Builder(progressDlg.getContext());
          bldr.setCancelable(false);
          bldr.setNeutralButton(R.string.okbutton_label, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            { 
              dialog.dismiss();
            }
          });
          bldr.setTitle(R.string.errorsaving_txt);
          bldr.setMessage(msgText);
          bldr.show();
          break;
        case PROGRESSDLG_EVENT_UPDATE:
          progressDlg.setProgress(msg.getData().getInt(PROGRESSDLG_EVENT_VALUE));
          break;
      }
    }      
  };

  /**
   * Triggers the update of the progress
   * @param progress - the value to set
   */
  private void updateProgress(int progress)
  {
    Message msg =new Message();
    msg.what=PROGRESSDLG_EVENT_UPDATE;
    Bundle bundle=new Bundle();
    bundle.putInt(PROGRESSDLG_EVENT_VALUE,progress);
    msg.setData(bundle);
    progressDlgUpdateHandler.sendMessage(msg);
  }

  /**
   * Does the actual export of the tracks
   * 
   * @throws IOException - thrown when there is a file exception
   * @throws XmlPullParserException - thrown when there is a format exception
   * @throws DbObjectException - thrown when there is a database exception
   */
  private void save() throws IOException, XmlPullParserException, DbObjectException
  {
    if (readError!=null)
      throw readError;
    XmlPullParserFactory pullParserFactory=XmlPullParserFactory.newInstance();
    pullParserFactory.setNamespaceAware(false);
    XmlSerializer serializer=pullParserFactory.newSerializer();
    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",true);
    FileWriter fw = new FileWriter(fileName);
    try
    {
    serializer.setOutput(fw);
    // The declaration names utf-8 and marks the document standalone.
    serializer.startDocument("utf-8",true);
    serializer.startTag("", "overlays");
    
    serializer.startTag("", "overlay");
    serializer.attribute("", "version", "1.0");
    
    MapPosition mapPosition=mapController.getPanel().getCenter().transformTo(CoordinateSystem.LV03);
    serializer.startTag("", "center");
    // The map center is converted to LV03 and cast to int, which truncates toward zero, so
    // 600123.9 becomes "600123". Every point in the file is written the same way.
    serializer.attribute("", "x", (int)mapPosition.getX()+"");
    serializer.attribute("", "y", (int)mapPosition.getY()+"");
    serializer.endTag("","center");
    
    serializer.startTag("", "shapes");
    long count=0;
    DbObject dbObject=null;

    Iterator<Long> dbObjectIdIter=dbObjectIdList.iterator();
    while (dbObjectIdIter.hasNext())
    {
      dbObject=DbObjectFactory.getInstance().getDbObject(dbObjectIdIter.next());
      
      switch (dbObject.getType())
      {
        case TrackLog:
          saveTrackLog(serializer, dbObject);
          break;
        case Route:
          saveRoute(serializer, dbObject);
          break;
        case Waypoint:
          saveWaypoint(serializer, dbObject);
          break;
        case Triangle:
          saveTriangle(serializer, dbObject);
          break;
        case Rectangle:
          saveRectangle(serializer, dbObject);
          break;
        case Polygon:
          savePolygon(serializer, dbObject);
          break;
        case Ellipse:
          saveEllipse(serializer, dbObject);
          break;
        case Text:
          saveText(serializer, dbObject);
          break;
        case Icon:
          saveBitmap(serializer, dbObject);
          break;
        default:
          // Any other type, such as a Segment id in the list, aborts the whole export, and run()
          // reports it with the invalid format message.
          throw new XmlPullParserException(progressDlg.getContext().getString(R.string.error25_txt)+dbObject.getType().name());
      }

      // Progress is the number of top-level objects written so far and is sent after each one.
      count++;
      updateProgress((int)count);
    }
    
    serializer.endTag("","shapes");
    serializer.endTag("","overlay");
    serializer.endTag("","overlays");

    serializer.endDocument();
    }
    finally
    {
      fw.close();
    }
  }
  
  /**
   * Saves the route recursively.
   * 
   * @param serializer - the serializer in use by XOL Exporter
   * @param dbObject - the object of type route to be saved
   * @throws IOException - thrown when there is a file exception
   * @throws DbObjectException - thrown when there is a database exception
   */
  private void saveRoute(XmlSerializer serializer, DbObject dbObject) throws IOException, DbObjectException
  {
    serializer.startTag("", "shape");
    serializer.attribute("", "type", "polyline");
    saveAttributes(serializer, dbObject, dbObject.getAttributes());
    serializer.startTag("", "waypoints");

    saveRoutePoints(serializer, dbObject);

    serializer.endTag("","waypoints");
    serializer.endTag("","shape");
  }
 
  /**
   * Saves the points of the route then goes through its segments to save them if any
   * 
   * @param serializer - the serializer in use by XOL Exporter
   * @param dbObject - the object of type route to be saved
   * @throws IOException - thrown when there is a file exception
   * @throws DbObjectException - thrown when there is a database exception
   */
  private void saveRoutePoints(XmlSerializer serializer, DbObject dbObject) throws IOException, DbObjectException
  {
    // Depth-first: the object's own points come first, then those of each Segment child in list
    // order, all inside the one waypoints element. Children of other types are skipped.
    savePoints(serializer, dbObject.getPoints());
    List<DbObject> objChildren= DbObjectFactory.getInstance().getChildDbObjects(dbObject);
    Iterator<DbObject> objChildrenIter=objChildren.iterator();
    DbObject dbChild;
    while (objChildrenIter.hasNext())
    {
      dbChild=objChildrenIter.next();
      if (dbChild.getType().equals(DbObject.ObjectType.Segment))
        saveRoutePoints(serializer, dbChild);
    }
  }

  /**
   * Saves the trackLog recursively.
   * 
   * @param serializer - the serializer in use by XOL Exporter
   * @param dbObject - the object of type trackLog to be saved
   * @throws IOException - thrown when there is a file exception
   * @throws DbObjectException - thrown when there is a database exception
   */
  private void saveTrackLog(XmlSerializer serializer, DbObject dbObject) throws IOException, DbObjectException
  {
    serializer.startTag("", "shape");
    serializer.attribute("", "type", "polyline");
    saveAttributes(serializer, dbObject, dbObject.getAttributes());
    serializer.startTag("", "waypoints");

    saveTrackLogPoints(serializer, dbObject);

    serializer.endTag("","waypoints");
    serializer.endTag("","shape");
  }
 
  /**
   * Saves the trackLog points then goes through its segments
   * 
   * @param serializer - the serializer in use by XOL Exporter
   * @param dbObject - the object of type trackLog to be saved
   * @throws IOException - thrown when there is a file exception
   * @throws DbObjectException - thrown when there is a database exception
   */
  private void saveTrackLogPoints(XmlSerializer serializer, DbObject dbObject) throws IOException, DbObjectException
  {
    // Same order as saveRoutePoints: the own track log points come first, then each Segment child
    // recursively. Other child types are ignored.
    savePoints(serializer, DbObject.convertLocation(dbObject.getTrackLogPoints()));
    
    List<DbObject> objChildren= DbObjectFactory.getInstance().getChildDbObjects(dbObject);
    Iterator<DbObject> objChildrenIter=objChildren.iterator();
    DbObject dbChild;
    while (objChildrenIter.hasNext())
    {
      dbChild=objChildrenIter.next();
      if (dbChild.getType().equals(DbObject.ObjectType.Segment))
        saveTrackLogPoints(serializer, dbChild);
    }
  }
  
  /**
   * Saves a waypoint.
   * 
   * @param serializer - the serializer in use by XOL Exporter
   * @param dbObject - the object of type waypoint to be saved
   * @throws IOException - thrown when there is a file exception
   * @throws DbObjectException - thrown when there is a database exception
   */
  private void saveWaypoint(XmlSerializer serializer, DbObject dbObject) throws IOException, DbObjectException
  {
    serializer.startTag("", "shape");
    serializer.attribute("", "type", "waypoint");
    saveAttributes(serializer, dbObject, dbObject.getAttributes());
    serializer.startTag("", "points");

    serializer.startTag("", "point");
    // Only the first point is exported. An empty point list throws IndexOutOfBoundsException,
    // which run() reports as a general error.
    MapPosition mapPosition=dbObject.getPoints().get(0).transformTo(CoordinateSystem.LV03);
    serializer.attribute("", "x", (int)mapPosition.getX()+"");
    serializer.attribute("", "y", (int)mapPosition.getY()+"");
    serializer.endTag("","point");

    serializer.endTag("","points");
    serializer.endTag("","shape");
  }
 
  /**
   * Saves an ellipse.
   * 
   * @param serializer - the serializer in use by XOL Exporter
   * @param dbObject - the object of type ellipse to be saved
   * @throws IOException - thrown when there is a file exception
   * @throws DbObjectException - thrown when there is a database exception
   */
  private void saveEllipse(XmlSerializer serializer, DbObject dbObject) throws IOException, DbObjectException
  {
    serializer.startTag("", "shape");
    serializer.attribute("", "type", "ellipse");
    saveAttributes(serializer,dbObject,dbObject.getAttributes());
    savePoints(serializer,dbObject.getPoints());
    serializer.endTag("","shape");
  }
  
  /**
   * Saves a bitmap.
   * 
   * @param serializer - the serializer in use by XOL Exporter
   * @param dbObject - the object of type bitmap to be saved
   * @throws IOException - thrown when there is a file exception
   * @throws DbObjectException - thrown when there is a database exception
   */
  private void saveBitmap(XmlSerializer serializer, DbObject dbObject) throws IOException, DbObjectException
  {
    serializer.startTag("", "shape");
    serializer.attribute("", "type", "bitmap");
    saveAttributes(serializer, dbObject, dbObject.getAttributes());
    savePoints(serializer, dbObject.getPoints());
    serializer.startTag("", "imagedata");
    serializer.text("not implemented");
    serializer.endTag("","imagedata");
    serializer.endTag("","shape");
  }
  
  /**
   * Saves a polygon.
   * 
   * @param serializer - the serializer in use by XOL Exporter
   * @param dbObject - the object of type polygon to be saved
   * @throws IOException - thrown when there is a file exception
   * @throws DbObjectException - thrown when there is a database exception
   */
  private void savePolygon(XmlSerializer serializer, DbObject dbObject) throws IOException, DbObjectException
  {
    serializer.startTag("", "shape");
    serializer.attribute("", "type", "polygon");
    saveAttributes(serializer,dbObject,dbObject.getAttributes());
    savePoints(serializer,dbObject.getPoints());
    serializer.endTag("","shape");
  }
  
  /**
   * Saves a rectangle.
   * 
   * @param serializer - the serializer in use by XOL Exporter
   * @param dbObject - the object of type rectangle to be saved
   * @throws IOException - thrown when there is a file exception
   * @throws DbObjectException - thrown when there is a database exception
   */
  private void saveRectangle(XmlSerializer serializer, DbObject dbObject) throws IOException, DbObjectException
  {
    serializer.startTag("", "shape");
    serializer.attribute("", "type", "rect");
    saveAttributes(serializer,dbObject,dbObject.getAttributes());
    savePoints(serializer,dbObject.getPoints());
    serializer.endTag("","shape");
  }
  
  /**
   * Saves a text.
   * 
   * @param serializer - the serializer in use by XOL Exporter
   * @param dbObject - the object of type text to be saved
   * @throws IOException - thrown when there is a file exception
   * @throws DbObjectException - thrown when there is a database exception
   */
  private void saveText(XmlSerializer serializer, DbObject dbObject) throws IOException, DbObjectException
  {
    serializer.startTag("", "shape");
    serializer.attribute("", "type", "text");
    saveAttributes(serializer,dbObject,dbObject.getAttributes());
    savePoints(serializer,dbObject.getPoints());
    serializer.endTag("","shape");
  }
  
  /**
   * Saves a triangle.
   * 
   * @param serializer - the serializer in use by XOL Exporter
   * @param dbObject - the object of type triangle to be saved
   * @throws IOException - thrown when there is a file exception
   * @throws DbObjectException - thrown when there is a database exception
   */
  private void saveTriangle(XmlSerializer serializer, DbObject dbObject) throws IOException, DbObjectException
  {
    serializer.startTag("", "shape");
    serializer.attribute("", "type", "triangle");
    saveAttributes(serializer,dbObject,dbObject.getAttributes());
    savePoints(serializer,dbObject.getPoints());
    serializer.endTag("","shape");
  }

  /**
   * Saves the points in the list, each as a waypoint shape
   * 
   * @param serializer - the serializer in use by XOL Exporter
   * @param pointList - the list of points to be saved
   * @throws IOException - thrown when there is a file exception
   */
  private void savePoints(XmlSerializer serializer, List<MapPosition> pointList) throws IOException
  {
    Iterator<MapPosition> it=pointList.iterator();
    MapPosition curPoint;
    while (it.hasNext())
    {
      // Each point becomes its own waypoint shape nested in the enclosing element; an empty list
      // writes nothing.
      serializer.startTag("", "shape");
      serializer.attribute("", "type", "waypoint");
      serializer.startTag("", "points");
      serializer.startTag("", "point");
      curPoint=it.next().transformTo(CoordinateSystem.LV03);
      serializer.attribute("","x", (int)curPoint.getX()+"");
      serializer.attribute("","y", (int)curPoint.getY()+"");
      serializer.endTag("", "point");
      serializer.endTag("", "points");
      serializer.endTag("","shape");
    }
  }

  /**
   * Exports all the attributes except points
   * 
   * @param serializer - the serializer in use by XOL Exporter
   * @param dbObject - the object to export its attributes
   * @param attributeList - the map of attributes
   * @throws IOException - thrown when there is a file exception
   */
  private void saveAttributes(XmlSerializer serializer, DbObject dbObject,  Map<DbObject.Attribute, Object> attributeList) throws IOException
  {
    String name=dbObject.getName();
    // Null and empty names write no attribute. Only "\n" is stripped, so "A\nB" becomes "AB",
    // while "\r" stays.
    if ((name!=null) && (name.toString().length()>0))
    {
      // remove line breaks from the name
      serializer.attribute("", "name", name.toString().replace("\n", ""));
    }
    
    Object value;
    
    value= attributeList.get(DbObject.Attribute.Comment);
    if ((value!=null)&&(value.toString().length()>0))
    {
      serializer.attribute("", "comment", value.toString());
    }
    
    value= attributeList.get(DbObject.Attribute.LineSize);
    if (value!=null)
    {
      // Read as float text and truncated, so "2.7" is written as "2". Non-numeric text throws
      // NumberFormatException and ends the export as a general error.
      serializer.attribute("", "lineSize", java.lang.Integer.toString((int)Float.parseFloat(value.toString())));
    }
    
    value= attributeList.get(DbObject.Attribute.LineColor);
    if (value!=null)
    {
      serializer.attribute("", "lineColor", getColor(Integer.parseInt(value.toString())));
    }
    
    value= attributeList.get(DbObject.Attribute.LineStyle);
    if (value!=null)
    {
      serializer.attribute("", "lineStyle", getLineStyle(Integer.parseInt(value.toString())));
    }

    value= attributeList.get(DbObject.Attribute.FillColor);
    if (value!=null)
    {
      serializer.attribute("", "fillColor", getColor(Integer.parseInt(value.toString())));
    }
            
    value= attributeList.get(DbObject.Attribute.FillStyle);
    if (value!=null)
    {
      serializer.attribute("", "fillStyle", getFillStyle(Integer.parseInt(value.toString())));
    }
    
    value= attributeList.get(DbObject.Attribute.FontSize);
    if (value!=null)
    {
      // Must be plain integer text; "12.5" throws NumberFormatException here.
      serializer.attribute("", "fontSize", java.lang.Integer.toString(Integer.parseInt(value.toString())));
    }

    value= attributeList.get(DbObject.Attribute.FontFamily);
    if (value!=null)
    {
      serializer.attribute("", "fontFamily", getFontFamily(Integer.parseInt(value.toString())));
    }

    value= attributeList.get(DbObject.Attribute.IconIsTranparentBG);
    if (value!=null)
    {
      // Only "true", in any letter case, yields "1"; every other value yields "0".
      serializer.attribute("", "transparentBG", getTransparency(Boolean.parseBoolean(value.toString())));
    }
    value= attributeList.get(DbObject.Attribute.IconId);
    if (value!=null)
    {
      serializer.attribute("", "icon", value.toString());
    }

    // Unlike comment and link, the text element is written even when the value is empty.
    value= attributeList.get(DbObject.Attribute.Text);
    if (value!=null)
    {
      // Child elements must come after every attribute call, because XmlSerializer accepts
      // attribute() only directly after startTag. That is why text and links are written last
      // here. Callers must also run this before adding their own child tags.
      serializer.startTag("", "text");
      serializer.text(value.toString());
      serializer.endTag("", "text");
    }
    
    value= attributeList.get(DbObject.Attribute.Link);
    if ((value!=null)&&(value.toString().length()>0))
    {
      serializer.startTag("", "links");
      serializer.startTag("", "link");
      serializer.attribute("", "type", "url");
      serializer.text(value.toString());
      serializer.endTag("", "link");
      serializer.endTag("","links");
    }
    
  }

  private static String getTransparency(boolean isTransparent)
  {
    if (isTransparent)
      return "1";
    else
      return "0";
  }

  private static String getColor(int colorInt)
  {
    // Each channel is masked to 0..255, prefixed with "00" and cut to its last two hex digits, and
    // the top byte is dropped. For example, 0xFF12A4B7 gives "#12a4b7", and a channel of 0x05
    // gives "05".
    String red="00"+Integer.toHexString((colorInt>>16)&0xFF);
    String green="00"+Integer.toHexString((colorInt>>8)&0xFF);
    String blue="00"+Integer.toHexString(colorInt&0xFF);
    red=red.substring(red.length()-2);
    green=green.substring(green.length()-2);
    blue=blue.substring(blue.length()-2);
    return "#"+red+green+blue;
  }
  
  /**
   * Unknown codes fall back to "solid"; code 1 writes the literal text "null".
   */
  private static String getLineStyle(int lineStyle) 
  {
    String style="solid";
    switch(lineStyle)
    {
      case 0:
        style="solid";
        break;
      case 5:
        style="dashdotdot";
        break;
      case 4:
        style="dashdot";        
        break;
      case 2:
        style="dash";
        break;
      case 3:
        style="dot";
        break;
      case 1:
        style="null";
        break;        
    }
    return style;
  }
  
  /**
   * Unknown codes fall back to "solid"; code 1 writes the literal text "null".
   */
  private static String getFillStyle(int fillStyle) 
  {
    String style="solid";
    switch(fillStyle)
    {
      case 0:
        style="solid";
        break;
      case 1:
        style="null";
        break;
      case 2:
        style="horizontal";
        break;
      case 3:
        style="vertical";
        break;
      case 7:
        style="cross";
        break;
      case 5:
        style="bdiagonal";
    	break;
      case 4:
        style="fdiagonal";
    	break;
      case 6:
        style="diacross";
        break;
    }
    return style;
  }
  
  /**
   * Codes other than 1, 2 and 3, including 0, give "Arial".
   */
  private static String getFontFamily(int font) 
  {
    String fontNm="Arial";
    
    switch (font)
    {
      case 2:
        fontNm="Arial";
        break;
      case 3:
        fontNm="Courier New";
        break;
      case 1:
        fontNm="Times New Roman";
        break;
    }
    return fontNm;
  }
  
}

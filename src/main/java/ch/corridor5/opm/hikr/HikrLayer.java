package ch.corridor5.opm.hikr;

import android.database.Cursor;
import android.widget.Toast;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.shapelayers.ShapeLayer;
import ch.corridor5.opm.shapelayers.ShapeLayerRegistrator;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.IconFactory;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.view.controls.SimpleMapPanel;
import ch.corridor5.opm.view.shapes.ShapeBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Retrieves Hike-data from the Hikr-Server.
 *
 * Every fetch requests the 9 tiles around the tile of the top left screen position.
 * The tile size is calculated dynamically from the screen size.
 * 
 * Use the following link, to manually receive a tile of data:
 * http://www.hikr.org/tile.php?d=1&t[]=9,12,5
 * It will deliver a XML-document:
 * <pizlist>
 * <piz id="24586" lon="8.25751" lat="46.ACC03" height="0" name="Graswang AB  II" type="TL 6" typePrintout="anz."/>
 * <piz id="11035" lon="8.14308" lat="46.65792" height="0" name="Chaeserstatt" type="TL 12:7-:2" typePrintout="bdg"/>
 * <piz id="9488" lon="8.18567" lat="46.72000" height="0" name="Churchifladi" type="TS 4:8-:3" typePrintout="bdg"/>
 * <piz id="151" lon="8.07183" lat="46.75183" height="0" name="Sch&ouml;neck" type="TS 6:13:4" typePrintout="bdg"/>
 * ...
 * </pizlist>
 */
public class HikrLayer implements Runnable,ShapeLayer {
	private static final String SHAPENAME = "HIKR-";
	// minimal distance (ms) between display of messages in this layer
	private static long MIN_MSG_INTERVAL = 1000*60*10;
	
	private boolean terminateSignal = false;
	private boolean isRunning = false;
	private SimpleMapPanel panel = null;
	private Thread thread = null;
	
	// last data, if update is required
	private MapPosition lastCenter = null;
	private float lastScale = 0;
	private int zoom = 0;
	private long lastMsgDisplay = 0;
	// set by update, consumed by the loader thread
	private boolean reloadPending = false;
	// guards shapeList and removalList between the UI and the loader thread
	private final Object shapeLock = new Object();
	
	// register and unregister this layer to the activities
	private ShapeLayerRegistrator registrator = null;
	
	// already existing entries, have to be removed, if no longer required
	private HashMap<String,ShapeBase> removalList = new HashMap<String,ShapeBase>();
	// list of current hikr shapes
	private HashMap<String,ShapeBase> shapeList = new HashMap<String,ShapeBase>();
	
	
	public HikrLayer(SimpleMapPanel panel,ShapeLayerRegistrator myRegistrator){
		this.panel = panel;
		this.registrator = myRegistrator;
	}
	
	/**
	 * Called by the map view to update the data.
	 * The refreshing of the data only will be started, if a certain threshold
	 * was passed. This threshold is about 1/4 of the display area.
	 * Exception is the display scale is changed. Then everytime a reload is done.
	 */
	public void update(MapPosition newCenter) {
		// only interested in if map-view has significant changed
		double movedDistance = Double.MAX_VALUE;
		double distanceLimit = panel.getScreenBufferMeterSize()/4;
		
		if(lastCenter != null)
			movedDistance = MapPosition.distance(lastCenter,newCenter);

		
		// display of shapes only if they become visible, for a max scale 
		if(panel.getMapConfig().getCurrentMap().getMapScale(newCenter)/
				panel.getScale() <= 200000) {
			// reload if panel moved or zoomed significantly
			if(movedDistance > distanceLimit ||
				lastScale != panel.getScale()) {
				
				lastScale = panel.getScale();
				lastCenter = new MapPosition(newCenter);
				
				setZoom();
				if(thread == null) {
					terminateSignal = false;
					thread = new Thread(this,"Hikr Loader Thread");
					thread.start();
				}else {
					synchronized(this) {
						reloadPending = true;
						notify();
					}
				}
			}	
		}else{
			// remove all entries, if we don't want to refresh
			synchronized(shapeLock) {
			if(shapeList.size() > 0) {
				for(ShapeBase shape : shapeList.values()) {
					panel.getShapeController().removeMapShape(shape);
				}
				shapeList.clear();
				removalList.clear();
				lastCenter = null;
				
				return;
			}
			}
			
			// in order not to "spam" the user with a message, just display
			// after a certain time interval
			if(System.currentTimeMillis() - lastMsgDisplay > MIN_MSG_INTERVAL) {
				String msg = OutdoorAtlasApp.getContext().getString(R.string.layerscale_txt);
			    Toast.makeText(OutdoorAtlasApp.getContext(), msg, Toast.LENGTH_LONG).show();
			    lastMsgDisplay = System.currentTimeMillis();
			}
		}
	
		return;
	}
	
	@Override
	public void close() {
		terminateSignal = true;
		
		// take care to terminate the thread too
		if(thread != null) {
			
			synchronized(this) { notify(); }
			
			while(thread.getState() != Thread.State.TERMINATED) {
				Thread.yield();
			}
		}
		
		clearShapes();
		shapeList.clear();
		removalList.clear();
		
		panel = null;
		thread = null;
		lastCenter = null;
	}
	
	/**
	 * Clear all internal shapes.
	 */
	public void clearShapes() {
		/* Remove all shapes from a previous layer */
		for(ShapeBase shape : panel.getShapeController().getMapShapeList()) {
			if(shape.isInternal() && shape.getId().startsWith(SHAPENAME))
				panel.getShapeController().removeMapShape(shape);
		}
	}

	@Override
	public String getName() {
		return registrator.getLayerName();
	}
	
	@Override
	public int getId() {
		return registrator.getLayerId();
	}

	@Override
	public void onMapChanged(SimpleMapPanel panel) {
		clearShapes();
		synchronized(shapeLock) {
			shapeList.clear();
			removalList.clear();
		}
		setZoom();
		lastCenter = null;	
	}
	
	/**
	 * Set the zoom level, based on the current map scale.
	 */
	private void setZoom() {
		double screenSize = MapPosition.distance(panel.getTopLeft(), panel.getBottomRight())/2;
		zoom = getAppropriateZoomLevel(screenSize); 
	}
	
	@Override
	public void run() {
		boolean resultSetOpened = false;
		Cursor	resultSet     = null;
		
		do {
			try {
				isRunning = true;
				
				// calculate the tile, from the current topLeft position
				MapPosition topLeft = new MapPosition(panel.getTopLeft());
				
				// adjust unit for further calculations
				topLeft.switchToCartesianSystem(MapPosition.CoordinateSystem.EPSG);
				
				long topLeftTX = getTileX(zoom,topLeft);
				long topLeftTY = getTileY(zoom, topLeft);
			
				// request the 9 tiles around the top left tile
				String t1 = String.format("&t[]=%d,%d,%d",topLeftTX-1,topLeftTY+1,zoom);				
				String t2 = String.format("&t[]=%d,%d,%d",topLeftTX,topLeftTY+1,zoom);				
				String t3 = String.format("&t[]=%d,%d,%d",topLeftTX+1,topLeftTY+1,zoom);
				String t4 = String.format("&t[]=%d,%d,%d",topLeftTX-1,topLeftTY,zoom);				
				String t5 = String.format("&t[]=%d,%d,%d",topLeftTX,topLeftTY,zoom);				
				String t6 = String.format("&t[]=%d,%d,%d",topLeftTX+1,topLeftTY,zoom);				
				String t7 = String.format("&t[]=%d,%d,%d",topLeftTX-1,topLeftTY-1,zoom);				
				String t8 = String.format("&t[]=%d,%d,%d",topLeftTX,topLeftTY-1,zoom);				
				String t9 = String.format("&t[]=%d,%d,%d",topLeftTX+1,topLeftTY-1,zoom);				
				
				HttpGet  request  = new HttpGet("http://www.hikr.org/tile.php?d=1"+t1+t2+t3+t4+t5+t6+t7+t8+t9);				
				HttpResponse    response = HttpConnectionPool.getInstance().getHttpClient().execute(request);
				// Read in full before taking the lock, so onMapChanged never waits on the network.
				InputStream     in       = new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
				
				synchronized(shapeLock) {
				HashMap<String,ShapeBase> tmpList = shapeList;
				shapeList = removalList;
				removalList = tmpList;
				
				readStream(in,"UTF-8");
								
				// remove obsolete entries and request redraw, if required
				Iterator<ShapeBase> iterator = removalList.values().iterator();
				while(iterator.hasNext()) {
					ShapeBase shape = iterator.next();
					panel.getShapeController().removeMapShape(shape);
				}
				removalList.clear();
				}
				// no necessary layout changes, simply invalidate the window
				panel.postInvalidate();
				
			}catch(IOException e) {
				Log.i(this,"Database hikr query exception: ",e);
			}catch(Exception e) {
				Log.w(this,"Database hikr query exception: ",e);
			}finally {
				if(resultSetOpened) resultSet.close();
			}
			
			// wait for new incoming request
			try {
				isRunning = false;
				synchronized(this) {
					while(!reloadPending && !terminateSignal) wait();
					reloadPending = false;
				}
			}catch(Exception e) {
				Log.e(this,"Threading exception: ",e);
			}
		}while(!terminateSignal);
	}
	
	private void readStream(InputStream inputStream,String encoding) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(inputStream,encoding);
			
            String name  = parser.getName();
            int event = parser.getEventType();
            
            while (event != XmlPullParser.END_DOCUMENT) {
                if (name != null) {
                	
                	if ("piz".equals(name) && event == XmlPullParser.START_TAG) {
                		long identifier   = Long.parseLong(parser.getAttributeValue(null, "id"));
                		double lon 		  = Double.parseDouble(parser.getAttributeValue(null, "lon"));
                		double lat 		  = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                		double alt 		  = Double.parseDouble(parser.getAttributeValue(null, "height"));
                		String pizName 	  = parser.getAttributeValue(null,"name");	
                		String cat  	  = parser.getAttributeValue(null,"type");
                		
                		// avoid to add shapes, which already exist
                		String id 	  = SHAPENAME+identifier;
                		HikrShape shape;
                		
                		if(!removalList.containsKey(id)) {
	                		if(alt == 0)
	                			shape = new HikrShape(new MapPosition(MapPosition.CoordinateSystem.WGS84,lon,lat),id);
	                		else
	                			shape = new HikrShape(new MapPosition(MapPosition.CoordinateSystem.WGS84,lon,lat,alt),id);
	                		
	                		shape.setLayerId(registrator.getLayerId());
	                		shape.setName(pizName);
	                		shape.setComment(cat);
	                		shape.setAttachedObject(identifier);
	                		shape.setIcon(IconFactory.getInstance().getIconForName("hikr"));
	                		shape.setTransparent();
		                	shape.setInternal(true);
		                	shape.setSource("(c) by www.hikr.org");
		                	shapeList.put(id, shape);
		                	
		                	panel.getShapeController().addMapShape(shape);
		                }else{
		                	// keep shape, which already exists
		                	shapeList.put(id, removalList.remove(id));
		                }
                	} 
                } 
                
                event = parser.next();
                name  = parser.getName();
            }
		}catch(Exception e) {
        	Log.i(this,"Error parsing hikr data answer:",e);
        	// keep previously shown shapes, if the answer could not be read completely
        	shapeList.putAll(removalList);
        	removalList.clear();
        }finally {
        	try { inputStream.close(); }catch(Exception e) { }
        }
	}
	
	/**
	 * Returns the best zoom level possible for the given screen size.
	 */
	public int getAppropriateZoomLevel(double screenSize) {
		int appropriateZoom = 0;
		double minDiff = Double.MAX_VALUE;
		
		for(int i=0;i < 17;i++) {
			double zoomSize = 40075016.68557849/Math.pow(2,i);
			  
			if(Math.abs(zoomSize-screenSize) < minDiff) {
			  appropriateZoom = i;
			  minDiff = Math.abs(zoomSize-screenSize);
			}
		}
		
		// reduce the zoom level by 1 to be sure to receive all images
		appropriateZoom = Math.max(5,appropriateZoom-1);
		appropriateZoom = Math.min(12,appropriateZoom);
		
		return appropriateZoom;
	}
	  
	public long getTileX(int zoom, MapPosition position) {
		long zoomPow2       = 2 << (zoom - 1);
		double zoomDistance = 40075016.68557849 / zoomPow2;
		double tileX        = position.getX() / zoomDistance;
		return (long)Math.floor(tileX + 0.5);
	}
	  
	public long getTileY(int zoom, MapPosition position) {
		long zoomPow2 = 2 << (zoom - 1);
		double zoomDistance = 40075016.68557849 / zoomPow2;
		double tileY = zoomPow2 - (position.getY() / zoomDistance);
		return (long)Math.floor(tileY + 0.5);
	}
}

/*
 * Keeps the map's Wikipedia markers in step with the visible area. update() starts one background
 * thread, or wakes it, when the map has moved or zoomed enough. That thread asks the GeoNames
 * bounding-box service for entries in the panel's area and parses the XML answer into
 * ShapeWikipedia shapes. Two maps hold the shapes: before each parse they are swapped, and entries
 * found again are moved back, so only shapes missing from the new answer get removed. shapeLock
 * serialises this swap-and-parse with onMapChanged, while the object's own monitor carries the
 * wake-up and stop signals. close() stops the thread and removes the shapes.
 */
package ch.corridor5.opm.wikipedia;

import android.graphics.Bitmap;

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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WikipediaLayer implements Runnable, ShapeLayer{
	/**
	 * Prefix of every shape id this layer creates. clearShapes relies on it to find the layer's
	 * own shapes among all map shapes.
	 */
	private static final String SHAPENAME = "WIKIPEDIA-";
	
	private SimpleMapPanel panel=null;
	private boolean terminateSignal=false;
	private boolean isRunning=false;
	private boolean updatePending=false;
	/**
	 * Guards the two maps and the panel's shape list between the query thread and onMapChanged.
	 */
	private final Object shapeLock=new Object();
	private MapPosition lastCenter=null;
	private float lastScale=0;
	private Thread thread=null;
	private ShapeLayerRegistrator registrator=null;

	/**
	 * Between queries this map is empty. During a parse it holds the previous query's shapes that
	 * have not been seen again yet.
	 */
	private HashMap<String, ShapeBase> removalList=new HashMap<String, ShapeBase>();
	private HashMap<String, ShapeBase> shapeList=new HashMap<String, ShapeBase>();
	
	public WikipediaLayer(SimpleMapPanel panel, ShapeLayerRegistrator myRegistrator) {
		this.panel=panel;
		this.registrator=myRegistrator;
	}
	
	public void update(MapPosition newCenter) {
		// Example: with a 4000 m screen buffer the map must move more than 1000 m. Any change of
		// scale also triggers a query, whatever the distance.
		double distanceLimit=panel.getScreenBufferMeterSize()/4.0;
		// Only update shapes if map is panned or zoomed too much -> at least 1/4 screen size
		double movedDistance=Double.MAX_VALUE;
		// Without a previous centre the distance stays at MAX_VALUE, so the first call always
		// queries.
		if (this.lastCenter!=null) movedDistance=MapPosition.distance(this.lastCenter, newCenter);
		if (movedDistance>distanceLimit || this.lastScale!=this.panel.getScale()) {
			this.lastScale=this.panel.getScale();
			this.lastCenter=new MapPosition(newCenter);
	        // The worker is started once. Later calls mark an update as pending and wake it; a
	        // call made while a query runs makes the worker query again afterwards.
	        if (this.thread==null) {
	        	this.terminateSignal=false;
	        	this.thread=new Thread(this, "Wikipedia Thread");
	        	this.thread.start();
	        } else {
	        	// Setting the flag under the same monitor that run() checks before wait() keeps a
	        	// wake-up from being lost when the worker is between a query and its wait.
	        	synchronized (this) {
	        		this.updatePending=true;
	        		this.notify();
	        	}
	        }
		}
		
	}
	
	public void close() {
    	this.terminateSignal=true;
    	if (this.thread!=null) {
    		synchronized (this) {
    			this.notify();
    		}
    		// Spins until run() returns. The shapes and the panel are only torn down after that,
    		// because the thread reads both.
    		while (this.thread.getState()!=Thread.State.TERMINATED) {
    			Thread.yield();
    		}
    	}
    	// Runs while panel is still set, since clearShapes goes through it. The panel is only
    	// nulled afterwards.
    	clearShapes();
    	shapeList.clear();
    	removalList.clear();
    	this.panel=null;
    	this.thread=null;
    	this.lastCenter=null;
	}
	
	public void clearShapes() {
		for (ShapeBase shape : this.panel.getShapeController().getMapShapeList()) {
			// Only internal shapes with this layer's prefix are removed, so shapes from other
			// sources stay on the map.
			if (shape.isInternal()) {
				if (shape.getId().startsWith(WikipediaLayer.SHAPENAME)) {
					panel.getShapeController().removeMapShape(shape);
				}
		    }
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
		// remove all shapes from this shape layer and start anew
		synchronized (shapeLock) {
			clearShapes();
			shapeList.clear();
			removalList.clear();
			// A null centre makes the next update() query again, even if the map has not moved.
			lastCenter=null;
		}
	}

	@Override
	public void run() {
    	do {
    		try {
    			// Query thread is active now
    			isRunning = true;
    			// Min and max make the bounding box independent of which corner lies north or
    			// east.
    			double maxLat = Math.max(panel.getTopLeft().getWGS84Latitude(), panel.getBottomRight().getWGS84Latitude());
    		    double minLat = Math.min(panel.getTopLeft().getWGS84Latitude(), panel.getBottomRight().getWGS84Latitude());
    		    double maxLon = Math.max(panel.getTopLeft().getWGS84Longitude(), panel.getBottomRight().getWGS84Longitude());
    		    double minLon = Math.min(panel.getTopLeft().getWGS84Longitude(), panel.getBottomRight().getWGS84Longitude());
    		    // The device's language code picks the language of the returned articles.
    		    String language = Locale.getDefault().getLanguage();
    			// Query Wikipedia entries within the visible area
    			HttpGet httpget = new HttpGet("http://api.geonames.org/wikipediaBoundingBox?north="+maxLat+"&south="+minLat+"&east="+maxLon+"&west="+minLon+"&lang="+language+"&username=GEONAMES_USERNAME");
    			HttpResponse response=HttpConnectionPool.getInstance().getHttpClient().execute(httpget);
    			// Read in full before taking the lock, so onMapChanged never waits on the network.
    			InputStream abc = new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
    			synchronized (shapeLock) {
    				// Swap: the last query's shapes become removal candidates, and readStream
    				// moves each entry it finds again back into shapeList.
    				HashMap<String, ShapeBase> tmp=this.shapeList;
    				this.shapeList=this.removalList;
    				this.removalList=tmp;
    				readStream(abc,"UTF-8",1000);
    				// the shapes left in the removal list were not included in the current update
    				for (ShapeBase shape: this.removalList.values()) {
    					this.panel.getShapeController().removeMapShape(shape);
    				}
    				this.removalList.clear();
    			}
    			// Runs even if parsing stopped early, so the panel redraws whatever shapes are
    			// left.
    			this.panel.postInvalidate();
    		} catch (final IOException e) {
    			// Exceptions are only logged. The loop goes on to wait, so the next update() can
    			// try again.
    			Log.i(this,"Wikipedia query IOException: ", e);
    		} catch (final Exception e) {
    			Log.e(this, "Wikipedia query exception: ", e);
    		}
    		try {
    			// query thread is idle now
    			isRunning=false;
    			synchronized (this) {
    				// wait() is skipped when stop or another update was signalled during the
    				// query, so that request is served at once.
    				if (!terminateSignal && !updatePending) {
    					this.wait();
    				}
    				// Cleared after waking, so several update() calls during one query lead to a
    				// single extra query.
    				updatePending=false;
    			}
    		} catch (final Exception e2) {
    			Log.e(this, "Threading exception: ", e2);
    		}
    	} while (!terminateSignal);
	}

	/**
	 * Read the text stream from data delivered from Geonames.org. Use an XML parsing.  
	 * @param in Stream to read
     * @param postionalEncoding The used encoding type of the stream
     * @param rankLimit Rank limit of the entries (not evaluated)
	 */
    private void readStream(InputStream in, String postionalEncoding, int rankLimit) {
    	try {
    		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    		factory.setNamespaceAware(false);
    		XmlPullParser xpp = factory.newPullParser();
    		xpp.setInput(in , postionalEncoding);
    		double lat=0;
    		double lon=0;
    		double elevation=0;
	    	String title=null;
	    	String summary=null;
	    	String thumb=null;
	    	String link=null;
    		int eventType = xpp.getEventType();
    		// root is the element name for tag events and null for text events. A null root sends
    		// the event to the else branch, which keeps its text.
    		String root=xpp.getName();
    		String text=null;
    		while (eventType != XmlPullParser.END_DOCUMENT) {
    			if(root != null){
       				// Each start tag clears text, so an empty element such as <summary/> yields
       				// null instead of the previous element's text.
       				if (eventType==XmlPullParser.START_TAG) text=null;
       				if ("entry".equals(root) && eventType==XmlPullParser.START_TAG) {
       					title=null;
       			    	summary=null;
       			    	thumb=null;
       			    	link=null;
       				} else if ("entry".equals(root) && eventType==XmlPullParser.END_TAG) {
       					// Result element ready
       					String sid=WikipediaLayer.SHAPENAME+lon+lat;
       					if (!this.removalList.containsKey(sid)) {
       		    	        ShapeWikipedia shape=null;
       						// An elevation of 0 means none was read for this entry, and a
       						// two-dimensional position is created.
       						if (elevation==0) shape = new ShapeWikipedia(new MapPosition(MapPosition.CoordinateSystem.WGS84, lon, lat), sid);
       						else shape = new ShapeWikipedia(new MapPosition(MapPosition.CoordinateSystem.WGS84, lon, lat, elevation), sid);
       						shape.setLayerId(this.registrator.getLayerId());
       						shape.setName(title);
       						shape.setComment(summary);
       						shape.setAttachedObject(thumb);
       						// A null or malformed link leaves the shape without a link.
       						if (link!=null) {
       							try {
       								shape.setLink(new URL(link));
       							} catch (final MalformedURLException e) {
       							}
       						}
       		    	        Bitmap bitmap = IconFactory.getInstance().getIconForName("wikipedia");
       		    	        shape.setIcon(bitmap);
       						shape.setTransparent();
       		                shape.setInternal(true);
       						shape.setSource("(c) by Wikipedia");
       						this.shapeList.put(sid, shape);
       			    	    this.panel.getShapeController().addMapShape(shape);
       					} else {
           		    	    // The existing shape moves back into shapeList and stays on the map
           		    	    // untouched.
           		    	    ShapeBase shape = this.removalList.remove(sid);
           		    	    this.shapeList.put(sid, shape);
       					}
                        // Reset after every entry, so one entry's elevation never carries over to
                        // the next.
                        elevation=0;
       				} else if ("summary".equals(root) && eventType==XmlPullParser.END_TAG) {
       					summary=text;
       				} else if ("title".equals(root) && eventType==XmlPullParser.END_TAG) {
       					title=text;
       				} else if ("lat".equals(root) && eventType==XmlPullParser.END_TAG) {
        				// A missing text makes parseDouble throw. The catch below then ends the
        				// parse, and entries not yet read are treated as gone.
        				lat=Double.parseDouble(text);
       				} else if ("lng".equals(root) && eventType==XmlPullParser.END_TAG) {
        				lon=Double.parseDouble(text);
       				} else if ("elevation".equals(root) && eventType==XmlPullParser.END_TAG) {
        				elevation=Double.parseDouble(text);
       				} else if ("thumbnailImg".equals(root) && eventType==XmlPullParser.END_TAG) {
       					if (text!=null) {
       						// The value is kept only if something is left after removing newlines,
       						// so a blank thumbnail keeps the null set at the entry's start.
       						text=text.replace("\n", "");
       						if (text.length()>0) thumb=text;
       					}
       				} else if ("wikipediaUrl".equals(root) && eventType==XmlPullParser.END_TAG) {
       					link=text;
       				}
    			} else {
    				text=xpp.getText();
    			}
    			eventType = xpp.next();
       			root=xpp.getName();
    		}
    	} catch (final Exception e) {
    		// Shapes added before the error stay in shapeList. run() still removes whatever is
    		// left in removalList.
    		Log.i(this, "Error parsing geonames answer:", e);
    	} finally {
    		try {
    			// Closed in finally, so the stream is released even when the parse stops early.
    			in.close();
    		} catch (final Exception e2) {
    		}
    	}
    }
}

/*
 * Shows nearby tours from a remote JSON web service as icon shapes at each tour's starting point
 * on the map panel. update() is called with each new map center: it starts the worker thread (run)
 * or wakes it through this object's monitor once the view has moved more than a quarter of the
 * screen buffer or the scale has changed. Each worker pass asks for the ids of tours in the
 * visible bounding box, drops ids already in tourCache, and starts detail threads that each fetch
 * up to MAX_DETAILSET tours. Each detail thread parses its tours into tourCache and rebuilds the
 * shape set under the tourCache lock. close() signals termination and waits up to five seconds for
 * the worker. Info messages from detail threads reach the UI through a Handler that rate-limits
 * them.
 */
package ch.corridor5.opm.outdooractive.shapelayer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.shapelayers.ShapeLayer;
import ch.corridor5.opm.shapelayers.ShapeLayerRegistrator;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.IconFactory;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.view.controls.SimpleMapPanel;
import ch.corridor5.opm.view.shapes.ShapeBase;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements Runnable so this object is the worker thread's body. Its own monitor is where
 * update(), close() and run() meet through wait and notify.
 */
public class OutdoorActiveToursLayer implements Runnable, ShapeLayer  {
	
	public static final String TOURBOUNDINGBOX_URL = "http://www.outdooractive.com/api/nearby/tour/search?";
	public static final String TOURDETAILS_URL = "http://www.outdooractive.com/api/oois/";
	public static final int MAX_RESULTSET = 200; // the maximum number of tours that the API will deliver
	public static final int MAX_DETAILSET = 20; // the maximum number of tours that we query details for at once
	/**
	 * Prefix of every shape id this layer creates; clearShapes and the end of run remove shapes by
	 * this prefix.
	 */
	public static final String SHAPENAME = "OUTDOORACTIVE-";
	/**
	 * Bundle key that carries the toast text from a detail thread to MyHandler.
	 */
	public static final String HANDLER_MSG = "handlerMsg";
	
	private SimpleMapPanel panel = null;
	/**
	 * Ends the worker loop when set; detail threads that see it still fill the cache but leave the
	 * panel's shapes alone.
	 */
	private boolean terminateSignal = false;
	private boolean isRunning = false;
	/**
	 * Records an update that arrived while the worker was busy, so the worker skips its next wait
	 * and runs another pass.
	 */
	private boolean updatePending = false;
	private Thread thread = null;
	/**
	 * Center and scale of the last accepted update; a null lastCenter leaves dist at
	 * Double.MAX_VALUE, so the next update always counts as a full shift.
	 */
	private MapPosition lastCenter = null;
	private float lastScale = 0;
	/**
	 * Detail threads that are still running; each removes itself in its finally block, and run()
	 * polls this list before its final cleanup.
	 */
	private List<Thread> tourThreadList = Collections.synchronizedList(new ArrayList<Thread>());
	private static long MIN_MSG_INTERVAL = 10*60*1000; // 10 minutes --> time between message toasts
	private long lastMsgDisplay = 0;
	private ShapeLayerRegistrator registrator = null;
	/**
	 * removalList is scratch space: each detail pass swaps it with shapeList, so the old shapes
	 * land here and are then kept or removed.
	 */
	private HashMap<String, ShapeBase> removalList = new HashMap<String, ShapeBase>();
	/**
	 * Tour shapes currently added to the panel, keyed by shape id (SHAPENAME plus tour id).
	 */
	private HashMap<String, ShapeBase> shapeList = new HashMap<String, ShapeBase>();
	/**
	 * Parsed tours keyed by tour id; the map is also the lock shared by readTourList, the detail
	 * threads and cleanTourCache.
	 */
	private HashMap<String, OutdoorActiveTour> tourCache = new HashMap<String, OutdoorActiveTour>();
	/**
	 * Handler() binds to the Looper of the thread that constructs the layer, so detail threads
	 * post here to show a Toast on that thread.
	 */
	private final Handler toastHandler = new MyHandler(this);

    /**
     * Constructor.
     * 
     * @param panel SimpleMapPanel
     * @param myRegistrator ShapeLayerRegistrator
     */
    public OutdoorActiveToursLayer(SimpleMapPanel panel, ShapeLayerRegistrator myRegistrator)
    {
    	this.panel = panel;
    	this.registrator = myRegistrator;    
    }
    
	/**
	 * If the scale of the map and the shift of the center position are enough, the method 
	 * releases the thread again.
	 * 
	 * @param newCenter MapPostion
	 */
	public void update(MapPosition newCenter) {
		// check if map viewing parameters have changed at least 1/4 of the screen buffer size
		double dist = Double.MAX_VALUE;
		// Example: with a 4000 m screen buffer, minShift is 1000 m, so an 800 m pan at an
		// unchanged scale starts no query.
		double minShift = panel.getScreenBufferMeterSize() / 4;
		if(lastCenter != null)
			dist = MapPosition.distance(lastCenter, newCenter);

		// Past this ratio the map is zoomed out too far. The worker is told to stop and dropped.
		// lastCenter is cleared so the next update at a usable scale counts as a full shift.
		// terminateSignal is reset when a new worker starts.
		if(panel.getMapConfig().getCurrentMap().getMapScale(newCenter) / panel.getScale() > 200000) {
			// The flags are set before notify so the woken worker sees terminateSignal and leaves
			// its loop; dropping the reference lets a later update start a fresh worker.
			lastCenter = null;
			if(thread != null) {
				terminateSignal = true;
				synchronized (this) {
					notify();
				}
				thread = null;
			}
			// too small, zoom in
			if(System.currentTimeMillis() - lastMsgDisplay > MIN_MSG_INTERVAL) {
				String msg = OutdoorAtlasApp.getContext().getString(R.string.layerscale_txt);
				Toast.makeText(OutdoorAtlasApp.getContext(), msg, Toast.LENGTH_LONG).show();	
				lastMsgDisplay = System.currentTimeMillis();
			}
			return;
		}
		
		// A scale change alone also triggers a query, even without any movement.
		if(dist > minShift || lastScale != panel.getScale())
		{		
			lastScale = panel.getScale();
			lastCenter = new MapPosition(newCenter);	
			// No worker exists on the first update or after the zoom-out branch dropped it, so one
			// is created here.
			if(thread == null)
			{
				String msg = OutdoorAtlasApp.getContext().getString(R.string.layeralert_txt);
				Toast.makeText(OutdoorAtlasApp.getContext(), msg, Toast.LENGTH_LONG).show();	
				// in case we had terminated it an brought it to new life quickly again
				terminateSignal = false;
				thread = new Thread(this, "OutdoorActiveTours Thread");
				thread.start();	
			}
			else
			{
				// Setting updatePending under the same lock the worker checks means a request that
				// arrives mid-pass is not lost: the worker loops again instead of waiting.
				synchronized (this) {
					updatePending = true;
					notify();
				}	
			}					
		}

	}
	
	/**
	 * Order matters: terminateSignal is set before notify so the woken worker exits, and panel is
	 * nulled last because clearShapes still needs it. The wait is a yield loop bounded at 5000 ms,
	 * so close() can return while the worker is still running.
	 */
	public void close() {
		terminateSignal = true;
		if(thread != null)
		{
			
			synchronized (this) {
				notify();  // release, so that we can terminate the loop and the thread
			}	
						
			// wait for thread to terminate execution 
			long now = System.currentTimeMillis();
			while(thread.getState() != Thread.State.TERMINATED && System.currentTimeMillis() - now < 5000)
				Thread.yield();
		}
		clearShapes();
		shapeList.clear();
		removalList.clear();
		tourCache.clear();
		panel = null;
		thread = null;
		lastCenter = null;
	}

	/**
	 * Deletes all nodes that are associated with the panel. The
	 * data is preserved, so that we don't need to retrieve it 
	 * again from the web.
	 */
	public void clearShapes() {
		// Only shapes that are marked internal and carry the SHAPENAME prefix are removed.
		// shapeList and tourCache are left untouched by this method.
		for(ShapeBase shape : panel.getShapeController().getMapShapeList()) {
			// remove all tour shapes
			if(shape.isInternal() && shape.getId().startsWith(SHAPENAME))
				panel.getShapeController().removeMapShape(shape);
		}
	}
	
	/**
	 * Implementation of the Runnable interface.
	 */
	public void run() {
		// One client serves all bounding-box requests of this worker; detail threads take their
		// own from the pool.
		HttpClient httpclient  = HttpConnectionPool.getInstance().getHttpClient();
		       
		do {
			try {
				isRunning = true;
				// Min and max make the box west, south, east, north whichever corner of the panel
				// holds the larger coordinate.
				double west = Math.min(panel.getTopLeft().getWGS84Longitude(), panel.getBottomRight().getWGS84Longitude());
				double south = Math.min(panel.getTopLeft().getWGS84Latitude(), panel.getBottomRight().getWGS84Latitude());
				double east = Math.max(panel.getTopLeft().getWGS84Longitude(), panel.getBottomRight().getWGS84Longitude());
				double north = Math.max(panel.getTopLeft().getWGS84Latitude(), panel.getBottomRight().getWGS84Latitude());
				String lang = Locale.getDefault().getLanguage(); 
            // Query of bounding box, device language, fallback flag and a result limit of
            // MAX_RESULTSET.
            String url = TOURBOUNDINGBOX_URL + "bbox="+west+","+south+","+east+","+north+"&lang="+lang+"&fallback=true&limit="+MAX_RESULTSET; 
				HttpGet httpget = new HttpGet(url);
				httpget.addHeader("Accept", "application/json");
				
				HttpResponse response = httpclient.execute(httpget);
            String data = HelperFunctions.convertResponseToString(response);	
            // Holds only ids not yet in tourCache, so tours already cached are not fetched again.
            List<String> toursToBeQueried = this.readTourList(data);	
            
            Log.d(getClass().getName(), "Received OutdoorActive tours:"+toursToBeQueried.size());
            
            // Ids are sent in batches, one detail thread each. Example: 45 new ids give batches 0
            // to 19, 20 to 39 and 40 to 44, which is three threads. A termination signal stops
            // further batches from being started.
            int idx = 0;
            while(idx < toursToBeQueried.size() && terminateSignal == false) {
            	StringBuilder strBuilder = new StringBuilder(TOURDETAILS_URL);
            	// create the list of all POIs that shall be retrieved now
            	boolean isFirst = true;
            	for(int i = idx; i < idx + MAX_DETAILSET && i < toursToBeQueried.size(); i++) {
            		String id = toursToBeQueried.get(i);
                	if(isFirst == false)
                		strBuilder.append(",");
                	else
                		isFirst = false;
                	
                	strBuilder.append(id);
            	}
            	idx += MAX_DETAILSET;
            	
            	// Each detail request names its comma-separated ids in the path and the language
            	// as a query parameter.
            	strBuilder.append("?lang="+Locale.getDefault().getLanguage());
            	// Copied into a final local because the anonymous Runnable below captures it.
            	final String requestURL = strBuilder.toString(); // just required for the thread

           	// Each batch runs on its own thread, so one slow detail response does not delay the
           	// other batches or the worker.
           	Thread detailThread = new Thread(new Runnable() {

   				@Override
   				public void run() {
   					try {
   						// Create a new HttpGet 
      	            HttpGet httpget = new HttpGet(requestURL);
      	            httpget.addHeader("Accept", "application/json");
      	            HttpConnectionPool pool = HttpConnectionPool.getInstance();
                     
      	            HttpResponse response = pool.getHttpClient().execute(httpget);
      	            int n = 0;
      	            // Parsing and the whole shape rebuild share one lock, so two detail threads
      	            // never interleave their list swaps. cleanTourCache also cannot remove tours
      	            // in the middle of a rebuild.
      	            synchronized(tourCache) {
      	               String data = HelperFunctions.convertResponseToString(response, "utf-8");
      			         OutdoorActiveToursLayer.readTourDetails(data, tourCache); 
      	               
      	               if(terminateSignal == false)
      	               {
      	                  // we switch the maps, so we don' t have to create a new list
      	                  HashMap<String, ShapeBase> tmpList = shapeList;
      	                  shapeList = removalList;
      	                  removalList = tmpList;
      	                  
      	                  for(OutdoorActiveTour tr : tourCache.values())
      	                  {
      	                     String shapeId = OutdoorActiveToursLayer.SHAPENAME + tr.getId(); 
      	                     // n counts only newly created shapes, and that count is what the info
      	                     // toast reports.
      	                     if(removalList.containsKey(shapeId) == false)
      	                     {
      	                        OutdoorActiveTourShape shape = new OutdoorActiveTourShape(tr.getStartingPoint(), shapeId);
      	                        shape.setName(tr.getTitle());
      	                        shape.setLayerId(registrator.getLayerId());
      	                        // When the tour type has no icon, the generic "tour" icon is used.
      	                        Bitmap bmp = OutdoorActiveTour.getIconForTour(tr.getType());
                        			if(bmp == null) {
                        				shape.setIcon(IconFactory.getInstance().getIconForName("tour"));
                        			}
                        			else
                        				shape.setIcon(bmp);
      	                        shape.setTransparent();
      	                        shape.setAttachedObject(tr);
      	                        // The internal flag is what lets clearShapes recognise the shape
      	                        // as one of this layer's.
      	                        shape.setInternal(true);
                        			shape.setSource("\u00a9 by OutdoorActive");
      	                        shapeList.put(shapeId, shape);
      	                        panel.getShapeController().addMapShape(shape);
      	                        n++;
      	                     }
      	                     else
      	                     {
      	                        // move the node to the active list
      	                  	   shapeList.put(shapeId, removalList.remove(shapeId));
      	                     }
      	                  }

      	                  // this just removes the tracks that were visible before
      	                  for(ShapeBase shape : removalList.values())
      	                  {
      	                     // if the tracks shape is selected, we want to keep it, regardless of the position of the tour shape
      	                     if(shape.isSelected() == false)
      	                     {		       
      	                        // Selected shapes are kept even when their tour has left the
      	                        // cache, so the user's selection is not pulled away.
      	                        panel.getShapeController().removeMapShape(shape);
      	                     }
      	                     else
      	                     {
      	                     	// let's move it to the list of shown shapes
      	                        shapeList.put(shape.getId(), shape);			                  	
      	                     }
      	                  }
      	                  // Emptied so that the next swap hands the next detail pass an empty
      	                  // shapeList.
      	                  removalList.clear();
      	                  // show a short info message to the user
      	                  Message msg = toastHandler.obtainMessage();
      				      Bundle bundle = new Bundle();
      		            // The layerinfo template is formatted with the new-shape count. MyHandler
      		            // decides whether it is shown.
      		            String tplnMsg = OutdoorAtlasApp.getContext().getString(R.string.layerinfo_txt);
      				      bundle.putString(OutdoorActiveToursLayer.HANDLER_MSG, String.format(tplnMsg, Integer.valueOf(n)));
      				      msg.setData(bundle);
      				      toastHandler.sendMessage(msg);		                  
      	               }		                  
      	            }
                     Log.d(getClass().getName(), "OutdoorActive tours updated:"+tourCache.size());
                     // postInvalidate is used because this runs off the UI thread.
                     panel.postInvalidate();
   					}
	               catch(IOException ex) {
	                  Log.i(getClass().getName(), "Could not connect to host:", ex);
	               }
	               catch(Exception ex) {
	            	   Log.w(getClass().getName(), "Exception during tour detail retrieval:", ex);
	               }
   					finally {
   						// The thread removes itself even after an exception, so the shutdown poll
   						// in run() can finish.
   						tourThreadList.remove(Thread.currentThread());
   					}
   				}
      		   	
      		}, "OutdoorActiveTourRetriever Thread");
      		// The thread is added before it starts, so its removal in finally always finds it.
      		tourThreadList.add(detailThread);
      		detailThread.start();
        }
        // Runs after all batches are dispatched, while detail threads may still be parsing; the
        // tourCache lock keeps the two apart.
        cleanTourCache();
			}
	      catch(IOException ex) {
		       Log.i(getClass().getName(), "Could not connect to host:", ex);
	      }
	      catch(Exception ex) {
		       Log.e(getClass().getName(), "OutdoorActive portal exception: ", ex);
	      }
			try {
				// The updatePending flag set by update() makes a request that arrived during the
				// pass start a new pass instead of waiting.
				isRunning = false;
				if(terminateSignal == false)
				{
					// updatePending is read and cleared under the same lock that update() uses to
					// set it, so a request between pass end and wait is still seen.
					synchronized (this) {
						if(updatePending == false)
							this.wait();
						updatePending = false;
					}
				}
			}
			catch(Exception ex) {
				Log.e(getClass().getName(), "Threading exception: ", ex);
			}
		}
		while(terminateSignal == false);
		
		// make sure all tour threads are finished
		while(tourThreadList.size() > 0) {
			try {
				Thread.sleep(100);
			}
			catch(Exception ex) {}
		}
		
		// make sure everything is cleared
		try {
			// remove all tour geometry from the panel's list of shapes
			this.shapeList.clear();
			this.removalList.clear();
			// Removes every panel shape whose id starts with SHAPENAME, including selected ones
			// that shapeList kept.
			this.panel.getShapeController().removeMapShapesStartingWith(SHAPENAME);
		}
		catch(Exception ex) {

		}
	}
	
	/**
	 * Returns an empty list unless the status field is "OK". On a parse error it returns the ids
	 * collected up to that point.
	 */
	private List<String> readTourList(String data) {
		List<String> list = new ArrayList<String>();
		try {
	      JSONObject jsonObj = (JSONObject) new JSONTokener(data).nextValue();
	      if("OK".equals(jsonObj.getString("status")))
	      {
	          JSONArray tourArray = jsonObj.getJSONArray("result");
	          for(int i = 0; i < tourArray.length(); i++)
	          {
	        	  JSONObject tourObj = tourArray.getJSONObject(i);
	        	  // we check if we already have this tour
	        	  synchronized(tourCache) {
	        		  if(tourCache.containsKey(tourObj.getString("id")) == false)
	        			  list.add(tourObj.getString("id"));
	        	  }
	          }     	  
	      }
		}
		catch(Exception ex){
			Log.i(getClass().getName(), "Error parsing tourlist answer:", ex);
		}		
		return list;
	}
	
	/**
	 * Fills cache from the "tour" array. id, ranking, category id, frontendtype, title and
	 * startingPoint are required: a missing one ends parsing for the rest of the array, while
	 * earlier tours stay cached. Each optional field has its own try, so a missing field leaves
	 * that property unset.
	 */
	public static void readTourDetails(String data, Map<String, OutdoorActiveTour> cache) {
		try {
		      JSONObject jsonObj = (JSONObject) new JSONTokener(data).nextValue();
		      JSONArray tourArray = jsonObj.getJSONArray("tour");
		      for(int i = 0; i < tourArray.length(); i++)
		      {
	        	  JSONObject tourObj = tourArray.getJSONObject(i);
	        	  
	        	  OutdoorActiveTour tr = new OutdoorActiveTour(tourObj.getString("id"));
	        	  if(tr != null)
	        	  {
	        		  tr.setRanking(tourObj.getInt("ranking"));
	        		  tr.setType(tourObj.getJSONObject("category").getInt("id"));
	        		  tr.setFrontEndType(tourObj.getString("frontendtype"));
	        		  tr.setTitle(tourObj.getString("title"));

	        		  try { tr.setShortText(tourObj.getString("shortText")); } catch(Exception ex){ }
	        		  try { tr.setLongText(tourObj.getString("longText")); } catch(Exception ex){ }
	        		  try { tr.setDirections(tourObj.getString("directions")); } catch(Exception ex){ }
	        		  try { tr.setEquipment(tourObj.getString("equipment")); } catch(Exception ex){ }
	        		  try { tr.setTip(tourObj.getString("tip")); } catch(Exception ex){ }
	        		  try { tr.setStartingPointDesc(tourObj.getString("startingPointDesc")); } catch(Exception ex){ }
	        		  try { tr.setSafetyGuidelines(tourObj.getString("safetyGuidelines")); } catch(Exception ex){ }
	        		  try { tr.setPublicTransit(tourObj.getString("publicTransit")); } catch(Exception ex){ }
	        		  try { tr.setParking(tourObj.getString("parking")); } catch(Exception ex){ }
	        		  try { tr.setAdditionalInformation(tourObj.getString("additionalInformation")); } catch(Exception ex){ }
	        		  try { tr.setGettingThere(tourObj.getString("gettingThere")); } catch(Exception ex){ }
	        		  try { tr.setLength(tourObj.getDouble("length")); } catch(Exception ex){ }
	        		  try		{  
	        			  JSONObject primaryImg = tourObj.getJSONObject("primaryImage");
	        			  // Only the primary image's id is stored; a tour without one keeps an
	        			  // empty image id list.
	        			  tr.getImageIdList().add(primaryImg.getString("id"));
	        		  } 
	        		  catch(Exception ex){ }
	        		  try { tr.setElevationProfileId(tourObj.getJSONObject("elevationProfile").getString("id")); } catch(Exception ex){ }
	        		  
	        		  try {
	        			  JSONObject rating = tourObj.getJSONObject("rating");
	        			  tr.setDifficulty(rating.getInt("difficulty"));
	        		  }
	        		  catch(Exception ex){ }
	        		  
	        		  try {
	        			  JSONObject time = tourObj.getJSONObject("time");
	        			  tr.setTimeMin(time.getInt("min"));
	        		  }
	        		  catch(Exception ex){ }
	        		  
	        		  try {
	        			  JSONObject elevation = tourObj.getJSONObject("elevation");
	        			  tr.setAscent(elevation.getDouble("ascent"));
	        			  tr.setDescent(elevation.getDouble("descent"));
	        		  }
	        		  catch(Exception ex){ }

	        		  // "meta"
	        		  try
	        		  {
	        			  // Author, source name and source URL are set together, so a missing
	        			  // "meta" or "source" object leaves all three unset.
	        			  JSONObject meta = tourObj.getJSONObject("meta");
	        			  JSONObject source = tourObj.getJSONObject("source");
	        			  tr.setAuthor(meta.getString("author"));
	        			  tr.setSourceName(source.getString("name"));
	        			  tr.setSourceUrl("http://www.outdooractive.com/tour/"+tourObj.getString("id")+"/");
	        		  }
	        		  catch(Exception ex){ }
	        		  
	        		  // starting point
	        		  JSONObject stptObj = tourObj.getJSONObject("startingPoint");
	        		  // MapPosition takes longitude before latitude here, matching the lon-first
	        		  // order of the track points below.
	        		  MapPosition mp = new MapPosition(MapPosition.CoordinateSystem.WGS84, stptObj.getDouble("lon"), stptObj.getDouble("lat"));
	        		  tr.setStartingPoint(mp);

	        		  // geometry 
	        		  try {
	        			  // Geometry is space-separated "lon,lat" pairs. Example: "7.1,46.2
	        			  // 7.2,46.3" adds two points. A malformed pair stops parsing and keeps
	        			  // the points read so far.
	        			  String geometry = tourObj.getString("geometry");
	        			  String[] lpts = geometry.split(" ");
		        		  for(String lpt : lpts)
		        		  {
		        			  String[] values = lpt.split(",");
		        			  MapPosition point = new MapPosition(MapPosition.CoordinateSystem.WGS84, 
		        					  Double.parseDouble(values[0]), 
		        					  Double.parseDouble(values[1])); 
		        			  tr.getTrack().add(point);
		        		  }      					      				 
	        		  }
	        		  catch(Exception ex){ }
	        		  
	        		  // Keyed by id, so a tour fetched again replaces its earlier entry.
	        		  cache.put(tr.getId(), tr);
	        	  }

	          }	
		}
		catch(Exception ex) {
			Log.i(OutdoorActiveToursLayer.class.getName(), "Error parsing geonames answer:", ex);
		}	
	}
	
	/**
	 * Drops tours whose starting point is farther from lastCenter than one screen buffer. Example:
	 * with a 4000 m buffer, a tour 5000 m away is dropped, and readTourList will ask for it again
	 * if it is back in view. Keys are collected first so the map is not changed while its values
	 * are iterated.
	 */
	private void cleanTourCache() {
		// remove tours that are significantly outside the current window
		List<String> keysToBeRemoved = new ArrayList<String>();
		double maxDist = panel.getScreenBufferMeterSize();
		synchronized(tourCache) {
			for(OutdoorActiveTour tour : tourCache.values()) {
				double dist = MapPosition.distance(tour.getStartingPoint(), lastCenter);
				if(dist > maxDist)
					keysToBeRemoved.add(tour.getId());
			}
			Log.d(getClass().getName(), "Removing "+keysToBeRemoved.size()+" items from tour cache.");
			for(String key : keysToBeRemoved )
				tourCache.remove(key);
		}
	}
	
	@Override
	public String getName() {
		// Name and id both come from the registrator given to the constructor.
		return registrator.getLayerName();
	}
	
	@Override
	public int getId() {
		return registrator.getLayerId();
	}
	
	/**
	 * tourCache is kept across a map change; only the shapes are dropped. Clearing lastCenter
	 * makes the next update() start a query pass.
	 */
	@Override
	public void onMapChanged(SimpleMapPanel panel) {
		// the info is still the same, but we have a different projection
		// we keep the objects, but clear all shape references
		clearShapes();
		shapeList.clear();
		removalList.clear();
		lastCenter = null; // triggers a refresh
	}

	/**
	 * Static and holding only a WeakReference, so queued messages do not keep the layer strongly
	 * reachable.
	 */
	private static class MyHandler extends Handler
	{
		private final WeakReference<OutdoorActiveToursLayer> tourLayer; 

	    public MyHandler(OutdoorActiveToursLayer layer) {
	    	this.tourLayer = new WeakReference<OutdoorActiveToursLayer>(layer); 
	    }

	    @Override
	    public void handleMessage(Message msg) {
		    // The same ten-minute window as update()'s zoom hint, so at most one toast of either
		    // kind appears per MIN_MSG_INTERVAL.
		    if(System.currentTimeMillis() - tourLayer.get().lastMsgDisplay > MIN_MSG_INTERVAL)  {
			    Toast.makeText(OutdoorAtlasApp.getContext(), msg.getData().getString(HANDLER_MSG), Toast.LENGTH_LONG).show();
			    tourLayer.get().lastMsgDisplay = System.currentTimeMillis();
		    }
	    }
	}


}

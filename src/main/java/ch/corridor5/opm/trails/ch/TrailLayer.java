/*
 * Draws trail polylines from a local SQLite table as map shapes on a SimpleMapPanel, loading only
 * the 1000 m grid tiles that cover the visible area. update() reacts to a change of center or
 * scale: the first time it starts a worker thread, and afterwards it wakes that thread. run() then
 * swaps the current and previous tile lists, queries only the tiles not already shown, adds one
 * ShapeTrail per stored segment and drops the shapes of tiles that left the view. Shape ids start
 * with SHAPENAME plus the tile id, which is how clearShapes() and the stale-tile pass find them.
 * Only close() sets the flag that stops the worker loop.
 */
package ch.corridor5.opm.trails.ch;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.model.Map;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.model.swisstopo.SwisstopoMap1000;
import ch.corridor5.opm.shapelayers.ShapeLayer;
import ch.corridor5.opm.shapelayers.ShapeLayerRegistrator;
import ch.corridor5.opm.utilities.CacheKey;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.view.controls.SimpleMapPanel;
import ch.corridor5.opm.view.shapes.ShapeBase;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class TrailLayer implements Runnable, ShapeLayer {

	/**
	 * Prefix of every shape id this layer creates; it is followed by the tile id and a per-tile
	 * counter.
	 */
	public static final String SHAPENAME = "TrailCH-";
	private boolean terminateSignal = false;
	private boolean isRunning = false;
	/**
	 * Set by update() when a new pass is wanted while the worker is busy, so the next wait in
	 * run() is skipped and no request is lost.
	 */
	private boolean pending = false;
	private SimpleMapPanel panel = null;
	private Thread thread = null;
	private MapPosition lastCenter = null;
	/**
	 * Last constructed layer, cleared again by close().
	 */
	public static TrailLayer trailLayer = null;
	private float lastScale = 0;
	private long lastMsgDisplay = 0;
	private static long MIN_MSG_INTERVAL = 10*60*1000L; // 10 Minuten
	private static final int MAP_MIN_X_25 = 420000;
	private static final int MAP_MIN_Y_25 = 30000;
	private static final int MAPSIZE_METERX_25 = 1000;
	private static final int MAPSIZE_METERY_25 = 1000;

	private ShapeLayerRegistrator registrator = null;
	
	/**
	 * Tiles shown after the latest pass; swapped with oldTileIdList at the start of each pass and
	 * guarded by this object's lock.
	 */
	private ArrayList<String> tileIdList = new ArrayList<String>();
	private ArrayList<String> oldTileIdList = new ArrayList<String>();
	/**
	 * Tile ids queued by refreshTile() and drained by getTileIds() so that they are queried again.
	 */
	private Vector<String> refreshList = new Vector<String>();

	public static class MyRegistrator implements ShapeLayerRegistrator {

		private String layerName = null;

		public MyRegistrator(final String layerName) {
			super();
			this.layerName = layerName;
		}

		@Override
		public String getLayerName() {
			return layerName;
		}

		@Override
		public int getLayerId() {
			return 1100;
		}

		@Override
		public Class<? extends ShapeLayer> getShapeLayerClass() {
			return TrailLayer.class;
		}

		public ShapeLayer createLayer(final SimpleMapPanel panel) {
			return new TrailLayer(panel, this);
		}

		@Override
		public void getMenu(SimpleMapPanel panel, SubMenu parentMenu, int groupIdCounter) {
			// The item is checked when the layer is active, unchecked when the map center lies
			// inside the trail area, and hidden otherwise.
			MenuItem mi = parentMenu.add(groupIdCounter, getLayerId(), 0, getLayerName()).setCheckable(true);
			if (panel.getShapeController().hasShapeLayer(getLayerName())) {
				mi.setChecked(true);
			} else {
				if(isInsideTrailArea(panel.getCenter())) {
					mi.setChecked(false);
				} else {
					mi.setVisible(false);
				}
			}
			mi.setIcon(getLayerIcon());				
		}

		@Override
		public Drawable getLayerIcon() {
			return OutdoorAtlasApp.getMainActivity().getResources().getDrawable(R.drawable.wanderwege_ch);
		}

	}

	/**
	 * Tests the position in LV03 against the bounding box of the SwisstopoMap1000 polygon, taking
	 * X[0]..X[1] as the x range and Y[2]..Y[0] as the y range; the limits are inclusive.
	 */
	public static boolean isInsideTrailArea(MapPosition p) {
		p = p.transformTo(MapPosition.CoordinateSystem.LV03);
		if(p.getX() >= SwisstopoMap1000.mPolygon1000X[0]
				&& p.getX() <= SwisstopoMap1000.mPolygon1000X[1]
						&& p.getY() >= SwisstopoMap1000.mPolygon1000Y[2]
								&& p.getY() <= SwisstopoMap1000.mPolygon1000Y[0]) {
			return true;
		} else {
			return false;
		}
	}

	private static char[] radix36 = { '0', '1', '2', '3', '4',
		'5', '6', '7', '8', '9', 'a', 
		'b', 'c', 'd', 'e', 'f', 'g',
		'h', 'i', 'j', 'k', 'l', 'm',
		'n', 'o', 'p', 'q', 'r', 's',
		't', 'u', 'v', 'w', 'x', 'y', 'z'
	};


	/**
	 * ShapeLayer constructor.
	 *
	 */
	public TrailLayer(final SimpleMapPanel panel, final ShapeLayerRegistrator myRegistrator) {
		super();
		this.panel = panel;
		this.registrator = myRegistrator;
		trailLayer = this;
	}

	@Override
	public void update(final MapPosition newCenter) {
		// Trails are shown only while the map scale divided by the panel scale is at most 100000;
		// above that the layer clears its shapes, or just shows a hint if there are none.
		if(panel.getMapConfig().getCurrentMap().getMapScale(newCenter)/panel.getScale()<=100000.0) {
			// Unchanged center and scale skip the work; close(), onMapChanged() and refreshTile()
			// reset lastCenter to force the next update through.
			if(!newCenter.equals(lastCenter) || lastScale != panel.getScale()) {
				lastScale = panel.getScale();
				lastCenter = new MapPosition(newCenter);
				// The first update starts the thread. Later updates ask it for another pass and
				// wake it if it is waiting.
				if (thread == null) {
					// Emptying the tile cache and invalidating the panel forces a redraw before
					// the first trail pass.
					panel.getTileLoader().getTileCache().clear();
					panel.postInvalidate();
					terminateSignal = false;
					thread = new Thread(this, "TrailsCH Thread");
					thread.start();
				} else {
					synchronized (this) {
						pending = true;
						this.notify();
					}
				}
			}
		} else {
			if(tileIdList.size()>0) {
				clearShapes();
				lastCenter = null;
			} else {
				// The scale hint is shown at most once per MIN_MSG_INTERVAL.
				if(System.currentTimeMillis()-lastMsgDisplay > MIN_MSG_INTERVAL) {
					Toast.makeText(OutdoorAtlasApp.getContext(), R.string.alerttrailmsgscale, Toast.LENGTH_LONG).show();
					lastMsgDisplay = System.currentTimeMillis();
				}			
			}
		}
	}

	/**
	 * Will terminate the thread for the layer and all shapes.
	 *
	 */
	public void close() {
		trailLayer = null;

		// Set before the notify so that the woken worker sees it and leaves its loop instead of
		// waiting again.
		terminateSignal = true;

		if (thread != null) {
			synchronized (this) {
				this.notify();
			}
			// Spins until the worker has ended, so that clearShapes() does not race with a pass
			// that is still adding shapes.
			while (thread.getState()!=Thread.State.TERMINATED) {
				Thread.yield();
			}
		}
		clearShapes();
		thread = null;
		lastCenter = null;
	}

	public void clearShapes() {
		int idx = 0;
		List<ShapeBase> shapeList = panel.getShapeController().getMapShapeList();
		// The index advances only when nothing was removed, because a removal shifts the next
		// element into the current slot.
		while(idx < shapeList.size()) {
			ShapeBase shape = shapeList.get(idx);
			if(shape.getId().startsWith(SHAPENAME)) {
				shapeList.remove(shape);
			} else {
				idx++;
			}
		}
		synchronized (this) {
			// An empty list makes the next pass treat every visible tile as new and query it
			// again.
			tileIdList.clear();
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
	public void onMapChanged(final SimpleMapPanel panel) {
		clearShapes();
		lastCenter = null;
	}

	public void run() {

		Cursor rs = null;
		do {
			isRunning = true;
			SQLiteDatabase db = null;
			try {
				MapPosition topLeft = panel.getTopLeft().transformTo(MapPosition.CoordinateSystem.LV03);
				MapPosition bottomRight = panel.getBottomRight().transformTo(MapPosition.CoordinateSystem.LV03);

				boolean first = true;
				StringBuilder sql = new StringBuilder("SELECT id, PointsWaWe, PointsBeWa, PointsAlRo FROM Tiles WHERE id IN (");
				// After the swap, oldTileIdList holds the previous pass's tiles. Each visible tile
				// that is still in it is removed from it and not queried again; whatever remains
				// afterwards is stale. Example: previous tiles {A,B}, now visible {B,C}: only C is
				// queried and A's shapes are removed.
				synchronized (this) {
					ArrayList<String> tempList = oldTileIdList;
					oldTileIdList = tileIdList;
					tileIdList = tempList;
					tileIdList.clear();

					for(String tileID : getTileIds(topLeft, bottomRight)) {
						if(!oldTileIdList.remove(tileID)) {
							if(first) {
								first = false;
							} else {
								sql.append(",");
							}
							sql.append("'").append(tileID).append("'");
						}
						tileIdList.add(tileID);
					}
				}
				sql.append(")");

				// first is still true when every visible tile was already shown, so the database
				// is not opened at all.
				if(!first) {
					db = TrailsChDbFactory.getInstance().getDatabase(1);
					rs = db.rawQuery(sql.toString(), new String[0]);
					while (rs.moveToNext()) {
						// The counter runs on across all three point columns, so every segment of
						// a tile gets a distinct shape id.
						int shapeIdCounter = 0;
						// Segments are separated by ";" and each holds alternating x,y LV03 values
						// separated by ","; an odd value count or a bad number throws, and the
						// outer catch logs it.
						StringTokenizer tkn = new StringTokenizer(rs.getString(1),";");
						while(tkn.hasMoreTokens()) {
							String shapeId = SHAPENAME + rs.getString(0) + shapeIdCounter;
							String trail = tkn.nextToken();
							ArrayList<MapPosition> pointList = new ArrayList<MapPosition>();
							StringTokenizer tkn2 = new StringTokenizer(trail,",");
							while(tkn2.hasMoreTokens()) {
								String x = tkn2.nextToken();
								String y = tkn2.nextToken();
								MapPosition pos = new MapPosition(MapPosition.CoordinateSystem.LV03, Double.parseDouble(x), Double.parseDouble(y));
								pos.switchToDefaultCartesianSystem();
								pointList.add(pos);
							}
							ShapeTrail shape = new ShapeTrail(pointList, shapeId);
							shape.setStrokeColor(Color.parseColor("#FFFFB60E"));
							panel.getShapeController().addMapShape(shape);
							shapeIdCounter++;
						}
						tkn = new StringTokenizer(rs.getString(2),";");
						while(tkn.hasMoreTokens()) {
							String shapeId = SHAPENAME + rs.getString(0) + shapeIdCounter;
							String trail = tkn.nextToken();
							ArrayList<MapPosition> pointList = new ArrayList<MapPosition>();
							StringTokenizer tkn2 = new StringTokenizer(trail,",");
							while(tkn2.hasMoreTokens()) {
								String x = tkn2.nextToken();
								String y = tkn2.nextToken();
								MapPosition pos = new MapPosition(MapPosition.CoordinateSystem.LV03, Double.parseDouble(x), Double.parseDouble(y));
								pos.switchToDefaultCartesianSystem();
								pointList.add(pos);
							}
							ShapeTrail shape = new ShapeTrail(pointList, shapeId);
							shape.setStrokeColor(Color.RED);
							panel.getShapeController().addMapShape(shape);
							shapeIdCounter++;
						}
						tkn = new StringTokenizer(rs.getString(3),";");
						while(tkn.hasMoreTokens()) {
							String shapeId = SHAPENAME + rs.getString(0) + shapeIdCounter;
							String trail = tkn.nextToken();
							ArrayList<MapPosition> pointList = new ArrayList<MapPosition>();
							StringTokenizer tkn2 = new StringTokenizer(trail,",");
							while(tkn2.hasMoreTokens()) {
								String x = tkn2.nextToken();
								String y = tkn2.nextToken();
								MapPosition pos = new MapPosition(MapPosition.CoordinateSystem.LV03, Double.parseDouble(x), Double.parseDouble(y));
								pos.switchToDefaultCartesianSystem();
								pointList.add(pos);
							}
							ShapeTrail shape = new ShapeTrail(pointList, shapeId);
							shape.setStrokeColor(Color.BLUE);
							panel.getShapeController().addMapShape(shape);
							shapeIdCounter++;
						}
					}
				}
				
				// Removes the shapes whose tile id, cut out of the shape id after the prefix, is
				// still in the stale list.
				if(oldTileIdList.size()>0) {
					// Remove the shapes of tiles no longer in view
					int idx = 0;
					List<ShapeBase> shapeList = panel.getShapeController().getMapShapeList();
					while(idx < shapeList.size()) {
						ShapeBase shape = shapeList.get(idx);
						String shapeId = shape.getId();
						if(shapeId.startsWith(SHAPENAME)) {
							shapeId = shapeId.substring(SHAPENAME.length(), SHAPENAME.length()+8);
							if(oldTileIdList.contains(shapeId)) {
								shapeList.remove(shape);
							} else {
								idx++;						
							}
						} else {
							idx++;
						}
					}
					oldTileIdList.clear();
				}
				
				panel.postInvalidate();
			} catch (Exception ex) {
				Log.e(this, "Database wildschutz query exception: ", ex);
			} finally {
				// The cursor is closed in every case; the database is closed below, before the
				// thread waits.
				if (rs!=null) rs.close();
				rs = null;
			}

			// The wait is skipped once close() has signalled or update() has asked for another
			// pass.
			try {
				isRunning = false;
				TrailsChDbFactory.getInstance().close(db);
				synchronized(this) {
					// Without the pending check an update() that arrived during the pass would be
					// missed until the next one.
					if (!terminateSignal && !pending) {
						this.wait();
					}
					pending = false;
				}
			} catch (Exception ex) {
				Log.e(this, "Threading exception: ", ex);
			}
		} while (!terminateSignal);
	}

	/**
	 * Queues the tile for reloading and resets lastCenter so that the next update() triggers a
	 * pass.
	 */
	public void refreshTile(String tileId) {
		refreshList.add(tileId);
		lastCenter = null;
	}
	
	/**
	 * Walks from the top-left corner east and south in 1000 m steps, going one step past the
	 * bottom-right corner so that partly visible edge tiles are included.
	 */
	private String[] getTileIds(final MapPosition topLeft, final MapPosition bottomRight) {
		ArrayList<String> tileIds = new ArrayList<String>();
		double startX, startY, stopX, stopY;
		startX = topLeft.getX();
		startY = topLeft.getY();
		stopX = bottomRight.getX();
		stopY = bottomRight.getY();
		for(double x=startX; x<stopX+MAPSIZE_METERX_25; x+=MAPSIZE_METERX_25) {
			for(double y=startY; y>stopY-MAPSIZE_METERY_25; y-=MAPSIZE_METERY_25) {
				tileIds.add(getTileID(x,y));
			}
		}
		String refreshId = null;
		int idx = 0;
		// remove(idx) with idx fixed at 0 empties the queue from the front. Each queued id is
		// taken out of the previous list, so run() sees it as new and queries it again.
		while(idx<refreshList.size()) {
			refreshId = refreshList.remove(idx);
			oldTileIdList.remove(refreshId);
		}
		return tileIds.toArray(new String[tileIds.size()]);
	}

	/**
	 * Builds base-36 digits from the least significant end; for example 420000 gives "902o". Zero
	 * or negative input yields an empty string.
	 */
	private static String getRadix36(int value) {
		String result = "";

		while(value>0) {
			int rest = value % 36;
			value = value / 36;
			result = radix36[rest] + result;
		}
		return result;
	}

	/**
	 * Snaps x and y down to the south-west corner of their 1000 m tile, aligned on MAP_MIN_X_25
	 * and MAP_MIN_Y_25, and joins both in base 36. Example: x=420500 gives 420000, and x=419500
	 * uses the lower branch: 419500-1000+500 = 419000.
	 */
	public static String getTileID(double x, double y) { 
		double xCoord, yCoord;

		if(x>=MAP_MIN_X_25) {
			xCoord = (int)(x - (x - MAP_MIN_X_25) % MAPSIZE_METERX_25);
		} else {
			xCoord = (int)(x-MAPSIZE_METERX_25 + (MAP_MIN_X_25 - x) % MAPSIZE_METERX_25);
		}
		if(y>=MAP_MIN_Y_25) {
			yCoord = (int)(y - (y - MAP_MIN_Y_25) % MAPSIZE_METERY_25);
		} else {
			yCoord = (int)(y-MAPSIZE_METERY_25 + (MAP_MIN_Y_25 - y) % MAPSIZE_METERY_25);
		}
		return getRadix36((int)xCoord) + getRadix36((int)yCoord);
	}

	/**
	 * Returns quoted, comma-separated tile ids for use in an SQL IN list. A map folder starting
	 * with "22" yields the tile at the key position, one starting with "21" yields that tile and
	 * its neighbours at +1000 in x, in y and in both, and any other folder yields an empty string.
	 */
	public static String getTileIds(CacheKey key, Map map) {
		StringBuilder result = new StringBuilder();
		MapPosition position = key.getPosition().transformTo(MapPosition.CoordinateSystem.LV03);
		long x, y;
		x = (long) position.getX();
		y = (long) position.getY();
		if(map.getMapFolder().startsWith("22")) {
			result.append("'").append(getTileID(x,y)).append("'");
		} else if(map.getMapFolder().startsWith("21")) {
			result.append("'").append(getTileID(x,y)).append("','").append(getTileID(x+1000,y)).append("','").append(getTileID(x,y+1000)).append("','").append(getTileID(x+1000,y+1000)).append("'");
		}
		return result.toString();
	}

}

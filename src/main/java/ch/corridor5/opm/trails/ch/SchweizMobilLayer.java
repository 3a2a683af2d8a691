/*
 * Shows trail routes for the visible area as map shapes, loading them from a SQLite database on a
 * background worker thread. update() reacts to center and scale changes: when the scale ratio is
 * too large it removes the shapes or shows a rate-limited notice, otherwise it starts the worker
 * or wakes it. Each worker pass splits the visible LV03 rectangle into 1000 m tiles with base-36
 * ids, queries only tiles not loaded in the previous pass, parses each route column into shapes,
 * and drops shapes of tiles that left the view unless selected. The tile lists and the pending and
 * terminate flags are shared between the UI calls and the worker under this object's monitor.
 */
package ch.corridor5.opm.trails.ch;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.model.Map;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.model.MapPosition.CoordinateSystem;
import ch.corridor5.opm.model.swisstopo.SwisstopoMap1000;
import ch.corridor5.opm.shapelayers.ShapeLayer;
import ch.corridor5.opm.shapelayers.ShapeLayerRegistrator;
import ch.corridor5.opm.utilities.CacheKey;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.SimpleMapPanel;
import ch.corridor5.opm.view.shapes.ShapeBase;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implements ShapeLayer for the panel and Runnable for its own worker thread; one instance owns at
 * most one worker at a time.
 */
public class SchweizMobilLayer implements Runnable, ShapeLayer
{
	/**
	 * Prefix of every shape id this layer creates; clearShapes and the stale-tile cleanup in run()
	 * find their shapes by it, and run() reads the tile id from the 8 characters after it.
	 */
	public static final String SHAPENAME = "SchweizMobil-";
	/**
	 * Single-letter flags looked up in Settings.schweizMobilTypes to choose which route columns
	 * are turned into shapes.
	 */
	public static final String SETTINGS_BIKELAND = "b";
	public static final String SETTINGS_WANDERLAND = "w";
	public static final String SETTINGS_SKATINGLAND = "s";
	public static final String SETTINGS_KANULAND = "k";
	public static final String SETTINGS_VELOLAND = "v";
	
	/**
	 * Flags looked up in Settings.schweizMobilCategories; isVisible picks one of them by the
	 * length of the route number.
	 */
	public static final String SETTINGS_NATIONAL = "n";
	public static final String SETTINGS_REGIONAL = "r";
	public static final String SETTINGS_LOKAL = "l";
	
	/**
	 * Origin and cell size of the 1000 m tile grid used by getTileID.
	 */
	private static final int MAP_MIN_X_25 = 420000;
	private static final int MAP_MIN_Y_25 = 30000;
	private static final int MAPSIZE_METERX_25 = 1000;
	private static final int MAPSIZE_METERY_25 = 1000;
	
	/**
	 * Set to the most recently constructed instance and reset to null by close().
	 */
	public static SchweizMobilLayer schweizMobilLayer = null;
	/**
	 * terminateSignal and updatePending are read by the worker inside synchronized(this) and set
	 * by the UI side before notify().
	 */
	private boolean terminateSignal = false;
	private boolean isRunning = false;
	private boolean updatePending = false;
	private SimpleMapPanel panel = null;
	private Thread thread = null;
	/**
	 * Last center and scale that triggered a pass; update() skips a pass when both are unchanged,
	 * and setting lastCenter to null forces the next update() to run one.
	 */
	private MapPosition lastCenter = null;
	private float lastScale = 0;
	private ShapeLayerRegistrator registrator = null;
	/**
	 * Tile ids loaded in the latest pass; run() swaps it with oldTileIdList on each pass so both
	 * lists are reused rather than reallocated.
	 */
	private ArrayList<String> tileIdList = new ArrayList<String>();
	private ArrayList<String> oldTileIdList = new ArrayList<String>();
	/**
	 * Vector because refreshTile may add ids while the worker drains the list in getTileIds;
	 * Vector methods are synchronized.
	 */
	private Vector<String> refreshList = new Vector<String>();
	/**
	 * Minimum gap in milliseconds between two scale notices from update().
	 */
	private static long MIN_MSG_INTERVAL = 600000;	// 10 min
	private long lastMsgDisplay = 0;
	
	/**
	 * Digit table for getRadix36: index 0 to 35 maps to '0'..'9' then 'a'..'z'.
	 */
	private static char[] radix36 = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 
        'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
        'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
        'u', 'v', 'w', 'x', 'y', 'z'};
	
	/**
	 * Only stores its collaborators; no thread starts until the first qualifying update().
	 */
	public SchweizMobilLayer(SimpleMapPanel panel, ShapeLayerRegistrator myRegistrator)
	{
		this.panel = panel;
		registrator = myRegistrator;
		schweizMobilLayer = this;
	}
	
	/**
	 * Method is called if the active center is changed.
	 * 
	 * @param newCenter
	 */
	@Override
	public void update(MapPosition newCenter)
	{
		// When map scale divided by panel scale exceeds 300000 no trails are loaded; if some are
		// shown they are removed and lastCenter is reset so the next in-range update reloads them,
		// otherwise the notice is shown at most once per MIN_MSG_INTERVAL.
		if (panel.getMapConfig().getCurrentMap().getMapScale(newCenter) / panel.getScale() > 300000)
		{
			if (tileIdList.size() > 0)
			{
				clearShapes();
				lastCenter = null;
			}
			else if (System.currentTimeMillis() - lastMsgDisplay > MIN_MSG_INTERVAL)
			{
				Toast.makeText(OutdoorAtlasApp.getContext(), R.string.alerttrailmsgscale, Toast.LENGTH_LONG).show();
				lastMsgDisplay = System.currentTimeMillis();
			}
		}
		else if (!newCenter.equals(lastCenter) || lastScale != panel.getScale())
		{
			lastScale = panel.getScale();	
			lastCenter = new MapPosition(newCenter);
			// The first update starts the worker. Later updates mark a pending pass and wake it;
			// if a pass is running, the worker starts another one when it finishes.
			if (thread == null)
			{
				panel.getTileLoader().getTileCache().clear();
				panel.postInvalidate();
				terminateSignal = false;
				thread = new Thread(this, "SchweizMobil Thread");
				thread.start();
			}
			else
			{
				synchronized(this)
				{
					updatePending = true;
					this.notify();
				}
			}
		}
	}

	/**
	 * Closes this instance: the thread is terminated if it is running and
	 * all related shapes are removed from the shape controller.
	 */
	@Override
	public void close()
	{
		// Clearing terminateSignal before the notify lets the worker leave its wait loop and end
		// after the pass it is in.
		schweizMobilLayer = null;
		terminateSignal = true; 
		if (thread != null)
		{
			synchronized(this)
			{
				this.notify();
			}
			// Busy-waits with yield until the worker has exited, so clearShapes below cannot race
			// with a pass that is still adding shapes.
			while (thread.getState() != Thread.State.TERMINATED)
			{
				Thread.yield();
			}
		}
		clearShapes();
		// Resetting thread lets a later update() start a fresh worker.
		thread = null;
		lastCenter = null;
	}

	/**
	 * Removes every shape whose id starts with SHAPENAME and forgets the loaded tiles, so the next
	 * pass queries all visible tiles again.
	 */
	@Override
	public void clearShapes()
	{
		// Matches are collected first and removed afterwards, so the index loop never runs over a
		// list that shrinks under it.
		List<ShapeBase> shapeToRemove = new ArrayList<ShapeBase>();
		List<ShapeBase> shapeList = panel.getShapeController().getMapShapeList();
		for (int idx = 0; idx < shapeList.size(); ++idx)
		{
			ShapeBase shape = shapeList.get(idx);
			if (shape.getId().startsWith(SHAPENAME))
			{
				shapeToRemove.add(shape);
			}
		}
		
		for (ShapeBase shapeToBeRemoved : shapeToRemove)
		{
			panel.getShapeController().removeMapShape(shapeToBeRemoved);
		}
		// Locked because the worker swaps and fills tileIdList inside the same monitor.
		synchronized(this)
		{
			tileIdList.clear();
		}
	}

	/**
	 * True when the position, converted to LV03, lies inside the bounding box given by
	 * SwisstopoMap1000's polygon arrays: X between entries 0 and 1 of the X array, Y between
	 * entries 2 and 0 of the Y array.
	 */
	public static boolean isInsideTrailArea(MapPosition position)
	{
		MapPosition lv03position = position.transformTo(CoordinateSystem.LV03);
		
		return (lv03position.getX() >= SwisstopoMap1000.mPolygon1000X[0]
				&& lv03position.getX() <= SwisstopoMap1000.mPolygon1000X[1]
				&& lv03position.getY() >= SwisstopoMap1000.mPolygon1000Y[2]
				&& lv03position.getY() <= SwisstopoMap1000.mPolygon1000Y[0]);
	}

	@Override
	public String getName()
	{
		return registrator.getLayerName();
	}

	@Override
	public int getId()
	{
		return registrator.getLayerId();
	}

	/**
	 * Drops all shapes and the remembered center so the next update() loads trails for the new
	 * map.
	 */
	@Override
	public void onMapChanged(SimpleMapPanel panel)
	{
		clearShapes();
		lastCenter = null;
	}
	
	/**
	 * Function that collects the trails.
	 * It is executed in a separate thread.
	 */
	@Override
	public void run()
	{
		// Each loop turn is one pass over the current view followed by a wait; an exception in a
		// pass is logged and the thread still waits for the next update instead of ending.
		Cursor cursor = null;
		
		do
		{
			isRunning = true;

			SQLiteDatabase database = null;
			try
			{
				MapPosition lv03pos1 = panel.getTopLeft().transformTo(CoordinateSystem.LV03); 
				MapPosition lv03pos2 = panel.getBottomRight().transformTo(CoordinateSystem.LV03);
				
				boolean isFirst = true;
				StringBuilder sb = new StringBuilder("SELECT id, bikeland,skatingland,kanuland,veloland,wanderland FROM SchweizMobil WHERE id IN (");
				// The previous pass's tiles become oldTileIdList; each still-visible tile is
				// removed from it, and a successful remove means its shapes already exist, so only
				// tiles missing from it are added to the IN list. Whatever stays in oldTileIdList
				// afterwards has left the view.
				synchronized(this)
				{
					ArrayList<String> tmp = oldTileIdList;
					oldTileIdList = tileIdList;
					tileIdList = tmp;
					tileIdList.clear();
					
					for (String tileId : getTileIds(lv03pos1, lv03pos2))
					{
						if (!oldTileIdList.remove(tileId))
						{
							if (isFirst)
							{
								isFirst = false;
							}
							else
							{
								sb.append(",");
							}
							sb.append("'");
							sb.append(tileId);
							sb.append("'");
						}
						tileIdList.add(tileId);
					}
				}
				// Only rows with at least one non-empty route column are returned.
				sb.append(") AND (bikeland<>\"\" OR skatingland<>\"\" OR kanuland<>\"\" OR veloland<>\"\" OR wanderland<>\"\")");
					
				// isFirst is still true when every visible tile was already loaded, so the query
				// is skipped entirely.
				if (!isFirst)
				{
					database = TrailsChDbFactory.getInstance().getDatabase(1);
					cursor = database.rawQuery(sb.toString(), new String[]{});
					while (cursor.moveToNext())
					{
						StringTokenizer routeTokenizer;
						StringTokenizer pointTokenizer;
						String id;
						String pointList;
						String nummer;
						String name;
						String kategorie;
						String tourtype = null;
						// One counter across all five route types of a row keeps the ids SHAPENAME
						// + tile id + counter distinct within the tile; it advances only when a
						// shape is added.
						int counter = 0;

						// Bikeland Routes
						if (Settings.schweizMobilTypes.contains(SETTINGS_BIKELAND))
						{
							// Each column holds routes separated by ';', each route being
							// comma-separated number, name, category, then a tour type for bike,
							// velo and wander routes only, followed by x,y pairs left for
							// createPointList.
							routeTokenizer = new StringTokenizer(cursor.getString(1), ";");
							while (routeTokenizer.hasMoreTokens())
							{
								id = SHAPENAME + cursor.getString(0) + counter;
								pointList = routeTokenizer.nextToken();
								pointTokenizer = new StringTokenizer(pointList, ",");
								nummer = pointTokenizer.nextToken();
								name = pointTokenizer.nextToken();
								kategorie = pointTokenizer.nextToken();
								tourtype = pointTokenizer.nextToken();
								if (isVisible(nummer))
								{
									List<MapPosition> pointArray = createPointList(pointTokenizer);
									panel.getShapeController().addMapShape(new SchweizMobilShape(pointArray, id, SchweizMobilShape.RouteType.BIKELAND, name, kategorie, nummer, tourtype));
									++counter;
								}
							}
						}
							
						// Skatingland Routes
						if (Settings.schweizMobilTypes.contains(SETTINGS_SKATINGLAND))
						{
							routeTokenizer = new StringTokenizer(cursor.getString(2), ";");
							while (routeTokenizer.hasMoreTokens())
							{
								id = SHAPENAME + cursor.getString(0) + counter;
								pointList = routeTokenizer.nextToken();
								pointTokenizer = new StringTokenizer(pointList, ",");
								nummer = pointTokenizer.nextToken();
								name = pointTokenizer.nextToken();
								kategorie = pointTokenizer.nextToken();
								if (isVisible(nummer))
								{
									List<MapPosition> pointArray = createPointList(pointTokenizer);
									panel.getShapeController().addMapShape(new SchweizMobilShape(pointArray, id, SchweizMobilShape.RouteType.SKATINGLAND, name, kategorie, nummer, null));
									++counter;
								}
							}
						}

						// Kanuland Routes
						if (Settings.schweizMobilTypes.contains(SETTINGS_KANULAND))
						{
							routeTokenizer = new StringTokenizer(cursor.getString(3), ";");
							while (routeTokenizer.hasMoreTokens())
							{
								id = SHAPENAME + cursor.getString(0) + counter;
								pointList = routeTokenizer.nextToken();
								pointTokenizer = new StringTokenizer(pointList, ",");
								nummer = pointTokenizer.nextToken();
								name = pointTokenizer.nextToken();
								kategorie = pointTokenizer.nextToken();
								if (isVisible(nummer))
								{
									List<MapPosition> pointArray = createPointList(pointTokenizer);
									panel.getShapeController().addMapShape(new SchweizMobilShape(pointArray, id, SchweizMobilShape.RouteType.KANULAND, name, kategorie, nummer, null));
									++counter;
								}
							}
						}
							
						// Veloland Routes
						if (Settings.schweizMobilTypes.contains(SETTINGS_VELOLAND))
						{
							routeTokenizer = new StringTokenizer(cursor.getString(4), ";");
							while (routeTokenizer.hasMoreTokens())
							{
								id = SHAPENAME + cursor.getString(0) + counter;
								pointList = routeTokenizer.nextToken();
								pointTokenizer = new StringTokenizer(pointList, ",");
								nummer = pointTokenizer.nextToken();
								name = pointTokenizer.nextToken();
								kategorie = pointTokenizer.nextToken();
								tourtype = pointTokenizer.nextToken();
								if (isVisible(nummer))
								{
									List<MapPosition> pointArray = createPointList(pointTokenizer);
									panel.getShapeController().addMapShape(new SchweizMobilShape(pointArray, id, SchweizMobilShape.RouteType.VELOLAND, name, kategorie, nummer, tourtype));
									++counter;
								}
							}
						}

						// Wanderland Routes
						if (Settings.schweizMobilTypes.contains(SETTINGS_WANDERLAND))
						{
							routeTokenizer = new StringTokenizer(cursor.getString(5), ";");
							while (routeTokenizer.hasMoreTokens())
							{
								id = SHAPENAME + cursor.getString(0) + counter;
								pointList = routeTokenizer.nextToken();
								pointTokenizer = new StringTokenizer(pointList, ",");
								nummer = pointTokenizer.nextToken();
								name = pointTokenizer.nextToken();
								kategorie = pointTokenizer.nextToken();
								tourtype = pointTokenizer.nextToken();
								if (isVisible(nummer))
								{
									List<MapPosition> pointArray = createPointList(pointTokenizer);
									panel.getShapeController().addMapShape(new SchweizMobilShape(pointArray, id, SchweizMobilShape.RouteType.WANDERLAND, name, kategorie, nummer, tourtype));
									++counter;
								}
							}
						}
					}
				}
				// Removes the shapes of tiles that left the view; selected shapes stay. Removing
				// from shapeList directly shifts later items down, which the --idx compensates
				// for.
				if (oldTileIdList.size() > 0)
				{
					List<ShapeBase> shapeList = panel.getShapeController().getMapShapeList();
					for (int idx = 0; idx < shapeList.size(); ++idx)
					{
						ShapeBase shape = shapeList.get(idx);
						String id = shape.getId();
						if (id.startsWith(SHAPENAME))
						{
							// Relies on tile ids being 8 characters, as getTileID yields for
							// coordinates of 6 digits per axis (4 base-36 digits each).
							String tileId = id.substring(SHAPENAME.length(), SHAPENAME.length()+8);
							if (oldTileIdList.contains(tileId) && !shape.isSelected())
							{
								shapeList.remove(shape);
								--idx;
							}
						}
					}
					oldTileIdList.clear();
				}
				panel.postInvalidate();
			}
			catch (Exception e)
			{
				Log.e(this, "Database SchweizMobil query exception: ", e);
			}
			finally
			{
				if (cursor != null)
					cursor.close();
			}
			try
			{
				isRunning = false;
				TrailsChDbFactory.getInstance().close(database);
				synchronized(this)
				{
					// Sleeps until update() sets updatePending or close() sets terminateSignal;
					// the flag is cleared so one notify triggers exactly one further pass.
					while (!terminateSignal && !updatePending)
					{
						this.wait();
					}
					updatePending = false;
				}
			}
			catch (Exception e)
			{
				Log.e(this, "Threading exception: ", e);
			}
		} while (!terminateSignal); 
	}

	/**
	 * Queues a tile for reloading; getTileIds removes it from oldTileIdList so the next pass
	 * queries it again, and clearing lastCenter makes the next update() start that pass even
	 * without a move.
	 */
	public void refreshTile(String tileId)
	{
		refreshList.add(tileId);
		lastCenter = null;
	}

	/**
	 * A number without '.' is always visible; otherwise the part before the first '.' decides: one
	 * character needs the national flag, two the regional flag, longer the local flag. Example:
	 * "5.01" gives "5", so national.
	 */
	private boolean isVisible(String nummer)
	{
		boolean isVisible = true;
		if (nummer != null && nummer.indexOf(".") > -1)
		{
			String route = nummer.substring(0, nummer.indexOf("."));
			if (route.length() == 1)
			{
				if (!Settings.schweizMobilCategories.contains(SETTINGS_NATIONAL))
				{
					isVisible = false;
				}
			}
			else if (route.length() == 2)
			{
				if (!Settings.schweizMobilCategories.contains(SETTINGS_REGIONAL))
				{
					isVisible = false;
				}
			}
			else
			{
				if (!Settings.schweizMobilCategories.contains(SETTINGS_LOKAL))
				{
					isVisible = false;
				}
			}
		}
		return isVisible;
	}

	/**
	 * Consumes the remaining tokens as LV03 x,y pairs and converts each point to the default
	 * cartesian system; a pair that fails to parse is logged and skipped, so the list may be
	 * shorter than the data or empty.
	 */
	private List<MapPosition> createPointList(StringTokenizer pointTokenizer)
	{
		double x;
		double y;
		String xText;
		String yText;
		MapPosition position;
		List<MapPosition> pointArray = new ArrayList<MapPosition>();
		while (pointTokenizer.hasMoreTokens())
		{
			try
			{
				xText = pointTokenizer.nextToken();
				yText = pointTokenizer.nextToken();
				x = Double.parseDouble(xText);
				y = Double.parseDouble(yText);
				position = new MapPosition(CoordinateSystem.LV03, x, y);
				position.switchToDefaultCartesianSystem();
				pointArray.add(position);
			}
			catch(Exception e)
			{
				Log.e(this, "Exception during pointlist creation:", e);
			}
		}
		return pointArray;
	}
	
	/**
	 * Walks a 1000 m grid from the top-left point rightwards and downwards, going one step past
	 * the bottom-right point so partly visible tiles are included; getTileID snaps each sample to
	 * its tile.
	 */
	private String[] getTileIds(MapPosition pos1, MapPosition pos2)
	{
		ArrayList<String> tileIds = new ArrayList<String>();
		double minX = pos1.getX();
		double minY = pos1.getY();
		double maxX = pos2.getX();
		double maxY = pos2.getY();
		for (double x = minX; x < maxX + MAPSIZE_METERX_25; x += MAPSIZE_METERX_25)
		{
			for (double y = minY; y > maxY - MAPSIZE_METERY_25; y -= MAPSIZE_METERY_25)
			{
				tileIds.add(getTileID(x, y));
			}
		}
		// Removing index 0 until empty drains refreshList; it runs while run() holds the monitor
		// and after the list swap, so the removed ids are treated as new.
		int idx = 0;
		while (idx < refreshList.size())
		{
			oldTileIdList.remove(refreshList.remove(idx));
		}
		return tileIds.toArray(new String[tileIds.size()]);
	}

	/**
	 * Base-36 digits, most significant first, built by repeated division; 0 or a negative input
	 * yields an empty string.
	 */
	private static String getRadix36(int coordinate)
	{
		String result = "";
		int div = 1;
		while (coordinate > 0)
		{
			div = coordinate % 36;
			coordinate = coordinate/36;
			result = radix36[div] + result;
		}
		return result;
	}
	
    /**
     * Tile id is the base-36 X of the tile corner followed by the base-36 Y. Example: x=600500,
     * y=200300 snap to 600000 and 200000, giving "cuyo" + "4abk" = "cuyo4abk".
     */
    public static String getTileID(double x, double y)
    {
		// get the top-left corner of the square for x
		if (x >= MAP_MIN_X_25)
		{
			x = (int)(x - (x-MAP_MIN_X_25)%MAPSIZE_METERX_25);
		}
		else
		{
			x = (int)(x-MAPSIZE_METERX_25+(MAP_MIN_X_25-x)%MAPSIZE_METERX_25);
		}
		// get the top-left corner of the square for y
		if (y >= MAP_MIN_Y_25)
		{
			y = (int)(y - (y-MAP_MIN_Y_25)%MAPSIZE_METERY_25);
		}
		else
		{
			y = (int)(y-MAPSIZE_METERY_25+(MAP_MIN_Y_25-y)%MAPSIZE_METERY_25);
		}
    	return getRadix36( (int) x) + getRadix36( (int) y);
    }

	/**
	 * Returns the quoted, comma-separated tile ids for a cache key's position, ready for an SQL IN
	 * list: one tile when the map folder starts with "22", a 2x2 block of 1000 m neighbours when
	 * it starts with "21", and an empty string otherwise.
	 */
	public static String getTileIds(CacheKey cacheKey, Map currentMap)
	{
		MapPosition mapPos = cacheKey.getPosition().transformTo(CoordinateSystem.LV03);
		long x = (long) (mapPos.getX());
		long y = (long) (mapPos.getY());
	
		StringBuilder sb = new StringBuilder();
		
		if (currentMap.getMapFolder().startsWith("22"))
		{
			sb.append("'");
			sb.append(getTileID(x, y));
			sb.append("'");
		}
		else if (currentMap.getMapFolder().startsWith("21"))
		{
			sb.append("'");
			sb.append(getTileID(x, y));
			sb.append("','");
			sb.append(getTileID(x + 1000, y));
			sb.append("','");
			sb.append(getTileID(x, y + 1000));
			sb.append("','");
			sb.append(getTileID(x + 1000, y + 1000));
			sb.append("'");
		}
		return sb.toString();
	}

	
	/**
	 * Registers this layer with the shape-layer system: supplies name, fixed id 2000, icon and
	 * menu entry, and creates SchweizMobilLayer instances bound to a panel.
	 */
	public static class MyRegistrator implements ShapeLayerRegistrator
	{
	    private String layerName;

	    public MyRegistrator(String layerName)
		{
	    	this.layerName = layerName;
		}
	    
		@Override
		public String getLayerName()
		{
			return layerName;
		}

		@Override
		public int getLayerId()
		{
			return 2000;
		}

		@Override
		public Class<? extends ShapeLayer> getShapeLayerClass()
		{
			return SchweizMobilLayer.class;
		}

		@Override
		public ShapeLayer createLayer(SimpleMapPanel panel)
		{
			return new SchweizMobilLayer(panel, this);
		}

		@Override
		public Drawable getLayerIcon()
		{
			return OutdoorAtlasApp.getMainActivity().getResources().getDrawable(R.drawable.schweizmobil);
		}
		
		@Override
		public void getMenu(SimpleMapPanel panel, SubMenu showMenu, int groupId)
		{
			// The menu item is checked while the layer is active, shown unchecked when the map
			// center lies inside the trail area, and hidden otherwise.
			MenuItem item = showMenu.add(groupId, getLayerId(), 0, getLayerName()).setCheckable(true);
			if (panel.getShapeController().hasShapeLayer(getLayerName()))
			{
				item.setChecked(true);
			}
			else if (SchweizMobilLayer.isInsideTrailArea(panel.getCenter()))
			{
				item.setChecked(false);
			}
			else
			{
				item.setVisible(false);
			}
			item.setIcon(getLayerIcon());
		}
	}
}

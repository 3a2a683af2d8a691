/*
 * Keeps the shapes drawn on a SimpleMapPanel in two lists: map shapes, kept sorted by layer, and
 * screen-oriented shapes. It also holds the shape layers and the one selected map shape, and
 * notifies registered listeners when the selection changes. drawBackBuffer updates the layers and
 * then draws the map shapes, drawing the selected shape last. drawScreenBuffer draws the screen
 * shapes and then lets the listeners paint. Hit-testing looks at screen shapes before map shapes,
 * and a selection by id can wait until a shape with that id is added. The remaining methods
 * create, extend, trim and delete persisted DbObjects through DbObjectFactory; most of them log a
 * DbObjectException and then return null or zero.
 */
package ch.corridor5.opm.view.shapes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.location.Location;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapConfigurator;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.shapelayers.ShapeLayer;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObject.Attribute;
import ch.corridor5.opm.tracker.DbObject.ObjectType;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShapeController {
	private List<OnSelectMapShapeListener> onSelectMapShapeList;
	private List<ShapeLayer> shapeLayerList;
	private List<ShapeBase> mapShapeList;
	private List<ShapeBase> screenShapeList;
	/**
	 * The single shape whose selected flag this controller set. setSelectedShape,
	 * silentlyRemoveMapShape, clearMapShapes and deselectMapShapes change the flag and this field
	 * together.
	 */
	private ShapeBase selectedMapShape = null;
	/**
	 * Id passed to setSelectedShapeId while no map shape had it. addMapShape selects the shape
	 * once one with this id arrives, and every call to setSelectedShape clears it.
	 */
	private String selectedGhostShape = null;

	private SimpleMapPanel panel = null;

	public ShapeController(SimpleMapPanel panel) {
		// Copy-on-write lists let drawing and hit-testing iterate a snapshot while shapes are
		// added or removed, and a listener (an action mode ending on a selection change) remove
		// itself, without ConcurrentModificationException.
		onSelectMapShapeList = new CopyOnWriteArrayList<OnSelectMapShapeListener>();
		shapeLayerList = new CopyOnWriteArrayList<ShapeLayer>();
		mapShapeList = new CopyOnWriteArrayList<ShapeBase>();
		screenShapeList = new CopyOnWriteArrayList<ShapeBase>();
		this.panel = panel;
	}

	/**
	 * Closes the layers first, then removes all map shapes including internal ones. If a shape was
	 * selected, that removal tells the listeners the selection is now null. Screen shapes are
	 * removed last.
	 */
	public void destroy() {
		for (ShapeLayer shapeLayer : shapeLayerList)
			shapeLayer.close();
		shapeLayerList.clear();
		clearMapShapes(true);
		clearScreenShapes();
	}

	// Selection for the shape controller

	// Adds a listener to the list. Null listeners are ignored.
	public void registerOnSelectMapShapeListener(OnSelectMapShapeListener listener) {
		if (listener != null)
			onSelectMapShapeList.add(listener);
	}

	// Removes a listener from the list.
	public void removeOnSelectMapShapeListener(OnSelectMapShapeListener listener) {
		onSelectMapShapeList.remove(listener);
	}

	// Sends an event to all listeners that the selected shape
	// has changed.
	private void triggerOnSelectMapShapeChanged(ShapeBase newShape) {
		// A null newShape means the selection was cleared.
		Log.d(this, "Shape selection changed: " + newShape);
		for (OnSelectMapShapeListener onMapShapeListener : onSelectMapShapeList) {
			onMapShapeListener.onSelectChanged(newShape);
		}
	}

	/**
	 * Calls onMapChanged with the panel on every map shape, then every screen shape, then every
	 * layer, and afterwards switches the factory's coordinate system.
	 */
	public void triggerOnMapChanged(MapConfigurator config) {
		for (ShapeBase shape : mapShapeList) {
			shape.onMapChanged(panel);
		}
		for (ShapeBase shape : screenShapeList) {
			shape.onMapChanged(panel);
		}
		for (ShapeLayer shapeLayer : shapeLayerList) {
			shapeLayer.onMapChanged(panel);
		}
		DbObjectFactory.getInstance().switchCoordinateSystem();
	}

	/**
	 * Linear scan that stops at the first layer whose name equals the given one.
	 */
	public boolean hasShapeLayer(String name) {
		for (ShapeLayer shapeLayer : shapeLayerList) {
			if (shapeLayer.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasShapeLayer(int id) {
		for (ShapeLayer shapeLayer : shapeLayerList) {
			if (shapeLayer.getId() == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * addShapeLayer rejects duplicate names, so at most one layer matches. The layer leaves the
	 * list before it is closed, so later draws no longer call update on it.
	 */
	public void removeShapeLayer(String name) {
		ShapeLayer removeLayer = null;
		for (ShapeLayer shapeLayer : shapeLayerList) {
			if (shapeLayer.getName().equals(name)) {
				removeLayer = shapeLayer;
				break;
			}
		}
		if (removeLayer != null) {
			shapeLayerList.remove(removeLayer);
			removeLayer.close();
			panel.invalidate();
		}
	}

	/**
	 * A layer whose name is already present is ignored without notice. A new layer triggers a
	 * redraw so it shows up.
	 */
	public void addShapeLayer(ShapeLayer shapeLayer) {
		if (!hasShapeLayer(shapeLayer.getName())) {
			shapeLayerList.add(shapeLayer);
			panel.invalidate();
		}
	}

	/**
	 * Returns the live list, not a copy, so changes made by a caller act on the controller's own
	 * layers.
	 */
	public List<ShapeLayer> getShapeLayers() {
		return shapeLayerList;
	}

	/**
	 * Matches the shape's layer id against each layer's id. Any exception, for example from a null
	 * shape, is swallowed and gives null.
	 */
	public ShapeLayer getShapeLayerForShape(ShapeBase shape) {
		try {
			for (ShapeLayer myShapeLayer : shapeLayerList) {
				if (myShapeLayer.getId() == shape.getLayerId()) {
					return myShapeLayer;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * If at least one screen shape contains the point, only screen shapes are returned. Otherwise
	 * the point is converted to a map position that accounts for rotation, and map shapes are
	 * tested from the end of the list to the start, that is from the highest layer down. A hit is
	 * inserted before the first collected shape with a lower layer. It is dropped if an earlier
	 * collected shape, met before any lower layer, has an equal attached object.
	 */
	public List<ShapeBase> getShapeUnderScreenPosition(Point point) {
		int iCounter;
		List<ShapeBase> bbl = new ArrayList<ShapeBase>();
		ShapeBase shape;
		for (iCounter = 0; iCounter < screenShapeList.size(); iCounter++) {
			shape = screenShapeList.get(iCounter);
			// Every entry of screenShapeList must be a ScreenOrientedShape. This cast relies on
			// it, and so do the casts in removeScreenShape, clearScreenShapes and
			// drawScreenBuffer.
			if (((ScreenOrientedShape) shape).isOverShape(panel, point)) {
				bbl.add(shape);
			}
		}
		if (bbl.size() > 0) {
			return bbl;
		} else {
			// Example: hits with layers [1,2,2,3] in list order are visited as 3,2,2,1, so the
			// result runs from the highest layer to the lowest.
			iCounter = mapShapeList.size();
			MapPosition mp = panel.getCoordinatesForScreenPointWithRotation(point);
			while (iCounter > 0) {
				// Exceptions are swallowed per shape, so one failing shape, or a list that shrank
				// between size and get, does not end the scan.
				try {
					shape = mapShapeList.get(--iCounter);
					if (shape.isOverShape(panel, mp)) {
						boolean addedAsSmallerBB = false;
						int iBba = 0;
						for (ShapeBase shapeTemp : bbl) {
							if (shape.getLayer() > shapeTemp.getLayer()) {
								bbl.add(iBba, shape);
								addedAsSmallerBB = true;
								break;
							} else if (shape.getAttachedObject() != null && shape.getAttachedObject().equals(shapeTemp.getAttachedObject())) {
								addedAsSmallerBB = true;
								break;
							}
							iBba++;
						}
						if (!addedAsSmallerBB)
							bbl.add(shape);
					}
				} catch (Exception e) {
				}
			}
		}
		return bbl;
	}

	/**
	 * Screen shapes are searched first, so a screen shape wins if a map shape has the same id. A
	 * null id gives null.
	 */
	public ShapeBase getShapeById(String id) {
		if (id == null) {
			return null;
		}
		for (ShapeBase shapeBase : screenShapeList) {
			if (id.equals(shapeBase.getId())) {
				return shapeBase;
			}
		}
		for (ShapeBase shapeBase : mapShapeList) {
			if (id.equals(shapeBase.getId())) {
				return shapeBase;
			}
		}
		return null;
	}

	public ShapeBase getSelectedMapShape() {
		return selectedMapShape;
	}

	/**
	 * A map shape's id is its DbObject id written in decimal, the same form that
	 * getDbObjectforShape parses back.
	 */
	public boolean setSelectedDbObject(DbObject dbObject) {
		return this.setSeletedDbObject(dbObject.getId());
	}

	public boolean setSeletedDbObject(Long dbObjectId) {
		return this.setSelectedShapeId(Long.toString(dbObjectId));
	}

	/**
	 * Nothing selected and null passed: returns false with no event. The same shape passed again:
	 * returns true with no event. Otherwise the old shape is unflagged, the new one flagged, and
	 * the listeners are told. The result says whether a shape is now selected. The pending ghost
	 * id is cleared in every case, including the early returns.
	 */
	public boolean setSelectedShape(ShapeBase newShape) {
		boolean shapeFound = false;
		selectedGhostShape = null;
		if (newShape == null && selectedMapShape == null) {
			return false;
		} else if (selectedMapShape != null && selectedMapShape.equals(newShape)) {
			return true;
		} else {
			if (selectedMapShape != null) {
				selectedMapShape.setSelected(false);
				selectedMapShape = null;
			}
			if (newShape != null) {
				selectedMapShape = (ShapeBase) newShape;
				selectedMapShape.setSelected(true);
				shapeFound = true;
			}
			triggerOnSelectMapShapeChanged(newShape);
		}
		return shapeFound;
	}

	/**
	 * Only map shapes are searched. When none matches, the current selection stays, the id is kept
	 * for addMapShape, and false is returned.
	 */
	public boolean setSelectedShapeId(String shapeId) {
		for (ShapeBase shapeBase : getMapShapeList()) {
			if (shapeBase.getId().equals(shapeId)) {
				return setSelectedShape(shapeBase);
			}
		}
		selectedGhostShape = shapeId;
		return false;
	}

	/**
	 * The shape's own selected flag decides the branch, so toggling a flagged shape clears the
	 * whole selection.
	 */
	public void toggleShapeSelection(ShapeBase shapeBase) {
		if (shapeBase.isSelected()) {
			this.setSelectedShape(null);
		} else {
			this.setSelectedShape(shapeBase);
		}
	}

	/**
	 * Clears the flag on every map shape, not only the recorded one. Listeners are told only if a
	 * shape had been recorded as selected.
	 */
	public void deselectMapShapes() {
		boolean selectWasDeleted = selectedMapShape != null;
		selectedMapShape = null;
		for (ShapeBase mapShape : mapShapeList) {
			mapShape.setSelected(false);
		}
		if (selectWasDeleted) {
			triggerOnSelectMapShapeChanged(null);
		}
	}

	/**
	 * Keeps mapShapeList grouped by layer: the new shape goes right before the first entry whose
	 * layer is higher than its own, else at the end.
	 */
	public void addMapShape(ShapeBase newShape) {
		if (newShape != null) {
			int iCounter = 0;
			boolean isPlaced = false;
			// Example: list layers [1,2,2,3] and a new layer-2 shape. The shape lands at index 3,
			// after the existing 2s, so shapes with equal layers keep the order in which they were
			// added. Setting isPlaced ends the loop.
			while (!isPlaced && iCounter < mapShapeList.size()) {
				if (mapShapeList.get(iCounter).getLayer() > newShape.getLayer()) {
					mapShapeList.add(iCounter, newShape);
					isPlaced = true;
				}
				iCounter++;
			}
			if (!isPlaced)
				mapShapeList.add(newShape);
			// A pending ghost selection completes here. The action mode is started on the UI
			// thread unless a sub panel is open, and any exception is swallowed.
			if (newShape.getId().equals(selectedGhostShape)) {
				try {
					this.setSelectedShape(newShape);
					// The Thread object is never started; it only serves as a Runnable whose run
					// calls the inner Runnable on the UI thread.
					OutdoorAtlasApp.getMainActivity().runOnUiThread(new Thread(new Runnable() {
						public void run() {
							if (OutdoorAtlasApp.getMainActivity().getSubPanel() == null) {
								panel.startActionMode();
							}
						}
					}));
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Live list, sorted by layer through addMapShape.
	 */
	public List<ShapeBase> getMapShapeList() {
		return mapShapeList;
	}

	/**
	 * Adds each non-internal shape in sorted position. Shapes already in the list are kept, so
	 * this merges rather than replaces.
	 */
	public void setMapShapeList(List<ShapeBase> newShapeList) {
		for (ShapeBase shapeBase : newShapeList) {
			if (shapeBase.isInternal() == false) {
				addMapShape(shapeBase);
			}
		}
	}

	/**
	 * Listeners are told only when the removed shape was the selected one.
	 */
	public void removeMapShape(ShapeBase shapeBase) {
		if (this.silentlyRemoveMapShape(shapeBase)) {
			triggerOnSelectMapShapeChanged(null);
		}
	}

	/**
	 * After a removal the next shape moves into the same index, so the index advances only past
	 * shapes that are kept.
	 */
	public void removeMapShapesStartingWith(String idPrefix) {
		int iCounter = 0;
		while (iCounter < mapShapeList.size()) {
			ShapeBase shape = mapShapeList.get(iCounter);
			if (shape.getId().startsWith(idPrefix)) {
				if (this.silentlyRemoveMapShape(shape)) {
					triggerOnSelectMapShapeChanged(null);
				}
			} else {
				iCounter++;
			}
		}
	}

	/**
	 * Every shape with this id is removed, and the index advances only past shapes that are kept.
	 */
	public void removeMapShape(String id) {
		int iCounter = 0;
		while (iCounter < mapShapeList.size()) {
			ShapeBase shape = mapShapeList.get(iCounter);
			if (shape.getId().equals(id)) {
				if (this.silentlyRemoveMapShape(shape)) {
					if (shape instanceof ShapeTrackLog) {
						((ShapeTrackLog) shape).setRecording(false);
					}
					triggerOnSelectMapShapeChanged(null);
					// silentlyRemoveMapShape detaches only shapes that were not selected, so the
					// selected one is detached here, after the listeners are told.
					shape.setAttachedObject(null);
				}
			} else {
				iCounter++;
			}
		}
	}

	/**
	 * Removes only the first screen shape with this id, after letting it remove itself from the
	 * panel. Returns that shape, or null when none matches.
	 */
	public ScreenOrientedShape removeScreenShape(String id) {
		int iCounter = 0;
		ScreenOrientedShape shape;
		ScreenOrientedShape foundShape = null;
		while (iCounter < screenShapeList.size()) {
			shape = (ScreenOrientedShape) screenShapeList.get(iCounter);
			if (shape.getId().equals(id)) {
				((ScreenOrientedShape) shape).removeShape(panel);
				foundShape = (ScreenOrientedShape) screenShapeList.remove(iCounter);
				break;
			}
			iCounter++;
		}
		return foundShape;
	}

	/**
	 * Stops recording first, even when the shape is not in the list. The method returns true only
	 * for a listed shape that was selected; it then clears the selection without an event and
	 * leaves notifying to the caller. In every other case the shape is removed from the panel and
	 * detached, and false is returned.
	 */
	protected boolean silentlyRemoveMapShape(ShapeBase shapeBase) {
		if (shapeBase instanceof ShapeTrackLog) {
			((ShapeTrackLog) shapeBase).setRecording(false);
		}
		if (mapShapeList.remove(shapeBase) && shapeBase.isSelected()) {
			shapeBase.setSelected(false);
			selectedMapShape = null;
			return true;
		} else {
			shapeBase.removeShape(panel);
			shapeBase.setAttachedObject(null);
		}
		return false;
	}

	/**
	 * Records an already flagged shape as the selection without notifying anyone. addMapShape may
	 * also have selected it through a pending ghost id.
	 */
	public void silentlyAddMapShape(ShapeBase shapeBase) {
		this.addMapShape(shapeBase);
		if (shapeBase.isSelected()) {
			selectedMapShape = (ShapeBase) shapeBase;
		}
	}

	/**
	 * With clearInternals false, internal shapes stay and the index moves past them. A removed
	 * shape that was selected is unflagged and the listeners are told before it leaves the panel.
	 */
	public void clearMapShapes(boolean clearInternals) {
		int iCounter = 0;
		while (iCounter < mapShapeList.size()) {
			ShapeBase shapeBase = mapShapeList.get(iCounter);
			if (shapeBase.isInternal() == false || clearInternals) {
				if (shapeBase instanceof ShapeTrackLog) {
					((ShapeTrackLog) shapeBase).setRecording(false);
				}
				if (shapeBase.isSelected()) {
					shapeBase.setSelected(false);
					selectedMapShape = null;
					triggerOnSelectMapShapeChanged(null);
					shapeBase.setAttachedObject(null);
				}
				shapeBase.removeShape(panel);
				mapShapeList.remove(shapeBase);
			} else {
				iCounter++;
			}
		}
	}

	/**
	 * No duplicate check and no redraw; the caller must pass a ScreenOrientedShape.
	 */
	public void addScreenShape(ShapeBase newShape) {
		screenShapeList.add(newShape);
	}

	public void clearScreenShapes() {
		for (ShapeBase shapeBase : screenShapeList) {
			((ScreenOrientedShape) shapeBase).removeShape(panel);
		}
		screenShapeList.clear();
	}

	/**
	 * Layers are updated with the panel center before any shape is drawn.
	 */
	public void drawBackBuffer(Canvas canvas) {
		for (ShapeLayer shapeLayer : shapeLayerList) {
			shapeLayer.update(panel.getCenter());
		}

		// Draw area is the panel's visible rectangle, from the top-left corner to the bottom-right
		// corner.
		MapArea drawArea = new MapArea(panel.getTopLeft(), panel.getBottomRight());
		ShapeBase selectedShape = getSelectedMapShape();
		for (ShapeBase shapeBase : mapShapeList) {
			// Compared by identity. The selected shape is skipped here and drawn after the loop,
			// so it appears above every other shape whatever its layer.
			if (shapeBase != selectedShape) {
				shapeBase.drawShapes(panel, canvas, drawArea);
			}
		}
		if (selectedShape != null) {
			selectedShape.drawShapes(panel, canvas, drawArea);
		}
	}

	public void drawScreenBuffer(Canvas canvas) {
		for (ShapeBase shapeBase : screenShapeList) {
			((ScreenOrientedShape) shapeBase).drawShapes(panel, canvas);
		}
		// Listeners draw after the screen shapes, so their output lies on top.
		for (OnSelectMapShapeListener onMapShapeListener : onSelectMapShapeList) {
			onMapShapeListener.onDraw(canvas);
		}
	}

	// Returns the selected track log or null if no track log is selected
	public ShapeBase getSelectedTrackLog() {
		ShapeBase track = null;
		ShapeBase selectedShape = getSelectedMapShape();
		if (selectedShape instanceof ShapeTrackLog) {
			track = selectedShape;
		}
		return track;
	}

	// Returns the selected route or null if no route is selected
	public ShapeBase getSelectedRoute() {
		ShapeBase route = null;
		ShapeBase selectedShape = getSelectedMapShape();
		if (selectedShape instanceof ShapeRoute) {
			route = selectedShape;
		}
		return route;
	}

	// Returns the selected route or track log or null if no route or track log is selected
	public ShapeTrack getSelectedRouteOrTrackLog() {
		ShapeTrack route = null;
		ShapeBase selectedShape = getSelectedMapShape();
		if (selectedShape instanceof ShapeTrack) {
			route = (ShapeTrack) selectedShape;
		}
		return (ShapeTrack)route;
	}

	// Returns the route or track that is followed or null if no route or track is followed
	public ShapeTrack getFollowTrack() {
		ShapeTrack od = null;
		for (ShapeBase shapeBase : this.getMapShapeList()) {
			if (!(shapeBase instanceof ShapeTrack)) {
				continue;
			}
			od = (ShapeTrack) shapeBase;
			if (od.isFollowing()) {
				return od;
			}
		}
		return null;
	}

	// Returns the track log that is being recorded or null if no track log is recording
	public ShapeTrackLog getRecordingTrackLog() {
		ShapeTrackLog od= null;
		for (ShapeBase shapeBase : this.getMapShapeList()) {
			if (!(shapeBase instanceof ShapeTrackLog)) {
				continue;
			}
			od = (ShapeTrackLog) shapeBase;
			if (od.isRecording()) {
				return od;
			}
		}
		return null;
	}

	// Returns the waypoint that is used as goto or null if no waypoint is goto
	public ShapeWaypoint getGotoWaypoint() {
		ShapeWaypoint od = null;
		for (ShapeBase shapeBase : this.getMapShapeList()) {
			if (!(shapeBase instanceof ShapeWaypoint)) {
				continue;
			}
			od = (ShapeWaypoint) shapeBase;
			if (od.isGotoThisWaypoint()) {
				return od;
			}
		}
		return null;
	}

	// Returns the selected waypoint or null if no waypoint is selected
	public ShapeWaypoint getSelectedWaypoint() {
		ShapeWaypoint waypoint = null;
		ShapeBase selectedShape = getSelectedMapShape();
		if (selectedShape instanceof ShapeWaypoint) {
			waypoint = (ShapeWaypoint) selectedShape;
		}
		return waypoint;
	}

	/**
	 * Counts database objects, not shapes in the list. On a failure the error is logged and 0 is
	 * returned; the other two counters work the same way.
	 */
	public int getRouteCount() {
		int result = 0;
		try {
			List<DbObject> dbObjects = DbObjectFactory.getInstance().getDbObjects(ObjectType.Route);
			result = dbObjects.size();
		} catch (DbObjectException e) {
			Log.e(this, "Could not get route count:", e);
		}
		return result;
	}

	public int getTrackLogCount() {
		int result = 0;
		try {
			List<DbObject> dbObjects = DbObjectFactory.getInstance().getDbObjects(ObjectType.TrackLog);
			result = dbObjects.size();
		} catch (DbObjectException e) {
			Log.e(this, "Could not get tracklog count:", e);
		}
		return result;
	}

	public int getWaypointCount() {
		int result = 0;
		try {
			List<DbObject> dbObjects = DbObjectFactory.getInstance().getDbObjects(ObjectType.Waypoint);
			result = dbObjects.size();
		} catch (DbObjectException e) {
			Log.e(this, "Could not get waypoint count:", e);
		}
		return result;
	}

	/**
	 * The waypoint is saved, but no shape is added to mapShapeList here. On a DbObjectException
	 * the result is null.
	 */
	public DbObject addWaypoint(MapPosition position, String name) {
		DbObject dbObject = null;
		try {
			dbObject = new DbObject(ObjectType.Waypoint);
			dbObject.addPoint(position);
			dbObject.setName(name);
			dbObject.setAttribute(Attribute.IconIsTranparentBG, true);
			dbObject.saveAll();
		} catch (DbObjectException e) {
			Log.e(this, "Could not add waypoint:", e);
			dbObject = null;
		}
		return dbObject;
	}

	/**
	 * Defaults are line size 3, red, style 0 and the configured opacity, the same as for addRoute.
	 * getPaintForPath reads these attributes back.
	 */
	public DbObject addTrackLog(String name, MapPosition mapPosition) {
		DbObject dbObject = null;
		try {
			dbObject = new DbObject(ObjectType.TrackLog);
			dbObject.setName(name);
			dbObject.setAttribute(Attribute.LineSize, 3);
			dbObject.setAttribute(Attribute.LineColor, Color.RED);
			dbObject.setAttribute(Attribute.LineStyle, 0);
			dbObject.setAttribute(Attribute.LineTransparency, Settings.shapeOpacity);
			dbObject.addPoint(mapPosition);
			dbObject.saveAll();
		} catch (DbObjectException e) {
			Log.e(this, "Could not add track:", e);
			dbObject = null;
		}
		return dbObject;
	}

	public DbObject addRoute(String name, MapPosition mapPosition) {
		DbObject dbObject = null;
		try {
			dbObject = new DbObject(ObjectType.Route);
			dbObject.setName(name);
			dbObject.setAttribute(Attribute.LineSize, 3);
			dbObject.setAttribute(Attribute.LineColor, Color.RED);
			dbObject.setAttribute(Attribute.LineStyle, 0);
			dbObject.setAttribute(Attribute.LineTransparency, Settings.shapeOpacity);
			dbObject.addPoint(mapPosition);
			dbObject.saveAll();
		} catch (DbObjectException e) {
			Log.e(this, "Could not create new route:", e);
			dbObject = null;
		}
		return dbObject;
	}

	public DbObject addPositionToTrack(MapPosition position, String trackId) {
		List<MapPosition> list = new ArrayList<MapPosition>();
		list.add(position);
		DbObject result = addPositionToTrack(list, trackId);
		return result;
	}

	/**
	 * trackId is parsed as a decimal DbObject id. A string that is not a number throws
	 * NumberFormatException to the caller, because only DbObjectException is caught.
	 */
	public DbObject addPositionToTrack(List<MapPosition> list, String trackId) {
		DbObject dbTrack = null;
		try {
			dbTrack = DbObjectFactory.getInstance().getDbObject(Long.parseLong(trackId));
			DbObject dbSegment = null;
			// The loop keeps going after a match, so the last Segment child is the one used.
			for (DbObject dbChild : dbTrack.getChildren()) {
				if (dbChild.getType() == ObjectType.Segment) {
					dbSegment = dbChild;
				}
			}

			// TrackLog: the points are appended to the segment's track log points, and a segment
			// is created if none exists. Route with no segment: each point is added to the track
			// and saved. Route with a segment: the points go to the segment. For any other type
			// nothing is added, but the track is still returned.
			switch (dbTrack.getType()) {
			case TrackLog:
				if (dbSegment == null) {
					dbSegment = createNewTrackLogSegment(dbTrack);
				}
				dbSegment.getTrackLogPoints().addAll(DbObject.convertPosition(list));
				break;
			case Route:
				if (dbSegment == null) {
					for (MapPosition position : list) {
						dbTrack.addPointAndSave(position, null);
					}
				} else {
					for (MapPosition position : list) {
						dbSegment.addPoint(position);
					}
				}
				break;
			}
		} catch (DbObjectException e) {
			Log.e(this, "Could not add position to track:", e);
			dbTrack = null;
		}
		return dbTrack;
	}

	public DbObject addLocationToTrack(Location location, String trackId) {
		List<Location> list = new ArrayList<Location>();
		list.add(location);
		return addLocationToTrack(list, trackId);
	}

	/**
	 * Locations go into track log points as they are, while route points are first converted with
	 * convertLocation.
	 */
	public DbObject addLocationToTrack(List<Location> list, String trackId) {
		DbObject dbTrack = null;
		try {
			dbTrack = DbObjectFactory.getInstance().getDbObject(Long.parseLong(trackId));
			DbObject dbSegment = null;
			for (DbObject dbChild : dbTrack.getChildren()) {
				if (dbChild.getType() == ObjectType.Segment) {
					dbSegment = dbChild;
				}
			}

			switch (dbTrack.getType()) {
			case TrackLog:
				if (dbSegment == null) {
					dbSegment = createNewTrackLogSegment(dbTrack);
				}
				dbSegment.getTrackLogPoints().addAll(list);
				break;
			case Route:
				if (dbSegment == null) {
					dbTrack.getPoints().addAll(DbObject.convertLocation(list));
				} else {
					dbSegment.getPoints().addAll(DbObject.convertLocation(list));
				}
				break;
			}
		} catch (DbObjectException e) {
			Log.e(this, "Could not add location to track:", e);
			dbTrack = null;
		}
		return dbTrack;
	}

	/**
	 * The segment is attached as a child and then saved. A DbObjectException reaches the caller.
	 */
	public DbObject createNewTrackLogSegment(DbObject dbTrackLog) throws DbObjectException {
		DbObject dbSegment;
		dbSegment = new DbObject(ObjectType.Segment);
		dbTrackLog.addChild(dbSegment);
		dbSegment.saveAll();
		return dbSegment;
	}

	public DbObject removeLastPointFromTrack(String trackId) {
		DbObject dbSegment = null;
		DbObject dbTrack = null;
		try {
			dbTrack = DbObjectFactory.getInstance().getDbObject(Long.parseLong(trackId));
			// drop trailing empty segments before removing the last point
			do {
				dbSegment = getLastSegmentOfTrack(dbTrack);
				if (dbSegment != null && dbSegment.getPoints().isEmpty()) {
					dbSegment.delete();
				}
			} while (dbSegment != null && dbSegment.getPoints().isEmpty());
			// A track log with no segment left loses nothing. A route with no segment loses a
			// point from its own point list.
			switch (dbTrack.getType()) {
			case TrackLog:
				if (dbSegment != null) {
					dbSegment.removeLatestPointAndSave();
				}
				break;
			case Route:
				if (dbSegment == null) {
					dbSegment = dbTrack;
				}
				dbSegment.removeLatestPointAndSave();
				break;
			}
		} catch (DbObjectException e) {
			Log.e(this, "Could not remove latest point from track:", e);
			dbTrack = null;
		}
		return dbTrack;
	}

	/**
	 * Returns the last Segment child in children order, or null when the track has none.
	 */
	public DbObject getLastSegmentOfTrack(DbObject dbTrack) throws DbObjectException {

		DbObject dbSegment = null;
		List<DbObject> children = dbTrack.getChildren();
		for (DbObject _dbSeg : children) {
			if (_dbSeg.getType() == ObjectType.Segment) {
				dbSegment = _dbSeg;
			}
		}
		return dbSegment;
	}

	public ShapeBase getShapeForDbObjectId(String id) {
		return getShapeById(id);
	}

	/**
	 * Parses the shape id as a decimal DbObject id. On a DbObjectException the failure is logged
	 * and null is returned.
	 */
	public DbObject getDbObjectforShape(ShapeBase shape) {
		DbObject object = null;
		try {
			object = DbObjectFactory.getInstance().getDbObject(Long.parseLong(shape.getId()));
		} catch (DbObjectException e) {
			Log.e(this, "Could not get dbObject for shape:", e);
		}
		return object;
	}

	/**
	 * Deletes only the database object; the shape stays in mapShapeList. postInvalidate also works
	 * when called off the UI thread.
	 */
	public void deleteShape(String id) {
		try {
			DbObject dbObject = DbObjectFactory.getInstance().getDbObject(Long.parseLong(id));
			dbObject.delete();
			panel.postInvalidate();
		} catch (DbObjectException e) {
			Log.e(this, "Deleting object failed:", e);
		}
	}

	/**
	 * Objects deleted before a failure stay deleted. The failure is shown as a toast and logged.
	 */
	public static void deleteWaypoints() {
		try {
			List<DbObject> objects = DbObjectFactory.getInstance().getDbObjects(ObjectType.Waypoint);
			for (DbObject object : objects) {
				object.delete();
			}
		} catch (DbObjectException e) {
			e.showToast(OutdoorAtlasApp.getContext(), OutdoorAtlasApp.getContext().getString(R.string.deletefaileddlg_title));
			Log.e(ShapeController.class, "Deleting waypoints failed:", e);
		}
	}

	public static void deleteTrackLogs() {
		try {
			List<DbObject> objects = DbObjectFactory.getInstance().getDbObjects(ObjectType.TrackLog);
			for (DbObject object : objects) {
				// Skips the track log that the tracking service client is currently recording.
				if (!OutdoorAtlasApp.getMainActivity().getTrackLogServiceClient().isRecordingThisTrackLog(object.getId())) {
					object.delete();
				}
			}
		} catch (DbObjectException e) {
			e.showToast(OutdoorAtlasApp.getContext(), OutdoorAtlasApp.getContext().getString(R.string.deletefaileddlg_title));
			Log.e(ShapeController.class, "Deleting tracklogs failed:", e);
		}
	}

	public static void deleteRoutes() {
		try {
			List<DbObject> objects = DbObjectFactory.getInstance().getDbObjects(ObjectType.Route);
			for (DbObject object : objects) {
				object.delete();
			}
		} catch (DbObjectException e) {
			e.showToast(OutdoorAtlasApp.getContext(), OutdoorAtlasApp.getContext().getString(R.string.deletefaileddlg_title));
			Log.e(ShapeController.class, "Deleting routes failed:", e);
		}
	}

	public static void deleteOverlays() {
		try {
			// Works on root objects only.
			List<DbObject> objects = DbObjectFactory.getInstance().getRootDbObjects();
			for (DbObject object : objects) {
				// delete everything except routes, track logs, waypoints and favorites
				if (object.getType() != ObjectType.Route && object.getType() != ObjectType.TrackLog && object.getType() != ObjectType.Waypoint && object.getType() != ObjectType.Favorite) {
					object.delete();
				}
			}
		} catch (DbObjectException e) {
			e.showToast(OutdoorAtlasApp.getContext(), OutdoorAtlasApp.getContext().getString(R.string.deletefaileddlg_title));
			Log.e(ShapeController.class, "Deleting overlays failed:", e);
		}
	}

	public static void deleteAll() {
		try {
			List<DbObject> objects = DbObjectFactory.getInstance().getRootDbObjects();
			for (DbObject object : objects) {
				object.delete();
			}
		} catch (DbObjectException e) {
			e.showToast(OutdoorAtlasApp.getContext(), OutdoorAtlasApp.getContext().getString(R.string.deletefaileddlg_title));
			Log.e(ShapeController.class, "Delete all failed:", e);
		}
	}

	public static Paint getPaintForPath(DbObject dbPath) {

		// Attribute values are parsed from strings, and each missing one falls back to the given
		// default.
		int lineStyle = Integer.parseInt(dbPath.getAttributeValue(Attribute.LineStyle, Integer.valueOf(0)));
		int lineColor = Integer.parseInt(dbPath.getAttributeValue(Attribute.LineColor, Integer.valueOf(Color.RED)));
		// Line width is the stored size scaled by the map's DPI correction.
		float lineSize = Float.parseFloat(dbPath.getAttributeValue(Attribute.LineSize, Float.valueOf(Settings.defaultPathSize))) * Settings.mapDpiCorrection;
		int lineOpacity = Integer.parseInt(dbPath.getAttributeValue(Attribute.LineTransparency, Integer.valueOf(Settings.shapeOpacity)));
		boolean lineWithArrows = Boolean.parseBoolean(dbPath.getAttributeValue(Attribute.LineHasArrow, Boolean.valueOf(false)));

		Paint lineStylePaint = new Paint();
		// keep the RGB part of the color and put the opacity into the alpha channel
		int finalLineColor = (0xFFFFFF & lineColor | lineOpacity << 24);
		// Example: red 0xFFFF0000 with opacity 128 gives 0x00FF0000 | 0x80000000 = 0x80FF0000.
		// Opacity must stay within 0 to 255, because higher bits shift out of the int.
		lineStylePaint.setColor(finalLineColor);
		// A style that yields a path effect is drawn as a stroke; a style without one uses FILL.
		PathEffect pathEffect = ShapeStroked.getStrokeStyle(lineStyle);
		if (pathEffect != null) {
	        lineStylePaint.setPathEffect(pathEffect);
			lineStylePaint.setStyle(Paint.Style.STROKE);
		} else {
			lineStylePaint.setStyle(Paint.Style.FILL);
		}
		lineStylePaint.setAntiAlias(true);
		lineStylePaint.setStrokeWidth(lineSize);

		return lineStylePaint;
	}
}

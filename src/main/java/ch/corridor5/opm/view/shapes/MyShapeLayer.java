package ch.corridor5.opm.view.shapes;

import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.shapelayers.ShapeLayer;
import ch.corridor5.opm.shapelayers.ShapeLayerRegistrator;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectChangeListener;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Layer for handling db objects as shapes and display them in the map panel. The layer does not
 * display those objects direct, but creates for each db object having a shape description and intersecting with
 * the current view a shape object, which will be displayed.
 * If the db objects are changed or deleted, the layer will delete or recreate the shape.
 */
public class MyShapeLayer implements ShapeLayer, Runnable, DbObjectChangeListener {
    /**
     * Holds one shape per db object id that this layer added; entries are removed when their
     * object leaves the refresh result or is deleted.
     */
    private ShapeLayerRegistrator registrator = null;
    private SimpleMapPanel panel = null;
    private Thread thread = null;
    private boolean isRunning = false;
    private volatile boolean terminateSignal = false;
    private boolean updatePending = false;
    private MapPosition currentCenter = null;
    private HashMap<Long, ShapeBase> shapeMap = new HashMap<Long, ShapeBase>();

    public MyShapeLayer(SimpleMapPanel panel, ShapeLayerRegistrator myRegistrator) {
        registrator = myRegistrator;
        this.panel = panel;
        DbObjectFactory.getInstance().registerListener(this);
    }

    /**
     * In reaction of the changed view, this method will refresh the layer shapes
     */
    public void update(MapPosition newCenter) {
        // The first call only starts the worker, whose run() refreshes at once, so newCenter is
        // not stored here. Later calls wake the worker when the center changed; a call made
        // during a refresh marks another refresh to follow it.
        if (thread == null) {
            // start thread
            thread = new Thread(this, "MyShapeLayer Thread");
            thread.start();
        } else {
            synchronized (this) {
                if (!newCenter.equals(currentCenter)) {
                    // Stored before waking the worker so a repeated call with the same center does not
                    // trigger another refresh.
                    currentCenter = new MapPosition(newCenter);
                    updatePending = true;
                    // notify must be called while holding the monitor the worker waits on, otherwise it
                    // throws IllegalMonitorStateException.
                    this.notify();
                }
            }
        }
    }

    /**
     * Forces a redraw of all shapes in the layer.
     */
    public void forceRedraw() {
        // A null center makes the equals check in update fail, so the worker is woken even if the
        // view has not moved.
        currentCenter = null;
        update(panel.getCenter());
    }

    /**
     * Forces a redraw of all shapes of the layer with the given panel.
     */
    public static void forceRedraw(SimpleMapPanel panel) {
        if (panel == null) return;
        for (ShapeLayer shapeLayer : panel.getShapeController().getShapeLayers()) {
            // Shapes built by this layer get the same layer id 2300 in createShapeFor. The cast
            // assumes the layer with this id is a MyShapeLayer.
            if (shapeLayer.getId() == 2300) {
                ((MyShapeLayer) shapeLayer).forceRedraw();
                break;
            }
        }
        // Invalidates even when no matching layer was found.
        panel.postInvalidate();
    }

    @Override
    public void close() {
        // Must be set before notify so the woken worker leaves its loop instead of waiting again.
        terminateSignal = true;
        DbObjectFactory.getInstance().unregisterListener(this);
        if (thread != null) {
            synchronized (this) {
                this.notify();
            }
            while (thread.getState() != Thread.State.TERMINATED) Thread.yield();
            clearShapes();
        }
        // After close the panel is null, so close must be the last call on this layer.
        panel = null;
        thread = null;
    }

    @Override
    public void clearShapes() {
        // Removes shapes from the panel only; shapeMap keeps its entries.
        synchronized (shapeMap) {
            for (ShapeBase shape : shapeMap.values()) {
                panel.getShapeController().removeMapShape(shape);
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
        // A null center lets the next update call refresh even at the same position.
        clearShapes();
        synchronized (shapeMap) {
            shapeMap.clear();
        }
        currentCenter = null;  // force a redraw
    }

    @Override
    public void run() {
        do {
            try {
                // True while a refresh is in progress.
                isRunning = true;
                // get square for drawing area, each marker with position within square and visibility=true will be
                // created as mapshape and added to the map
                MapPosition newTopLeft = panel.getTopLeft().transformTo(MapPosition.CoordinateSystem.EPSG);
                MapPosition newBottomRight = panel.getBottomRight().transformTo(MapPosition.CoordinateSystem.EPSG);
                List<DbObject> myDbObjectList = DbObjectFactory.getInstance().getRootDbObjects(new MapArea(newTopLeft, newBottomRight));
                // ensure the selected db object is included in the list
                ShapeBase selectedShape = panel.getShapeController().getSelectedMapShape();
                // The selected shape is kept even if its object lies outside the view, so
                // refreshShapes does not remove it. contains relies on DbObject equality.
                if (selectedShape != null && selectedShape.getAttachedObject() != null && selectedShape.getAttachedObject() instanceof DbObject) {
                    DbObject selectedObject = (DbObject) selectedShape.getAttachedObject();
                    if (!myDbObjectList.contains(selectedObject)) {
                        myDbObjectList.add(selectedObject);
                    }
                }
                // refresh/add/remove shapes with given db objects
                synchronized (shapeMap) {
                    refreshShapes(myDbObjectList);
                }
            } catch (Exception ex) {
                Log.e(this, "Exception during shape refresh.", ex);
            }
            try {
                isRunning = false;
                // Once close has set terminateSignal the wait is skipped and the loop ends.
                synchronized (this) {
                    while (!terminateSignal && !updatePending) {
                        this.wait();
                    }
                    updatePending = false;
                }
            } catch (Exception ex) {
                Log.e(getClass().getName(), "Threading exception: ", ex);
            }
        }
        while (!terminateSignal);
    }

    /**
     * Add/remove new shapes corresponding to the given db objects to the panel
     *
     * @param dbObjectList The db objects that should be shown in the panel
     */
    private void refreshShapes(List<DbObject> dbObjectList) {
        // Starts with every known id; ids whose shape is still on the panel or is created in this
        // pass are taken out below, and the rest are removed at the end.
        List<Long> removalList = new ArrayList<Long>(shapeMap.keySet());
        for (DbObject dbObject : dbObjectList) {
            // parseBoolean is true only for "true" in any case; null or any other value hides the
            // object.
            if (Boolean.parseBoolean(dbObject.getAttributeValue(DbObject.Attribute.IsVisible, true))) {
                // add new shape if it does not exist
                try {
                    // Shapes are keyed on the panel by the db id as a string, the same key
                    // removeMapShape uses.
                    ShapeBase shape = panel.getShapeController().getShapeById(Long.toString(dbObject.getId()));
                    if (shape == null) {
                        shape = createShapeFor(dbObject);
                        if (shape != null) {
                            panel.getShapeController().silentlyAddMapShape(shape);
                            shapeMap.put(dbObject.getId(), shape);
                            removalList.remove(Long.valueOf(dbObject.getId()));
                        }
                    } else {
                        // shape exists, remove it from removal list
                        removalList.remove(Long.valueOf(dbObject.getId()));
                    }
                } catch (DbObjectException ex) {
                    Log.e(this, "Could not create shape from db object", ex);
                }
            }
        }
        // remove shapes that should not be in panel anymore
        for (Long dbObjectId : removalList) {
            panel.getShapeController().removeMapShape(dbObjectId.toString());
            shapeMap.remove(dbObjectId);
        }
        // One invalidate after all adds and removals.
        panel.postInvalidate();
    }

    /**
     * Creates a shape object fitting to the given db object's type
     *
     * @param dbObject The db object to create the shape for
     * @return The shape created or null if the db object does not really describe a shape
     * @throws DbObjectException If the shape could not be created from the db object
     */
    private ShapeBase createShapeFor(DbObject dbObject) throws DbObjectException {
        try {
            ShapeBase newShape = null;
            // Types not listed leave newShape null, meaning no shape; callers skip null.
            switch (dbObject.getType()) {
                case TrackLog:
                    newShape = new ShapeTrackLog(dbObject);
                    break;
                case Route:
                    newShape = new ShapeRoute(dbObject);
                    break;
                case Waypoint:
                    newShape = new ShapeWaypoint(dbObject);
                    break;
                case Triangle:
                    newShape = new ShapeTriangle(dbObject);
                    break;
                case Rectangle:
                    newShape = new ShapeRectangle(dbObject);
                    break;
                case Polygon:
                    newShape = new ShapePolygon(dbObject);
                    break;
                case Ellipse:
                    newShape = new ShapeEllipse(dbObject);
                    break;
                case Text:
                    newShape = new ShapeText(dbObject);
                    break;
                case Icon:
                    newShape = new ShapeIcon(dbObject);
                    break;
            }
            if (newShape != null) {
                newShape.setLayerId(2300);
            }
            return newShape;
        } catch (DbObjectException ex) {
            // DbObjectException is rethrown for the caller to log; any other failure is logged
            // here and treated as no shape.
            throw ex;
        } catch (Exception ex) {
            Log.e(this, "Could not instantiate shape from dbObject:" + dbObject.toString(), ex);
            return null;
        }
    }

    @Override
    public void OnChange(DbObject changedDbObject) {
        MapPosition topLeft = new MapPosition(panel.getTopLeft());
        MapPosition bottomRight = new MapPosition(panel.getBottomRight());
        // Only visible shape-type objects whose bounding box meets the current view are rebuilt;
        // other changes leave the panel as it is.
        if (changedDbObject != null && DbObject.ObjectType.isShape(changedDbObject.getType()) &&
                Boolean.parseBoolean(changedDbObject.getAttributeValue(DbObject.Attribute.IsVisible, true)) &&
                changedDbObject.getBoundingBox() != null && changedDbObject.getBoundingBox().intersects(new MapArea(topLeft, bottomRight))) {
            boolean isSelected = false;
            try {
                ShapeBase oldShape = panel.getShapeController().getShapeById(Long.toString(changedDbObject.getId()));
                // remove old shape first
                if (oldShape != null) {
                    // Carries the selection over so replacing the shape does not deselect it.
                    isSelected = oldShape.isSelected();
                    // The old shape goes before the new one is built; if creation yields null or
                    // throws, the object has no shape until the next refresh adds it.
                    panel.getShapeController().silentlyRemoveMapShape(oldShape);
                }
                // add new shape to panel, if db description is ok
                ShapeBase shape = createShapeFor(changedDbObject);
                if (shape != null) {
                    shape.setSelected(isSelected);
                    panel.getShapeController().silentlyAddMapShape(shape);
                    synchronized (shapeMap) {
                        shapeMap.put(changedDbObject.getId(), shape);
                    }
                    panel.postInvalidate();
                }
                Log.d(this, "OnChange for dbObject id=" + changedDbObject.getId());
            } catch (DbObjectException ex) {
                Log.w(this, "Could not update shape:", ex);
            }
        }
    }

    @Override
    public void OnDelete(DbObject deletedDbObject) {
        // Only acts if the panel holds a shape for this id.
        ShapeBase shape = panel.getShapeController().getShapeById(Long.toString(deletedDbObject.getId()));
        if (shape != null) {
            panel.getShapeController().removeMapShape(shape);
            synchronized (shapeMap) {
                shapeMap.remove(deletedDbObject.getId());
            }
            panel.postInvalidate();
            Log.d(this, "OnDelete for dbObject id=" + deletedDbObject.getId());
        }
    }

    @Override
    public void OnCreate(DbObject createdDbObject) {
        MapPosition topLeft = new MapPosition(panel.getTopLeft());
        MapPosition bottomRight = new MapPosition(panel.getBottomRight());
        // No type check here; createShapeFor returns null for types that are not shapes.
        if (Boolean.parseBoolean(createdDbObject.getAttributeValue(DbObject.Attribute.IsVisible, true)) &&
                createdDbObject.getBoundingBox() != null && createdDbObject.getBoundingBox().intersects(new MapArea(topLeft, bottomRight))) {
            try {
                ShapeBase shape = createShapeFor(createdDbObject);
                if (shape != null) {
                    panel.getShapeController().silentlyAddMapShape(shape);
                    synchronized (shapeMap) {
                        shapeMap.put(createdDbObject.getId(), shape);
                    }
                    panel.postInvalidate();
                }
                Log.d(this, "OnCreate for dbObject id=" + createdDbObject.getId());
            } catch (DbObjectException ex) {
                Log.w(this, "Could not create new shape:", ex);
            }
        }
    }

    @Override
    public void OnPostCreation(DbObject createdDbObject) {
        // nothing to do here
    }

    @Override
    public void OnPostChange(DbObject createdDbObject) {
        // nothing to do here
    }
}

/*
 * Slides a panel up over the map where the user picks one visible waypoint, then starts the goto
 * waypoint service with it. The constructor inflates the layout, registers for DbObjectFactory
 * change events and map shape selection, fills the waypoint spinner, hides the action bar and
 * closes the drawer. Picking a waypoint centers the map on its first point, selects its shape and
 * shows distance and bearing from the current GPS position; selecting a waypoint shape on the map
 * selects its spinner row. Create, change and delete events rebuild the rows from waypointList,
 * and close() undoes the registrations.
 */
package ch.corridor5.opm.view.subpanels;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectChangeListener;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.view.shapes.OnSelectMapShapeListener;
import ch.corridor5.opm.view.shapes.ShapeBase;
import ch.corridor5.opm.view.shapes.ShapeWaypoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets user select a single waypoint to go to. On demand it starts the
 * GotoWaypoint service. Usually this panel is shown on top of the MapPanel.
 * <p/>
 * 
 */
public class GotoPanel implements View.OnClickListener, AdapterView.OnItemSelectedListener, OnSelectMapShapeListener,
        DbObjectChangeListener, SubPanel {
    /**
     * Pixel distance the panel slides in both the show and the hide animation.
     */
    public static final int VERTICAL_MOVE = 500;
    /**
     * Keys of each spinner row map: the name shown, the object id as a string (matched against map
     * shape ids), and the waypoint DbObject itself.
     */
    public final static String ITEM_VISIBLETEXT = "text";
    public final static String ITEM_OBJECTID = "id";
    public final static String ITEM_DBOBJECT = "dbobject";
    private Button gotoButton = null;
    private Button cancelButton = null;
    private Spinner waypointSpinner = null;
    private TextView waypointInfo = null;
    private View panel = null;
    private ViewGroup viewGroup = null;
    private MapPanelController panelController = null;
    /**
     * Every waypoint object known to the panel, hidden ones included; loaded once from
     * DbObjectFactory on first use, then kept current by OnCreate and OnDelete.
     */
    private List<DbObject> waypointList = null;
    /**
     * Action bar state from before the panel hid it, used by close() to decide whether to show the
     * bar again.
     */
    private boolean wasActionBarVisible = false;
    /**
     * Backing list of the spinner's SimpleAdapter, cleared and refilled in place by
     * createWaypointList.
     */
    private List<Map<String, Object>> waypointMapList = new ArrayList<Map<String, Object>>();

    /**
     * Ctor
     * 
     * @param vg
     */
    public GotoPanel(ViewGroup vg, MapPanelController controller) {
        viewGroup = vg;
        panelController = controller;
        // The layout is inflated into viewGroup, so view lookups below go through viewGroup.
        View.inflate(viewGroup.getContext(), R.layout.gotopanel, viewGroup);
        panel = viewGroup.findViewById(R.id.gotopanel);
        DbObjectFactory.getInstance().registerListener(this);

        waypointInfo = (TextView) viewGroup.findViewById(R.id.waypointinfo);
        // The go button is found under the followbutton id in this layout.
        gotoButton = (Button) viewGroup.findViewById(R.id.followbutton);
        gotoButton.setOnClickListener(this);
        // Stays disabled until onItemSelected finds a selected waypoint with at least one point.
        gotoButton.setEnabled(false);
        cancelButton = (Button) viewGroup.findViewById(R.id.cancelbutton);
        cancelButton.setOnClickListener(this);
        waypointSpinner = (Spinner) viewGroup.findViewById(R.id.waypointlist);
        waypointSpinner.setOnItemSelectedListener(this);

        // The adapter must exist before createWaypointList casts getAdapter() and notifies it.
        setupWaypointSpinner();
        createWaypointList();

        panelController.getPanel().getShapeController().registerOnSelectMapShapeListener(this);

        panel.startAnimation(createShowAnimation());
        // Read before hiding, otherwise close() would always see the bar as hidden.
        wasActionBarVisible = OutdoorAtlasApp.getMainActivity().getSupportActionBar().isShowing();
        OutdoorAtlasApp.getMainActivity().getSupportActionBar().hide();
        OutdoorAtlasApp.getMainActivity().getDrawer().close();
    }

    private void setupWaypointSpinner() {
        SimpleAdapter adapter;
        // Only ITEM_VISIBLETEXT is bound, as the to-array holds a single view id.
        adapter = new SimpleAdapter(panel.getContext(), waypointMapList, android.R.layout.simple_spinner_item,
                new String[] { ITEM_VISIBLETEXT, ITEM_OBJECTID }, new int[] { android.R.id.text1 });
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        waypointSpinner.setAdapter(adapter);
    }

    /**
     * Rebuilds waypointMapList from waypointList with only waypoints whose IsVisible attribute
     * parses as true, sorted by name, and reselects the waypoint that was selected before if it is
     * still listed. A DbObjectException is logged and ends the rebuild where it happened.
     */
    private void createWaypointList() {
        try {
            if (waypointList == null) {
                waypointList = DbObjectFactory.getInstance().getDbObjects(DbObject.ObjectType.Waypoint);
            }
            List<String> waypointNameList = new ArrayList<String>(waypointList.size());
            List<DbObject> visibleWaypointList = new ArrayList<DbObject>(waypointList.size());
            for (DbObject waypointDbObject : waypointList) {
                if (Boolean.parseBoolean(waypointDbObject.getAttributeValue(DbObject.Attribute.IsVisible, true))) {
                    waypointNameList.add(waypointDbObject.getName());
                    visibleWaypointList.add(waypointDbObject);
                }
            }
            // Names are sorted and paired back below; with waypoints B(id 7), A(id 3), A(id 9) the
            // rows become A(3), A(9), B(7), since each matched object is removed before the next
            // equal name is looked up.
            Collections.sort(waypointNameList);
            // Read before the rows are cleared, because it looks at the row map the spinner
            // currently holds.
            DbObject selectedWaypoint = getSelectedWaypointInSpinner();
            int selectedIdx = -1;
            waypointMapList.clear();
            // Each sorted name is mapped back to a waypoint by name; the first visible waypoint with
            // that name that has no row yet supplies the row.
            for (String waypointName : waypointNameList) {
                for (DbObject waypointDbObject : visibleWaypointList) {
                    if (waypointName.equals(waypointDbObject.getName())) {
                        Map<String, Object> routeMap = new HashMap<String, Object>();
                        routeMap.put(ITEM_VISIBLETEXT, waypointName);
                        routeMap.put(ITEM_OBJECTID, Long.toString(waypointDbObject.getId()));
                        routeMap.put(ITEM_DBOBJECT, waypointDbObject);

                        // Identity check: the selection is restored only for the same DbObject
                        // instance.
                        if (waypointDbObject == selectedWaypoint) {
                            selectedIdx = waypointMapList.size();
                        }
                        waypointMapList.add(routeMap);
                        // The break right after the removal ends the iteration over
                        // visibleWaypointList.
                        visibleWaypointList.remove(waypointDbObject);
                        break;
                    }
                }
            }
            ((SimpleAdapter) waypointSpinner.getAdapter()).notifyDataSetChanged();
            // With no match the spinner is not told a new position.
            if (selectedIdx >= 0) {
                waypointSpinner.setSelection(selectedIdx);
            }
        } catch (DbObjectException e) {
            Log.e(this, "Could not read route names.", e);
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons close the panel first; the selection is still readable because
        // getSelectedWaypointInSpinner uses only the spinner and waypointList.
        close();
        if (v == gotoButton) {
            DbObject selectedWaypoint = getSelectedWaypointInSpinner();
            if (selectedWaypoint != null) {
                // Unlike routes, a waypoint is started without a direction flag.
                OutdoorAtlasApp.getMainActivity().getGotoWaypointServiceClient()
                        .start(OutdoorAtlasApp.getMainActivity(), selectedWaypoint);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Arguments are ignored and the selection is read from the spinner, so OnDelete can call
        // this with nulls.
        DbObject selectedWaypoint = getSelectedWaypointInSpinner();
        try {
            // A waypoint without points is treated like no selection: empty info and a disabled go
            // button.
            if (selectedWaypoint != null && selectedWaypoint.getPoints().size() > 0) {
                panelController.moveMapTo(selectedWaypoint.getPoints().get(0));
                waypointInfo.setText(getInfoText(selectedWaypoint));
                gotoButton.setEnabled(true);
                // Marks the waypoint's shape as selected; if onSelectChanged follows, its id check
                // finds the spinner already on this waypoint.
                panelController.getPanel().getShapeController()
                        .setSelectedShapeId(Long.toString(selectedWaypoint.getId()));
            } else {
                waypointInfo.setText("");
                gotoButton.setEnabled(false);
            }
        } catch (DbObjectException e) {
            Log.e(this, "Could not determine selected waypoint.", e);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Only the text is cleared; the go button keeps its state.
        waypointInfo.setText("");
    }

    @Override
    public View getView() {
        return panel;
    }

    /**
     * Unregisters from the shape controller and DbObjectFactory, restores the action bar if it was
     * showing, plays the hide animation and has the main activity remove the sub panel.
     * panelController is null afterwards, so handlers that use it cannot run again.
     */
    public void close() {
        panelController.getPanel().getShapeController().removeOnSelectMapShapeListener(this);
        DbObjectFactory.getInstance().unregisterListener(this);
        if (wasActionBarVisible) {
            OutdoorAtlasApp.getMainActivity().getSupportActionBar().show();
        }
        panel.startAnimation(createHideAnimation());
        OutdoorAtlasApp.getMainActivity().removeSubPanel();
        panelController = null;
    }

    /**
     * Builds the distance and bearing text from the current GPS position to the waypoint's first
     * point; callers must pass a waypoint with at least one point.
     */
    private String getInfoText(DbObject waypointDbObject) throws DbObjectException {
        String txt = "";

        // Without a current GPS position the text stays empty.
        if (panelController.getCurrentGPSPosition() != null) {
            // The distance is divided by 1000 before formatting; a distance of 1234 becomes 1.234,
            // which goes through HelperFunctions.getDistance and is printed with two decimals.
            double distance = MapPosition.distance(waypointDbObject.getPoints().get(0),
                    panelController.getCurrentGPSPosition()) / 1000.0;
            // Bearing is taken from the GPS position to the waypoint, passed through
            // HelperFunctions.getBearing, printed with no decimals, and also turned into heading
            // text.
            double bearing = HelperFunctions.getBearing(MapPosition.bearing(panelController.getCurrentGPSPosition(),
                    waypointDbObject.getPoints().get(0)));
            String label1 = viewGroup.getContext().getString(R.string.gp_distancelabel);
            String label3 = viewGroup.getContext().getString(R.string.ip_positioninfo7);
            String direction = HelperFunctions.getHeadingAsString((float) bearing);
            txt = String.format("%s: %1.2f %s, %s: %1.0f%s (%s)", label1,
                    HelperFunctions.getDistance(distance), HelperFunctions.getDistanceUnit(), label3, bearing,
                    HelperFunctions.getBearingUnit(), direction);
        }
        return txt;
    }

    /**
     * Returns the selected row's waypoint only while waypointList still contains it, so a row from
     * a deleted waypoint yields null.
     */
    private DbObject getSelectedWaypointInSpinner() {
        @SuppressWarnings("unchecked")
        Map<String, Object> selectedWaypointMap = (Map<String, Object>) waypointSpinner.getSelectedItem();
        if (selectedWaypointMap != null) {
            DbObject object = (DbObject) selectedWaypointMap.get(ITEM_DBOBJECT);
            if (waypointList.contains(object)) {
                return object;
            }
        }
        return null;
    }

    /**
     * Moves the panel from VERTICAL_MOVE pixels below its place up to its place in 300 ms;
     * fillAfter keeps the end position.
     */
    private AnimationSet createShowAnimation() {
        AnimationSet rootSet = new AnimationSet(true);
        rootSet.setInterpolator(new LinearInterpolator());
        rootSet.setRepeatMode(Animation.RESTART);

        TranslateAnimation trans1 = new TranslateAnimation(0, 0, VERTICAL_MOVE, 0);
        trans1.setStartOffset(0);
        trans1.setDuration(300);
        trans1.setFillAfter(true);

        rootSet.addAnimation(trans1);
        return rootSet;
    }

    /**
     * The panel slides VERTICAL_MOVE pixels down in 300 ms and stays there.
     */
    private AnimationSet createHideAnimation() {
        AnimationSet rootSet = new AnimationSet(true);
        rootSet.setInterpolator(new LinearInterpolator());
        rootSet.setRepeatMode(Animation.RESTART);

        TranslateAnimation trans1 = new TranslateAnimation(0, 0, 0, VERTICAL_MOVE);
        trans1.setStartOffset(0);
        trans1.setDuration(300);
        trans1.setFillAfter(true);

        rootSet.addAnimation(trans1);
        return rootSet;
    }

    @Override
    public void onDraw(Canvas screenCanvas) {
    }

    @Override
    public void onSelectChanged(ShapeBase selectedShape) {
        // Only waypoint shapes are handled; a null selection or another shape type leaves the
        // spinner as it is.
        if (selectedShape != null && selectedShape instanceof ShapeWaypoint) {
            // check if selected waypoint item in spiner is not same selected
            // shape
            DbObject dbObject = getSelectedWaypointInSpinner();
            // Shape ids and ITEM_OBJECTID both use the Long.toString form, so they compare
            // directly.
            if (dbObject == null || !Long.toString(dbObject.getId()).equals(selectedShape.getId())) {
                // selected shape has changed => find shape in spinner list and
                // select it
                int idx = 0;
                // A shape with no spinner row, such as a hidden waypoint, selects nothing.
                for (Map<String, Object> routeMap : waypointMapList) {
                    if (selectedShape.getId().equals(routeMap.get(ITEM_OBJECTID))) {
                        waypointSpinner.setSelection(idx);
                        break;
                    }
                    idx++;
                }
            }
        }
    }

    @Override
    public void OnChange(DbObject changedDbObject) {
        // Any change to any object rebuilds the rows, picking up renames and visibility changes.
        createWaypointList();
    }

    @Override
    public void OnDelete(DbObject deletedDbObject) {
        // Compared by identity before removal; once removed, the selection reads as null, so
        // onItemSelected clears the info and disables the go button.
        if (getSelectedWaypointInSpinner() == deletedDbObject) {
            waypointList.remove(deletedDbObject);
            // update waypoint info
            onItemSelected(null, null, 0, 0);
        } else {
            waypointList.remove(deletedDbObject);
        }
        createWaypointList();
    }

    @Override
    public void OnCreate(DbObject createdDbObject) {
        // FIXME: add checks for at least one point in waypoint
        if (createdDbObject.getType() == DbObject.ObjectType.Waypoint) {
            // Objects of other types are ignored; waypointList was loaded by the constructor's
            // createWaypointList call.
            waypointList.add(createdDbObject);
            createWaypointList();
        }
    }

    @Override
    public void OnPostCreation(DbObject createdDbObject) {
    }

    @Override
    public void OnPostChange(DbObject createdDbObject) {
    }
}

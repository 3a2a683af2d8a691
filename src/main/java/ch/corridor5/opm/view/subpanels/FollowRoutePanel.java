/*
 * Slides a panel up over the map where the user picks a visible route and a direction, then starts
 * the follow corridor service with that route. The constructor inflates the layout, registers for
 * DbObjectFactory change events and map shape selection, fills the route spinner, hides the action
 * bar and closes the drawer. Spinner selection and map shape selection follow each other: picking
 * a route centers the map on one end of it and selects its shape, and selecting a route shape on
 * the map selects its spinner row. Create, change and delete events rebuild the spinner rows from
 * routeList, and close() undoes the registrations.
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
import ch.corridor5.opm.tracker.DbObjectHelper;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.view.shapes.OnSelectMapShapeListener;
import ch.corridor5.opm.view.shapes.ShapeBase;
import ch.corridor5.opm.view.shapes.ShapeRoute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets user select a route to go to. On demand it starts the follow corridor
 * service. Usually this panel is shown on top of the MapPanel.
 * <p/>
 * 
 */
public class FollowRoutePanel implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        OnSelectMapShapeListener, DbObjectChangeListener, SubPanel {
    /**
     * Pixel distance the panel slides in both the show and the hide animation.
     */
    public static final int VERTICAL_MOVE = 500;
    /**
     * Keys of each spinner row map: the name shown in the row, the object id as a string (matched
     * against map shape ids), and the route DbObject itself.
     */
    public final static String ITEM_VISIBLETEXT = "text";
    public final static String ITEM_OBJECTID = "id";
    public final static String ITEM_DBOBJECT = "dbobject";
    private Button followButton = null;
    private Button cancelButton = null;
    private Spinner routeSpinner = null;
    private Spinner directionSpinner = null;
    private TextView routeInfo = null;
    private View panel = null;
    private ViewGroup viewGroup = null;
    private MapPanelController panelController = null;
    /**
     * Every route object known to the panel, hidden ones included; loaded once from
     * DbObjectFactory on first use and afterwards kept current by OnCreate and OnDelete.
     */
    private List<DbObject> routeList = null;
    /**
     * Action bar state from before the panel hid it, so close() shows the bar again only if it had
     * been showing.
     */
    private boolean wasActionBarVisible = false;
    /**
     * Backing list of the spinner's SimpleAdapter; createRouteList clears and refills this same
     * list, so the adapter never needs to be replaced.
     */
    private List<Map<String, Object>> routeMapList = new ArrayList<Map<String, Object>>();

    /**
     * Ctor
     * 
     * @param vg
     */
    public FollowRoutePanel(ViewGroup vg, MapPanelController controller) {
        viewGroup = vg;
        panelController = controller;
        // The layout is inflated into viewGroup, so every view lookup below goes through
        // viewGroup.
        View.inflate(viewGroup.getContext(), R.layout.followpanel, viewGroup);
        panel = viewGroup.findViewById(R.id.followpanel);
        DbObjectFactory.getInstance().registerListener(this);

        routeInfo = (TextView) viewGroup.findViewById(R.id.routeinfo);
        followButton = (Button) viewGroup.findViewById(R.id.followbutton);
        followButton.setOnClickListener(this);
        // Follow stays disabled until onItemSelected finds a selected route that is still in
        // routeList.
        followButton.setEnabled(false);
        cancelButton = (Button) viewGroup.findViewById(R.id.cancelbutton);
        cancelButton.setOnClickListener(this);
        routeSpinner = (Spinner) viewGroup.findViewById(R.id.routelist);
        routeSpinner.setOnItemSelectedListener(this);

        directionSpinner = (Spinner) viewGroup.findViewById(R.id.directionlist);
        directionSpinner.setOnItemSelectedListener(this);

        // The adapter must exist before createRouteList, which casts getAdapter() and calls
        // notifyDataSetChanged on it.
        setupRouteSpinner();
        createRouteList();

        panelController.getPanel().getShapeController().registerOnSelectMapShapeListener(this);

        // Read before hiding, otherwise close() would always see the bar as hidden.
        wasActionBarVisible = OutdoorAtlasApp.getMainActivity().getSupportActionBar().isShowing();
        OutdoorAtlasApp.getMainActivity().getSupportActionBar().hide();
        OutdoorAtlasApp.getMainActivity().getDrawer().close();
        panel.startAnimation(createShowAnimation());
    }

    private void setupRouteSpinner() {
        SimpleAdapter adapter;
        // The to-array has a single view id, so only ITEM_VISIBLETEXT is bound to text1; the
        // ITEM_OBJECTID key in the from-array is not shown.
        adapter = new SimpleAdapter(panel.getContext(), routeMapList, android.R.layout.simple_spinner_item,
                new String[] { ITEM_VISIBLETEXT, ITEM_OBJECTID }, new int[] { android.R.id.text1 });
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        routeSpinner.setAdapter(adapter);
    }

    /**
     * Rebuilds routeMapList from routeList with only the routes whose IsVisible attribute parses
     * as true, sorted by name, and reselects the route that was selected before if it is still
     * listed. A DbObjectException is logged and ends the rebuild where it happened.
     */
    private void createRouteList() {
        try {
            if (routeList == null) {
                routeList = DbObjectFactory.getInstance().getDbObjects(DbObject.ObjectType.Route);
            }
            List<String> routeNameList = new ArrayList<String>(routeList.size());
            List<DbObject> visibleRouteList = new ArrayList<DbObject>(routeList.size());
            for (DbObject routeDbObject : routeList) {
                if (Boolean.parseBoolean(routeDbObject.getAttributeValue(DbObject.Attribute.IsVisible, true))) {
                    routeNameList.add(routeDbObject.getName());
                    visibleRouteList.add(routeDbObject);
                }
            }
            // Names are sorted instead of objects and paired back below. Example: routes B(id 7),
            // A(id 3), A(id 9) give names A, A, B; the first A takes id 3, which is then removed,
            // the second A takes id 9, then B takes id 7.
            Collections.sort(routeNameList);
            // Read before the rows are cleared, because it looks at the row map the spinner
            // currently holds.
            DbObject selectedRoute = getSelectedRouteInSpinner();
            int selectedIdx = -1;
            routeMapList.clear();
            // Each sorted name is mapped back to a route by name; the first visible route with
            // that name that has no row yet supplies the row.
            for (String routeName : routeNameList) {
                for (DbObject routeDbObject : visibleRouteList) {
                    if (routeName.equals(routeDbObject.getName())) {
                        Map<String, Object> routeMap = new HashMap<String, Object>();
                        routeMap.put(ITEM_VISIBLETEXT, routeName);
                        routeMap.put(ITEM_OBJECTID, Long.toString(routeDbObject.getId()));
                        routeMap.put(ITEM_DBOBJECT, routeDbObject);

                        // Identity check: the selection is only restored when the very same
                        // DbObject instance is still in routeList.
                        if (routeDbObject == selectedRoute) {
                            selectedIdx = routeMapList.size();
                        }
                        routeMapList.add(routeMap);
                        // The break right after the removal ends the iteration over
                        // visibleRouteList, so the removal does not disturb it.
                        visibleRouteList.remove(routeDbObject);
                        break;
                    }
                }
            }
            ((SimpleAdapter) routeSpinner.getAdapter()).notifyDataSetChanged();
            // With no match the spinner is not told a new position.
            if (selectedIdx >= 0) {
                routeSpinner.setSelection(selectedIdx);
            }
        } catch (DbObjectException e) {
            Log.e(this, "Could not read route names.", e);
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons close the panel first; the selection can still be read afterwards because
        // getSelectedRouteInSpinner uses only the spinner and routeList, not panelController.
        close();
        if (v == followButton) {
            DbObject selectedRoute = getSelectedRouteInSpinner();
            if (selectedRoute != null) {
                // Direction row 0 is passed as true; the same row 0 makes onItemSelected center
                // the map on the route's first point.
                OutdoorAtlasApp
                        .getMainActivity()
                        .getFollowCorridorServiceClient()
                        .start(OutdoorAtlasApp.getMainActivity(), selectedRoute,
                                directionSpinner.getSelectedItemPosition() == 0);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // change route info
        DbObject selectedRoute = getSelectedRouteInSpinner();
        // Arguments are ignored and the selection is read from the spinner; both spinners share
        // this listener, so changing direction also recenters the map, and OnDelete can call it
        // with nulls.
        try {
            if (selectedRoute != null) {
                List<MapPosition> points = selectedRoute.getPoints();
                String label1 = panel.getContext().getString(R.string.waypoints_txt);
                // The length is divided by 1000 before HelperFunctions.getDistance; a length of
                // 2500 becomes 2.5, printed with two decimals and the unit, then the number of
                // points and the waypoints label.
                String info = String.format(
                        " %1.2f %s, %d %s",
                        HelperFunctions.getDistance(DbObjectHelper.getLength(selectedRoute.getPoints()) / 1000.0),
                        HelperFunctions.getDistanceUnit(), points.size(), label1);
                // get first point from route and center map to that position
                if (!points.isEmpty()) {
                    // Row 0 of the direction spinner centers on the first point, any other row on
                    // the last point; a route with no points leaves the map where it is.
                    if (directionSpinner.getSelectedItemPosition() == 0) {
                        panelController.moveMapTo(points.get(0));
                    } else {
                        panelController.moveMapTo(points.get(points.size() - 1));
                    }
                }
                routeInfo.setText(info);
                followButton.setEnabled(true);
                // Marks the route's shape as selected on the map; if onSelectChanged follows, its
                // id check finds the spinner already on this route and changes nothing.
                panelController.getPanel().getShapeController()
                        .setSelectedShapeId(Long.toString(selectedRoute.getId()));
            } else {
                routeInfo.setText("");
                followButton.setEnabled(false);
            }
        } catch (DbObjectException e) {
            Log.e(this, "Could determine selected route.", e);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Only the text is cleared; the follow button keeps its state.
        routeInfo.setText("");
    }

    public View getView() {
        return panel;
    }

    /**
     * Unregisters from the shape controller and DbObjectFactory, restores the action bar if it was
     * showing, plays the hide animation and has the main activity remove the sub panel.
     * panelController is null afterwards, so the handlers that use it cannot run again.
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
     * Returns the selected row's route only while routeList still contains it, so a row left from
     * a deleted route yields null.
     */
    private DbObject getSelectedRouteInSpinner() {
        @SuppressWarnings("unchecked")
        Map<String, Object> selectedRouteMap = (Map<String, Object>) routeSpinner.getSelectedItem();
        if (selectedRouteMap != null) {
            DbObject object = (DbObject) selectedRouteMap.get(ITEM_DBOBJECT);
            if (routeList.contains(object)) {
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
     * Reverse of the show animation: the panel slides VERTICAL_MOVE pixels down in 300 ms and
     * stays there.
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
        // Only route shapes are handled; a null selection or another shape type leaves the spinner
        // as it is.
        if (selectedShape != null && selectedShape instanceof ShapeRoute) {
            // check if selected route item in spiner is not same selected shape
            DbObject dbObject = getSelectedRouteInSpinner();
            // Shape ids are strings in the same Long.toString form as ITEM_OBJECTID, so the two
            // can be compared directly.
            if (dbObject == null || !Long.toString(dbObject.getId()).equals(selectedShape.getId())) {
                // selected shape has changed => find shape in spinner list and
                // select it
                int idx = 0;
                // A shape with no spinner row, such as a hidden route, selects nothing.
                for (Map<String, Object> routeMap : routeMapList) {
                    if (selectedShape.getId().equals(routeMap.get(ITEM_OBJECTID))) {
                        routeSpinner.setSelection(idx);
                        break;
                    }
                    idx++;
                }
            }
        }
    }

    @Override
    public void OnChange(DbObject changedDbObject) {
        // Any change to any object rebuilds the rows, so renamed or hidden routes are re-sorted or
        // dropped.
        createRouteList();
    }

    @Override
    public void OnDelete(DbObject deletedDbObject) {
        // Compared by identity before removal; once removed, getSelectedRouteInSpinner returns
        // null, so onItemSelected clears the info and disables Follow.
        if (getSelectedRouteInSpinner() == deletedDbObject) {
            routeList.remove(deletedDbObject);
            // update route info
            onItemSelected(null, null, 0, 0);
        } else {
            routeList.remove(deletedDbObject);
        }
        createRouteList();
    }

    @Override
    public void OnCreate(DbObject createdDbObject) {
        // Objects of other types are ignored; routeList is already loaded because the constructor
        // ran createRouteList.
        if (createdDbObject.getType() == DbObject.ObjectType.Route) {
            routeList.add(createdDbObject);
            createRouteList();
        }
    }

    @Override
    public void OnPostCreation(DbObject createdDbObject) {
    }

    @Override
    public void OnPostChange(DbObject createdDbObject) {
    }

}

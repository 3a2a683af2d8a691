/*
 * Lists route objects for the overlay editor and drives multi-selection on that list. fillItem
 * turns each route into a map of values under the item_* keys, createAdapter binds those keys to
 * the row layout, and getListHeader counts the adapter's rows. onItemClick starts, refreshes or
 * ends a RoutesActionMode depending on how many rows are checked, and only rows carrying a route
 * object may stay checked. The options menu gets show-all and hide-all route actions on top of the
 * inherited ones.
 */
package ch.corridor5.opm.subactivities.overlayeditor;

import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import ch.corridor5.opm.R;
import ch.corridor5.opm.menu.HideAllRoutesMenuAction;
import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.menu.ShowAllRoutesMenuAction;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.view.shapes.ShapeController;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RoutesFragment extends OverlayEditorFragment {

    /**
     * Keys for the per-row map: fillItem writes values under them and createAdapter reads the same
     * keys, so a key has to match in both places.
     */
    private static final String ITEM_ROUTE_DESC = "item_rte_desc";
    private static final String ITEM_ROUTE_ICON = "item_rte_icon";
    private static final String ITEM_ROUTE_LINESTYLE = "item_rte_lstyle";


    @Override
    protected SimpleAdapter createAdapter(
            List<Map<String, Object>> newDbObjectMapList) {
        // The from-keys and to-ids arrays pair up by position: item_name goes to R.id.name, the
        // description to R.id.description, the Paint from ShapeController to R.id.linestyle and
        // the drawable id to R.id.visibleicon.
        SimpleAdapter simpleAdapter = new SimpleAdapter(getSherlockActivity(), newDbObjectMapList, R.layout.pathlistitem,
                new String[] {"item_name", ITEM_ROUTE_DESC, ITEM_ROUTE_LINESTYLE, ITEM_ROUTE_ICON}, new int[] {R.id.name, R.id.description, R.id.linestyle, R.id.visibleicon});
        // The line-style value is a Paint, not text or an image, so the rows get a custom binder;
        // which views it handles is decided inside LineStyleViewBinder.
        simpleAdapter.setViewBinder(new LineStyleViewBinder());
        return simpleAdapter;
    }


    @Override
    protected String getListHeader() {
        // The %,d flag adds the default locale's grouping separators, so 1234 rows give a header
        // such as #1,234 followed by the route-count text.
        return String.format("#%,d %s", getListAdapter().getCount(), getString(R.string.nmbrroutes_txt));
    }


    @Override
    public void onCreateOptionsMenu(Menu mainMenu, MenuInflater inflater) {
        super.onCreateOptionsMenu(mainMenu, inflater);

        List<MenuAction> additionalMenuActions = new ArrayList<MenuAction>();
        additionalMenuActions.add(new ShowAllRoutesMenuAction());
        additionalMenuActions.add(new HideAllRoutesMenuAction());
        // Each new action is opened first and then appended to the inherited menuActionList, after
        // the superclass has filled it in the call above.
        for (MenuAction menuAction : additionalMenuActions)
            menuAction.open();
        menuActionList.addAll(additionalMenuActions);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // ListView updates checked states before it calls the click listener, so this count
        // already includes the row just tapped.
        int checkedItemsCount = HelperFunctions.getCheckedItemCount(getListView());

        // Each row item is the map built by fillItem; rows without an item_dbobject entry are not
        // routes and are unchecked below, so they never add to the selection.
        Map<String, Object> atlasLayerMap = (Map<String, Object>) getListAdapter().getItem(position);

        if (atlasLayerMap.get("item_dbobject") != null) { // Only route objects
            if (checkedItemsCount > 0) { // Switch to ActionMode when one or more items are checked
                if (actionMode == null) // When one or more items was checked before, actionMode is already running, just update the action bar
                    actionMode = getSherlockActivity().startActionMode(new RoutesActionMode(this));
                else
                    actionMode.invalidate();
                // Runs on both paths, so the action bar shows the new selection whether the action
                // mode was just started or already running.
                RoutesActionMode.refreshActionBar(this);
            } else // If no item is currently checked, switch to normal mode
                endActionMode(true);
        } else
            getListView().setItemChecked(position, false); // Only allow route objects to be actionable, so uncheck the item
    }


    /* (non-Javadoc)
     * @see ch.corridor5.opm.subactivities.overlayeditor.OverlayEditorFragment#getObjectType()
     */
    @Override
    protected DbObject.ObjectType getObjectType() {
        return DbObject.ObjectType.Route;
    }

    @Override
    protected void fillItem(DbObject dbObject, Map<String, Object> dbObjectMap) throws DbObjectException {
        dbObjectMap.put("item_name", dbObject.getName());
        // The route object itself is kept in the row map; onItemClick relies on its presence to
        // tell route rows from other rows.
        dbObjectMap.put("item_dbobject", dbObject);
        // A route without a description gets an empty string, so the description cell is blank
        // rather than unbound.
        dbObjectMap.put(ITEM_ROUTE_DESC, dbObject.getAttributeValue(DbObject.Attribute.Description, ""));

        OverlayEditorActivity activity = (OverlayEditorActivity)getActivity();
        // The icon follows a priority: a path the active follow-corridor client is following gets
        // the green bullet; otherwise the IsVisible attribute decides, defaulting to true, so a
        // route without it shows as visible and any value other than a case-insensitive true shows
        // as hidden.
        if (activity.getFollowCorridorServiceClient().isActive() && activity.getFollowCorridorServiceClient().isFollowingThisPath(dbObject.getId()))
            dbObjectMap.put(ITEM_ROUTE_ICON, R.drawable.greenbullet);
        else if (Boolean.parseBoolean(dbObject.getAttributeValue(DbObject.Attribute.IsVisible, true)))
            dbObjectMap.put(ITEM_ROUTE_ICON, R.drawable.visibility);
        else
            dbObjectMap.put(ITEM_ROUTE_ICON, R.drawable.invisibility);

        // The Paint object itself is stored rather than text; SimpleAdapter hands it to the binder
        // set in createAdapter for R.id.linestyle.
        dbObjectMap.put(ITEM_ROUTE_LINESTYLE, ShapeController.getPaintForPath(dbObject));
    }

}

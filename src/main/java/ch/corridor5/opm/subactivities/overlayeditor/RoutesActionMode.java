/*
 * Drives the contextual action bar of a route list: it builds the menu, adjusts which items show
 * for the current selection, and runs the chosen action on the checked list rows. Each action
 * reads the list view's checked positions, looks up the adapter's row map for each one and takes
 * its "item_dbobject" entry. It then starts another activity, returns an action bundle to the
 * caller and finishes, or runs a bulk database update. Deletion takes two steps: the menu item
 * opens a yes/no dialog, and the delete itself runs in onYesClicked. After a bulk change the
 * selection is cleared, the mode ended, the list redrawn and the title refreshed.
 */
package ch.corridor5.opm.subactivities.overlayeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.widget.ListView;

import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.fragmentdlg.YesNoDlg;
import ch.corridor5.opm.intents.bundles.ActionBundle;
import ch.corridor5.opm.intents.bundles.FollowActionBundle;
import ch.corridor5.opm.intents.bundles.MoveMapActionBundle;
import ch.corridor5.opm.intents.bundles.RefreshShapesActionBundle;
import ch.corridor5.opm.intents.bundles.SelectShapeActionBundle;
import ch.corridor5.opm.io.TrackFileFactory;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.subactivities.SaveFileDlg;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reaches the list view, adapter, action mode and activity only through the RoutesFragment it is
 * given, and is both the action mode callback and the listener of the delete confirmation dialog.
 */
public class RoutesActionMode implements ActionMode.Callback,
        YesNoDlg.YesNoDlgListener {

    /**
     * Set once by the constructor and used by every method; a null fragment would fail on first
     * use.
     */
    private RoutesFragment fragment = null;

    /**
     * Menu item ids; the switch in onActionItemClicked and the findItem calls in
     * onPrepareActionMode rely on them being distinct. Display order follows the order of the add
     * calls, not these numbers.
     */
    private final static int ACTIONMODE_EDIT = 1;
    private final static int ACTIONMODE_DELETE = 2;
    private final static int ACTIONMODE_FOLLOWRTE = 5;
    private final static int ACTIONMODE_CENTERONMAP = 3;
    private final static int ACTIONMODE_LINESTYLE = 4;
    private final static int ACTIONMODE_HIDE = 7;
    private final static int ACTIONMODE_SHOW = 8;
    private final static int ACTIONMODE_INVSELECT = 6;
    private final static int ACTIONMODE_EXPORT = 9;

    public RoutesActionMode(RoutesFragment fragment) {
        this.fragment = fragment;
        // Forces the list rows to be redrawn as the action mode starts.
        fragment.getListView().invalidateViews();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode,
                                      Menu menu) {
        // Each item sits in its own group, numbered like its item id; Follow is the only item kept
        // in the overflow (SHOW_AS_ACTION_NEVER), and every other item shows on the bar when there
        // is room.
        menu.add(1, ACTIONMODE_EDIT, 0, R.string.edit)
                .setIcon(R.drawable.collectionsviewaslist).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(2, ACTIONMODE_DELETE, 0,
                R.string.trkedit_delete)
                .setIcon(R.drawable.contentdiscard)
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(4, ACTIONMODE_LINESTYLE, 0, R.string.CONTEXT_LINESTYLE).setIcon(R.drawable.edit)
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(3, ACTIONMODE_CENTERONMAP, 0, R.string.CONTEXT_CENTERONMAP).setIcon(R.drawable.center)
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(5, ACTIONMODE_FOLLOWRTE, 0,
                R.string.CONTEXT_FOLLOW)
                .setIcon(R.drawable.locationdirections)
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(6, ACTIONMODE_INVSELECT, 0, R.string.invert_selection).setIcon(R.drawable.select_all)
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(8, ACTIONMODE_SHOW, 0,
                R.string.CONTEXT_SHOW_ROUTE).setIcon(R.drawable.visibility)
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(7, ACTIONMODE_HIDE, 0,
                R.string.CONTEXT_HIDE_ROUTE).setIcon(R.drawable.visibility)
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(9, ACTIONMODE_EXPORT, 0, R.string.MENU_SAVEPTH).setIcon(R.drawable.save).
                setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode,
                                       Menu mainMenu) {
        // Display the edit menu only, if only one item is checked in the list.
        if (HelperFunctions.getCheckedItemCount(fragment.getListView()) > 1) {
            mainMenu.findItem(ACTIONMODE_EDIT).setVisible(false);
            mainMenu.findItem(ACTIONMODE_CENTERONMAP).setVisible(false);
            mainMenu.findItem(ACTIONMODE_FOLLOWRTE).setVisible(false);
        } else {
            mainMenu.findItem(ACTIONMODE_EDIT).setVisible(true);
            mainMenu.findItem(ACTIONMODE_CENTERONMAP).setVisible(true);
            mainMenu.findItem(ACTIONMODE_FOLLOWRTE).setVisible(true);
        }
        // Scans the checked rows for the IsVisible attribute, read with a default of true, so an
        // object without that attribute counts as visible.
        boolean oneIsVisible = false, oneIsHidden = false;
        SparseBooleanArray checkedItems = fragment.getListView()
                .getCheckedItemPositions();
        for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
            // getCheckedItemPositions also keeps false entries for rows that were checked and
            // later unchecked, so each value must be tested, not just each key.
            if (checkedItems.valueAt(itemId)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> itemMap = (Map<String, Object>) fragment
                        .getListAdapter().getItem(
                                checkedItems.keyAt(itemId));
                // Rows whose map holds no database object are skipped here and do not affect Show
                // or Hide.
                if (itemMap != null && itemMap.get("item_dbobject") != null) {
                    DbObject dbObject = (DbObject) itemMap
                            .get("item_dbobject");
                    boolean isVisible = Boolean.parseBoolean(dbObject
                            .getAttributeValue(
                                    DbObject.Attribute.IsVisible,
                                    true));
                    oneIsVisible |= isVisible;
                    oneIsHidden |= !isVisible;
                }
            }
        }
        // Show appears only when a hidden route is selected and Hide only when a visible one is;
        // for two checked routes, one visible and one hidden, both appear. With no checked row
        // holding an object, both stay visible.
        if (oneIsVisible || oneIsHidden) {
            mainMenu.findItem(ACTIONMODE_SHOW).setVisible(oneIsHidden);
            mainMenu.findItem(ACTIONMODE_HIDE).setVisible(oneIsVisible);
        } else {
            mainMenu.findItem(ACTIONMODE_SHOW).setVisible(true);
            mainMenu.findItem(ACTIONMODE_HIDE).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode,
                                       MenuItem item) {
        // Stays false only for an item id not listed below, so the framework may handle that item
        // elsewhere.
        boolean handled = false;
        SparseBooleanArray checkedItems = fragment.getListView()
                .getCheckedItemPositions();
        OverlayEditorActivity activity = (OverlayEditorActivity) fragment
                .getActivity();
        switch (item.getItemId()) {
            case ACTIONMODE_EDIT:
                // Starts the path editor for each checked row with an object, passing its id as a
                // string under "trackid"; onPrepareActionMode shows Edit only with at most one
                // checked row, so this normally runs once.
                if (checkedItems != null) {
                    for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
                        if (checkedItems.valueAt(itemId)) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> itemMap = (Map<String, Object>) fragment
                                    .getListAdapter().getItem(
                                            checkedItems.keyAt(itemId));
                            DbObject dbObject2Edit = (DbObject) itemMap
                                    .get("item_dbobject");
                            if (dbObject2Edit == null) {
                                continue;
                            }

                            Intent rteDetailsIntent = new Intent(fragment
                                    .getActivity(), PathEditorActivity.class);
                            rteDetailsIntent.putExtra("trackid", Long
                                    .toString(dbObject2Edit.getId()));
                            // The list and action mode are refreshed and the mode ended before the
                            // editor starts.
                            fragment.getListView().invalidateViews();
                            fragment.getActionMode().invalidate();
                            fragment.endActionMode(true);
                            fragment.getActivity().startActivity(
                                    rteDetailsIntent);
                        }
                    }
                }
                handled = true;
                break;
            case ACTIONMODE_INVSELECT: {
                // Flips the checked state of every adapter position, so previously unchecked rows
                // now appear in the checked array as true and the others as false.
                for (int i = 0; i < fragment.getListAdapter().getCount(); i++) {
                    fragment.getListView().setItemChecked(i, !fragment.getListView().isItemChecked(i));
                }
                fragment.getListView().invalidateViews();
                fragment.getActionMode().invalidate();
                // If inversion leaves nothing checked the mode ends; otherwise the title is
                // recomputed, e.g. 3 of 5 rows checked become 2 checked and the title shows that
                // count.
                if (HelperFunctions.getCheckedItemCount(fragment.getListView()) == 0) {
                    fragment.endActionMode(true);
                } else {
                    this.refreshActionBar(fragment);
                }
            }
            handled = true;
            break;
            case ACTIONMODE_LINESTYLE: {
                if (checkedItems != null) {
                    // A checked row without a database object switches the request to exclusion
                    // mode, where the ids sent are those of the unchecked rows instead of the
                    // checked ones.
                    boolean isSelectionInverted = false;
                    Intent selectLineStyleIntent = new Intent(fragment
                            .getActivity(), LineStyleActivity.class);
                    List<String> dbObject2StyleList = new ArrayList<String>(
                            checkedItems.size());
                    for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
                        if (checkedItems.valueAt(itemId)) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> itemMap = (Map<String, Object>) fragment
                                    .getListAdapter().getItem(
                                            checkedItems.keyAt(itemId));
                            if (itemMap != null && itemMap.get("item_dbobject") != null) {
                                DbObject dbObject2Style = (DbObject) itemMap
                                        .get("item_dbobject");
                                dbObject2StyleList.add(Long
                                        .toString(dbObject2Style.getId()));
                            } else {
                                isSelectionInverted = true;
                            }
                        }
                    }
                    // Example: checked array {0:true, 1:false, 2:true} with row 0 holding no
                    // object gives the list of row 1's id only, flagged as an exclusion list. Only
                    // unchecked rows present in the array can be listed.
                    if (isSelectionInverted) {
                        dbObject2StyleList.clear();
                        for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
                            if (!checkedItems.valueAt(itemId)) {
                                Map<String, Object> itemMap = (Map<String, Object>) fragment
                                        .getListAdapter().getItem(checkedItems.keyAt(itemId));
                                if (itemMap != null && itemMap.get("item_dbobject") != null) {
                                    DbObject dbObject2Style = (DbObject) itemMap.get("item_dbobject");
                                    dbObject2StyleList.add(Long.toString(dbObject2Style.getId()));
                                }
                            }
                        }
                        selectLineStyleIntent.putExtra("isexclusionlist", true);
                    } else {
                        selectLineStyleIntent.putExtra("isexclusionlist", false);
                    }

                    selectLineStyleIntent
                            .setAction(SwissOnAndroid.INTENT_EDITLINESTYLE);
                    // Ids travel as a string array under "dbobjectid", next to the exclusion flag
                    // and the fragment's object type code; the flag tells whether the ids are the
                    // targets or the exclusions.
                    selectLineStyleIntent.putExtra("dbobjectid",
                            dbObject2StyleList
                                    .toArray(new String[dbObject2StyleList
                                            .size()]));
                    selectLineStyleIntent.putExtra("objecttype", fragment.getObjectType().getCode());
                    // The mode is ended before the line style activity starts, so the selection is
                    // gone when the user comes back.
                    fragment.endActionMode(true);
                    fragment.getActivity().startActivity(
                            selectLineStyleIntent);
                }
                handled = true;
                break;
            }
            case ACTIONMODE_DELETE: {
                // Only asks for confirmation; this object is the dialog's listener, so the delete
                // runs in onYesClicked. The fragment is set as target fragment of the dialog.
                YesNoDlg yesNoDlg = new YesNoDlg(fragment.getString(R.string.deleteitemdlg_title), fragment.getString(R.string.deleteroutedlg_txt), this);
                yesNoDlg.setTargetFragment(fragment, 0);
                yesNoDlg.show(fragment.getFragmentManager(), "yesnodlg");
            }
            handled = true;
            break;
            case ACTIONMODE_FOLLOWRTE: {
                // Holds the route's first point, if it can be read; the map is only moved when one
                // was found.
                MapPosition moveToPosition = null;
                if (checkedItems != null) {
                    for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
                        if (checkedItems.valueAt(itemId)) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> itemMap = (Map<String, Object>) fragment
                                    .getListAdapter().getItem(checkedItems.keyAt(itemId));
                            DbObject dbObject2follow = (DbObject) itemMap
                                    .get("item_dbobject");
                            if (dbObject2follow == null) {
                                continue;
                            }
                            // A read failure is logged and toasted, but the route is still
                            // selected and followed below, just without moving the map.
                            try {
                                if (dbObject2follow.getPoints().size() > 0) {
                                    moveToPosition = (MapPosition) dbObject2follow
                                            .getPoints().get(0);
                                }
                            } catch (DbObjectException e) {
                                Log.e(this,
                                        "Could not read route.", e);
                                e.showToast(fragment.getActivity(),
                                        fragment.getString(R.string.clearaccesskey_desc3));
                            }

                            // The bundle lists refresh, optional move, select and follow actions
                            // in that order, becomes an intent returned with RESULT_OK, and the
                            // activity finishes, leaving the caller to carry out the actions.
                            ActionBundle actionBundle = new ActionBundle();
                            actionBundle
                                    .addActionToBundle(new RefreshShapesActionBundle());
                            if (moveToPosition != null) {
                                actionBundle
                                        .addActionToBundle(new MoveMapActionBundle(
                                                moveToPosition));
                            }
                            actionBundle
                                    .addActionToBundle(new SelectShapeActionBundle(
                                            Long.toString(dbObject2follow
                                                    .getId())));
                            // The follow action gets the activity's follow service client, the
                            // route id and true.
                            actionBundle
                                    .addActionToBundle(new FollowActionBundle(
                                            activity
                                                    .getFollowCorridorServiceClient(),
                                            dbObject2follow.getId(),
                                            true));
                            Intent intent = actionBundle.createIntent(fragment
                                    .getActivity());
                            fragment.getActivity().setResult(
                                    Activity.RESULT_OK, intent);
                            fragment.getActivity().finish();
                        }
                    }
                }
            }
            handled = true;
            break;
            case ACTIONMODE_CENTERONMAP: {
                // Unlike following, nothing is returned when the route has no readable first
                // point, and the activity stays open.
                MapPosition position2center = null;
                if (checkedItems != null) {
                    for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
                        if (checkedItems.valueAt(itemId)) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> itemMap = (Map<String, Object>) fragment
                                    .getListAdapter().getItem(
                                            checkedItems.keyAt(itemId));
                            DbObject dbObject2center = (DbObject) itemMap.get("item_dbobject");
                            if (dbObject2center == null) {
                                continue;
                            }
                            try {
                                if (dbObject2center.getPoints().size() > 0) {
                                    position2center = (MapPosition) dbObject2center
                                            .getPoints().get(0);
                                }
                            } catch (DbObjectException e) {
                                Log.e(this,
                                        "Could not read route.", e);
                                e.showToast(fragment.getActivity(),
                                        fragment.getString(R.string.clearaccesskey_desc3));
                            }
                            if (position2center != null) {
                                ActionBundle actionBundle = new ActionBundle();
                                actionBundle.addActionToBundle(new RefreshShapesActionBundle());
                                actionBundle.addActionToBundle(new MoveMapActionBundle(position2center));
                                actionBundle.addActionToBundle(new SelectShapeActionBundle(Long.toString(dbObject2center.getId())));
                                Intent intent = actionBundle.createIntent(fragment.getActivity());
                                fragment.getActivity().setResult(Activity.RESULT_OK, intent);
                                fragment.getActivity().finish();
                            }
                        }
                    }

                }
            }
            handled = true;
            break;
            // Show and Hide share changeVisibility, which applies the new value to every selected
            // route at once.
            case ACTIONMODE_SHOW:
                changeVisibility(true);
                handled = true;
                break;
            case ACTIONMODE_HIDE:
                changeVisibility(false);
                handled = true;
                break;
            case ACTIONMODE_EXPORT:
                // Opens the save dialog with two format labels, the exporter extension filter, a
                // directory filter of ".*", the last used path from Settings and a title.
                Intent saveFileIntent = new Intent(fragment.getActivity(), SaveFileDlg.class);
                saveFileIntent.putExtra("FileTypes", new String[]{fragment.getActivity().getString(R.string.gpxformat_txt),
                        fragment.getString(R.string.xolformat_txt)});
                saveFileIntent.putExtra("FileExtensions", TrackFileFactory.getValidFileExporterFilter());
                saveFileIntent.putExtra("DirectoryFilter", ".*");
                saveFileIntent.putExtra("InitialPath", Settings.saveFileDlgPath);
                saveFileIntent.putExtra("Title", fragment.getString(R.string.savefiledlg_title));

                // Started from the fragment with request code 0, so the chosen file comes back to
                // the fragment's onActivityResult; nothing is written here and the action mode
                // stays open.
                fragment.startActivityForResult(saveFileIntent, 0);
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Restores multiple choice mode once the contextual bar closes.
        fragment.getListView().setChoiceMode(
                ListView.CHOICE_MODE_MULTIPLE);
        // Rows still checked when the bar closes, e.g. when the user dismisses it, are unchecked
        // and the fragment is told the mode ended, passing false.
        if (HelperFunctions.getCheckedItemCount(fragment.getListView()) > 0) {
            // Deselect all entries.
            for (int pos = 0; pos < fragment.getListView().getCount(); pos++) {
                fragment.getListView().setItemChecked(pos, false);
            }
            fragment.endActionMode(false);
        }
        fragment.getListView().invalidateViews();
    }

    @Override
    public void onYesClicked(Activity dlgActivity) {
        SparseBooleanArray checkedItems = fragment.getListView().getCheckedItemPositions();
        List<Long> deletionList = new ArrayList<Long>(checkedItems.size());

        // The dialog passes in its activity, which is cast to the OverlayEditorActivity that owns
        // the follow service client.
        OverlayEditorActivity activity = (OverlayEditorActivity) dlgActivity;
        if (checkedItems != null) {
            boolean isSelectionInverted = false;
            for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
                if (checkedItems.valueAt(itemId)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> itemMap = (Map<String, Object>) fragment
                            .getListAdapter().getItem(
                                    checkedItems.keyAt(itemId));
                    if (itemMap != null && itemMap.get("item_dbobject") != null) {
                        DbObject dbObject2BeDel = (DbObject) itemMap
                                .get("item_dbobject");
                        // A route the follow service is currently following is left out of the
                        // deletion list and an alert is shown for it; with several such routes,
                        // one alert per route appears.
                        if (!activity
                                .getFollowCorridorServiceClient()
                                .isFollowingThisPath(
                                        dbObject2BeDel.getId())) {
                            deletionList.add(dbObject2BeDel.getId());
                        } else {
                            AlertDialog.Builder dialog2 = new AlertDialog.Builder(fragment.getActivity());
                            dialog2.setCancelable(false);
                            dialog2.setTitle(R.string.deletefaileddlg_title);
                            dialog2.setMessage(R.string.faildeleteroutedlg_txt);
                            dialog2.setNeutralButton(
                                    R.string.cancelbutton_label, null);
                            dialog2.show();
                        }
                    } else {
                        // A checked row without a database object switches to exclusion mode, as
                        // in the line style action.
                        isSelectionInverted = true;
                    }
                }
            }
            // In exclusion mode the first pass is discarded, so the followed route is protected by
            // adding its id to the exclusions when the service is active and the id is not already
            // listed; e.g. unchecked ids [7, 9] with route 4 followed give [7, 9, 4].
            if (isSelectionInverted) {
                deletionList.clear();
                for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
                    if (!checkedItems.valueAt(itemId)) {
                        Map<String, Object> itemMap = (Map<String, Object>) fragment.getListAdapter().getItem(checkedItems.keyAt(itemId));
                        if (itemMap != null && itemMap.get("item_dbobject") != null) {
                            DbObject dbObject2BeDel = (DbObject) itemMap.get("item_dbobject");
                            deletionList.add(dbObject2BeDel.getId());
                        }
                    }
                }
                if (activity.getFollowCorridorServiceClient().isActive() &&
                        !deletionList.contains(activity.getFollowCorridorServiceClient().getFollowedTrackId()))
                {
                    deletionList.add(activity.getFollowCorridorServiceClient().getFollowedTrackId());
                    AlertDialog.Builder dialog2 = new AlertDialog.Builder(fragment.getActivity());
                    dialog2.setCancelable(false);
                    dialog2.setTitle(R.string.deletefaileddlg_title);
                    dialog2.setMessage(R.string.faildeleteroutedlg_txt);
                    dialog2.setNeutralButton(
                            R.string.cancelbutton_label, null);
                    dialog2.show();
                }
            }

            try {
                // The filter limits the bulk delete to the listed routes: their type and the list's
                // name filter. With isSelectionInverted the ids are exclusions, otherwise they are
                // the exact rows to delete.
                DbObjectFactory.getInstance().bulkDeleteInternal(
                        deletionList,
                        isSelectionInverted,
                        "type = "
                        + DbObject.ObjectType.Route.getCode()
                        + " AND ifnull(name, '') LIKE ?",
                        (fragment.nameFilter == null ? "" : fragment.nameFilter) + "%");
            } catch (DbObjectException e) {
                // A failed delete is logged and toasted; the selection is reset below either way.
                Log.e(this, "Could not bulk delete route:", e);
                e.showToast(fragment.getActivity(),
                        fragment.getString(R.string.deletefaileddlg_title));
            }
        }
        // Clears the choices, ends the mode, redraws the rows and updates the title, in this
        // order, after any outcome.
        fragment.getListView().clearChoices();
        fragment.endActionMode(true);
        fragment.getListView().invalidateViews();
        this.refreshActionBar(fragment);
    }

    @Override
    public void onNoClicked(Activity activity) {

    }

    /**
     * Writes IsVisible as newVisibility for the selected rows in one bulk update, using the same
     * exclusion-list switch as deletion, then resets the selection like onYesClicked does.
     */
    public void changeVisibility(boolean newVisibility) {
        SparseBooleanArray checkedItems = fragment.getListView().getCheckedItemPositions();
        List<Long> changeList = new ArrayList<Long>(checkedItems.size());

        if (checkedItems != null) {
            boolean isSelectionInverted = false;
            for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
                if (checkedItems.valueAt(itemId)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> itemMap = (Map<String, Object>) fragment
                            .getListAdapter().getItem(
                                    checkedItems.keyAt(itemId));
                    if (itemMap != null && itemMap.get("item_dbobject") != null) {
                        DbObject dbObject2BeChanged = (DbObject) itemMap
                                .get("item_dbobject");
                        changeList.add(dbObject2BeChanged.getId());
                    } else {
                        isSelectionInverted = true;
                    }
                }
            }
            // Here no followed route is added to the exclusions, since a visibility change removes
            // nothing.
            if (isSelectionInverted) {
                changeList.clear();
                for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
                    if (!checkedItems.valueAt(itemId)) {
                        Map<String, Object> itemMap = (Map<String, Object>) fragment
                                .getListAdapter().getItem(
                                        checkedItems.keyAt(itemId));
                        if (itemMap != null && itemMap.get("item_dbobject") != null) {
                            DbObject dbObject2BeChanged = (DbObject) itemMap
                                    .get("item_dbobject");
                            changeList.add(dbObject2BeChanged.getId());
                        }
                    }
                }
            }


            // Filters by the fragment's object type and a name prefix: a null name filter becomes
            // "%", which matches every row because ifnull turns null names into an empty string,
            // and a filter of "Al" becomes "Al%".
            try {
                Map<DbObject.Attribute, Object> attributeMap = new HashMap<DbObject.Attribute, Object>();
                attributeMap.put(DbObject.Attribute.IsVisible, newVisibility);
                DbObjectFactory.getInstance().bulkUpdateAttributes(
                        changeList,
                        isSelectionInverted,
                        "type = "
                                + fragment.getObjectType().getCode()
                                + " AND ifnull(name, '') LIKE ?",
                        attributeMap,
                        (fragment.nameFilter == null ? "" : fragment.nameFilter) + "%");
            } catch (DbObjectException e) {
                // Failures are only logged; the user gets no toast, and the selection is still
                // cleared below.
                Log.e(this, "Could not bulk delete waypoint:", e);
            }
        }
        fragment.getListView().clearChoices();
        fragment.endActionMode(true);
        fragment.getListView().invalidateViews();
        this.refreshActionBar(fragment);
    }

    /**
     * Sets the action mode title from the selection: with more than one checked row it is the
     * formatted count, e.g. 3 rows give the selected_entries text filled with 3; otherwise it is
     * the "item_name" value of the first checked row. With no checked row the title is left
     * unchanged.
     */
    public static void refreshActionBar(RoutesFragment fragment) {
        int checkedItemsCount = HelperFunctions.getCheckedItemCount(fragment
                .getListView());
        if (checkedItemsCount > 1) {
            fragment.getActionMode().setTitle(
                    String.format(
                            fragment.getString(R.string.selected_entries),
                            checkedItemsCount));
        } else {
            SparseBooleanArray checkedItems = fragment.getListView()
                    .getCheckedItemPositions();
            if (checkedItems != null) {
                for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
                    if (checkedItems.valueAt(itemId)) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> itemMap = (Map<String, Object>) fragment
                                .getListAdapter().getItem(
                                        checkedItems.keyAt(itemId));
                        String name = (String) itemMap.get("item_name");
                        fragment.getActionMode().setTitle(name);
                        // Stops at the first entry whose value is true, skipping false entries
                        // left by unchecked rows.
                        return;
                    }
                }
            }
        }
    }

}

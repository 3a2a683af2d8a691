/*
 * Runs the contextual action bar for a multi-select waypoint list: it builds the menu, shows or
 * hides single-item actions by selection size, and turns a tapped action into an edit, delete,
 * map-centre, goto, icon-choice or invert-selection step. Every action reads the checked positions
 * from the fragment's list view and maps each one through the adapter to a row map whose
 * "item_dbobject" entry holds the waypoint. A row without that entry marks an inverted selection.
 * In that case delete and icon choice switch to sending the unchecked rows as an exclusion list.
 * Deletion is confirmed first through YesNoDlg, whose answer returns to onYesClicked.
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
import ch.corridor5.opm.intents.bundles.GotoActionBundle;
import ch.corridor5.opm.intents.bundles.MoveMapActionBundle;
import ch.corridor5.opm.intents.bundles.RefreshShapesActionBundle;
import ch.corridor5.opm.intents.bundles.SelectShapeActionBundle;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Log;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Action Mode for Waypoint Fragment FileEditor. Depends on WayPoints Fragment
 * in class attribute.
 */
public class WayPointsActionMode implements ActionMode.Callback, YesNoDlg.YesNoDlgListener {

	/**
	 * Each constant is used as both group id and item id for one action-mode entry, and later
	 * lookups find entries by these values, so they must stay distinct.
	 */
	private static final int ACTIONMODE_DELETE = 2;
	private static final int ACTIONMODE_EDIT = 1;
	private static final int ACTIONMODE_INVSELECT = 6;
	private static final int ACTIONMODE_CENTERONMAP = 3;
	private static final int ACTIONMODE_SELECTICON = 4;
	private static final int ACTIONMODE_GOTOWP = 5;

	/**
	 * Supplies the list view, adapter, action mode and host activity that every callback here
	 * reads from.
	 */
	private WayPointsFragment fragment = null;


	public WayPointsActionMode(WayPointsFragment fragment) {
		this.fragment = fragment;
		// Redraws the rows so their checked state shows as soon as action mode starts.
		this.fragment.getListView().invalidateViews();
	}


	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {

		// Entries are added in this sequence with no explicit order. Goto is the only one set to
		// SHOW_AS_ACTION_NEVER, so it always sits in the overflow menu.
		menu.add(ACTIONMODE_EDIT, ACTIONMODE_EDIT, Menu.NONE, R.string.edit).setIcon(R.drawable.collectionsviewaslist)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(ACTIONMODE_DELETE, ACTIONMODE_DELETE, Menu.NONE, R.string.deletebutton).setIcon(R.drawable.contentdiscard)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(ACTIONMODE_SELECTICON, ACTIONMODE_SELECTICON, Menu.NONE, R.string.CONTEXT_SELECTICON).setIcon(R.drawable.edit)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(ACTIONMODE_CENTERONMAP, ACTIONMODE_CENTERONMAP, Menu.NONE, R.string.CONTEXT_CENTERONMAP).setIcon(R.drawable.center)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(ACTIONMODE_GOTOWP, ACTIONMODE_GOTOWP, Menu.NONE, R.string.CONTEXT_GOTO).setIcon(R.drawable.locationdirections)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(ACTIONMODE_INVSELECT, ACTIONMODE_INVSELECT, Menu.NONE, R.string.invert_selection).setIcon(R.drawable.select_all)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Returning true lets the action mode be created with this menu.
		return true;
	}


	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu mainMenu) {
		// Edit, centre and goto act on one waypoint, so they are hidden once more than one row is
		// checked. For example, with 3 rows checked, only delete, select icon and invert stay
		// visible.
		if (HelperFunctions.getCheckedItemCount(fragment.getListView()) > 1) {
			mainMenu.findItem(ACTIONMODE_EDIT).setVisible(false);
			mainMenu.findItem(ACTIONMODE_CENTERONMAP).setVisible(false);
			mainMenu.findItem(ACTIONMODE_GOTOWP).setVisible(false);
		}
		else {
			mainMenu.findItem(ACTIONMODE_EDIT).setVisible(true);
			mainMenu.findItem(ACTIONMODE_CENTERONMAP).setVisible(true);
			mainMenu.findItem(ACTIONMODE_GOTOWP).setVisible(true);
		}
		return true;
	}


	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		SparseBooleanArray checkedItems = fragment.getListView().getCheckedItemPositions();
		// The cast is needed because goto must reach the activity's goto-waypoint service client.
		OverlayEditorActivity activity = (OverlayEditorActivity) fragment.getActivity();

		Map<String, Object> mapItem = null;
		switch (item.getItemId()) {
			case ACTIONMODE_EDIT:
				if (checkedItems != null) {
					for (int position = 0; position < checkedItems.size(); position++) {
						if (checkedItems.valueAt(position)) {
							// keyAt gives the adapter position of a checked entry, and the row map
							// at that position carries the waypoint.
							mapItem = (Map<String, Object>) fragment.getListAdapter().getItem(checkedItems.keyAt(position));
							DbObject dbObject2Edit = (DbObject) mapItem.get("item_dbobject");
							// Rows without a waypoint, such as the inverted-selection marker row,
							// cannot be edited and are skipped.
							if (dbObject2Edit == null) {
								continue;
							}
							// edit item in item details activity
							Intent wpDetailsIntent = new Intent(fragment.getActivity(), WayPointDetailActivity.class);
							wpDetailsIntent.setAction(SwissOnAndroid.INTENT_EDITWPDETAILS);
							wpDetailsIntent.putExtra("trackid", Long.toString(dbObject2Edit.getId()));

							// Action mode is ended before the detail activity starts, and the
							// break limits editing to the first usable checked row.
							this.fragment.getListView().invalidateViews();
							this.fragment.getActionMode().invalidate();
							// exit selection mode
							this.fragment.endActionMode(true);

							this.fragment.getActivity().startActivity(wpDetailsIntent);
							break;
						}
					}
				}

				return true;
			case ACTIONMODE_DELETE:
				// ask user for confirmation
				YesNoDlg yesNoDlg = new YesNoDlg(this.fragment.getString(R.string.deleteitemdlg_title), this.fragment.getString(R.string.deletewptdlg_txt),
						this);

				yesNoDlg.setTargetFragment(fragment, 0);
				// The dialog is given this object as its listener, so the user's answer comes back
				// to onYesClicked or onNoClicked.
				yesNoDlg.show(fragment.getFragmentManager(), "yesnodlg");

				return true;
			case ACTIONMODE_GOTOWP:
			case ACTIONMODE_CENTERONMAP:
				MapPosition gotoPosition = null;
				if (checkedItems != null) {
					for (int position = 0; position < checkedItems.size(); position++) {
						if (checkedItems.valueAt(position)) {
							mapItem = (Map<String, Object>) fragment.getListAdapter().getItem(checkedItems.keyAt(position));
							DbObject dbObject2goto = (DbObject) mapItem.get("item_dbobject");
							if (dbObject2goto == null) {
								continue;
							}
							try {
								// Only the first stored point gives the position. A waypoint with
								// no points leaves gotoPosition null, and nothing happens for that
								// row.
								if (dbObject2goto.getPoints().size() > 0) {
									gotoPosition = (MapPosition) dbObject2goto.getPoints().get(0);
								}
							}
							catch (DbObjectException e) {
								Log.e(this, "Could not read waypoint.", e);
								// A read failure is logged and shown as a toast, and gotoPosition
								// stays as it was.
								e.showToast(fragment.getActivity(), fragment.getString(R.string.clearaccesskey_desc3));
							}
							if (gotoPosition != null) {
								// show waypoint on map
								ActionBundle actionBundle = new ActionBundle();
								// The bundle tells the caller to refresh shapes, move the map to
								// the point, then select the shape by id. The goto action is added
								// only for the goto item, not for centre.
								actionBundle.addActionToBundle(new RefreshShapesActionBundle());
								actionBundle.addActionToBundle(new MoveMapActionBundle(gotoPosition));
								actionBundle.addActionToBundle(new SelectShapeActionBundle(Long.toString(dbObject2goto.getId())));
								if (item.getItemId() == ACTIONMODE_GOTOWP) {
									actionBundle.addActionToBundle(new GotoActionBundle(activity.getGotoWaypointServiceClient(), dbObject2goto.getId()));
								}
								// The actions go back to the calling activity as its result, and
								// the editor then closes.
								Intent intent = actionBundle.createIntent(fragment.getActivity());
								fragment.getActivity().setResult(Activity.RESULT_OK, intent);
								fragment.getActivity().finish();
							}
						}
					}
				}
				return true;
			case ACTIONMODE_INVSELECT:
				// Toggles every adapter position. For example, with 5 rows and 2 checked, 3 end up
				// checked.
				for (int position = 0; position < this.fragment.getListAdapter().getCount(); position++) {
					this.fragment.getListView().setItemChecked(position, !this.fragment.getListView().isItemChecked(position));
				}
				this.fragment.getListView().invalidateViews();
				this.fragment.getActionMode().invalidate();
				// If the inversion leaves nothing checked, action mode ends; otherwise the title
				// is refreshed for the new count.
				if (HelperFunctions.getCheckedItemCount(fragment.getListView()) == 0) {
					// selection empty: leave action mode
					this.fragment.endActionMode(true);
				}
				else {
					refreshActionBar(this.fragment);
				}
				return true;
			case ACTIONMODE_SELECTICON:
				if (checkedItems != null) {
					// Set when any checked row lacks a waypoint, which marks the selection as
					// inverted.
					boolean isSelectionInverted = false;
					Intent selectIconIntent = new Intent(this.fragment.getActivity(), SelectIconActivity.class);
					List<String> dbObject2StyleList = new ArrayList<String>(checkedItems.size());
					for (int position = 0; position < checkedItems.size(); position++) {
						if (checkedItems.valueAt(position)) {
							mapItem = (Map<String, Object>) fragment.getListAdapter().getItem(checkedItems.keyAt(position));
							if ((mapItem == null) || (mapItem.get("item_dbobject") == null)) {
								// inverted selection
								isSelectionInverted = true;
							}
							else {
								DbObject dbObject2Style = (DbObject) mapItem.get("item_dbobject");
								dbObject2StyleList.add(Long.toString(dbObject2Style.getId()));
							}
						}
					}
					if (isSelectionInverted) {
						// For an inverted selection, the ids collected so far are discarded and
						// replaced by the ids of waypoint rows recorded as unchecked.
						dbObject2StyleList.clear();
						for (int position = 0; position < checkedItems.size(); position++) {
							if (!checkedItems.valueAt(position)) {
								mapItem = (Map<String, Object>) fragment.getListAdapter().getItem(checkedItems.keyAt(position));
								if ((mapItem != null) && (mapItem.get("item_dbobject") != null)) {
									DbObject dbObject2Style = (DbObject) mapItem.get("item_dbobject");
									// inverted selection
									dbObject2StyleList.add(Long.toString(dbObject2Style.getId()));
								}
							}
						}
						// The flag tells SelectIconActivity whether the ids are the waypoints to
						// style or the ones to leave out.
						selectIconIntent.putExtra("isexclusionlist", true);
					}
					else {
						selectIconIntent.putExtra("isexclusionlist", false);
					}
					// Ids are passed as strings, matching the form used for "trackid" in the edit
					// intent.
					selectIconIntent.putExtra("dbobjectid", dbObject2StyleList.toArray(new String[dbObject2StyleList.size()]));
					// Action mode ends before the icon chooser starts.
					this.fragment.endActionMode(true);
					this.fragment.getActivity().startActivity(selectIconIntent);
				}
				return true;
			default:
				return false;
		}
	}


	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// unselect all items
		fragment.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Rows are unchecked, and endActionMode(false) is called, only when something is still
		// checked. An already empty selection skips both.
		if (HelperFunctions.getCheckedItemCount(fragment.getListView()) > 0) {
			for (int position = 0; position < fragment.getListView().getCount(); position++) {
				fragment.getListView().setItemChecked(position, false);
			}
			fragment.endActionMode(false);
		}
		fragment.getListView().invalidateViews();

	}


	/**
	 * Process user answer in dialog.
	 * 
	 * @param dlgListener
	 *            Options parent activity. Cast to the overlay editor
	 *            activity.
	 */
	@Override
	public void onYesClicked(Activity dlgListener) {
		// onYesClicked repeats the same selection walk as the icon case, but the collected ids
		// feed a bulk delete.
		SparseBooleanArray checkedItems = this.fragment.getListView().getCheckedItemPositions();
		Map<String, Object> mapItem = null;
		DbObject dbObject2BeDel = null;
		List<Long> deletionList = new ArrayList<Long>(checkedItems.size());
		OverlayEditorActivity activity = (OverlayEditorActivity) dlgListener;

		if (checkedItems != null) {
			boolean isSelectionInverted = false;
			for (int position = 0; position < checkedItems.size(); position++) {
				if (checkedItems.valueAt(position)) {
					mapItem = (Map<String, Object>) this.fragment.getListAdapter().getItem(checkedItems.keyAt(position));
					// A checked row without a waypoint switches deletion to the inverted form
					// below.
					if ((mapItem == null) || (mapItem.get("item_dbobject") == null)) {
						isSelectionInverted = true;
					}
					else {
						dbObject2BeDel = (DbObject) mapItem.get("item_dbobject");
						// The waypoint the goto service is currently heading to is left out of the
						// delete list, and a failure dialog is shown instead. One dialog can
						// appear for each such row.
						if (!activity.getGotoWaypointServiceClient().isGotoThisWaypoint(dbObject2BeDel)) {
							deletionList.add(dbObject2BeDel.getId());
						}
						else {
							// show failure message
							AlertDialog.Builder dialog2 = new AlertDialog.Builder(this.fragment.getActivity());
							dialog2.setCancelable(false);
							dialog2.setTitle(R.string.deletefaileddlg_title);
							dialog2.setMessage(R.string.faildeletewptdlg_txt);
							dialog2.setNeutralButton(R.string.cancelbutton_label, null);
							dialog2.show();
						}
					}
				}
			}
			// In inverted mode the list names the rows to keep, so it is rebuilt from the
			// unchecked waypoint rows.
			if (isSelectionInverted) {
				deletionList.clear();
				for (int position = 0; position < checkedItems.size(); position++) {
					if (!checkedItems.valueAt(position)) {
						mapItem = (Map<String, Object>) this.fragment.getListAdapter().getItem(checkedItems.keyAt(position));
						if ((mapItem != null) && (mapItem.get("item_dbobject") != null)) {
							dbObject2BeDel = (DbObject) mapItem.get("item_dbobject");
							deletionList.add(dbObject2BeDel.getId());
						}
					}
				}
				// While goto is active, its target id is added to the keep list if it is not
				// already there, so the inverted delete spares it, and the failure dialog explains
				// why.
				if (activity.getGotoWaypointServiceClient().isActive()) {
					if (!deletionList.contains(activity.getGotoWaypointServiceClient().getWaypointId())) {
						deletionList.add(activity.getGotoWaypointServiceClient().getWaypointId());
						// show failure message
						AlertDialog.Builder dialog2 = new AlertDialog.Builder(this.fragment.getActivity());
						dialog2.setCancelable(false);
						dialog2.setTitle(R.string.deletefaileddlg_title);
						dialog2.setMessage(R.string.faildeletewptdlg_txt);
						dialog2.setNeutralButton(R.string.cancelbutton_label, null);
						dialog2.show();
					}
				}
			}

			// delete
			try {
				// The type and the list's name filter limit the bulk delete to the listed waypoints.
				// This matters most in the inverted case, where the list names rows to keep.
				DbObjectFactory.getInstance().bulkDeleteInternal(deletionList, isSelectionInverted, "type = " + DbObject.ObjectType.Waypoint.getCode()
						+ " AND ifnull(name, '') LIKE ?", (fragment.nameFilter == null ? "" : fragment.nameFilter) + "%");
			}
			catch (DbObjectException e) {
				// A failed delete is logged and shown. The selection is still cleared and action
				// mode ended below.
				Log.e(this, "Could not bulk delete waypoint:", e);
				// The toast reuses the delete-failed dialog title as its message.
				e.showToast(fragment.getActivity(), fragment.getString(R.string.deletefaileddlg_title));
			}
		}

		// Whether the delete succeeded or not, the selection is cleared, action mode ends, the
		// list is redrawn and the title is refreshed.
		this.fragment.getListView().clearChoices();
		this.fragment.endActionMode(true);

		this.fragment.getListView().invalidateViews();
		refreshActionBar(this.fragment);
	}


	/**
	 * Declining needs no handling: the selection and action mode stay as they were.
	 */
	@Override
	public void onNoClicked(Activity activity) {
	}


	/**
	 * Set Title of Actionbar according to the number of selected list items.
	 * <p>
	 * If only one item is selected, the name of this item is set as the
	 * actionbar title. Else a new title "XXX selected" is used.
	 * 
	 * @param trackPointsFragment
	 *            Fragment with action mode bar.
	 */
	public static void refreshActionBar(WayPointsFragment trackPointsFragment) {
		// Counts checked rows to choose between a count title and a name title.
		int items = HelperFunctions.getCheckedItemCount(trackPointsFragment.getListView());
		if (items > 1) {
			// The selected_entries format string receives the count, for example 3 for three
			// checked rows.
			trackPointsFragment.getActionMode().setTitle(String.format(trackPointsFragment.getString(R.string.selected_entries), items));
		}
		else {
			// With exactly one checked row, the title becomes that row's "item_name". With none
			// checked, the loop finds no row and the title is left unchanged.
			SparseBooleanArray checkedItems = trackPointsFragment.getListView().getCheckedItemPositions();
			if (checkedItems != null) {
				for (int position = 0; position < checkedItems.size(); position++) {
					if (checkedItems.valueAt(position)) {
						Map<String, Object> mapItem = (Map<String, Object>) trackPointsFragment.getListAdapter().getItem(checkedItems.keyAt(position));
						String name = (String) mapItem.get("item_name");
						trackPointsFragment.getActionMode().setTitle(name);
						break;
					}
				}
			}
		}
	}

}

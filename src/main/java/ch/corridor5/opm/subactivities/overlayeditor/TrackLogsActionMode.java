/*
 * Drives the contextual action bar of the track log list: it builds the menu, decides which
 * actions fit the current selection, and runs the chosen action on the checked rows of the
 * fragment's list view. Every action reads the same shared state, the list's checked positions
 * together with the adapter's row maps, whose "item_dbobject" entry holds the DbObject behind a
 * row. When a checked row has no such entry, the selection is treated as inverted: the ids of the
 * unchecked rows are gathered instead and passed as ids to leave out. Deleting is split in two
 * steps: the Delete item only opens a YesNoDlg, and the rows are removed later in onYesClicked.
 * Centering finishes the activity with a result bundle, while edit, line style and export start
 * other screens.
 */
package ch.corridor5.opm.subactivities.overlayeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.widget.ListView;

import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.fragmentdlg.YesNoDlg;
import ch.corridor5.opm.intents.bundles.ActionBundle;
import ch.corridor5.opm.intents.bundles.MoveMapActionBundle;
import ch.corridor5.opm.intents.bundles.RefreshShapesActionBundle;
import ch.corridor5.opm.intents.bundles.SelectShapeActionBundle;
import ch.corridor5.opm.io.TrackFileFactory;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.subactivities.SaveFileDlg;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.tracker.DbObjectHelper;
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

public class TrackLogsActionMode implements ActionMode.Callback, YesNoDlg.YesNoDlgListener {

	// Fields
	private TrackLogsFragment fragment = null;
	
	/**
	 * Each value is used as both the group id and the item id in onCreateActionMode, and findItem
	 * and the switch in onActionItemClicked look items up by it, so the values must stay distinct.
	 */
	private final static int ACTIONMODE_EDIT = 1;
	private final static int ACTIONMODE_DELETE = 2;
	private final static int ACTIONMODE_CENTERONMAP = 3;
	private final static int ACTIONMODE_LINESTYLE = 4;
	private final static int ACTIONMODE_INVSELECT = 6;
	private final static int ACTIONMODE_HIDE = 7;
	private final static int ACTIONMODE_SHOW = 8;
	private final static int ACTIONMODE_MAKEROUTE = 9;
	private final static int ACTIONMODE_EXPORT = 10;
	
	
	// Constructor
	public TrackLogsActionMode(TrackLogsFragment fragment) {
		// The fragment is the only state this class keeps; the list view, adapter, action mode and
		// name filter are all read through it on each call.
		this.fragment = fragment;

		// Redraws the rows so they show the selection state as soon as the action mode starts.
		fragment.getListView().invalidateViews();
	}
	
	/**
	 * Adds the nine action items, all with order 0, so they keep the order in which they are added
	 * here. Returning true lets the action mode start.
	 */
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {

		menu.add(ACTIONMODE_EDIT, ACTIONMODE_EDIT, 0, R.string.edit).setIcon(R.drawable.collectionsviewaslist).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(ACTIONMODE_DELETE, ACTIONMODE_DELETE, 0, R.string.deletebutton).setIcon(R.drawable.contentdiscard).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(ACTIONMODE_LINESTYLE, ACTIONMODE_LINESTYLE, 0, R.string.CONTEXT_LINESTYLE).setIcon(R.drawable.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(ACTIONMODE_CENTERONMAP, ACTIONMODE_CENTERONMAP, 0, R.string.CONTEXT_CENTERONMAP).setIcon(R.drawable.center).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(ACTIONMODE_INVSELECT, ACTIONMODE_INVSELECT, 0, R.string.invert_selection).setIcon(R.drawable.select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(ACTIONMODE_SHOW, ACTIONMODE_SHOW, 0, R.string.CONTEXT_SHOW_TRACK).setIcon(R.drawable.visibility).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(ACTIONMODE_HIDE, ACTIONMODE_HIDE, 0, R.string.CONTEXT_HIDE_TRACK).setIcon(R.drawable.visibility).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(ACTIONMODE_MAKEROUTE, ACTIONMODE_MAKEROUTE, 0, R.string.CONTEXT_MAKEROUTE).setIcon(R.drawable.convert).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(ACTIONMODE_EXPORT, ACTIONMODE_EXPORT, 0, R.string.MENU_SAVEPTH).setIcon(R.drawable.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		return true;
	}

	/**
	 * Called whenever the mode is invalidated, so visibility follows the current selection. Edit,
	 * center and make-route work on one row, so they are hidden when more than one row is checked
	 * and shown for zero or one.
	 */
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu mainMenu) {
		// Enable or disable menu items as appropriate
		if (HelperFunctions.getCheckedItemCount(fragment.getListView()) > 1) {
			mainMenu.findItem(ACTIONMODE_EDIT).setVisible(false);
			mainMenu.findItem(ACTIONMODE_CENTERONMAP).setVisible(false);
			mainMenu.findItem(ACTIONMODE_MAKEROUTE).setVisible(false);
		} else {
			mainMenu.findItem(ACTIONMODE_EDIT).setVisible(true);
			mainMenu.findItem(ACTIONMODE_CENTERONMAP).setVisible(true);
			mainMenu.findItem(ACTIONMODE_MAKEROUTE).setVisible(true);
		}

		// Worked example: positions 2 (visible) and 5 (hidden) checked. SparseBooleanArray
		// iterates keys in ascending order, so position 5 is read last, leaving isVisible false
		// and isNotVisible true, and only Show is offered.
		boolean isVisible = false;
		boolean isNotVisible = false;
		
		SparseBooleanArray checkedItems = fragment.getListView().getCheckedItemPositions();
		// The visibility of the last checked track decides whether Show or Hide is offered
		for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
			if (checkedItems.valueAt(itemId)) {
				
				@SuppressWarnings("unchecked")
				Map<String, Object> itemMap = (Map<String, Object>)fragment.getListAdapter().getItem(checkedItems.keyAt(itemId)); 
				if (itemMap != null) {
					if (null != itemMap.get("item_dbobject")) {
						DbObject dbObject = (DbObject)itemMap.get("item_dbobject");

						// Both flags come from the same parsed value, so once any checked track
						// has been read exactly one of them is true. The else branch below is
						// therefore reached only when no checked row holds a DbObject.
						isVisible = Boolean.parseBoolean(dbObject.getAttributeValue(DbObject.Attribute.IsVisible, true));
						isNotVisible = !Boolean.parseBoolean(dbObject.getAttributeValue(DbObject.Attribute.IsVisible, true));
					}
				}
			}
		}
		
		if (isVisible || isNotVisible) {
			mainMenu.findItem(ACTIONMODE_SHOW).setVisible(isNotVisible);
			mainMenu.findItem(ACTIONMODE_HIDE).setVisible(isVisible);
		} else {
			// No track among the checked items: show both
			mainMenu.findItem(ACTIONMODE_SHOW).setVisible(true);
			mainMenu.findItem(ACTIONMODE_HIDE).setVisible(true);
		}
		
		return true;
	}

	/**
	 * Handles every action item and returns false only for an id that is not one of the constants.
	 * The checked positions are read once, before the switch, and each case walks them itself.
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean retVal = true;
		SparseBooleanArray checkedItems = fragment.getListView().getCheckedItemPositions();
		// The cast requires the host to be an OverlayEditorActivity, whose tracking service client
		// tells which track log is being recorded.
		OverlayEditorActivity activity = (OverlayEditorActivity)fragment.getActivity();
		
		switch (item.getItemId()) {
		
			// The menu hides this item when more than one row is checked, but the loop converts
			// each checked track. A recording track gets its own alert, and conversion errors are
			// only logged.
			case ACTIONMODE_MAKEROUTE:
				
				if (null != checkedItems) {
					for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
						if (checkedItems.valueAt(itemId)) {
							
							@SuppressWarnings("unchecked")
							Map<String, Object> itemMap = (Map<String, Object>)fragment.getListAdapter().getItem(checkedItems.keyAt(itemId)); 
									
							DbObject dbObject2MakeRoute = (DbObject)itemMap.get("item_dbobject");
							// Rows without a DbObject are skipped rather than converted.
							if (dbObject2MakeRoute == null) {
								continue;
							}
							
							// Check whether user is recording this tracklog already...
							if (activity.getTrackLogServiceClient().isRecordingThisTrackLog(dbObject2MakeRoute.getId())) {
								// A tracklog being recorded cannot be converted
								AlertDialog.Builder dialog = new AlertDialog.Builder(fragment.getActivity());
								dialog.setCancelable(false);
								dialog.setTitle(R.string.deletefaileddlg_title);
								dialog.setMessage(R.string.failedconverttrkdlg_txt);
								dialog.setNeutralButton(R.string.cancelbutton_label, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Exceptions thrown while dismissing are swallowed so that
										// closing the alert cannot crash the screen.
										try {
											dialog.dismiss();
										} catch (Exception e)  {
											;
										}
									}
								});
								dialog.show();
								
							} else {

								// The track log itself is not removed. The route is a separate
								// object saved together with its children.
								try {
									// Get a copy of tracklog as a route
									DbObject route = DbObjectHelper.convertTrackLogToRoute(dbObject2MakeRoute);
									
									// Persist this routes and all its children
									route.saveAll();
								} catch (DbObjectException e) {
									Log.e(this, "Could not convert tracklog to route:", e);
								}
							}
						}
					}
				}
				break;
				
			// Centers on the first point of a checked track. Nothing happens if that track has no
			// points or cannot be read.
			case ACTIONMODE_CENTERONMAP:
			
				MapPosition position2center = null;
				if (null != checkedItems) {
					
					for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
						if (checkedItems.valueAt(itemId)) {
							@SuppressWarnings("unchecked")
							Map<String, Object> itemMap = (Map<String, Object>)fragment.getListAdapter().getItem(checkedItems.keyAt(itemId)); 
									
							DbObject dbObject2center = (DbObject)itemMap.get("item_dbobject");
							if (dbObject2center == null) {
								continue;
							}
							
							try {
								List<MapPosition> pointList = dbObject2center.getAllAsPoints();
								if (pointList.size() > 0) {
									position2center = (MapPosition)pointList.get(0);
								}
							} catch (DbObjectException e) {
								Log.e(this, "Could not read tracklog.", e);
								// A read error is shown to the user as a toast, not only logged.
								e.showToast(fragment.getActivity(), fragment.getString(R.string.clearaccesskey_desc3));
							}								
							
							if (position2center != null) {
								// Create result bundle
								ActionBundle actionBundle = new ActionBundle();
								actionBundle.addActionToBundle(new RefreshShapesActionBundle());
								actionBundle.addActionToBundle(new MoveMapActionBundle(position2center));
								actionBundle.addActionToBundle(new SelectShapeActionBundle(Long.toString(dbObject2center.getId())));
								
								// Put result bundle into intent and into activity
								Intent intent2Launch = actionBundle.createIntent(fragment.getActivity());
								fragment.getActivity().setResult(Activity.RESULT_OK, intent2Launch);						
								
								// Finishing returns RESULT_OK with the bundle to the activity that
								// started this screen.
								fragment.getActivity().finish();
							}
						}
					}
				}
				break;

			// Opens the path editor for a checked track and passes its id as the "trackid" string
			// extra. The action mode is ended before the editor starts, so the selection does not
			// outlive the launch.
			case  ACTIONMODE_EDIT:
				
				if (null != checkedItems) {
					for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
						if (checkedItems.valueAt(itemId)) {
							@SuppressWarnings("unchecked")
							Map<String, Object> itemMap = (Map<String, Object>)fragment.getListAdapter().getItem(checkedItems.keyAt(itemId)); 
									
							DbObject dbObject2Edit = (DbObject)itemMap.get("item_dbobject");
							if (dbObject2Edit == null) {
								continue;
							}
						
							// Create and launch the details intent
							Intent rteDetailsIntent = new Intent(fragment.getActivity(), PathEditorActivity.class);
							rteDetailsIntent.putExtra("trackid", Long.toString(dbObject2Edit.getId()));
							fragment.getListView().invalidateViews();
							fragment.getActionMode().invalidate();
							fragment.endActionMode(true);
							fragment.getActivity().startActivity(rteDetailsIntent);
						}
					}
				}
				break;
				
			// Nothing is deleted here. The dialog is given this object as listener, so confirming
			// runs onYesClicked and cancelling runs onNoClicked.
			case  ACTIONMODE_DELETE:
				
				// Create the YesNoDlg
				YesNoDlg yesNoDlg = new YesNoDlg(fragment.getString(R.string.deleteitemdlg_title), fragment.getString(R.string.deletetracklogdlg_txt), this);
				// With the fragment set as target, the dialog stays linked to the list fragment.
				yesNoDlg.setTargetFragment(fragment, 0);
				yesNoDlg.show(fragment.getFragmentManager(), "yesnodlg");

				break;
			
			// Asks for a target file in GPX or XOL format, with extensions taken from
			// TrackFileFactory. The selection is left as it is.
			case  ACTIONMODE_EXPORT:
				
				Intent saveFileIntent = new Intent(this.fragment.getActivity(), SaveFileDlg.class);
				saveFileIntent.putExtra("FileTypes", new String[] {fragment.getActivity().getString(R.string.gpxformat_txt), 
																fragment.getString(R.string.xolformat_txt)});
				saveFileIntent.putExtra("FileExtensions", TrackFileFactory.getValidFileExporterFilter());
				saveFileIntent.putExtra("DirectoryFilter", ".*");
				saveFileIntent.putExtra("InitialPath", Settings.saveFileDlgPath);
				saveFileIntent.putExtra("Title", fragment.getString(R.string.savefiledlg_title));
				
				// Started from the fragment with request code 0, so the chosen file comes back to
				// the fragment's onActivityResult, not to this class.
				this.fragment.startActivityForResult(saveFileIntent, 0);

				break;
				
			// Sends the ids to style to the line style screen as a string array. Worked example:
			// position 0 checked without a DbObject, position 3 checked, positions 1 and 2 present
			// but unchecked. The first loop adds the id of row 3 and sets the flag, then the list
			// is cleared and refilled with the ids of rows 1 and 2, sent with isexclusionlist
			// true.
			case ACTIONMODE_LINESTYLE:
				if (null != checkedItems) {
					boolean isSelectionInverted = false;
					Intent selectLineStyleIntent = new Intent(fragment.getActivity(), LineStyleActivity.class);
										
					List<String> dbObject2StyleList = new ArrayList<String>(checkedItems.size());
					
					for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
						if (checkedItems.valueAt(itemId)) {
							@SuppressWarnings("unchecked")
							Map<String, Object> itemMap = (Map<String, Object>)fragment.getListAdapter().getItem(checkedItems.keyAt(itemId));
							if (itemMap != null && null != itemMap.get("item_dbobject")) {
								DbObject dbObject2Edit = (DbObject)itemMap.get("item_dbobject");
								dbObject2StyleList.add(Long.toString(dbObject2Edit.getId()));
							} else {
								isSelectionInverted = true;
							}
						}
					}
					
					if (isSelectionInverted) {
						// Inverted selection: readd all unselected items
						
						dbObject2StyleList.clear();
						
						for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
							// Only positions present in the SparseBooleanArray with a false value
							// are read here, so the rows set by an invert-selection pass are the
							// ones that appear.
							if (!checkedItems.valueAt(itemId)) {
								@SuppressWarnings("unchecked")
								Map<String, Object> itemMap = (Map<String, Object>)fragment.getListAdapter().getItem(checkedItems.keyAt(itemId));
								if (itemMap != null) {
									if (null != itemMap.get("item_dbobject")) {
										DbObject dbObject2Edit = (DbObject)itemMap.get("item_dbobject");
										dbObject2StyleList.add(Long.toString(dbObject2Edit.getId()));
									}
								}
							}
						}
						
						selectLineStyleIntent.putExtra("isexclusionlist", true);
					} else {
						selectLineStyleIntent.putExtra("isexclusionlist", false);						
					}
					
					selectLineStyleIntent.setAction(SwissOnAndroid.INTENT_EDITLINESTYLE);
					selectLineStyleIntent.putExtra("dbobjectid", dbObject2StyleList.toArray(new String[dbObject2StyleList.size()]));
					// The object type code lets the line style screen know which kind of object
					// the ids belong to.
					selectLineStyleIntent.putExtra("objecttype", fragment.getObjectType().getCode());
					fragment.endActionMode(true);
					fragment.getActivity().startActivity(selectLineStyleIntent);
				}
				break;
			
				
			// Toggles every adapter position, which also enters each one into the
			// checked-positions array. If nothing stays checked the mode ends; otherwise the title
			// is updated with the new count or name.
			case ACTIONMODE_INVSELECT:
				
				for (int i = 0; i < fragment.getListAdapter().getCount(); i++) {
					fragment.getListView().setItemChecked(i, !fragment.getListView().isItemChecked(i));
				}
				fragment.getListView().invalidateViews();
				fragment.getActionMode().invalidate();

				if (HelperFunctions.getCheckedItemCount(fragment.getListView()) == 0) {
					fragment.endActionMode(true);
				} else {
					refreshActionBar(fragment);
				}

				break;

			case ACTIONMODE_HIDE:
				changeVisibility(false);
				break;
				
			case ACTIONMODE_SHOW:
				changeVisibility(true);
				break;

			default:
				retVal = false;
				break;
		}
		
		return retVal;
	}

	/**
	 * Returns the list to multiple-choice mode. Checks are cleared and endActionMode(false) is
	 * called only when rows are still checked, so a mode closed by the other actions, which clear
	 * the selection first, does not end twice.
	 */
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		
		fragment.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		if (HelperFunctions.getCheckedItemCount(fragment.getListView()) > 0) {
			for (int i = 0; i < fragment.getListView().getCount(); i++) {
				fragment.getListView().setItemChecked(i, false);
			}
			
			fragment.endActionMode(false);
		}
		fragment.getListView().invalidateViews();
	}
	
	/**
	 * Runs after the user confirms deletion. The activity handed in by the dialog is cast to
	 * OverlayEditorActivity to reach the tracking service client.
	 */
	@Override
	public void onYesClicked(Activity dlgActivity) {

		SparseBooleanArray checkedItems = fragment.getListView().getCheckedItemPositions();
		List<Long> deletionList = new ArrayList<Long>(checkedItems.size());
		OverlayEditorActivity activity = (OverlayEditorActivity)dlgActivity;
		
		if (null != checkedItems) {
			
			boolean isSelectionInverted = false;
			
			for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
				if (checkedItems.valueAt(itemId)) {
					@SuppressWarnings("unchecked")
					Map<String, Object> itemMap = (Map<String, Object>)fragment.getListAdapter().getItem(checkedItems.keyAt(itemId)); 
					
					if (itemMap != null && null != itemMap.get("item_dbobject")) {
						DbObject dbObject2BeDel = (DbObject)itemMap.get("item_dbobject");
						
						// In normal selection a track log that is being recorded is left out of
						// the list, with one alert for each such log, and the rest are deleted.
						if (!activity.getTrackLogServiceClient().isRecordingThisTrackLog(dbObject2BeDel.getId())) {
							deletionList.add(dbObject2BeDel.getId());
						} else {
							// A tracklog being recorded cannot be deleted
							AlertDialog.Builder dialog2 = new AlertDialog.Builder(fragment.getActivity());
							dialog2.setCancelable(false);
							dialog2.setTitle(R.string.deletefaileddlg_title);
							dialog2.setMessage(R.string.faildeletetracklogdlg_txt);
							dialog2.setNeutralButton(R.string.cancelbutton_label, null);
							dialog2.show();
						}
								
					} else {
						isSelectionInverted = true;
					}
				}
			}
			
			// Here deletionList is the set of ids to keep, and every other track log that matches
			// the filter is deleted.
			if (isSelectionInverted) {
				// Inverted selection: readd all unselected items
				deletionList.clear();
				for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
					if (!checkedItems.valueAt(itemId)) {
						@SuppressWarnings("unchecked")
						Map<String, Object> itemMap = (Map<String, Object>)fragment.getListAdapter().getItem(checkedItems.keyAt(itemId));
						
						if (itemMap != null) {
							if (null != itemMap.get("item_dbobject")) {
								DbObject dbObject2BeDel = (DbObject)itemMap.get("item_dbobject");
								
								deletionList.add(dbObject2BeDel.getId());
							}
						}
					}
				}

				// When recording is active and the recording log is not already among the kept
				// ids, the user's inverted selection would delete it. Its id is added to the kept
				// ids and an alert explains this.
				if (activity.getTrackLogServiceClient().isActive()) {
					if (!deletionList.contains(activity.getTrackLogServiceClient().getRecordingTrackLog().getId())) {
						// Exclude the tracklog being recorded from deletion
						deletionList.add(activity.getTrackLogServiceClient().getRecordingTrackLog().getId());
						AlertDialog.Builder dialog2 = new AlertDialog.Builder(fragment.getActivity());
						dialog2.setCancelable(false);
						dialog2.setTitle(R.string.deletefaileddlg_title);
						dialog2.setMessage(R.string.faildeleteroutedlg_txt);
						dialog2.setNeutralButton(R.string.cancelbutton_label, null);
						dialog2.show();
					}
				}
			}
			
			try {
				// The whole list is deleted in one call, limited to the listed track logs: their
				// type and the list's name filter. On failure the error is only logged, and the
				// selection is still cleared below.
				DbObjectFactory.getInstance().bulkDeleteInternal(deletionList, isSelectionInverted, "type = " + DbObject.ObjectType.TrackLog.getCode()
						+ " AND ifnull(name, '') LIKE ?", (fragment.nameFilter == null ? "" : fragment.nameFilter) + "%");
			} catch (DbObjectException e) {
				Log.e(this, "Could not bulk delete route:", e);
				e.showToast(fragment.getActivity(), fragment.getString(R.string.deletefaileddlg_title));
			}
		}
			
		// The selection is cleared and the mode ended whether the delete succeeded or not.
		fragment.getListView().clearChoices();
		fragment.endActionMode(true);
		fragment.getListView().invalidateViews();
		refreshActionBar(fragment);
	}

	@Override
	public void onNoClicked(Activity activity) {
		// Dialog got cancelled, do nothing
	}
	
	/**
	 * Sets IsVisible for the selected objects in one bulk update, using the same selection
	 * decoding as deletion, including the inverted case. Unlike deletion, the type condition comes
	 * from the fragment's object type, and no recording check is done.
	 */
	public void changeVisibility(boolean newVisibility) {
		
		SparseBooleanArray checkedItems = fragment.getListView().getCheckedItemPositions();
		List<Long> changeList = new ArrayList<Long>(checkedItems.size());
		
		if (null != checkedItems) {
			
			boolean isSelectionInverted = false;
			
			for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
				if (checkedItems.valueAt(itemId)) {
					@SuppressWarnings("unchecked")
					Map<String, Object> itemMap = (Map<String, Object>)fragment.getListAdapter().getItem(checkedItems.keyAt(itemId)); 
					
					if (itemMap != null && null != itemMap.get("item_dbobject")) {
						DbObject dbObject2BeChanged = (DbObject)itemMap.get("item_dbobject");
						
						changeList.add(dbObject2BeChanged.getId());
					} else {
						isSelectionInverted = true;
					}
				}
			}
			
			if (isSelectionInverted) {
				// Inverted selection: readd all unselected items
				changeList.clear();
				for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
					if (!checkedItems.valueAt(itemId)) {
						@SuppressWarnings("unchecked")
						Map<String, Object> itemMap = (Map<String, Object>)fragment.getListAdapter().getItem(checkedItems.keyAt(itemId));
						
						if (itemMap != null) {
							if (null != itemMap.get("item_dbobject")) {
								DbObject dbObject2BeChanged = (DbObject)itemMap.get("item_dbobject");
								
								changeList.add(dbObject2BeChanged.getId());
							}
						}
					}
				}
			}
			
			try {
				Map<DbObject.Attribute, Object> attributeMap = new HashMap<DbObject.Attribute, Object>();
				// The new visibility is stored as a Boolean in the attribute map handed to
				// bulkUpdateAttributes.
				attributeMap.put(DbObject.Attribute.IsVisible, newVisibility);

				// Updates the objects of the fragment's type that match the list's name filter. changeList is read as ids to change,
				// or as ids to leave out when isSelectionInverted is true.
				DbObjectFactory.getInstance().bulkUpdateAttributes(changeList, isSelectionInverted, "type = " + fragment.getObjectType().getCode()
						+ " AND ifnull(name, '') LIKE ?", attributeMap, (fragment.nameFilter == null ? "" : fragment.nameFilter) + "%");
			} catch (DbObjectException e) {
				// Update failures are only logged; the user sees no message, and the selection is
				// still cleared below.
				Log.e(this, "Could not bulk delete waypoint:", e);
			}
		}
			
		// Clearing choices before ending the mode makes the list redraw with no checked rows, and
		// the title is then refreshed.
		fragment.getListView().clearChoices();
		fragment.endActionMode(true);
		fragment.getListView().invalidateViews();
		refreshActionBar(fragment);
	}

	
	/**
	 * Sets the action mode title from the selection. With more than one checked row the count is
	 * formatted into the string resource. With one, the first checked row's "item_name" becomes
	 * the title, and with none the title is left unchanged.
	 */
	public static void refreshActionBar(TrackLogsFragment fragment) {
		
		int checkedItemsCount = HelperFunctions.getCheckedItemCount(fragment.getListView());
		
		if (checkedItemsCount > 1) {
			fragment.getActionMode().setTitle(String.format(fragment.getString(R.string.invert_selection), checkedItemsCount));
		} else {
			SparseBooleanArray checkedItems = fragment.getListView().getCheckedItemPositions();
			
			if (null != checkedItems) {
				for (int itemId = 0; itemId < checkedItems.size(); itemId++) {
					if (checkedItems.valueAt(itemId)) {
						@SuppressWarnings("unchecked")
						Map<String, Object> itemMap = (Map<String, Object>)fragment.getListAdapter().getItem(checkedItems.keyAt(itemId)); 
						
						String name = (String)itemMap.get("item_name");
						fragment.getActionMode().setTitle(name);
						break;
					}
				}
			}
		}
	}
}

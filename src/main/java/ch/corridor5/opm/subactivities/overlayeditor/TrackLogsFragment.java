/*
 * Lists track logs as rows of a checkable list: fillItem turns each db object into a row map, and
 * createAdapter binds those maps to the row layout. Clicking rows starts, refreshes or ends a
 * TrackLogsActionMode depending on how many rows remain checked. The options menu gains actions
 * that show or hide all track logs.
 */
package ch.corridor5.opm.subactivities.overlayeditor;

import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import ch.corridor5.opm.R;
import ch.corridor5.opm.menu.HideAllTrackLogsMenuAction;
import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.menu.ShowAllTrackLogsMenuAction;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.view.shapes.ShapeController;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrackLogsFragment extends OverlayEditorFragment {
	
	/**
	 * Map keys shared by fillItem, which writes them, and createAdapter, which binds them to the
	 * row views; "item_name" and "item_dbobject" are used as literals instead.
	 */
	private static final String ITEM_TRKLOG_DESC = "item_trk_desc";
	private static final String ITEM_TRKLOG_ICON = "item_trk_icon";
	private static final String ITEM_TRKLOG_LINESTYLE = "item_trk_lstyle";

	@Override
	protected SimpleAdapter createAdapter(List<Map<String, Object>> newDbObjectMapList) {
		// The key array and the view-id array pair up by position, so the name goes to R.id.name
		// and the line style to R.id.linestyle; reordering one without the other mismatches the
		// row.
		SimpleAdapter simpleAdapter = new SimpleAdapter(getSherlockActivity(), 
				newDbObjectMapList, R.layout.pathlistitem,
				new String[] {"item_name", ITEM_TRKLOG_DESC, ITEM_TRKLOG_LINESTYLE, ITEM_TRKLOG_ICON}, 
				new int[] {R.id.name, R.id.description, R.id.linestyle, R.id.visibleicon});
		simpleAdapter.setViewBinder(new LineStyleViewBinder());
		return simpleAdapter;
	}

	@Override
	protected String getListHeader() {
		// The %,d format groups digits, so 1234 rows give "#1,234" followed by the localized
		// label.
		return String.format("#%,d %s", getListAdapter().getCount(), getString(R.string.nmbrtracks_txt));
	}

	@Override
	public void onCreateOptionsMenu(Menu mainMenu, MenuInflater inflater) {
		super.onCreateOptionsMenu(mainMenu, inflater);
		
		// Each added action is opened before it joins the inherited menuActionList, so that list
		// only receives actions already told they can be used.
		List<MenuAction> additionalMenuActions = new ArrayList<MenuAction>();
		
		additionalMenuActions.add(new ShowAllTrackLogsMenuAction());
		additionalMenuActions.add(new HideAllTrackLogsMenuAction());
		
		//communicate that the menu items can be used
		for (MenuAction menuAction : additionalMenuActions) {
			menuAction.open();
		}
		menuActionList.addAll(additionalMenuActions);
	}

	/**
	 * A row whose map lacks an "item_dbobject" entry is unchecked again at once. For other rows, a
	 * checked count above zero starts the action mode on first use and invalidates it afterwards,
	 * then refreshActionBar updates it; a count of zero ends it.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		//count the checked items
		int checkedItems = HelperFunctions.getCheckedItemCount(getListView());

		//only items backed by a db object can be checked
		if (((Map<String,?>)getListAdapter().getItem(position)).get("item_dbobject") != null){
			if (checkedItems > 0){
				//if we start the action bar initialize it
				//otherwise invalidate it
				if (actionMode == null){
					actionMode = getSherlockActivity().startActionMode(new TrackLogsActionMode(this));
				}else{
					actionMode.invalidate();
				}
				TrackLogsActionMode.refreshActionBar(this);
			}else{
				endActionMode(true);
			}
		}else{
			getListView().setItemChecked(position, false);
		}
	}

	@Override
	protected DbObject.ObjectType getObjectType() {
		return DbObject.ObjectType.TrackLog;
	}


	@Override
	protected void fillItem(DbObject dbObject,
			Map<String, Object> dbObjectMap) throws DbObjectException {
		dbObjectMap.put("item_name",  dbObject.getName());
		// The object itself is stored so that onItemClick can tell rows backed by a db object
		// apart from others.
		dbObjectMap.put("item_dbobject",  dbObject);
		dbObjectMap.put(ITEM_TRKLOG_DESC,  dbObject.getAttributeValue(DbObject.Attribute.Description, ""));
		OverlayEditorActivity activity = (OverlayEditorActivity)getActivity();
		// Recording wins over visibility: a track log that the active service is recording shows
		// the red bullet whatever its IsVisible value. Otherwise IsVisible, read with true passed
		// as the default, picks the visible or invisible icon.
		if (activity.getTrackLogServiceClient().isActive() && activity.getTrackLogServiceClient().isRecordingThisTrackLog(dbObject.getId()))
			dbObjectMap.put(ITEM_TRKLOG_ICON,  R.drawable.redbullet);
		else if (Boolean.parseBoolean(dbObject.getAttributeValue(DbObject.Attribute.IsVisible, true))){
			dbObjectMap.put(ITEM_TRKLOG_ICON,  R.drawable.visibility);
		}else{
			dbObjectMap.put(ITEM_TRKLOG_ICON,  R.drawable.invisibility);
		}
		dbObjectMap.put(ITEM_TRKLOG_LINESTYLE,  ShapeController.getPaintForPath(dbObject));
	}
	
	
	
}
